/*
 * Creates and starts the plugin for a chosen device on an Android terminal. initialize looks up
 * the plugin class registered for the device and checks whether test-only plugins are allowed in
 * the current mode. It then builds the plugin by reflection and calls the init overload that
 * matches the plugin's declared connection type. Failures are reported to the terminal as device
 * errors or only logged, depending on where they occur.
 */
package com.elvevo.core.admin;

import android.content.Context;

import com.elvevo.core.AndroidPluginConnector;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TestPlugin;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;

class AndroidPluginManager extends PluginManagerBase {

    private static String LOG = "AndroidPluginManager";
    private Plugin currentDevice;
    private AndroidTerminal terminal;

    AndroidPluginManager(AndroidTerminal terminal){
        this.terminal = terminal;
    }

    void initialize(DeviceEnum device, String bluetoothDeviceName, DeviceConnectionType connectionType){
        // In SELFTEST mode nothing is released or created.
        if(!mode.equals(CoreMode.SELFTEST)) {

            // The terminal's resources are released before a new plugin is built, even when the
            // lookup below then fails.
            terminal.releaseResources();

            try {

                if (pluginClasses.get(device) != null) {
                    //Devices annotated with TestPlugin are not allowed in LIVE mode
                    if (!device.getClass().getField(device.name()).isAnnotationPresent(TestPlugin.class) || !mode.equals(CoreMode.LIVE)) {
                        Class<? extends PluginListener> c = pluginClasses.get(device);
                        try {

                            // Prefers a constructor taking a Context and passes the terminal's
                            // context. If that fails, the no-argument constructor is used, and a
                            // failure there is caught by the outer handler.
                            Constructor<? extends PluginListener> con = c.getConstructor(Context.class);
                            currentDevice = (Plugin)AndroidPluginConnector.getPluginInstanceWithContext(con, terminal.getContext());

                        } catch (Exception e) {
                            AdminLogger.getInstance().log(LOG + "Context constructor doesnt exists ");
                            //No constructor taking a context; fall back to the no-argument one.
                            Constructor<? extends PluginListener> con = c.getConstructor();
                            currentDevice = (Plugin)AndroidPluginConnector.getPluginInstance(con);
                        }

                        if (currentDevice.getDeviceConnectionType().equals(DeviceSupportedConnectionTypes.SUPPORTED_BLUETOOTH)) {
                            currentDevice.init(terminal, bluetoothDeviceName);

                        } else if(currentDevice.getDeviceConnectionType().equals(DeviceSupportedConnectionTypes.SUPPORTED_USB_BLUETOOTH)) {

                            PluginConnector connection = new PluginBluetoothConnector(this.terminal);
                            currentDevice.init(terminal, bluetoothDeviceName, connection);
                        }
                        else if(currentDevice.getDeviceConnectionType().equals(DeviceSupportedConnectionTypes.SUPPORTED_AUDIO_BLUETOOTH)){
                            // Only audio-or-Bluetooth plugins receive the requested
                            // connectionType; a type matched by no branch gets the terminal-only
                            // init.
                            currentDevice.init(terminal, bluetoothDeviceName, connectionType);
                        }
                        else {
                            currentDevice.init(terminal);
                        }
                    } else {
                        sendDeviceNotSupportedMessage("Device requires debug mode to be enabled.");
                    }
                } else {
                    // A device with no registered plugin class is reported through the terminal's
                    // event queue rather than through sendDeviceNotSupportedMessage.
                    terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
                }
            } catch (Exception e) {
                // Any exception in this block, including a missing enum field or a failed
                // construction or init, is only logged; no event reaches the listeners.
                AdminLogger.getInstance().log(LOG + " Exception occurred while initialising device " + device.name());
            }
        }
    }

    /**
     * Packs the error and message under the same keys that the ERROR_DEVICE branch of
     * AdminListenerBase.handle reads.
     */
    void sendDeviceNotSupportedMessage(String message){
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
        eventData.put("message", message);
        terminal.sendDeviceNotSupportedError(eventData);
    }
}
