package com.elvevo.core.admin.rest;

/**
 * A PIN block encrypted under DUKPT, with its key serial number.
 */
class DukptPinDetails extends WNObject {
    protected String pin;
    protected String pinKsn;

    @Override
    public String calcHash() {
        appendStringToHash(pin);
        appendStringToHash(pinKsn);
        return super.calcHash();
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinKsn(String pinKsn) {
        this.pinKsn = pinKsn;
    }
}
