/*
 * Holds the card data a secure card is registered with, in four possible forms: EMV tags, EMV TLV,
 * keyed card or track 2. The class does not check how many of them are set, and calcHash appends
 * all four nested objects in that order, whether null or not.
 */
package com.elvevo.core.admin.rest;

/**
 * The card data a secure card is registered with.
 */
class TokenMethod extends WNObject {
    protected Emv emv;
    protected EmvTlv emvTlv;
    protected KeyedSecureCard keyedSecureCard;
    protected TrackData track2;

    @Override
    public String calcHash() {
        appendObjectToHash(emv);
        appendObjectToHash(emvTlv);
        appendObjectToHash(keyedSecureCard);
        appendObjectToHash(track2);
        return super.calcHash();
    }

    public Emv getEmv() {
        return emv;
    }

    public void setEmv(Emv emv) {
        this.emv = emv;
    }

    public EmvTlv getEmvTlv() {
        return emvTlv;
    }

    public void setEmvTlv(EmvTlv emvTlv) {
        this.emvTlv = emvTlv;
    }

    public KeyedSecureCard getKeyedSecureCard() {
        return keyedSecureCard;
    }

    public void setKeyedSecureCard(KeyedSecureCard keyedSecureCard) {
        this.keyedSecureCard = keyedSecureCard;
    }

    public TrackData getTrack2() {
        return track2;
    }

    public void setTrack2(TrackData track2) {
        this.track2 = track2;
    }
}
