package com.elvevo.core.common.contracts;

/**
 * All SDK callbacks in one listener, as passed to {@code JavaTerminal(CoreAPIListener)}.
 */
public interface CoreAPIListener extends CoreAPIDeviceListener, CoreAPIReportingListener, CoreAPISaleListener,
        CoreAPISecureCardListener, CoreAPISettingsListener, CoreAPIRefundListener, CoreAPIReversalListener,
        CoreAPIUpdateListener, CoreAPIMessageListener {
}
