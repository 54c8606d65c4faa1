package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

/**
 * Event Queue butler.
 *
 */
class Controller {

    /**
     * Queue where all events are stored.
     */
    private final LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<>();

    /**
     * The listeners and the type of events they listen for
     */
    private HashMap<EventTypeEnum, ArrayList<EventListener>> listeners = new HashMap<>();

    private final Logger log = Logger.getLogger(Controller.class.getName());

    /**
     * Helps Pause/Resume Event loop execution when needed
     */
    private Object pause = new Object();

    /**
     * Constructor
     */
    public Controller() {

        // Init the event loop
        Thread eventQueueThread = new Thread(new EventQueueRunner(), "EventQueue Consumer Thread");
        // Daemon thread, so this endless loop never keeps the process alive on exit.
        eventQueueThread.setDaemon(true);
        eventQueueThread.start();
    }

    /**
     * Add a listener for a specific type
     *
     * @param eventType
     * @param listener
     */
    public void addListener(EventTypeEnum eventType, EventListener listener) {
        // Creates the list on the first registration for a type. Adding the same listener twice
        // makes it run twice.
        if (listeners.get(eventType) == null) {
            listeners.put(eventType, new ArrayList<>());
        }

        listeners.get(eventType).add(listener);
    }

    /**
     * Remove the listener in input parameter
     *
     * @param eventType
     * @param listener
     */
    public void removeListener(EventTypeEnum eventType, EventListener listener) {
        listeners.get(eventType).remove(listener);
    }

    private EventListener getListener(Object o) {
        return (EventListener) o;
    }

    private class EventQueueRunner implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {

                    // Polls every 100 ms instead of blocking on take(), so an event can wait up to
                    // that long.
                    Thread.sleep(100);

                    // Checks if something is in the queue
                    if (!queue.isEmpty()) {
                        // Let's loop over all events in the queue
                        for (Event event : queue) {
                            CoreLogger.getInstance().log("Controller Got event "+ event.getEnumType().toString());

                            // Let's get the listeners from the event
                            for (Object listen : listeners.getOrDefault(event.getEnumType(), new ArrayList<>())) {
                                // And let's run the logic inside
                                CoreLogger.getInstance().log("Controller Processing event ");
                                // Listeners of one type run in registration order on this single
                                // thread, so a slow listener holds up every later event.
                                getListener(listen).handle(event);
                            }

                            // Remove event from queue
                            queue.remove(event);

                            // A cancel discards every event still queued, then enqueues a
                            // cancelled-by-user message so the application still hears of it.
                            if (event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
                                queue.clear();
                                sendTransactionCancelled();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                CoreLogger.getInstance().log("Controller Exception " + e.getMessage());
                // An interrupt ends the loop for good. It is rethrown unchecked because run()
                // cannot throw InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resume the event queue if something needs to wait.
     */
    public void resumeThread() {
        synchronized (pause) {
            pause.notify();
        }
    }

    /**
     * add event to queue
     *
     * @param event
     */
    public void addEventToQueue(Event event) {
        try {
            // The deque has no capacity bound, so put() never waits for space.
            queue.put(event);
        } catch (InterruptedException e) {
            CoreLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void addEventToStartOftheQueue(Event event) {
        try {
            // Inserts ahead of every queued event instead of behind them.
            queue.putFirst(event);
        } catch (InterruptedException e) {
            CoreLogger.getInstance().log("Controller Exception " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Send a transaction cancelled message when the queue is cleared.
     */
    private void sendTransactionCancelled() {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("message", CoreMessage.TRANSACTION_CANCELLED_BY_USER);
        Event event = new Event(EventTypeEnum.USER_MESSAGES, eventData);
        // Queued at the tail after the clear, so it is the only event left from the cancelled
        // work.
        addEventToQueue(event);
    }

}
