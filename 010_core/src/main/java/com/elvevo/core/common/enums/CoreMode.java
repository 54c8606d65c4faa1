/*
 * Declares five mode constants with no fields or methods; declaration order sets their ordinals.
 */
package com.elvevo.core.common.enums;

public enum CoreMode {
    LIVE,
    DEMO,
    SELFTEST,
    TEST,
    DEV
}
