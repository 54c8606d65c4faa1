/*
 * Identifies the card reader by serial number and type, with getters and setters for both;
 * calcHash feeds both into the hash.
 */
package com.elvevo.core.admin.rest;

/**
 * The card reader a request was made with.
 */
class Device extends WNObject {
    protected String serialNumber;
    protected String type;

    @Override
    public String calcHash() {
        // Serial number goes in before type; swapping these lines changes the appended sequence.
        appendStringToHash(serialNumber);
        appendStringToHash(type);
        return super.calcHash();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setType(String type) {
        this.type = type;
    }
}
