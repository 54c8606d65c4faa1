package com.elvevo.core.common.enums;

/**
 * Button pressed on the connected device.
 */
public enum Button {
    CANCEL,
    ENTER
}
