package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreSettings;

/**
 * Callback of the terminal settings, once they are retrieved and parsed.
 */
public interface CoreAPISettingsListener extends CoreAPIErrorListener {

    void onSettingsRetrieved(CoreSettings settings);
}
