package com.elvevo.core.common.enums;

/**
 * How the card of an approved transaction was read, as reported by the gateway.
 */
public enum InputMethod {
    /**
     * Constants keep declaration order, so ordinal() and values() follow this list.
     */
    INPUT_METHOD_KEYED,
    INPUT_METHOD_MSR_SIGNATURE,
    INPUT_METHOD_ICC,
    INPUT_METHOD_MSR_FALLBACK,
    INPUT_METHOD_CONTACTLESS_MSR,
    INPUT_METHOD_CONTACTLESS_ICC
}
