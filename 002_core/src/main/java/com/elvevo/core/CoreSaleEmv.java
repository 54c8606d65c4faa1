package com.elvevo.core;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A sale with the EMV data of a chip card: its tags, or the TLV string of the device.
 */
public class CoreSaleEmv extends CoreSale {

    private HashMap<String, String> emvTags;
    private String tlvString;
    private String ksn;

    /**
     * @param amount  the amount to charge
     * @param orderId the merchant's order id, or null to have one generated
     */
    public CoreSaleEmv(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

    public HashMap<String, String> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(HashMap<String, String> emvTags) {
        this.emvTags = emvTags;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
}
