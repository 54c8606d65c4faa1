/*
 * Lists the three ways a device can be connected: Bluetooth, USB or audio.
 */
package com.elvevo.core.common.enums;

public enum DeviceConnectionType {
	BLUETOOTH,
	USB,
    AUDIO
}
