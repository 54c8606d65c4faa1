package com.elvevo.core;

/**
 * Tip choices a plug-in offers on the device.
 */
public class CoreCustomTips {
}
