package com.elvevo.core.common.enums;

/**
 * Kind of PIN entry a plug-in asks the merchant application for.
 */
public enum RequestPinType {
}
