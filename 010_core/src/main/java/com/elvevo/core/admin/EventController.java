/*
 * Delivers events to the handlers registered for each event type, either at once on the caller's
 * thread or through a queue drained by a background daemon thread. Queued events are handled in
 * arrival order, except cancellations, which are pushed to the front. Handling a
 * CANCEL_TRANSACTION drops every other pending event and queues a cancelled-by-user message. Both
 * paths read the same listener map when they deliver, so a handler registered after an event is
 * queued still receives it if it is in place when the consumer reaches that event.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

class EventController {

    private final LinkedBlockingDeque<Event> queue;

    /**
     * Keeps each event type's handlers in registration order; a type with no entry is treated as
     * having none, and a handler added twice is called twice.
     */
    private HashMap<EventTypeEnum, ArrayList<EventDispatchBase>> listeners;

    EventController() {
        queue = new LinkedBlockingDeque<>();
        listeners = new HashMap<>();
        Thread thread = new Thread(new EventConsumer(), "EventQueue Consumer Thread");
        // Daemon, so the consumer never keeps the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Drops every registration at once; events still queued are then handled by nobody and just
     * removed.
     */
    final void reset() {
        listeners = new HashMap<>();
    }

    final void addListener(EventTypeEnum eventType, EventDispatchBase handler) {
        if (listeners.get(eventType) == null) {
            listeners.put(eventType, new ArrayList<>());
        }
        listeners.get(eventType).add(handler);
    }

    final void addHandler(EventTypeEnum eventType, EventDispatchBase handler) {
        addListener(eventType, handler);
    }

    /**
     * Hands the event straight to its handlers, without queueing it.
     */
    final void handleEvent(EventTypeEnum eventType, HashMap<String, Object> data) {
        Event event = new Event(eventType, data);
        // Runs on the caller's thread and returns after every handler has finished; nothing is
        // queued, so a pending cancel cannot discard it.
        for (EventDispatchBase handler : listeners.getOrDefault(eventType, new ArrayList<>())) {
            handler.dispatchEvent(event);
        }
    }

    final void dispatchValue(EventTypeEnum eventType, String key, Object value) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(key, value);
        Event event = new Event(eventType, hashMap);
        try {
            // The deque is unbounded, so put does not wait for space; an interrupt is logged and
            // rethrown unchecked.
            queue.put(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(e);
        }
    }

    final void dispatch(EventTypeEnum eventType, HashMap<String, Object> value) {
        Event event = new Event(eventType, value);
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(e);
        }
    }

    final void cancel(EventTypeEnum eventType) {
        Event event = new Event(eventType);

        try {
            // putFirst places the cancel ahead of every queued event, so the consumer reaches it
            // on its next pass before the work it cancels.
            queue.putFirst(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
            throw new RuntimeException(e);
        }
    }

    final class EventConsumer implements Runnable {

        private EventController dispatcher;

        private EventConsumer() {
            dispatcher = EventController.this;
        }

        @Override
        public final void run() {
            try {
                while (true) {
                    // Polls every 100 ms instead of blocking on take; an interrupt during the
                    // sleep ends the thread with a RuntimeException, and after that no queued
                    // event is handled.
                    Thread.sleep(100);
                    if (!dispatcher.queue.isEmpty()) {
                        // The deque's iterator is weakly consistent: events added while this loop
                        // runs, including the cancel message queued below, may be handled in the
                        // same pass.
                        for (Event event : dispatcher.queue) {
                            AdminLogger.getInstance().log("Controller Got event " + event.getEnumType().toString(), LogLevel.LEVEL_INFO);

                            for (EventDispatchBase handler : dispatcher.listeners.getOrDefault(event.getEnumType(), new ArrayList<>())) {
                                AdminLogger.getInstance().log("Controller Processing event ", LogLevel.LEVEL_INFO);
                                handler.dispatchEvent(event);
                            }
                            // Removed only after its handlers ran; Event does not override equals,
                            // so this removes this very instance.
                            dispatcher.queue.remove(event);
                            if (event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
                                // Discards every other queued event: with a sale result and a
                                // print request waiting behind the cancel, neither reaches its
                                // handlers.
                                dispatcher.queue.clear();
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("message", CoreMessage.TRANSACTION_CANCELLED_BY_USER);
                                dispatcher.dispatch(EventTypeEnum.USER_MESSAGES, hashMap);
                            }

                        }
                    }
                }
            } catch (InterruptedException e) {
                AdminLogger.getInstance().log("Controller Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
                throw new RuntimeException(e);
            }
        }
    }
}
