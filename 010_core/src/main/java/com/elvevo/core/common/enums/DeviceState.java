package com.elvevo.core.common.enums;

/**
 * Connection state of the payment device.
 */
public enum DeviceState {
    DISCONNECTED
}
