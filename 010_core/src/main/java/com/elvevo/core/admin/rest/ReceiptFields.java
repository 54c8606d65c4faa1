/*
 * Holds the card and transaction details returned for building a receipt, as optional fields with
 * plain accessors. Its calcHash override appends none of these fields itself and only passes on to
 * the WNObject hash.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.google.gson.JsonObject;

/**
 * Set of fields used for building a receipt.
 */
class ReceiptFields extends WNObject {

  /**
   * Cardholder name.
   */
  @Optional
  protected String cardHolderName;

  /**
   * Card masked pan.
   */
  @Optional
  protected String maskedPan;

  /**
   * Transaction type.
   */
  @Optional
  protected int transactionType;

  /**
   * Card expire date.
   */
  @Optional
  protected String expiryDate;

  /**
   * EMV tags.
   */
  @Optional
  protected JsonObject emvTags;

  /**
   * Card type.
   */
  @Optional
  protected String cardType;

  @Override
  public String calcHash() {
    return super.calcHash();
  }

  /**
   * transactionType is a primitive int, so a receipt whose type was never set reports 0 rather
   * than null. This pair and the expiry-date pair are package-private, unlike the other accessors.
   */
  void setTransactionType(int transactionType) {
    this.transactionType = transactionType;
  }

  int getTransactionType() {
    return this.transactionType;
  }

  void setExpiryDate(String expiryDate) {
    this.expiryDate = expiryDate;
  }

  String getExpiryDate() {
    return this.expiryDate;
  }

  /**
   * cardType has only this getter, so within this class it can be filled only by writing the field
   * directly.
   */
  public String getCardType() {
    return cardType;
  }

  public String getCardHolderName() {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }

  public String getMaskedPan() {
    return maskedPan;
  }

  public void setMaskedPan(String maskedPan) {
    this.maskedPan = maskedPan;
  }

  public JsonObject getEmvTags() {
    return this.emvTags;
  }

  public void setEmvTags(JsonObject emvTags) {
    this.emvTags = emvTags;
  }
}
