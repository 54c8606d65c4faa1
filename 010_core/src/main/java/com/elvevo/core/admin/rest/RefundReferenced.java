package com.elvevo.core.admin.rest;

/**
 * A referenced refund.
 */
class RefundReferenced extends RefundBaseMethod {

  /**
   * The unique transaction reference.
   */
  protected String uniqueRef;

  /**
   * Constructs the object.
   */
  public RefundReferenced() {
    super();
    super.setRefundType(RefundType.REFERENCED);
  }

  @Override
  public String calcHash() {
    appendStringToHash(this.uniqueRef);
    return super.calcHash();
  }

  /**
   * Gets the value of the uniqueRef property.
   *
   * @return uniqueRef - possible object is {@link String } .
   */
  public String getUniqueRef() {
    return this.uniqueRef;
  }

  /**
   * Sets the value of the uniqueRef property.
   *
   */
  public void setUniqueRef(String value) {
    this.uniqueRef = value;
  }

}
