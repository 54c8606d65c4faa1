/*
 * Plain holder of the close batch answer with getters only; it does not extend WNObject, so it
 * takes no part in hashing.
 */
package com.elvevo.core.admin.rest;

/**
 * The answer to a close batch request.
 */
class CloseBatchResponse {
    protected String batchTime;
    protected String timeZone;
    protected String timeZoneOffset;

    public String getBatchTime() {
        return batchTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }
}
