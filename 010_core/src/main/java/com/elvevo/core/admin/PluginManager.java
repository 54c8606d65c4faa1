/*
 * Creates and configures the plugin for a chosen device type and starts it against the terminal
 * given at construction. initDevice frees the terminal's resources, looks the device up in the
 * class map filled by the base constructor, builds an instance through its public no-argument
 * constructor, copies the recognised attribute entries onto it and only then calls init. Failures
 * are not thrown to the caller but reported as device error events on the terminal. selectPort
 * forwards to whichever plugin the latest initDevice created.
 */
package com.elvevo.core.admin;

import com.elvevo.core.JavaPluginConnector;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.lang.reflect.Constructor;
import java.util.HashMap;

final class PluginManager extends PluginManagerBase {

    /**
     * Assigned by initDevice as soon as the instance is built and null before that, so selectPort
     * does nothing until a device class has been found and instantiated.
     */
    private Plugin plugin;

    private JavaTerminal terminal;

    private static String logTag = "PluginManager";

    PluginManager(JavaTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * @param deviceEnum:       device tag.
     * @param plugInAttributes: plugin attributes.
     */
    final void initDevice(DeviceEnum deviceEnum, HashMap<String, Object> plugInAttributes) {
        // Resources are released before anything else, even when the device later turns out to be
        // unsupported.
        terminal.releaseResources();
        try {
            // The returned map is discarded here, so this call only runs the listing pass and its
            // logging.
            getAvailableDevices();
            if (pluginClasses.get(deviceEnum) != null) {
                Class<? extends PluginListener> myClass = pluginClasses.get(deviceEnum);
                Constructor<?> constructor = myClass.getConstructor();
                plugin = (Plugin) JavaPluginConnector.getPluginInstance(constructor);

                // Each attribute is optional and applied only when its key is present; values are
                // cast directly, so an entry of the wrong type throws ClassCastException and ends
                // in the CANNOT_INITIALIZE event below.
                if (plugInAttributes != null && plugInAttributes.containsKey("connectionType")) {
                    plugin.setConnectionType((DeviceConnectionType) plugInAttributes.get("connectionType"));
                }

                if (plugInAttributes != null && plugInAttributes.containsKey("bluetoothAddress")) {
                    plugin.setBluetoothDeviceAddress((String) plugInAttributes.get("bluetoothAddress"));
                }

                // Unlike most settings, the EMV type is always set, falling back to STANDARD when
                // the map is null or lacks the key.
                CoreEmvType emvType = CoreEmvType.STANDARD;
                if (plugInAttributes != null && plugInAttributes.containsKey("emvType")) {
                    emvType = (CoreEmvType) plugInAttributes.get("emvType");
                }
                plugin.setEmvType(emvType);

                // The input method is always passed too, as null when absent.
                CoreTransactionInputMethod transactionInputMethod = null;
                if (plugInAttributes != null && plugInAttributes.containsKey("inputMethod")) {
                    transactionInputMethod = (CoreTransactionInputMethod) plugInAttributes.get("inputMethod");
                }
                plugin.setInputMethod(transactionInputMethod);


                if (plugInAttributes != null && plugInAttributes.containsKey("portName")) {
                    plugin.setPortName((String) plugInAttributes.get("portName"));
                }

                if (plugInAttributes != null && plugInAttributes.containsKey("enableTips")) {
                    plugin.setEnableTips((Boolean) plugInAttributes.get("enableTips"));
                }

                if (plugInAttributes != null && plugInAttributes.containsKey("tipPreDefinedAmount")) {
                    plugin.setTipPreDefinedAmount((Integer) plugInAttributes.get("tipPreDefinedAmount"));
                }

                if (plugInAttributes != null && plugInAttributes.containsKey("performCardExpirationCheckInOfflineMode")) {
                    plugin.setPerformCardExpirationCheckInOfflineMode((Boolean) plugInAttributes.get("performCardExpirationCheckInOfflineMode"));
                }


                if (plugInAttributes != null && plugInAttributes.containsKey("reconnectionAttempts")) {
                    plugin.setReconnectionAttempts((Integer) plugInAttributes.get("reconnectionAttempts"));
                }

                if (plugInAttributes != null && plugInAttributes.containsKey("reconnectionInterval")) {
                    plugin.setReconnectionInterval((Integer) plugInAttributes.get("reconnectionInterval"));
                }
                // init runs last so the plugin already holds every setting applied above.
                plugin.init(terminal);
            } else {
                // A device with no registered class is reported as not supported rather than
                // failing.
                terminal.relayEventValue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            // Any failure, such as a missing public no-argument constructor or a bad cast, is
            // logged and relayed as an event instead of being thrown.
            AdminLogger.getInstance().log(logTag + " Exception occurred while initialising device " + deviceEnum.name(), LogLevel.LEVEL_ERROR);
            terminal.relayEventValue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.CANNOT_INITIALIZE);
        }
    }

    /**
     * @param port: port name.
     */
    final void selectPort(String port) {
        if (plugin != null) {
            plugin.selectPort(port);
        }
    }
}
