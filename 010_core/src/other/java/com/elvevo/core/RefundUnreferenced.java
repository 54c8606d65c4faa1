package com.elvevo.core;

/**
 * An unreferenced refund.
 */
class RefundUnreferenced extends RefundBaseMethod {

  /**
   * card_details message describing manually keyed card credentials.
   */
  protected CardDetails cardDetails;

  /**
   * The card reference that uniquely identifies a card.
   */
  @Optional
  protected String cardRef;

  /**
   * Order ID provided by the merchant as reference.
   */
  protected String orderId;

  /**
   * Constructs the object.
   */
  public RefundUnreferenced() {
    super();
    // The refund type is set after the base constructor has run, so any value it set there is
    // replaced and every instance starts as UNREFERENCED.
    super.setRefundType(RefundType.UNREFERENCED);
  }

  @Override
  public String calcHash() {
    // The subclass fields go in before the base fields. cardDetails is appended as an object,
    // while cardRef and orderId are appended as strings, and their order affects the hash input.
    appendObjectToHash(this.cardDetails);
    appendStringToHash(this.cardRef);
    appendStringToHash(this.orderId);
    return super.calcHash();
  }

  /**
   * Gets the value of the cardDetails property.
   *
   * @return CardDetails - possible object is {@link CardDetails } .
   */
  public CardDetails getCardDetails() {
    return this.cardDetails;
  }

  /**
   * Sets the value of the cardDetails property.
   *
   * @param value CardDetails object to set.
   */
  public void setCardDetails(CardDetails value) {
    this.cardDetails = value;
  }

  /**
   * Gets the value of the cardRef property.
   *
   * @return cardRef - possible object is {@link String } .
   */
  public String getCardRef() {
    return this.cardRef;
  }

  /**
   * Sets the value of the cardRef property.
   *
   */
  public void setCardRef(String value) {
    this.cardRef = value;
  }

  /**
   * Gets the value of the orderId property.
   *
   * @return orderId - possible object is {@link String } .
   */
  public String getOrderId() {
    return this.orderId;
  }

  /**
   * Sets the value of the orderId property.
   *
   */
  public void setOrderId(String value) {
    this.orderId = value;
  }

}
