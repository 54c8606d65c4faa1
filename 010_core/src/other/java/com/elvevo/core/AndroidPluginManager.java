/*
 * Loads device plugin classes by reflection, builds the chosen one on request and routes bus
 * events to it. The constructor registers each listed plugin class found in the build, and
 * initialize stops the old device and builds the new one with the Context from setContext. handle
 * adopts the last built plugin as connected on DEVICE_CONNECTED and forwards other events to it,
 * while a separate POWA instance sees each event. In SELFTEST mode no device is built and events
 * go to CoreSelfTest instead.
 */
package com.elvevo.core;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

class AndroidPluginManager extends EventListener {
    private Context context;
    /**
     * Built once per manager, kept across initialize and stopDevice, and fed each event outside
     * SELFTEST mode.
     */
    private AndroidPlugin powaDevice = null;
    /**
     * Most recently built plugin; it becomes connectedDevice only when a DEVICE_CONNECTED event
     * arrives.
     */
    private AndroidPlugin currentDevice;
    private AndroidPlugin connectedDevice;

    private static String LOG = "AndroidPluginManager";

    /**
     * Separate from the terminal's mode; AndroidTerminal.setMode updates both.
     */
    private CoreMode mode = CoreMode.LIVE;
    /**
     * Recorded even in SELFTEST mode so handle can pass it to the self test.
     */
    private DeviceEnum deviceToBeInitialized;

    private static LinkedList<String> allPlugins = new LinkedList<>(Arrays.asList("Rambler", "Walker", "Nomad", "Bluepad", "Powa"));
    /**
     * Static, so all managers share one map and each construction re-registers the same entries.
     */
    private static final HashMap<DeviceEnum, Class<? extends AndroidPlugin>> pluginClasses = new HashMap<>();

    private CoreSelfTest selfTest;

