/*
 * Abstract base for device plugins: it implements PluginListener with empty init overloads and
 * hooks, so each subclass overrides only what its device needs. It holds the Bluetooth address and
 * the device type as protected fields that this class never assigns.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.HashMap;

public abstract class Plugin implements PluginListener {
	
        protected Plugin() {
            // Default constructor for Plugins.
        }
        
	/**
	 * Returns null until a subclass assigns bluetoothDeviceAddress.
	 */
	public String getBluetoothDeviceAddress() {
		return bluetoothDeviceAddress;
	}

        @Override
        public void init(TerminalConnector terminal) {
            // No Implementation
        }
        
	/**
	 * The address passed in is not stored here, so a subclass must store it itself for
	 * getBluetoothDeviceAddress to return it.
	 */
	public void init(TerminalConnector terminal, String bluetoothDeviceAddress) {
              // No Implementation.
	}
        
        public void init(TerminalConnector terminal, String bluetoothDeviceAddress, DeviceConnectionType bluetooth) {
              // No Implementation.
	}
	
        public void init(TerminalConnector terminal, String bluetoothDeviceAddress, PluginConnector type) {
            // No Implementation.
        }
              
	protected String bluetoothDeviceAddress;
				
	protected DeviceEnum deviceType;

    public void readyToConnectToDevice() {
        // No Implementation.
    }

    public void requestPrint(HashMap<String, Object> data) {
        // no implementation.
    }

    public void selectPort(String port) {
        // No implementation.
    }
}
