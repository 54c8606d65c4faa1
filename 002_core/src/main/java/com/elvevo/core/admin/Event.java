package com.elvevo.core.admin;

import java.util.HashMap;

/**
 * An event of the terminal's queue: its type and the data that goes with it.
 */
class Event {

    private final EventTypeEnum enumType;
    private final HashMap<String, Object> eventData;

    Event(EventTypeEnum enumType) {
        this(enumType, new HashMap<>());
    }

    Event(EventTypeEnum enumType, HashMap<String, Object> eventData) {
        this.enumType = enumType;
        this.eventData = eventData;
    }

    EventTypeEnum getEnumType() {
        return enumType;
    }

    HashMap<String, Object> getEventData() {
        return eventData;
    }
}
