/*
 * One EMV tag, with an optional decimal id and description next to its hex id and value; calcHash
 * appends all four, decimal first, each of which may be null.
 */
package com.elvevo.core.admin.rest;

/**
 * One EMV tag: its hex id and value.
 */
class EmvTag extends WNObject {
    protected Integer decimal;
    protected String description;
    protected String hex;
    protected String value;

    @Override
    public String calcHash() {
        appendIntegerToHash(decimal);
        appendStringToHash(description);
        appendStringToHash(hex);
        appendStringToHash(value);
        return super.calcHash();
    }

    public Integer getDecimal() {
        return decimal;
    }

    public void setDecimal(Integer decimal) {
        this.decimal = decimal;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public EmvTag() {
    }

    /**
     * Builds the usual hex and value pair and leaves decimal and description null; calcHash still
     * passes those null fields to the append helpers.
     */
    public EmvTag(String hex, String value) {
        this.hex = hex;
        this.value = value;
    }
}
