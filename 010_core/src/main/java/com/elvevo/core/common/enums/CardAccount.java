package com.elvevo.core.common.enums;

/**
 * Account of an EBT card that a sale, refund or balance inquiry uses.
 */
public enum CardAccount {
}
