package com.elvevo.core.admin;

abstract class EventHandler {

    abstract void handleEvent(Event event);
}
