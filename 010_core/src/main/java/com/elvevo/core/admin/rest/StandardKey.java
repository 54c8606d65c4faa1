package com.elvevo.core.admin.rest;

/**
 * Standard key message.
 */
class StandardKey extends WNObject {

  /**
   * The key of the standard key message.
   */
  protected String key;

  /**
   * The valid until property of the standard key message.
   */
  protected String validUntil;

  /**
   * Constructs the object with no parameters.
   */
  public StandardKey() {
    super();
  }

  /**
   * Constructs the object with string parameter.
   *
   */
  public StandardKey(String initString) {
    super(initString);
  }

  @Override
  public String calcHash() {
    appendStringToHash(this.key);
    appendStringToHash(this.validUntil);
    return super.calcHash();
  }

  /**
   * Gets the value of the key property.
   *
   * @return key - possible object is {@link String } .
   */
  public String getKey() {
    return this.key;
  }

  /**
   * Sets the value of the key property.
   *
   */
  public void setKey(String value) {
    this.key = value;
  }

  /**
   * Gets the value of the validUntil property.
   *
   * @return validUntil - possible object is {@link String } .
   */
  public String getValidUntil() {
    return this.validUntil;
  }

  /**
   * Sets the value of the validUntil property.
   *
   */
  public void setValidUntil(String value) {
    this.validUntil = value;
  }

}
