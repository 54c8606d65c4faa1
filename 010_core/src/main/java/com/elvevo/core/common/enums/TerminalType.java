/*
 * Terminal kinds MOTO, INTERNET and CHP. value() and fromValue map to and from the exact constant
 * name.
 */
package com.elvevo.core.common.enums;

public enum TerminalType {

    MOTO, INTERNET, CHP;

    public String value() {
        return name();
    }

    public static TerminalType fromValue(String v) {
        return TerminalType.valueOf(v);
    }

}
