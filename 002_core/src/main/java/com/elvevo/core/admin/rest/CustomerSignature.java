package com.elvevo.core.admin.rest;

/**
 * The cardholder signature sent with a transaction update.
 */
class CustomerSignature extends WNObject {
    protected String signature;

    @Override
    public String calcHash() {
        appendStringToHash(signature);
        return super.calcHash();
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
