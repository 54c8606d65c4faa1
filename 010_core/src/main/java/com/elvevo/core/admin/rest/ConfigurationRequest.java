/*
 * Extends StandardRequest with a deviceType string, which is appended before delegating to
 * StandardRequest's calcHash.
 */
package com.elvevo.core.admin.rest;

class ConfigurationRequest extends StandardRequest {

    protected String deviceType;

    @Override
    public String calcHash() {
        appendStringToHash(this.deviceType);
        return super.calcHash();
    }

    public void setDeviceType(String value) {
        this.deviceType = value;
    }
}
