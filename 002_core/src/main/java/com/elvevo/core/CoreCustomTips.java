package com.elvevo.core;

import java.util.List;

/**
 * Tip choices a plug-in offers on the device.
 */
public class CoreCustomTips {

    private List<CoreTip> percentages;
    private List<CoreTip> amounts;

    public List<CoreTip> getPercentages() {
        return percentages;
    }

    public List<CoreTip> getAmounts() {
        return amounts;
    }
}
