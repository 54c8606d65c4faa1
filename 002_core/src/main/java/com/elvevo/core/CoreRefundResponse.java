/*
 * Adds to CoreResponse a list of EMV tags, null until setEmvTags stores the caller's list by
 * reference.
 */
package com.elvevo.core;

import java.util.ArrayList;

/**
 * Result of a refund.
 */
public class CoreRefundResponse extends CoreResponse {

    private ArrayList<CoreEmvTag> emvTags;

    public ArrayList<CoreEmvTag> getEmvTags() {
        return emvTags;
    }

    public void setEmvTags(ArrayList<CoreEmvTag> emvTags) {
        this.emvTags = emvTags;
    }
}
