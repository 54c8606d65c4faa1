package com.elvevo.core.common.enums;

/**
 * Detail level of the SDK log, from errors only to full request and response bodies.
 */
public enum LogLevel {
    LEVEL_ERROR,
    LEVEL_INFO,
    LEVEL_FULL
}
