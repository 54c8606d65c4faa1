/*
 * Pairs one terminal state with one device state as a snapshot; both fields are final and set only
 * by the constructor, so a changed state needs a new TerminalContext.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.TerminalState;

/**
 * State of the terminal and of its device.
 */
public class TerminalContext {

    private final TerminalState terminalState;
    private final DeviceState deviceState;

    public TerminalContext(TerminalState terminalState, DeviceState deviceState) {
        this.terminalState = terminalState;
        this.deviceState = deviceState;
    }

    public TerminalState getTerminalState() {
        return terminalState;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }
}
