package com.elvevo.core.common.enums;

/**
 * Batch state used to filter the transaction list.
 */
public enum CoreTransactionState {
    ALL,
    OPEN,
    CLOSED
}
