/*
 * Plain holder for a chip card read: card type, EMV tags in a map, ksn and a TLV string. The
 * setters store what they are given without checks.
 */
package com.elvevo.core;

import java.util.HashMap;

/**
 * Chip card data of a secure card.
 */
public class CoreEmvSecureCard {

    private String cardType;
    private HashMap<String, String> emvTags;
    private String ksn;
    private String tlvString;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public HashMap<String, String> getEmvTags() {
        return emvTags;
    }

    /**
     * Stores the given map itself, not a copy, so later changes made by the caller show through
     * getEmvTags.
     */
    public void setEmvTags(HashMap<String, String> emvTags) {
        this.emvTags = emvTags;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
