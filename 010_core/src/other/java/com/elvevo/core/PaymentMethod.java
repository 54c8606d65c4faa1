package com.elvevo.core;

/**
 * A payment method. Contains information about the card or account payment method being used for
 * the transaction.
 */
class PaymentMethod extends WNObject {

  /**
   * A keyed card with single-use-reference.
   */
  @Optional
  protected KeyedCard keyedCard;

  /**
   * Contains all track 2 data read from the card (if swiped at that particular moment).
   * Must be null if the card is keyed.
   */
  @Optional
  protected TrackData track2;

  /**
   * Must be null if the card is keyed.
   */
  @Optional
  protected Emv emv;

  /**
   * Must be null if the card is keyed.
   */
  @Optional
  protected EmvTlv emvTlv;

  /**
   * The card sources are appended before super.calcHash() returns the result. The order keyedCard,
   * emv, emvTlv, track2 is part of the hash input, so reordering these calls may change the hash.
   */
  @Override
  public String calcHash() {
    // All four fields are appended on every call, even for a keyed card whose track2, emv and
    // emvTlv are documented to be null.
    appendObjectToHash(this.keyedCard);
    appendObjectToHash(this.emv);
    appendObjectToHash(this.emvTlv);
    appendObjectToHash(this.track2);
    return super.calcHash();
  }

  /**
   * Gets the value of the keyedCard property.
   *
   * @return keyedCard - possible object is {@link KeyedCard } .
   */
  public KeyedCard getKeyedCard() {
    return this.keyedCard;
  }

  /**
   * Sets the value of the keyedCard property.
   *
   * @param value KeyedCard value.
   */
  public void setKeyedCard(KeyedCard value) {
    this.keyedCard = value;
  }

  /**
   * Gets the value of the track2 property.
   *
   * @return TrackData - possible object is {@link TrackData } .
   */
  public TrackData getTrack2() {
    return this.track2;
  }

  /**
   * Sets the value of the track2 property.
   *
   * @param value TrackData value.
   */
  public void setTrack2(TrackData value) {
    this.track2 = value;
  }

  /**
   * Gets the value of the emv property.
   *
   * @return Emv - possible object is {@link Emv } .
   */
  public Emv getEmv() {
    return this.emv;
  }

  /**
   * Sets the value of the emv property.
   *
   * @param value Emv object to set.
   */
  public void setEmv(Emv value) {
    this.emv = value;
  }

  /**
   * Gets the value of the emvTlv property.
   *
   * @return EmvTlv - possible object is {@link EmvTlv } .
   */
  public EmvTlv getEmvTlv() {
    return this.emvTlv;
  }

  /**
   * Sets the value of the emvTlv property.
   *
   * @param value EmvTlv object to set.
   */
  public void setEmvTlv(EmvTlv value) {
    this.emvTlv = value;
  }

}
