/*
 * Tip kinds PERCENTAGE and FIXED_AMOUNT. fromValue needs the exact constant name and throws
 * IllegalArgumentException otherwise.
 */
package com.elvevo.core.common.enums;

public enum TipType {

    PERCENTAGE, FIXED_AMOUNT;

    public String value() {
        return name();
    }

    public static TipType fromValue(String v) {
        return TipType.valueOf(v);
    }

}
