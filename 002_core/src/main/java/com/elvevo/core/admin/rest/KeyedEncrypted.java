/*
 * Carries a keyed card whose PAN is held both encrypted and masked, along with account,
 * cardholder, card type, expiry, KSN and optional PIN details. Callers fill it through setters,
 * and calcHash appends every field in declaration order.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CardAccount;

/**
 * A keyed card whose PAN is encrypted.
 */
class KeyedEncrypted extends WNObject {
    protected CardAccount cardAccount;
    protected String cardHolderName;
    protected String cardType;
    protected String expiryDate;
    protected String ksn;
    protected String panEncrypted;
    protected String panMasked;
    protected PinDetails pinDetails;

    @Override
    public String calcHash() {
        // The CardAccount enum and the nested PinDetails, itself a WNObject with its own calcHash,
        // go through appendObjectToHash; the strings use appendStringToHash.
        appendObjectToHash(cardAccount);
        appendStringToHash(cardHolderName);
        appendStringToHash(cardType);
        appendStringToHash(expiryDate);
        appendStringToHash(ksn);
        appendStringToHash(panEncrypted);
        appendStringToHash(panMasked);
        appendObjectToHash(pinDetails);
        return super.calcHash();
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setPanEncrypted(String panEncrypted) {
        this.panEncrypted = panEncrypted;
    }

    public void setPanMasked(String panMasked) {
        this.panMasked = panMasked;
    }

    public void setPinDetails(PinDetails pinDetails) {
        this.pinDetails = pinDetails;
    }
}
