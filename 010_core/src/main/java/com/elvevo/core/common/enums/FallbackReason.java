package com.elvevo.core.common.enums;

/**
 * Why a chip card was read from its magnetic stripe instead.
 */
public enum FallbackReason {
}
