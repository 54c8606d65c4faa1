/*
 * Base for Bluetooth plugins; AndroidPluginManager detects it with isAssignableFrom and calls this
 * two-argument init, passing the Bluetooth name, instead of the plain init.
 */
package com.elvevo.core;

import android.content.Context;

public abstract class AndroidPluginBluetooth extends AndroidPlugin {

	protected String bluetoothDeviceName;

	protected AndroidPluginBluetooth(Context context) {
		super(context);
	}

	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}
	
	abstract void init(TerminalConfiguration settings, String deviceName);
	
}
