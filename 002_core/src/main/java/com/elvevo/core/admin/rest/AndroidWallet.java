/*
 * Holds Android wallet payment data for a sale; callers fill it through the setters, and calcHash
 * feeds it into the request hash.
 */
package com.elvevo.core.admin.rest;

/**
 * Android wallet payment data of a sale.
 */
class AndroidWallet extends WNObject {
    protected String cardType;
    protected String cardholderName;
    protected String payload;

    @Override
    public String calcHash() {
        // The three fields are appended in this order before super.calcHash produces the returned
        // value.
        appendStringToHash(cardType);
        appendStringToHash(cardholderName);
        appendStringToHash(payload);
        return super.calcHash();
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
