/*
 * Carries a keyed sale's address line and post code; calcHash appends them in that order and then
 * leaves the result to the base class.
 */
package com.elvevo.core.admin.rest;

/**
 * Address verification data of a keyed sale.
 */
class Avs extends WNObject {
    protected String address1;
    protected String postCode;

    @Override
    public String calcHash() {
        appendStringToHash(address1);
        appendStringToHash(postCode);
        return super.calcHash();
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }
}
