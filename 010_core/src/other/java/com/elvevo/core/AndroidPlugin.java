/*
 * Base for device plugins, holding the Context given at construction and a device type that stays
 * null until a subclass assigns it.
 */
package com.elvevo.core;

import android.content.Context;

abstract class AndroidPlugin implements PluginListener {
    protected final Context context;

    protected DeviceEnum deviceType;

    protected AndroidPlugin(Context context) {
        this.context = context;
    }

    public DeviceEnum getDeviceType() {
        return deviceType;
    }
}
