package com.elvevo.core.common.enums;

/**
 * How the cardholder signature of a sale is collected.
 */
public enum SignatureCollection {
    /**
     * AUTOMATIC is the only collection mode this enum declares.
     */
    AUTOMATIC
}
