/*
 * Creates the plugin for a chosen device and wires it to a serial connector, a Bluetooth connector
 * or none. initialize looks up the device's plugin class in the inherited pluginClasses map and
 * builds it through its no-argument constructor. It then picks a connector from the connection
 * types the plugin supports and the requested type, and calls the matching init overload. Failures
 * are reported to the terminal rather than thrown. selectPort forwards the user's port choice to
 * the current plugin.
 */
package com.elvevo.core.admin;

import com.elvevo.core.JavaPluginConnector;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TestPlugin;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;

class PluginManager extends PluginManagerBase {
    private static String LOG = "PluginManager";
    private JavaTerminal terminal;
    private Plugin currentDevice;
    private PluginConnector connection;

    PluginManager(JavaTerminal terminal) {
        this.terminal = terminal;
    }

    void initialize(DeviceEnum device, String bluetoothDeviceName, DeviceConnectionType connectionType) {
        // In self-test mode nothing happens, not even releasing resources; otherwise the
        // terminal's resources are released before a new plugin is built.
        if (!mode.equals(CoreMode.SELFTEST)) {
            terminal.releaseResources();
            try {
                if(pluginClasses.get(device) != null) {
                    // Reads the annotation from the enum constant's own field: constants marked
                    // TestPlugin are refused in LIVE mode with a message, and no plugin is built.
                    if (device.getClass().getField(device.name()).isAnnotationPresent(TestPlugin.class) && mode.equals(CoreMode.LIVE)) {
                        sendDeviceNotSupportedMessage("Device requires debug mode to be enabled.");
                    } else {
                        Class<? extends PluginListener> c = pluginClasses.get(device);
                        Constructor<? extends PluginListener> con = c.getConstructor();
                        currentDevice = (Plugin) JavaPluginConnector.getPluginInstance(con);

                        // A plugin supporting both types gets a PluginSerialConnector when
                        // connectionType is USB and Bluetooth for any other type. USB-only plugins
                        // get a serial connector and a null device name, and all other plugins
                        // init without a connector.
                        if (currentDevice.getDeviceConnectionType().equals(DeviceSupportedConnectionTypes.SUPPORTED_USB_BLUETOOTH)) {
                            if (connectionType.equals(DeviceConnectionType.USB)) {
                                connection = new PluginSerialConnector(terminal);
                            } else {
                                connection = new PluginBluetoothConnector(terminal);
                            }
                            currentDevice.init(this.terminal, bluetoothDeviceName, connection);
                        } else if (currentDevice.getDeviceConnectionType().equals(DeviceSupportedConnectionTypes.SUPPORTED_USB)) {
                            connection = new PluginSerialConnector(terminal);
                            currentDevice.init(this.terminal, null, connection);
                        } else {
                            currentDevice.init(this.terminal);
                        }
                    }
                } else {
                    terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
                }
            } catch(Exception e) {
                AdminLogger.getInstance().log(LOG + " Exception occurred while initialising device " + device.name());
                sendDeviceNotSupportedMessage("Device could not be initialised.");
            }
        }
    }

    private void sendDeviceNotSupportedMessage(String message) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
        eventData.put("message", message);
        terminal.sendDeviceNotSupportedError(eventData);
    }

    void selectPort(String port) {
        // Does nothing before a plugin has been created.
        if (currentDevice != null) {
            currentDevice.selectPort(port);
        }
    }
}
