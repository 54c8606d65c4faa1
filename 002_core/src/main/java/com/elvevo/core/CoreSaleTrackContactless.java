package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A sale with the track data of a contactless card read in magnetic stripe mode.
 */
public class CoreSaleTrackContactless extends CoreSaleTrack {

    private String additionalTags;

    /**
     * @param amount  the amount to charge
     * @param orderId the merchant's order id, or null to have one generated
     */
    public CoreSaleTrackContactless(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

    public String getAdditionalTags() {
        return additionalTags;
    }

    public void setAdditionalTags(String additionalTags) {
        this.additionalTags = additionalTags;
    }
}
