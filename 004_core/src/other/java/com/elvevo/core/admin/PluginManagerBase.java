/*
 * Builds a static map from device type to plugin class by loading classes by name when
 * constructed, and lists which payment devices to offer in the current mode. Each name in the
 * fixed list is loaded as "com.elvevo.core." plus the name, must implement PluginListener, and is
 * keyed by the enum constant with its upper-cased name. A name whose class is missing or has no
 * matching constant is logged and skipped. getPaymentDevices then filters that map using
 * annotations on the enum constants and the mode.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.Accessory;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TestPlugin;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class PluginManagerBase {
    private static String LOG = "PluginManagerBase";
    private static LinkedList<String> allPlugins = new LinkedList(Arrays.asList(new String[]{ "Rambler", "Walker", "Nomad", "Bluepad", "Powa", "Idtech", "Dspread", "WisePad", "Ingenico", "BBPosDevice" }));

    /**
     * Static, so every instance shares it; each construction puts the same entries again, which
     * replaces them rather than adding duplicates.
     */
    static final HashMap<DeviceEnum, Class<? extends PluginListener>> pluginClasses = new HashMap<DeviceEnum, Class<? extends PluginListener>>();

    CoreMode mode = CoreMode.LIVE;

    PluginManagerBase() {
        if (!allPlugins.isEmpty()) {
            for (String name : allPlugins) {
                try {
                    // For example "Bluepad" loads com.elvevo.core.Bluepad; asSubclass throws if
                    // the class does not implement PluginListener, and the catch below logs it.
                    Class<? extends PluginListener> aClass = Class.forName("com.elvevo.core." + name).asSubclass(PluginListener.class);
                    // valueOf needs an exact constant name, so "Bluepad" must match BLUEPAD; when
                    // there is none it throws, which also lands in the catch.
                    DeviceEnum e = DeviceEnum.valueOf(name.toUpperCase());
                    if (e != null) {
                        pluginClasses.put(e, aClass);
                        AdminLogger.getInstance().log(LOG + " Adding plugin : " + name);
                    }
                } catch (Exception e) {
                    AdminLogger.getInstance().log(LOG + " Plugin " + name + " not found");
                }
            }
        }

    }

    LinkedHashMap<String, String> getPaymentDevices() {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();

        // HashMap keys come out in no fixed order, so the returned map follows that order and not
        // the order of the name list.
        for (DeviceEnum device : pluginClasses.keySet()) {
            try {
                // Annotations are read from the enum constant's field by reflection: devices
                // marked as test plugins are hidden only in LIVE mode, and accessories are logged
                // but never listed.
                if (device.getClass().getField((device.name())).isAnnotationPresent(TestPlugin.class) && mode.equals(CoreMode.LIVE)) {
                    //Do not add
                } else {
                    AdminLogger.getInstance().log(LOG + " payment device " + device.name());
                    if (!device.getClass().getField((device.name())).isAnnotationPresent(Accessory.class)) {
                        // Keyed by plugin name, with the display name as the value.
                        ret.put(device.getPluginName(), device.getDisplayName());
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public CoreMode getMode() {
        return mode;
    }

    public void setMode(CoreMode mode) {
        this.mode = mode;
    }

}
