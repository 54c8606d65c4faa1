/*
 * Reversal request that adds an operator and a device id to CoreReversal. Every constructor
 * forwards to a parent constructor with the same fields, and the two added fields start as null.
 */
package com.elvevo.core;

public class CoreReversalEbt extends CoreReversal {
    private String operator;
    private String deviceId;


    public CoreReversalEbt(String uniqueRef) {
        super(uniqueRef);
    }
    public CoreReversalEbt() {
        super();
    }

    public CoreReversalEbt(String deviceType, String uniqueRef, String reason, String tlvString) {
        super(deviceType, uniqueRef, reason, tlvString);
    }

    /**
     * Calls the parent's four-argument constructor directly with a null tlvString. The result is
     * the same as going through the parent's three-argument form.
     */
    public CoreReversalEbt(String deviceType, String uniqueRef, String reason) {
        super(deviceType, uniqueRef, reason, null);
    }

    public CoreReversalEbt(String deviceType, String uniqueRef) {
        super(deviceType, uniqueRef, null, null);
    }

    /**
     * Operator and deviceId can only be set here and in setDeviceId; no constructor assigns them.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
