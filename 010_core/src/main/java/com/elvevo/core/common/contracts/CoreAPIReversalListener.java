/*
 * Delivers the result of a reversal request as a plain CoreResponse.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;

/**
 * Callback of a reversal.
 */
public interface CoreAPIReversalListener extends CoreAPIErrorListener {

    void onReversalRetrieved(CoreResponse reversal);
}
