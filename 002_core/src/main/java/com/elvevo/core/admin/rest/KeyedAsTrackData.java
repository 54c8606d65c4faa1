/*
 * Carries a keyed card as encrypted track data, with cardholder name, card type, first PAN digit
 * and KSN; it has setters only, and calcHash appends the five strings in field order.
 */
package com.elvevo.core.admin.rest;

/**
 * A keyed card sent as encrypted track data.
 */
class KeyedAsTrackData extends WNObject {
    protected String cardHolderName;
    protected String cardType;
    protected String encryptedData;
    /**
     * The first PAN digit is a String here, unlike the Integer in EmvTlv, so it goes through the
     * string append helper.
     */
    protected String firstDigitOfPan;
    protected String ksn;

    @Override
    public String calcHash() {
        appendStringToHash(cardHolderName);
        appendStringToHash(cardType);
        appendStringToHash(encryptedData);
        appendStringToHash(firstDigitOfPan);
        appendStringToHash(ksn);
        return super.calcHash();
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public void setFirstDigitOfPan(String firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
}
