package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A sale with the encrypted magnetic stripe data of a swiped card.
 */
public class CoreSaleTrack extends CoreSale {

    private String ksn;
    private String encryptedTrackData;

    /**
     * @param amount  the amount to charge
     * @param orderId the merchant's order id, or null to have one generated
     */
    public CoreSaleTrack(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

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
}
