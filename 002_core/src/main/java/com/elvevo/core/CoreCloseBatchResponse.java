/*
 * Plain holder for a batch close result: batch time, time zone and offset. All three are kept as
 * strings exactly as set, with no parsing or conversion between them.
 */
package com.elvevo.core;

/**
 * Result of closing the transactions batch.
 */
public class CoreCloseBatchResponse {

    private String batchTime;
    private String timeZone;
    private String timeZoneOffset;

    public String getBatchTime() {
        return batchTime;
    }

    public void setBatchTime(String batchTime) {
        this.batchTime = batchTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }
}
