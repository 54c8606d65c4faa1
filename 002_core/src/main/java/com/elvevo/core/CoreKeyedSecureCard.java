/*
 * Carries the five keyed-in card fields of a secure card as mutable strings; each setter stores
 * its argument as given, with no check of format, length or null, and each getter returns null
 * until its setter has run.
 */
package com.elvevo.core;

/**
 * Keyed card data of a secure card.
 */
public class CoreKeyedSecureCard {

    private String cardType;
    private String cardNumber;
    private String expiryDate;
    private String cardHolderName;
    /**
     * Kept as a String, so leading zeros of the entered value survive where a numeric type would
     * drop them.
     */
    private String cvv;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
