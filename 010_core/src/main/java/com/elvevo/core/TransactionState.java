/*
 * Open/closed state whose string form is exactly the constant name.
 */
package com.elvevo.core;

public enum TransactionState {

    OPEN, CLOSED;

    public String value() {
        return name();
    }

    public static TransactionState fromValue(String v) {
        return valueOf(v);
    }

}
