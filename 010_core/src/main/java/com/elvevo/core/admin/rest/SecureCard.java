/*
 * Describes a secure card request whose fields are folded into a signed hash. calcHash appends the
 * card, customer, device, terminal and token data to the shared hashString, then hands over to
 * ProtectedMethod. That step wraps the string as ":" + fields + ":" + dateTime + ":" + secret and
 * digests it. The secret is read at that step, so it has to be set before calcHash runs.
 */
package com.elvevo.core.admin.rest;

/**
 * A card stored on the gateway (secure card) and the request that registers, edits, reads or removes it.
 */
class SecureCard extends ProtectedMethod {

  /**
   * merchantRef is never appended in calcHash, so it does not affect the digest, unlike
   * merchantReference below.
   */
  protected String merchantRef;

  protected String cardEntryMode;
  protected String cardReference;
  protected CustomFields customFields;
  protected Customer customer;
  protected Device device;
  protected String merchantReference;
  protected String permittedTerminals;
  protected String terminalId;
  protected TokenMethod tokenMethod;

  public String getMerchantRef() {
    return this.merchantRef;
  }

  public void setMerchantRef(String value) {
    this.merchantRef = value;
  }

  /**
   * The order of these appends fixes the hashed string, so moving one line changes the digest for
   * identical data. Each append must come before the super call, which finishes the digest.
   * dateTime is stamped to the second, so the same card hashed in two different seconds gives two
   * different digests.
   */
  @Override
  public String calcHash() {
    appendStringToHash(this.cardEntryMode);
    appendStringToHash(this.cardReference);
    appendObjectToHash(this.customFields);
    appendObjectToHash(this.customer);
    appendObjectToHash(this.device);
    appendStringToHash(this.merchantReference);
    appendStringToHash(this.permittedTerminals);
    appendStringToHash(this.terminalId);
    appendObjectToHash(this.tokenMethod);
    return super.calcHash();
  }

  public String getCardEntryMode() {
    return this.cardEntryMode;
  }

  public void setCardEntryMode(String value) {
    this.cardEntryMode = value;
  }

  public String getCardReference() {
    return this.cardReference;
  }

  public void setCardReference(String value) {
    this.cardReference = value;
  }

  public CustomFields getCustomFields() {
    return this.customFields;
  }

  public void setCustomFields(CustomFields value) {
    this.customFields = value;
  }

  public Customer getCustomer() {
    return this.customer;
  }

  public void setCustomer(Customer value) {
    this.customer = value;
  }

  public Device getDevice() {
    return device;
  }

  public void setDevice(Device value) {
    this.device = value;
  }

  public String getMerchantReference() {
    return this.merchantReference;
  }

  public void setMerchantReference(String value) {
    this.merchantReference = value;
  }

  public String getPermittedTerminals() {
    return this.permittedTerminals;
  }

  public void setPermittedTerminals(String value) {
    this.permittedTerminals = value;
  }

  /**
   * terminalId has no getter in this class; its only read is the append in calcHash.
   */
  public void setTerminalId(String value) {
    this.terminalId = value;
  }

  public TokenMethod getTokenMethod() {
    return this.tokenMethod;
  }

  public void setTokenMethod(TokenMethod value) {
    this.tokenMethod = value;
  }

  /**
   * The custom fields of a secure card or sale.
   */
  public static class CustomFields extends WNObject {

    /**
     * Initialised to an empty array and never reassigned here, since there is no setter, so
     * getCustomField does not return null.
     */
    protected WNArray<CustomField> customField = new WNArray<>();

    @Override
    public String calcHash() {
      appendArrayToHash(this.customField);
      return super.calcHash();
    }

    public WNArray<CustomField> getCustomField() {
      return this.customField;
    }
  }

}
