/*
 * In-process event bus: producers add typed events to a blocking deque, and one daemon thread
 * started by the constructor delivers each event to the listeners registered for its type.
 * Registration is synchronized on the controller, and the consumer copies the listener list under
 * the same lock, so changes made during dispatch never touch the list being iterated. Once a
 * CANCEL_TRANSACTION event is delivered, every event still queued is dropped and a user message
 * saying the transaction was cancelled is posted.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.CoreMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

class Controller {

    /**
     * Unbounded, so put does not wait for space. sendToStartQueue adds at the head; every other
     * sender adds at the tail.
     */
    private final LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<Event>();
    /**
     * Guarded by the Controller monitor: written in the synchronized add and remove methods, and
     * read by the consumer inside synchronized (Controller.this).
     */
    private HashMap<EventTypeEnum, ArrayList<EventListener>> listeners = new HashMap<EventTypeEnum, ArrayList<EventListener>>();
    private final Logger log = Logger.getLogger(Controller.class.getName());
    private final Object pause = new Object();

    public Controller() {
        Thread eventQueueThread = new Thread(new EventQueueRunner(), "EventQueue Consumer Thread");
        // As a daemon, this thread does not keep the JVM alive.
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }

    /**
     * Creates a type's list on first registration. A listener added twice is called twice for each
     * event.
     */
    public synchronized void addListener(EventTypeEnum eventType, EventListener listener) {
        if(listeners.get(eventType) == null) {
            listeners.put(eventType, new ArrayList<EventListener>());
        }
        listeners.get(eventType).add(listener);
    }

    public synchronized void removeListener(EventTypeEnum eventType, EventListener listener) {
        listeners.get(eventType).remove(listener);
    }

    private EventListener getListener(Object o) {
        return (EventListener)o;
    }



    /**
     * Polls the queue and dispatches each queued event to the listeners registered for its type.
     */
    private class EventQueueRunner implements Runnable {

        @Override
        public void run() {
            while(true) {
                try {
                    // Polls every 100 ms instead of blocking on take. Events are walked in queue
                    // order with the deque's weakly consistent iterator, so events added during a
                    // pass may be delivered in that same pass.
                    Thread.sleep(100);
                    if(!queue.isEmpty()) {
                        for (Event event : queue) {
                            AdminLogger.getInstance().log("Controller Got event " + event.getEnumType().toString());
                            ArrayList<EventListener> eventListeners;
                            synchronized (Controller.this) {
                                eventListeners = listeners.get(event.getEnumType());
                                eventListeners = eventListeners == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(eventListeners);
                            }
                            for(Object listen : eventListeners) {
                                AdminLogger.getInstance().log("Controller Processing event ");
                                getListener(listen).handle(event);
                            }
                            // Removed only after every listener has run, so the event stays queued
                            // while its handlers execute.
                            queue.remove(event);

                            if(event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
                                // Example: with A, CANCEL and B queued, A and CANCEL are
                                // delivered, B is dropped without delivery, and the cancellation
                                // USER_MESSAGES event is queued afterwards.
                                queue.clear();
                                sendTransactionCancelled();
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the consumer thread by rethrowing, after which queued
                    // events are no longer delivered.
                    AdminLogger.getInstance().log("Controller Exception " + e.getMessage());
                    throw new RuntimeException(e);
                }

            }
        }
    }

    public void resumeThread() {
        synchronized (pause) {
            pause.notify();
        }
    }

    private void sendTransactionCancelled() {
        HashMap<String, Object>eventData = new HashMap<String, Object>();
        eventData.put("message", CoreMessage.TRANSACTION_CANCELLED_BY_USER);
        sendToQueue(EventTypeEnum.USER_MESSAGES, eventData);
    }

    void sendToQueue(EventTypeEnum eventType, String key, Object value) {
        // Wraps the single key/value pair in a new map for the event.
        HashMap<String, Object>eventData = new HashMap<String, Object>();
        eventData.put(key, value);
        Event event = new Event(eventType, eventData);
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }

    }

    void sendToQueue(EventTypeEnum eventType, HashMap<String, Object> map) {


        Event event = new Event(eventType, map);
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }

    }

    void sendToStartQueue(EventTypeEnum eventType) {
        // Queues an event with no data at the head, so it is delivered before events already
        // waiting.
        Event event = new Event(eventType);
        try {
            queue.putFirst(event);
        } catch (InterruptedException e) {
            AdminLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }

    }

}
