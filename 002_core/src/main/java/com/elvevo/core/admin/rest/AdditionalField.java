package com.elvevo.core.admin.rest;

/**
 * An additional field of a transaction response.
 */
class AdditionalField extends WNObject {
    protected String value;

    public String getValue() {
        return value;
    }
}
