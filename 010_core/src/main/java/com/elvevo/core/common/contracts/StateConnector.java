package com.elvevo.core.common.contracts;

/**
 * Access to the terminal's state, handed to a plug-in by {@code Plugin.init(TerminalConnector, StateConnector)}.
 */
public interface StateConnector {
}
