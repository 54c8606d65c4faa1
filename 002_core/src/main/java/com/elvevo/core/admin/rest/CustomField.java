package com.elvevo.core.admin.rest;

/**
 * A name/value field the merchant stores with a secure card or sale.
 */
class CustomField extends WNObject {
    protected String name;
    protected String value;

    @Override
    public String calcHash() {
        appendStringToHash(name);
        appendStringToHash(value);
        return super.calcHash();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
