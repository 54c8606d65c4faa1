/*
 * Plain holder for one EMV tag: its number as a decimal Integer and as a hex string, a description
 * and a value. The two number forms are set independently, and nothing here keeps them in step.
 */
package com.elvevo.core;

/**
 * An EMV tag: of the terminal settings, or of a transaction response.
 */
public class CoreEmvTag {

    private Integer decimal;
    private String description;
    private String hex;
    private String value;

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
}
