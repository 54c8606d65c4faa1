package com.elvevo.core.common;

import com.elvevo.core.common.enums.CoreError;

/**
 * An error of an SDK request, with the error event ("ERROR_SALE", "ERROR_REFUND", ...) it is reported on.
 */
public class CoreException extends Exception {

    private final CoreError error;
    private final String eventType;

    public CoreException(CoreError error, String message, String eventType) {
        super(message);
        this.error = error;
        this.eventType = eventType;
    }

    public CoreError getError() {
        return error;
    }

    /** @return the name of the error event, an {@code EventTypeEnum} constant */
    public String getEventType() {
        return eventType;
    }
}
