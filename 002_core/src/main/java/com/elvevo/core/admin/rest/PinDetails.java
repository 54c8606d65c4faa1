/*
 * Wraps a DUKPT PIN block so it can sit inside a card record; calcHash appends the nested object,
 * which may be null.
 */
package com.elvevo.core.admin.rest;

/**
 * The PIN entered for a card.
 */
class PinDetails extends WNObject {
    protected DukptPinDetails dukptPinDetails;

    @Override
    public String calcHash() {
        appendObjectToHash(dukptPinDetails);
        return super.calcHash();
    }

    public void setDukptPinDetails(DukptPinDetails dukptPinDetails) {
        this.dukptPinDetails = dukptPinDetails;
    }
}
