package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

/**
 * This object allows the creation of a merchant customer for the transaction.
 * Contains information for the payment method and fraud checks performed by the payment gateway.
 */
class Customer extends WNObject {

  /**
   * The user's city. Required to perform certain fraud checks.
   */
  @Optional
  protected String city;

  /**
   * The country used to validate payment method country. Can be set as a ISO2 formatted string.
   * Required to perform certain fraud checks.
   */
  @Optional
  protected String country;

  /**
   * Customer's user email.
   */
  @Optional
  protected String eMail;

  /**
   * The user’s IP address. Required to perform certain fraud checks.
   */
  @Optional
  protected String ipAddress;

  /**
   * Customer's mobile number.
   */
  @Optional
  protected String mobileNumber;

  /**
   * The IP region. Required to perform certain fraud checks.
   */
  @Optional
  protected String region;

  @Optional
  protected String signature;

  /**
   * Hash generation method for the object.
   *
   * @return string - generated hash value.
   */
  @Override
  public String calcHash() {
    appendStringToHash(this.city);
    appendStringToHash(this.country);
    appendStringToHash(this.eMail);
    appendStringToHash(this.ipAddress);
    appendStringToHash(this.mobileNumber);
    appendStringToHash(this.region);
    appendStringToHash(this.signature);

    return super.calcHash();
  }

  /**
   * Gets the value of the city property.
   *
   * @return String - City property value.
   */
  public String getCity() {
    return this.city;
  }

  /**
   * Sets the value of the city property.
   *
   * @param value String - new property value.
   */
  public void setCity(String value) {
    this.city = value;
  }

  /**
   * Gets the value of the country property.
   *
   * @return String - Country property value.
   */
  public String getCountry() {
    return this.country;
  }

  /**
   * Sets the value of the country property.
   *
   * @param value String - new property value.
   */
  public void setCountry(String value) {
    this.country = value;
  }

  /**
   * Gets the value of the eMail property.
   *
   * @return String - eMail property value.
   */
  public String getEMail() {
    return this.eMail;
  }

  /**
   * Sets the value of the eMail property.
   *
   * @param value String - new property value.
   */
  public void setEMail(String value) {
    this.eMail = value;
  }

  /**
   * Gets the value of the ipAddress property.
   *
   * @return String - ipAddress property value.
   */
  public String getIpAddress() {
    return this.ipAddress;
  }

  /**
   * Sets the value of the ipAddress property.
   *
   * @param value String - new property value.
   */
  public void setIpAddress(String value) {
    this.ipAddress = value;
  }

  /**
   * Gets the value of the mobileNumber property.
   *
   * @return String - mobileNumber property value.
   */
  public String getMobileNumber() {
    return this.mobileNumber;
  }

  /**
   * Sets the value of the mobileNumber property.
   *
   * @param value String - new property value.
   */
  public void setMobileNumber(String value) {
    this.mobileNumber = value;
  }

  /**
   * Gets the value of the region property.
   *
   * @return String - region property value.
   */
  public String getRegion() {
    return this.region;
  }

  /**
   * Sets the value of the region property.
   *
   * @param value String - new property value.
   */
  public void setRegion(String value) {
    this.region = value;
  }

  /**
   * Gets the value of the signature property.
   *
   * @return String - signature property value.
   */
  public String getSignature() {
    return this.signature;
  }

  /**
   * Sets the value of the signature property.
   *
   * @param value String - new property value.
   */
  public void setSignature(String value) {
    this.signature = value;
  }
}
