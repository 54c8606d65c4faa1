package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

/**
 * Object of Protected Method.
 */
class StandardRequest extends ProtectedMethod {

  /**
   * Account the merchant account property.
   */
  protected Account account;

  /**
   * The API_KEY property.
   */
  @Optional
  protected String apiKey;

  @Override
  public String calcHash() {
    appendObjectToHash(this.account);
    appendStringToHash(this.apiKey);
    return super.calcHash();
  }

  /**
   * Gets the value of the account property.
   *
   * @return Account - possible object is {@link Account } .
   */
  public Account getAccount() {
    return this.account;
  }

  /**
   * Sets the value of the account property.
   *
   */
  public void setAccount(Account value) {
    this.account = value;
  }

  /**
   * Gets the value of the apiKey property.
   *
   * @return apiKey - possible object is {@link String } .
   */
  public String getApiKey() {
    return this.apiKey;
  }

  /**
   * Sets the value of the apiKey property.
   *
   */
  public void setApiKey(String value) {
    this.apiKey = value;
  }

}
