package com.elvevo.core.common.enums;

/**
 * EMV transaction flow of the device.
 */
public enum CoreEmvType {
    STANDARD,
    QUICK_CHIP
}
