package com.elvevo.core.common.enums;

/**
 * Whether the terminal is operated by staff or by the customer.
 */
public enum TerminalCategory {
    /**
     * Declaration order sets the ordinals: unattended is 0 and attended is 1.
     */
    UNATTENDED_TERMINAL,
    ATTENDED_TERMINAL
}
