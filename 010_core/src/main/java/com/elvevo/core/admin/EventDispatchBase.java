/*
 * Base for handlers that receive one queued Event and act on it.
 */
package com.elvevo.core.admin;

abstract class EventDispatchBase {

    abstract void dispatchEvent(Event event);
}
