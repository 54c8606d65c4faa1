/*
 * Names what a device supports: one connection type alone, or USB or audio together with
 * Bluetooth.
 */
package com.elvevo.core.common.enums;

public enum DeviceSupportedConnectionTypes {
	SUPPORTED_BLUETOOTH, SUPPORTED_AUDIO, SUPPORTED_USB, SUPPORTED_USB_BLUETOOTH, SUPPORTED_AUDIO_BLUETOOTH
}
