package com.elvevo.core.common.enums;

/**
 * Card input methods a plug-in can be asked to accept.
 */
public enum CoreTransactionInputMethod {
    SWIPE,
    INSERT,
    TAP,
    SWIPE_OR_INSERT,
    SWIPE_OR_TAP,
    INSERT_OR_TAP,
    SWIPE_OR_INSERT_OR_TAP,
    SWIPE_OR_KEYED,
    SWIPE_OR_INSERT_OR_KEYED,
    SWIPE_OR_INSERT_OR_TAP_OR_KEYED
}
