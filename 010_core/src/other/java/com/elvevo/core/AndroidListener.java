/*
 * Moves event handling onto the thread whose Looper built this listener, so the wrapped API
 * listener is called there rather than on the thread that raised the event.
 */
package com.elvevo.core;

import android.os.Handler;

class AndroidListener extends CoreListenerBase {

    AndroidListener(CoreAPIListener coreAPIListener) {
        super(coreAPIListener);
    }

    /**
     * Built with no Looper argument, so it posts to the constructing thread's Looper.
     */
    private final Handler mHandler = new Handler();

    class UIUpdater implements Runnable {
        Event event;

        UIUpdater(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            updateResultsInUi(event);
        }

    }

    @Override
    void handle(Event event) {
        mHandler.post(new UIUpdater(event));
    }


    private void updateResultsInUi(Event event) {
        if (event!=null) {
            super.handle(event);
            CoreLogger.getInstance().log("event = null " + event.getEnumType().toString());
        }
    }
}