    AndroidPluginManager() {
        if (!allPlugins.isEmpty()) {
            for (String name : allPlugins) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends AndroidPlugin> aClass = (Class<? extends AndroidPlugin>) Class.forName("com.elvevo.core." + name).asSubclass(AndroidPlugin.class);
                    // Needs a DeviceEnum constant spelled as the upper-cased plugin name;
                    // otherwise valueOf throws IllegalArgumentException, which is also caught.
                    DeviceEnum e = DeviceEnum.valueOf(name.toUpperCase());
                    if (e!=null) {
                        pluginClasses.put(e, aClass);
                        CoreLogger.getInstance().log(LOG + " Adding plugin : " + name);
                    }
                } catch (Exception e) {
                    CoreLogger.getInstance().log(LOG + " Plugin " + name + " not found");
                }
            }
        }
    }

    void initialize(TerminalConfiguration settings, DeviceEnum device, String bluetoothDeviceName) {

        deviceToBeInitialized = device;

        // In SELFTEST mode the current device is neither stopped nor replaced.
        if (!mode.equals(CoreMode.SELFTEST)) {

            stopDevice();

            try {

                if (pluginClasses.get(device) != null) {

                    // Reads the annotation from the enum constant's field: a TestPlugin device is
                    // built only in DEMO mode, otherwise an ERROR_DEVICE event is queued.
                    if(!(device.getClass().getField(device.name()).isAnnotationPresent(TestPlugin.class) && !mode.equals(CoreMode.DEMO))) {

                        Class<? extends AndroidPlugin> c = pluginClasses.get(device);

                        // Plugins need a public constructor taking a Context; if setContext was
                        // never called, null is passed.
                        Constructor<? extends AndroidPlugin> con = c.getConstructor(Context.class);
                        currentDevice = con.newInstance(context);

                        // Bluetooth plugins get the given name, which is null when reached through
                        // AndroidTerminal.initDevice.
                        if (AndroidPluginBluetooth.class.isAssignableFrom(c)) {
                            AndroidPluginBluetooth currentDeviceBluetooth = (AndroidPluginBluetooth) currentDevice;
                            currentDeviceBluetooth.init(settings, bluetoothDeviceName);
                        } else {
                            currentDevice.init(settings);
                        }
                    }
                    else {
                        sendDeviceNotSupportedMessage("Device requires debug mode to be enabled.");
                    }
                } else {
                    CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_DEVICE,
                            "error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
                }

                // Built after the chosen device and only while powaDevice is still null.
                if (pluginClasses.containsKey(DeviceEnum.POWA) && powaDevice == null) {
                    Class<? extends AndroidPlugin> c = (Class<? extends AndroidPlugin>) Class.forName("com.elvevo.core.Powa").asSubclass(AndroidPlugin.class);
                    Constructor<? extends AndroidPlugin> con = c.getConstructor(Context.class);
                    powaDevice = con.newInstance(context);
                    powaDevice.init(settings);
                }
            } catch (Exception e) {
                // Reflection errors and exceptions from a plugin's init are only logged;
                // currentDevice stays assigned if its init threw.
                CoreLogger.getInstance().log(LOG + " Exception occurred while initialising device " + device.name());
            }

        }
    }

    /**
     * Does nothing when no device is current and leaves connectedDevice untouched.
     */
    void stopDevice() {
        if(currentDevice != null) {
            currentDevice.stop();
            currentDevice = null;
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    void handle(Event event) {
        if (mode.equals(CoreMode.SELFTEST)) {
            CoreLogger.getInstance().log(LOG +" Self test mode");

            // Needs setMode(SELFTEST) to have created selfTest and the last initialize to have
            // named a registered device.
            if(selfTest != null && pluginClasses.get(deviceToBeInitialized) != null) {
                selfTest.handle(event, deviceToBeInitialized);
            }
            else {
                sendDeviceNotSupportedMessage("Device not initialised for self-testing.");
            }
        }

        else {

            // Only the first matching branch runs, so connect, disconnect and cancel events never
            // reach connectedDevice.handle, though powaDevice below still gets them.
            if(event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
                connectedDevice = currentDevice;
                CoreLogger.getInstance().log(LOG +" Connected to device : " + connectedDevice.getDeviceType().name());
            }
            else if(event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
                connectedDevice = null;
            }
            else if(event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
                cancelTransaction();
            }

            else if(connectedDevice != null) {
                connectedDevice.handle(event);
            }

            if(powaDevice != null) {
                powaDevice.handle(event);
            }

        }
    }

    /**
     * Queues a map holding both the not-supported error and the message text.
     */
    private void sendDeviceNotSupportedMessage (String s) {
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
        eventData.put("message", s);

        CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_DEVICE, eventData);
    }

    public DeviceEnum getConnectedDeviceType() {
        if(connectedDevice != null) {
            return connectedDevice.getDeviceType();
        }
        else
            return DeviceEnum.NODEVICE;
    }

    /**
     * Queues a not-supported error and returns null when SELFTEST was never set.
     */
    public JSONObject getSupportedTests(DeviceEnum device) {

        if(selfTest != null) {
            return selfTest.getSupportedTests(device);
        }
        else {
            sendDeviceNotSupportedMessage("Device not initialised for self-testing.");
        }
        return null;

    }

    List<String> getPaymentDevices() {
        ArrayList<String> ret = new ArrayList<>();
        // Follows HashMap iteration, so the list order is not fixed.
        for (DeviceEnum device: pluginClasses.keySet()) {

            try {
                // Test plugins are hidden outside DEMO mode and Accessory devices are never
                // listed.
                if(!(device.getClass().getField(device.name()).isAnnotationPresent(TestPlugin.class) && !mode.equals(CoreMode.DEMO))) {
                    CoreLogger.getInstance().log(LOG +" payment device " + device.name());
                    if(!device.getClass().getField(device.name()).isAnnotationPresent(Accessory.class)) {
                        ret.add(device.toString());
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void cancelTransaction() {
        if(connectedDevice != null) {
            connectedDevice.cancelTransaction();
        }
    }

    List<String> getDeviceInfo() {
        if (connectedDevice != null) {
            return connectedDevice.deviceInfo();
        }
        else
            return null;
    }

    public CoreMode getMode() {
        return mode;
    }

    /**
     * selfTest is created the first time SELFTEST is chosen and kept after leaving that mode.
     */
    public void setMode(CoreMode mode) {
        this.mode = mode;

        if(mode.equals(CoreMode.SELFTEST)) {
            CoreLogger.getInstance().log(LOG +" Self test mode");
            if(selfTest == null)
                selfTest = new CoreSelfTest();
        }
    }

    public ArrayList<String> validateTests() {

        if(selfTest != null) {
            return selfTest.validateTests();
        }
        return null;
    }
}
