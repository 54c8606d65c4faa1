package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A sale paid with an Android wallet payload.
 */
public class CoreAndroidWallet extends CoreSale {

    private String payload;

    /**
     * @param amount  the amount to charge
     * @param orderId the merchant's order id, or null to have one generated
     */
    public CoreAndroidWallet(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
