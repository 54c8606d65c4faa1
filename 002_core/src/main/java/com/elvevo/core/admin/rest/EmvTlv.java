/*
 * Carries EMV card data as one TLV string, plus card type, contactless flag, first PAN digit and
 * KSN; calcHash appends all five in field order.
 */
package com.elvevo.core.admin.rest;

/**
 * EMV card data sent as one TLV string.
 */
class EmvTlv extends WNObject {
    protected String cardType;
    /**
     * Wrapper types let these two fields stay null until set; their setters take primitives, so
     * once set they can't be cleared back to null.
     */
    protected Boolean contactless;
    protected Integer firstDigitOfPan;
    protected String ksn;
    protected String tlv;

    @Override
    public String calcHash() {
        appendStringToHash(cardType);
        appendBooleanToHash(contactless);
        appendIntegerToHash(firstDigitOfPan);
        appendStringToHash(ksn);
        appendStringToHash(tlv);
        return super.calcHash();
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }
}
