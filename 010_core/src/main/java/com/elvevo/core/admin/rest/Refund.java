package com.elvevo.core.admin.rest;

/**
 * Refund information.
 */
class Refund extends Transaction {

  protected RefundMethod refundMethod;

  protected Boolean receiptDetailsRequired;

  /**
   * Constructs the object with empty string.
   *
   */
  public Refund() {
    super();
  }

  /**
   * Constructs the object from the given string.
   *
   * @param initString string value for initiating the object.
   */
  public Refund(String initString) {
    super(initString);
  }

  @Override
  public String calcHash() {
    appendObjectToHash(this.refundMethod);
    return super.calcHash();
  }

  /**
   * Gets the value of the refundMethod property.
   *
   * @return RefundMethod - possible object is {@link RefundMethod } .
   */
  public RefundMethod getRefundMethod() {
    return this.refundMethod;
  }

  public void setRefundMethod(RefundMethod value) {
    this.refundMethod = value;
  }

  public void setReceiptDetailsRequired(Boolean value) {
    this.receiptDetailsRequired = value;
  }
}
