package com.elvevo.core.common.enums;

/**
 * How the card data of a sale or secure card was entered.
 */
public enum CoreCardEntryMode {
    KEYED,
    ICC,
    CONTACTLESS_ICC,
    CONTACTLESS_MSR,
    SWIPED,
    OCR
}
