/*
 * Holds four independent slots for the card data of a secure card, one per way of reading it, each
 * null until its setter runs.
 */
package com.elvevo.core;

/**
 * How the card of a secure card was read: one of EMV, track, keyed or OCR data.
 */
public class CoreTokenMethod {

    /**
     * The setters do not clear the other slots, so setting two of them leaves both filled and the
     * reader must decide which to use.
     */
    private CoreEmvSecureCard emvSecureCard;
    private CoreTrackSecureCard trackSecureCard;
    private CoreKeyedSecureCard keyedSecureCard;
    /**
     * Its CoreOCRSecureCard carries no CVV, unlike the CoreKeyedSecureCard of the keyed slot.
     */
    private CoreOCRSecureCard ocrSecureCard;

    public CoreEmvSecureCard getEmvSecureCard() {
        return emvSecureCard;
    }

    public void setEmvSecureCard(CoreEmvSecureCard emvSecureCard) {
        this.emvSecureCard = emvSecureCard;
    }

    public CoreTrackSecureCard getTrackSecureCard() {
        return trackSecureCard;
    }

    public void setTrackSecureCard(CoreTrackSecureCard trackSecureCard) {
        this.trackSecureCard = trackSecureCard;
    }

    public CoreKeyedSecureCard getKeyedSecureCard() {
        return keyedSecureCard;
    }

    public void setKeyedSecureCard(CoreKeyedSecureCard keyedSecureCard) {
        this.keyedSecureCard = keyedSecureCard;
    }

    public CoreOCRSecureCard getOcrSecureCard() {
        return ocrSecureCard;
    }

    public void setOcrSecureCard(CoreOCRSecureCard ocrSecureCard) {
        this.ocrSecureCard = ocrSecureCard;
    }
}
