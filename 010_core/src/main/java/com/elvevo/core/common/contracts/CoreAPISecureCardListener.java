package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSecureCardResponse;

/**
 * Callback of the secure card (card token) requests.
 */
public interface CoreAPISecureCardListener extends CoreAPIErrorListener {

    void onSecureCardResponse(CoreSecureCardResponse response);
}
