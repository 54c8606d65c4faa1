package com.elvevo.core.admin.rest;

/**
 * Refund method.
 */
class RefundBaseMethod extends WNObject {

  /**
   * The refund reason.
   */
  protected String reason;

  /**
   * Refund type.
   */
  private RefundType type;

  @Override
  public String calcHash() {
    appendStringToHash(this.reason);
    appendStringToHash(this.type.name());
    return super.calcHash();
  }

  /**
   * Gets the value of the reason property.
   *
   * @return reason - possible object is {@link String } .
   */
  public String getReason() {
    return this.reason;
  }

  /**
   * Sets the value of the reason property.
   *
   */
  public void setReason(String value) {
    this.reason = value;
  }

  /**
   * Set Refund Type.
   *
   * @param type Refund Type Object.
   */
  public void setRefundType(RefundType type) {
    this.type = type;
  }

  /**
   * Gets Refund type Object.
   *
   * @return Refund type Object.
   */
  public RefundType getType() {
    return type;
  }

  /**
   * Refund types enum definition.
   */
  protected enum RefundType {

    /**
     * Referenced type refund.
     */
    REFERENCED(1),

    /**
     * Unreferenced type refund.
     */
    UNREFERENCED(2);

    /**
     * The type.
     */
    int refundType;

    /**
     * Constructs the object with provided parameters.
     *
     * @param refundType RefundType parameter for initiating the object.
     */
    RefundType(int refundType) {
      this.refundType = refundType;
    }

    /**
     * Gets the value of refundType property.
     *
     * @return refundType - the numeric refund type.
     */
    public int getRefundType() {
      return refundType;
    }
  }
}
