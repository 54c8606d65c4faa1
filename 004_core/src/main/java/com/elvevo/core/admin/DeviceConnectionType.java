package com.elvevo.core.admin;

public enum DeviceConnectionType {
	BLUETOOTH,
	USB,
    AUDIO
}
