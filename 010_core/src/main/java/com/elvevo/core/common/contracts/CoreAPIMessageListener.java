package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.CoreMessage;

/**
 * Receives the messages to show to the user while a transaction runs.
 */
public interface CoreAPIMessageListener extends CoreAPIErrorListener {

    void onMessage(CoreMessage message);
}
