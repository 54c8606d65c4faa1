package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CardAccount;
import com.elvevo.core.common.enums.FallbackReason;

import java.io.Serializable;

/**
 * Card-read data. calcHash joins the set fields with ":" in a fixed order, so reordering or adding
 * an append call changes every hash built from it.
 */
class TrackData extends WNObject implements Serializable {

    protected String cardHolderName;
    protected String cardType;
    protected String encryptedData;
    protected Boolean fallback;
    protected Boolean contactless;

    protected String  ksn;
    protected PinDetails pinDetails;
    protected Integer firstDigitOfPan;
    private FallbackReason fallbackReason;
    private CardAccount cardAccount;

    public TrackData() {
    }

    public String calcHash() {
        appendObjectToHash(cardAccount);

        // Blank or whitespace-only holder names are left out, so null, "" and "  " all hash the
        // same.
        if (cardHolderName != null && cardHolderName.trim().length() > 0) {
            appendStringToHash(cardHolderName);
        }
        appendStringToHash(cardType);
        if (contactless != null) {
            appendBooleanToHash(contactless);
        }
        appendStringToHash(encryptedData);
        // Adds "true" or "false" only when set. A null fallback adds nothing.
        appendBooleanToHash(fallback);
        appendObjectToHash(fallbackReason);
        // Zero is left out like null, matching getFirstDigitOfPan, which reports an unset digit as
        // 0. An explicit 0 and no value therefore hash alike.
        if (firstDigitOfPan != null && firstDigitOfPan != 0) {
            appendIntegerToHash(firstDigitOfPan);

        }
        appendStringToHash(ksn);
        // Adds the calcHash result of pinDetails. A null one, or one whose hash is empty, adds
        // nothing.
        appendObjectToHash(pinDetails);
        return super.calcHash();
    }

    /**
     * @return the cardHolderName
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * @param cardHolderName the cardHolderName to set
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * @return the cardType
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @param cardType the cardType to set
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the encryptedData
     */
    public String getEncryptedData() {
        return encryptedData;
    }

    /**
     * @param encryptedData the encryptedData to set
     */
    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * Returns the wrapper, so callers must allow for null when fallback was never set.
     */
    public Boolean isFallback() {
        return fallback;
    }

    /**
     * @param isFallback the isFallback to set
     */
    public void setFallback(Boolean isFallback) {
        this.fallback = isFallback;
    }

    /**
     * @return the ksn
     */
    public String getKsn() {
        return ksn;
    }

    /**
     * @param ksn the ksn to set
     */
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    /**
     * @return the pinDetails
     */
    public PinDetails getPinDetails() {
        return pinDetails;
    }

    /**
     * @param pinDetails the pinDetails to set
     */
    public void setPinDetails(PinDetails pinDetails) {
        this.pinDetails = pinDetails;
    }

    /**
     * @return the firstDigitOfPan
     */
    public int getFirstDigitOfPan() {
        // Null is reported as 0, so callers cannot tell an unset digit from 0.
        return firstDigitOfPan != null ? firstDigitOfPan : 0;
    }

    /**
     * Takes a primitive int, so once this is called the field is never null again.
     */
    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    /**
     * Set the fallback reason
     * @param fallbackReason
     */
    public void setFallbackReason(FallbackReason fallbackReason) {
        this.fallbackReason = fallbackReason;
    }

    /**
     * Get the fallback reason
     */

    public FallbackReason getFallbackReason() {
        return fallbackReason;
    }

    /**
     * Get contactless
     */

    public Boolean getContactless() {
        return contactless;
    }

    /**
     * Set contactless.
     * This attribute is to identify if the card is contactless or not.
     * @param contactless
     */
    public void setContactless(Boolean contactless) {
        this.contactless = contactless;
    }

    /**
     * Get account type
     */
    public CardAccount getCardAccount() {
        return cardAccount;
    }

    /**
     * Set account type
     * @param cardAccount
     */
    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

}
