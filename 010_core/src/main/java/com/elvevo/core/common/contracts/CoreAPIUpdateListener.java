package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Callback of a transaction update or amount adjustment.
 */
public interface CoreAPIUpdateListener extends CoreAPIErrorListener {

    void onRequestUpdateResponse(CoreResponse response);
}
