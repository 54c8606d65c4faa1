/*
 * Holds the magnetic stripe data of a secure card as four strings, each stored as given and null
 * until set.
 */
package com.elvevo.core;

/**
 * Magnetic stripe data of a secure card.
 */
public class CoreTrackSecureCard {

    /**
     * Set separately from encryptedTrackData; nothing here checks that the two were taken from the
     * same card read.
     */
    private String ksn;
    private String encryptedTrackData;
    private String cardType;
    private String cardHolderName;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
}
