package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreRefundResponse;

/**
 * Callback of a referenced or unreferenced refund.
 */
public interface CoreAPIRefundListener extends CoreAPIErrorListener {

    void onRefundResponse(CoreRefundResponse response);
}
