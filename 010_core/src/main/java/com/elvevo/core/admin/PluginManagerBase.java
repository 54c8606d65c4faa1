/*
 * Finds which device plugin classes exist at run time and keeps them in a static map from device
 * tag to class, which PluginManager reads when creating a plugin. Each constructor call retries
 * every listed name; getAvailableDevices turns the map into plugin-name to display-name pairs,
 * leaving out accessory devices.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.Accessory;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

class PluginManagerBase {

    private static String logTag = "PluginManagerBase";

    /**
     * Each name serves both as a class name under com.elvevo.core and, upper-cased, as a
     * DeviceEnum constant name.
     */
    private static LinkedList<String> pluginNames =
            new LinkedList<>(Arrays.asList("Rambler", "Bluepad",
                    "Idtech", "Ingenico", "BBPosDevice"));

    /**
     * Static, so entries added by any instance are shared, and re-adding the same tag just
     * overwrites it.
     */
    static final HashMap<DeviceEnum, Class<? extends PluginListener>> pluginClasses = new HashMap<>();


    PluginManagerBase() {
        for (String pluginName : pluginNames) {
            try {
                Class<? extends PluginListener> pluginClass = Class.forName("com.elvevo.core." + pluginName)
                        .asSubclass(PluginListener.class);
                // For example "Idtech" becomes IDTECH; a name with no matching constant throws and
                // is skipped just like a missing class.
                DeviceEnum deviceEnum = DeviceEnum.valueOf(pluginName.toUpperCase());
                pluginClasses.put(deviceEnum, pluginClass);
                AdminLogger.getInstance().log(logTag + " Adding plugin : " + pluginName, LogLevel.LEVEL_INFO);
            } catch (Exception e) {
                AdminLogger.getInstance().log(logTag + " Plugin " + pluginName + " not found", LogLevel.LEVEL_INFO);
            }
        }
    }

    static LinkedHashMap<String, String> getAvailableDevices() {
        LinkedHashMap<String, String> availableDevices = new LinkedHashMap<>();
        // Iterates in HashMap order, not the order of pluginNames, and the LinkedHashMap keeps
        // that order.
        for (DeviceEnum deviceEnum : pluginClasses.keySet()) {
            try {
                AdminLogger.getInstance().log(logTag + " payment device " + deviceEnum.name(), LogLevel.LEVEL_INFO);
                // The constant's own field is looked up because annotations on an enum constant
                // are attached to that field, not to the value.
                Field field = deviceEnum.getClass().getField(deviceEnum.name());
                // Devices marked as accessories are left out of the list
                if (!field.isAnnotationPresent(Accessory.class)) {
                    availableDevices.put(deviceEnum.getPluginName(), deviceEnum.getDisplayName());
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return availableDevices;
    }
}
