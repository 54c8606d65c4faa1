/*
 * Holds the card fields that a camera scan yields for a secure card, as plain strings stored
 * exactly as set and null until set.
 */
package com.elvevo.core;

/**
 * Card data of a secure card read by OCR (camera).
 */
public class CoreOCRSecureCard {

    /**
     * Unlike the keyed secure card, this class has no CVV field, so an OCR secure card carries
     * only type, number, expiry and holder name.
     */
    private String cardType;
    private String cardNumber;
    private String expiryDate;
    private String cardHolderName;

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
}
