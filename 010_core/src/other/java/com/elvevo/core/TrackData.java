/*
 * Holds encrypted card track data with its key serial number and folds these fields into the hash
 * built by the WNObject base class. calcHash appends each field in a fixed order, then delegates
 * to super.calcHash for the final value.
 */
package com.elvevo.core;

class TrackData extends WNObject {
    protected String cardHolderName;
    protected String cardType;
    protected String encryptedData;
    @Optional
    protected Boolean fallback;
    protected String ksn;

    public String calcHash() {
        // A null, empty or blank holder name adds nothing, so such records hash alike; the other
        // fields go to the append helpers even when null.
        if (this.cardHolderName != null && this.cardHolderName.trim().length() > 0) {
            appendStringToHash(this.cardHolderName);
        }
        appendStringToHash(this.cardType);
        appendStringToHash(this.encryptedData);
        appendBooleanToHash(this.fallback);
        appendStringToHash(this.ksn);
        
        return super.calcHash();
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String value) {
        this.cardHolderName = value;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String value) {
        this.cardType = value;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String value) {
        this.encryptedData = value;
    }

    /**
     * Returns the boxed value, which stays null when unset, so unboxing callers must check for it.
     */
    public Boolean isFallback() {
        return fallback;
    }

    public void setFallback(Boolean value) {
        this.fallback = value;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String value) {
        this.ksn = value;
    }

}
