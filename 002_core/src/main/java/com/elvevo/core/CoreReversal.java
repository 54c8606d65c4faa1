/*
 * Reversal request that identifies an earlier transaction by its uniqueRef and can carry a device
 * type, a reason, a TLV string and an order id. The shorter constructors chain to the
 * four-argument one and pass null for any part they omit.
 */
package com.elvevo.core;

public class CoreReversal {

    private String deviceType;
    private String uniqueRef;
    private String reason;
    /**
     * Has no setter, so the only way to set it is the four-argument constructor. Every other path
     * leaves it null.
     */
    private String tlvString;
    /**
     * No constructor takes this value, so it stays null until setOrderId is called.
     */
    private String orderId;


    public CoreReversal(String uniqueRef){
        this.uniqueRef = uniqueRef;
    }

    /**
     * Leaves every field null.
     */
    public CoreReversal() {
    }

    public CoreReversal(String deviceType, String uniqueRef, String reason, String tlvString) {
        this.deviceType = deviceType;
        this.uniqueRef = uniqueRef;
        this.reason = reason;
        this.tlvString = tlvString;
    }

    public CoreReversal(String deviceType, String uniqueRef, String reason) {
        this(deviceType, uniqueRef, reason, null);
    }

    /**
     * Delegates with both reason and tlvString set to null.
     */
    public CoreReversal(String deviceType, String uniqueRef) {
        this(deviceType, uniqueRef, null, null);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTlvString() {
        return tlvString;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

}
