package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

/**
 * A standard refund. The refund method represents the method by which the refund will be processed.
 * If the initial transaction was in-person the refund can be referenced or unreferenced. An
 * unreferenced refund to an in-person transaction will prompt the terminal to read and use the
 * card’s chip (if any). If the initial transaction was remote the refund would be unreferenced by
 * default. Referenced as per the refund method means that the initial transaction reference is
 * required (tx_ref) in the Refund command header. Unreferenced requires that the card number is
 * known and passed, plus an Order ID for the refund request to be verified by an internal fraud
 * engine.
 */
class RefundMethod extends BaseMethod {

  /**
   * A referenced refund.
   */
  @Optional
  protected RefundReferenced referenced;

  /**
   * An unreferenced refund.
   */
  @Optional
  protected RefundUnreferenced unreferenced;

  @Override
  public String calcHash() {
    appendObjectToHash(this.referenced);
    appendObjectToHash(this.unreferenced);
    return super.calcHash();
  }

  /**
   * Gets the value of the referenced property.
   *
   * @return RefundReferenced - possible object is {@link RefundReferenced } .
   */
  public RefundReferenced getReferenced() {
    return this.referenced;
  }

  /**
   * Sets the value of the referenced property.
   *
   * @param value RefundReferenced object to set.
   */
  public void setReferenced(RefundReferenced value) {
    this.referenced = value;
  }

  /**
   * Gets the value of the unreferenced property.
   *
   * @return RefundUnreferenced - possible object is {@link RefundUnreferenced } .
   */
  public RefundUnreferenced getUnreferenced() {
    return this.unreferenced;
  }

  /**
   * Sets the value of the unreferenced property.
   *
   * @param value RefundUnreferenced object to set.
   */
  public void setUnreferenced(RefundUnreferenced value) {
    this.unreferenced = value;
  }

}
