package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

class CustomerDetails extends WNObject {

  @Optional
  protected String eMail;

  @Optional
  protected String mobileNumber;

  @Override
  public String calcHash() {
    appendStringToHash(this.eMail);
    appendStringToHash(this.mobileNumber);
    return super.calcHash();
  }

  /**
   * Gets the value of the eMail property.
   *
   * @return string - possible object is {@link String } .
   */
  public String getEMail() {
    return this.eMail;
  }

  /**
   * Sets the value of the eMail property.
   *
   */
  public void setEMail(String value) {
    this.eMail = value;
  }

  /**
   * Gets the value of the mobileNumber property.
   *
   * @return string - possible object is {@link String } .
   */
  public String getMobileNumber() {
    return this.mobileNumber;
  }

  /**
   * Sets the value of the mobileNumber property.
   *
   */
  public void setMobileNumber(String value) {
    this.mobileNumber = value;
  }

}
