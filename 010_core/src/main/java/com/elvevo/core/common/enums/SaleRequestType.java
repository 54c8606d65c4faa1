package com.elvevo.core.common.enums;

/**
 * Kind of sale request sent to the gateway.
 */
public enum SaleRequestType {
    /**
     * SALE is the only kind of sale request this enum declares.
     */
    SALE
}
