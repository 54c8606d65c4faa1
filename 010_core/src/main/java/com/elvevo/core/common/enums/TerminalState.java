package com.elvevo.core.common.enums;

/**
 * State of the terminal in its lifecycle.
 */
public enum TerminalState {
    /**
     * PENDING_INIT is the only lifecycle state this enum declares.
     */
    PENDING_INIT
}
