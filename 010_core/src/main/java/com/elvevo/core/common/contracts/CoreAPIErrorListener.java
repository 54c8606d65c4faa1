package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.CoreError;

/**
 * Base of every SDK callback interface: receives the errors of its topic.
 */
public interface CoreAPIErrorListener {

    /**
     * Called when a request of this listener's topic failed.
     *
     * @param error   the error
     * @param message details, may be empty
     */
    void onError(CoreError error, String message);
}
