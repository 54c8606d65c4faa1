/*
 * Holds the data for a reversal request (account, device type, unique reference, reason, TLV
 * string, order id and a receipt flag) with plain accessors. calcHash appends six of these fields
 * in a fixed order before returning the parent ProtectedMethod's calcHash.
 */
package com.elvevo.core.admin.rest;

class Reversal extends ProtectedMethod {

    protected Account account;
    protected String deviceType;
    protected String uniqueRef;
    protected String reason;
    protected String tlvString;
    /**
     * orderId is private while the other fields are protected, so subclasses must reach it through
     * getOrderId and setOrderId.
     */
    private String orderId;
    /**
     * A Boolean wrapper, so it is null until set rather than false.
     */
    protected Boolean receiptDetailsRequired;

    @Override
    public String calcHash() {

        // receiptDetailsRequired is not appended; account goes through appendObjectToHash and the
        // five String fields through appendStringToHash.
        appendObjectToHash(account);
        appendStringToHash(deviceType);
        appendStringToHash(reason);
        appendStringToHash(orderId);
        appendStringToHash(tlvString);
        appendStringToHash(uniqueRef);

        return super.calcHash();

    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public Boolean getReceiptDetailsRequired() {
        return receiptDetailsRequired;
    }

    public void setReceiptDetailsRequired(Boolean receiptDetailsRequired) {
        this.receiptDetailsRequired = receiptDetailsRequired;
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

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
