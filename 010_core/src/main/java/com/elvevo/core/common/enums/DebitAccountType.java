package com.elvevo.core.common.enums;

/**
 * Debit account a sale is charged to.
 */
public enum DebitAccountType {
    NOTSPECIFIED
}
