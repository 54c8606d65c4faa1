/*
 * Keeps a registry of API listeners keyed by event type and routes each dispatched event to the
 * callbacks that match both the event type and the interfaces a listener implements. The register
 * and unregister methods map each listener interface onto a fixed group of event types, and all of
 * them write into one shared map from event type to listener list. dispatchEvent, reached through
 * the EventDispatchBase contract, looks up the list for the event, walks a copy of it, and unpacks
 * typed values from the event's data map by fixed keys before invoking the matching callback.
 * Error events for seven groups go through notifyError, which reads an error code and an optional
 * message and calls onError.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPIErrorListener;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISecureCardListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listeners must be registered before events arrive: an event whose type has never been registered
 * is only logged and is never delivered.
 */
class AdminListenerBase extends EventDispatchBase {

    /**
     * Prefix for every log line written by this class.
     */
    private static String logTag = "AdminListenerBase: ";

    /**
     * Shared registry from event type to the listeners subscribed to it, in dispatch order. Lists
     * are created lazily on the first add and are never removed. After every listener for a type
     * unregisters, the key stays with an empty list.
     */
    private HashMap<EventTypeEnum, ArrayList<CoreAPIErrorListener>> listenersByEvent;

    /**
     * Subscribes the given listener to every event group at once. A CoreAPIListener is accepted by
     * each register method, so it ends up in all the event lists below.
     */
    AdminListenerBase(CoreAPIListener listener) {
        listenersByEvent = new HashMap<>();
        AdminLogger.getInstance().log(logTag + " init ", LogLevel.LEVEL_INFO);

        registerCoreAPIBaseListener(listener);
    }

    /**
     * Starts with an empty registry; until a register method runs, dispatchEvent only logs that no
     * listener is registered.
     */
    AdminListenerBase() {
        listenersByEvent = new HashMap<>();
        AdminLogger.getInstance().log(logTag + " init ", LogLevel.LEVEL_INFO);
    }


    /**
     * Appends l to the list for e, creating the list first if it is absent. A null l is stored
     * like any other value, and dispatchEvent skips null entries. Any exception in here is caught
     * and dropped without logging, so the caller sees no failure.
     */
    private void addListener(
            EventTypeEnum e, CoreAPIErrorListener l) {

        try {

            if (listenersByEvent.get(e) == null) {
                listenersByEvent.put(e, new ArrayList<CoreAPIErrorListener>());
            }

            // avoid registering the same listener twice for one event
            removeListener(e, l);

            // After the removal above, the list holds l exactly once, at its end. Example:
            // registering sale listener A, then B, then A again leaves TRANSACTION_FINISHED
            // holding [B, A], so A is now called after B.
            listenersByEvent.get(e).add(l);

        } catch (Exception e2) {
        }
    }

    /**
     * Removes the first entry equal to l from e's list. A type that was never registered, or a
     * listener not in the list, is a no-op, and an emptied list stays in the map.
     */
    private void removeListener(
            EventTypeEnum e, CoreAPIErrorListener l) {

        try {
            // containsKey guards against a null list for a type that no addListener call has
            // created.
            if (listenersByEvent.containsKey(e)) {
                listenersByEvent
                        .get(e).remove(l);
            }
        } catch (Exception e2) {
        }
    }


    /**
     * Runs the nine group registrations in turn. Each one goes through addListener, so calling
     * this twice for the same listener still leaves one entry per event type, not two.
     */
    private void registerCoreAPIBaseListener(CoreAPIListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIBaseListener ", LogLevel.LEVEL_INFO);

        registerDeviceListener(listener);
        registerReportingListener(listener);
        registerSaleListener(listener);
        registerSecureCardListener(listener);
        registerSettingsListener(listener);
        registerRefundListener(listener);
        registerReversalListener(listener);
        registerUpdateListener(listener);
        registerMessageListener(listener);

    }

    /**
     * Mirrors registerCoreAPIBaseListener group for group, so a listener registered through the
     * constructor is removed from every event list. If the listener was never registered for some
     * group, it is simply not found there.
     */
    final void unRegisterCoreAPIListener(CoreAPIListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIListener ", LogLevel.LEVEL_INFO);

        unregisterDeviceListener(listener);
        unregisterReportingListener(listener);
        unregisterSaleListener(listener);
        unregisterSecureCardListener(listener);
        unregisterSettingsListener(listener);
        unregisterRefundListener(listener);
        unregisterReversalListener(listener);
        unregisterUpdateListener(listener);
        unregisterMessageListener(listener);

    }

    /**
     * Subscribes one listener to ten device event types; dispatchEvent picks the matching device
     * callback from the event type.
     */
    final void registerDeviceListener(CoreAPIDeviceListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.DEVICE_CONNECTED, listener);
        addListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
        addListener(EventTypeEnum.ERROR_DEVICE, listener);
        addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, listener);
        addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, listener);
        addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR, listener);
        addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, listener);
        addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, listener);
        addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, listener);
        addListener(EventTypeEnum.BUTTON_PRESS, listener);
    }

    /**
     * Must list the same event types as registerDeviceListener. A type left out here would keep
     * delivering device events to the listener after it unregisters.
     */
    final void unregisterDeviceListener(CoreAPIDeviceListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.DEVICE_CONNECTED, listener);
        removeListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
        removeListener(EventTypeEnum.ERROR_DEVICE, listener);
        removeListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, listener);
        removeListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, listener);
        removeListener(EventTypeEnum.DEVICE_CONNECTION_ERROR, listener);
        removeListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, listener);
        removeListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, listener);
        removeListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, listener);
        removeListener(EventTypeEnum.BUTTON_PRESS, listener);
    }

    /**
     * Reporting group: four result events plus ERROR_REPORTING, which dispatchEvent routes to
     * onError through notifyError.
     */
    final void registerReportingListener(CoreAPIReportingListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIReportingListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.LOGIN_URL_RETRIEVED, listener);
        addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, listener);
        addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, listener);
        addListener(EventTypeEnum.ERROR_REPORTING, listener);
        addListener(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, listener);
    }

    final void unregisterReportingListener(CoreAPIReportingListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIReportingListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.LOGIN_URL_RETRIEVED, listener);
        removeListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, listener);
        removeListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, listener);
        removeListener(EventTypeEnum.ERROR_REPORTING, listener);
        removeListener(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, listener);
    }

    /**
     * Sale group of ten event types, including ERROR_SALE. SALE_RETRIEVED is delivered only under
     * the terminal conditions checked in dispatchEvent.
     */
    final void registerSaleListener(CoreAPISaleListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPISaleListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.TRANSACTION_FINISHED, listener);
        addListener(EventTypeEnum.SALE_RETRIEVED, listener);
        addListener(EventTypeEnum.SIGNATURE_REQUIRED, listener);
        addListener(EventTypeEnum.REQUEST_AMOUNT, listener);
        addListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, listener);
        addListener(EventTypeEnum.OFFLINE_TRANSACTION, listener);
        addListener(EventTypeEnum.ERROR_SALE, listener);
        addListener(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, listener);
        addListener(EventTypeEnum.REQUEST_PIN, listener);
        addListener(EventTypeEnum.REQUEST_EXPIRY_DATE, listener);
    }

    final void unregisterSaleListener(CoreAPISaleListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPISaleListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.TRANSACTION_FINISHED, listener);
        removeListener(EventTypeEnum.SALE_RETRIEVED, listener);
        removeListener(EventTypeEnum.SIGNATURE_REQUIRED, listener);
        removeListener(EventTypeEnum.REQUEST_AMOUNT, listener);
        removeListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, listener);
        removeListener(EventTypeEnum.OFFLINE_TRANSACTION, listener);
        removeListener(EventTypeEnum.ERROR_SALE, listener);
        removeListener(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, listener);
        removeListener(EventTypeEnum.REQUEST_PIN, listener);
        removeListener(EventTypeEnum.REQUEST_EXPIRY_DATE, listener);
    }

    /**
     * The secure card, settings, refund, reversal and update groups each pair one result event
     * with one error event, and each error event is handled by notifyError.
     */
    final void registerSecureCardListener(CoreAPISecureCardListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.SECURECARD_RESPONSE, listener);
        addListener(EventTypeEnum.ERROR_SECURE_CARD, listener);

    }

    final void unregisterSecureCardListener(CoreAPISecureCardListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.SECURECARD_RESPONSE, listener);
        removeListener(EventTypeEnum.ERROR_SECURE_CARD, listener);
    }

    final void registerSettingsListener(CoreAPISettingsListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPISettingsListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, listener);
        addListener(EventTypeEnum.ERROR_SETTINGS, listener);
    }

    final void unregisterSettingsListener(CoreAPISettingsListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPISettingsListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, listener);
        removeListener(EventTypeEnum.ERROR_SETTINGS, listener);
    }

    final void registerRefundListener(CoreAPIRefundListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIRefundListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.REFUND_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_REFUND, listener);

    }

    final void unregisterRefundListener(CoreAPIRefundListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIRefundListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.REFUND_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_REFUND, listener);
    }

    final void registerReversalListener(CoreAPIReversalListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIReversalListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_REVERSAL, listener);
    }

    final void unregisterReversalListener(CoreAPIReversalListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIReversalListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_REVERSAL, listener);
    }

    final void registerUpdateListener(CoreAPIUpdateListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, listener);
        addListener(EventTypeEnum.ERROR_UPDATE, listener);
    }

    final void unregisterUpdateListener(CoreAPIUpdateListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, listener);
        removeListener(EventTypeEnum.ERROR_UPDATE, listener);
    }

    /**
     * Subscribes only to USER_MESSAGES, which has no error counterpart in this class.
     */
    final void registerMessageListener(CoreAPIMessageListener listener) {
        AdminLogger.getInstance().log(logTag + " registerCoreAPIMessageListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.USER_MESSAGES, listener);
    }

    final void unregisterMessageListener(CoreAPIMessageListener listener) {
        AdminLogger.getInstance().log(logTag + " unRegisterCoreAPIMessageListener ", LogLevel.LEVEL_INFO);

        removeListener(EventTypeEnum.USER_MESSAGES, listener);
    }

    /**
     * Delivers event e to each listener registered for its type. Every callback receives values
     * cast from e.getEventData() under fixed keys, so the code that raises an event must store
     * objects of exactly those types there, or a ClassCastException follows. An exception thrown
     * from one listener's callback leaves the remaining listeners in the copy uncalled.
     */
    @Override
    final void dispatchEvent(Event e) {

        // A type that was registered and later fully unregistered still has a key, so it takes
        // this branch with zero listeners and does not log LISTENER NOT REGISTERED.
        if (listenersByEvent.containsKey(e.getEnumType())) {
            // Iterating a copy lets a callback register or unregister listeners during dispatch
            // without a ConcurrentModificationException. Such changes take effect from the next
            // event.
            ArrayList<CoreAPIErrorListener> listeners =
                    new ArrayList<>(listenersByEvent.get(e.getEnumType()));

            AdminLogger.getInstance().log(logTag + " Number of listeners " + listeners.size(), LogLevel.LEVEL_INFO);

            for (CoreAPIErrorListener listener : listeners) {

                // Null entries can exist because addListener accepts null; they are skipped here.
                if (listener != null) {

                    // The interface checks below are separate ifs, not else-ifs, so a listener
                    // that implements several interfaces is tested against each one. Each event
                    // type is tested in only one group's block, so at most one callback fires per
                    // listener per event.
                    if (listener instanceof CoreAPIDeviceListener) {
                        CoreAPIDeviceListener dl = (CoreAPIDeviceListener) listener;
                        if (e.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {

                            // DEVICE_CONNECTED needs a non-null device, because it is logged with
                            // toString before the callback runs. A null deviceInfo is passed
                            // through unchanged.
                            DeviceEnum device = (DeviceEnum) e.getEventData().get("device");
                            HashMap<String, String> deviceInfo = (HashMap<String, String>) e.getEventData().get("deviceInfo");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onDeviceConnected " + device.toString(), LogLevel.LEVEL_INFO);

                            dl.onDeviceConnected(device, deviceInfo);

                        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {

                            DeviceEnum device = (DeviceEnum) e.getEventData().get("device");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onDeviceDisconnected " + device.toString(), LogLevel.LEVEL_INFO);

                            dl.onDeviceDisconnected(device);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_DEVICE)) {

                            // ERROR_DEVICE carries a CoreDeviceError rather than a CoreError,
                            // which is why it is handled here instead of in notifyError. The error
                            // must be non-null because it is logged. The message falls back to the
                            // empty string when the key is missing or holds a non-String value.
                            CoreDeviceError error = (CoreDeviceError) e.getEventData().get("error");
                            String message = "";
                            if (e.getEventData().containsKey("message") && e.getEventData().get("message") instanceof String) {
                                message = (String) e.getEventData().get("message");
                            }
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onDeviceError " + error.toString(), LogLevel.LEVEL_ERROR);

                            dl.onDeviceError(error, message);

                        } else if (e.getEnumType().equals(EventTypeEnum.SELECT_APPLICATION_REQUIRED)) {

                            ArrayList<HashMap<String, String>> applicationMap = (ArrayList<HashMap<String, String>>) e.getEventData().get("applications");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onSelectApplication ", LogLevel.LEVEL_INFO);
                            dl.onSelectApplication(applicationMap);

                        } else if (e.getEnumType().equals(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED)) {

                            ArrayList<HashMap<String, String>> devicesMap = (ArrayList<HashMap<String, String>>) e.getEventData().get("devices");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onSelectBTDevice ", LogLevel.LEVEL_INFO);
                            dl.onSelectBTDevice(devicesMap);

                        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTION_ERROR)) {
                            // This callback takes no arguments, so no event data is read.
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onDeviceConnectionError ", LogLevel.LEVEL_ERROR);
                            dl.onDeviceConnectionError();

                        } else if (e.getEnumType().equals(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE)) {

                            // progress is passed on as the String it was stored as; it is not
                            // parsed here.
                            String progress = (String) e.getEventData().get("progress");

                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onAutoConfigProgressUpdate ", LogLevel.LEVEL_INFO);
                            dl.onAutoConfigProgressUpdate(progress);

                        } else if (e.getEnumType().equals(EventTypeEnum.SELECT_SERIAL_REQUIRED)) {

                            ArrayList<HashMap<String, String>> ports = (ArrayList<HashMap<String, String>>) e.getEventData().get("ports");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onSelectSerialPort ", LogLevel.LEVEL_INFO);

                            dl.onSelectSerialPort(ports);

                        } else if (e.getEnumType().equals(EventTypeEnum.DEVICE_INFO_RETRIEVED)) {

                            HashMap<String, String> deviceInfo = (HashMap<String, String>) e.getEventData().get("deviceInfo");

                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onDeviceInfoReturned ", LogLevel.LEVEL_INFO);
                            dl.onDeviceInfoReturned(deviceInfo);

                        } else if (e.getEnumType().equals(EventTypeEnum.BUTTON_PRESS)) {

                            Button button = (Button) e.getEventData().get("button");
                            AdminLogger.getInstance().log(logTag + " CoreAPIDeviceListener onButtonPressed ", LogLevel.LEVEL_INFO);
                            dl.onButtonPressed(button);
                        }
                    }

                    if (listener instanceof CoreAPIReportingListener) {
                        CoreAPIReportingListener rl = (CoreAPIReportingListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.LOGIN_URL_RETRIEVED)) {

                            // toString accepts any object stored under url, not only a String, and
                            // a missing url throws before the callback runs.
                            String url = e.getEventData().get("url").toString();
                            AdminLogger.getInstance().log(logTag + " CoreAPIReportingListener onLoginUrlRetrieved " + url, LogLevel.LEVEL_INFO);
                            rl.onLoginUrlRetrieved(url);

                        } else if (e.getEnumType().equals(EventTypeEnum.TRANSACTIONS_RETRIEVED)) {

                            // Built from the whole event data map rather than a single key. A new
                            // instance is built for each reporting listener, so listeners do not
                            // share one object.
                            CoreTransactions response = new CoreTransactions(e.getEventData());

                            AdminLogger.getInstance().log(logTag + " CoreAPIReportingListener onTransactionListResponse ", LogLevel.LEVEL_INFO);

                            rl.onTransactionListResponse(response);

                        } else if (e.getEnumType().equals(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE)) {

                            // Unlike TRANSACTIONS_RETRIEVED, the close-batch and
                            // transaction-report events pass objects already built and stored in
                            // the event data.
                            CoreCloseBatchResponse response =
                                    (CoreCloseBatchResponse) e.getEventData().get("closeBatchResponse");

                            AdminLogger.getInstance().log(logTag + " CoreAPIReportingListener closeBatchResponse ", LogLevel.LEVEL_INFO);
                            rl.onRequestCloseBatchResponse(response);

                        } else if (e.getEnumType().equals(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED)) {

                            CoreTransactionReports response =
                                    (CoreTransactionReports) e.getEventData().get("transactions");

                            AdminLogger.getInstance().log(logTag + " CoreAPIReportingListener onTransactionReportRetrieved ", LogLevel.LEVEL_INFO);
                            rl.onTransactionReportRetrieved(response);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {

                            notifyError(e, rl);

                        }
                    }

                    if (listener instanceof CoreAPISaleListener) {

                        CoreAPISaleListener sl = (CoreAPISaleListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.TRANSACTION_FINISHED)) {

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);
                            sl.onSaleResponse((CoreSaleResponse) e.getEventData().get("response"));

                        } else if (e.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {

                            TerminalBase t = (TerminalBase) e.getEventData().get("coreTerminal");
                            // && binds tighter than ||, so this reads: no plugin callback, or both
                            // the current and the previously connected device are NODEVICE.
                            // Example: with a plugin callback set, device NODEVICE and a previous
                            // device other than NODEVICE, the condition is false and no
                            // onSaleResponse is sent. coreTerminal must be a non-null
                            // TerminalBase.
                            if (t.getPluginCallBack() == null || t.getDevice().equals(DeviceEnum.NODEVICE) && t.getPreviouslyConnectedDevice().equals(DeviceEnum.NODEVICE)) {

                                AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);

                                sl.onSaleResponse((CoreSaleResponse) e.getEventData().get("response"));
                            }


                        } else if (e.getEnumType().equals(EventTypeEnum.SIGNATURE_REQUIRED)) {

                            // A new, empty CoreSignature is created for each listener; nothing
                            // from the event data is passed in.
                            CoreSignature sig = new CoreSignature();

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onSignatureRequired ", LogLevel.LEVEL_INFO);

                            sl.onSignatureRequired(sig);

                        } else if (e.getEnumType().equals(EventTypeEnum.REQUEST_AMOUNT)) {

                            CoreSale sale = (CoreSale) e.getEventData().get("coreSale");

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onRequestSetAmount ", LogLevel.LEVEL_INFO);

                            sl.onRequestSetAmount(sale);

                        } else if (e.getEnumType().equals(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED)) {

                            HashMap<String, String> data =
                                    (HashMap<String, String>) e.getEventData().get("giftCardData");

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onGiftCardDataReturned ", LogLevel.LEVEL_INFO);
                            sl.onGiftCardDataReturned(data);

                        } else if (e.getEnumType().equals(EventTypeEnum.OFFLINE_TRANSACTION)) {

                            TerminalBase t = (TerminalBase) e.getEventData().get("coreTerminal");
                            // When a device is connected, the plugin callback is told the
                            // transaction went offline before the listener hears of it. This sits
                            // inside the listener loop, so with two sale listeners it runs twice.
                            // getPluginCallBack must be non-null whenever the device is not
                            // NODEVICE.
                            if (!t.getDevice().equals(DeviceEnum.NODEVICE)) {
                                t.getPluginCallBack().transactionWentOffline();
                            }

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener OnOfflineSaleRequest ", LogLevel.LEVEL_INFO);

                            // The offline sale is read from the offlineRequest key, not from
                            // coreSale as in REQUEST_AMOUNT.
                            sl.onOfflineSaleRequest((CoreSale) e.getEventData().get("offlineRequest"));
                        } else if (e.getEnumType().equals(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED)) {

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onBalanceInquiryRetrieved ", LogLevel.LEVEL_INFO);
                            sl.onBalanceInquiryRetrieved((CoreResponse) e.getEventData().get("balanceInquiryResponse"));

                        } else if (e.getEnumType().equals(EventTypeEnum.REQUEST_PIN)) {

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onRequestPin ", LogLevel.LEVEL_INFO);
                            sl.onRequestPin((RequestPinType) e.getEventData().get("pinType"));

                        } else if (e.getEnumType().equals(EventTypeEnum.REQUEST_EXPIRY_DATE)) {

                            AdminLogger.getInstance().log(logTag + " CoreAPISaleListener onRequestExpiryDate ", LogLevel.LEVEL_INFO);
                            sl.onRequestExpiryDate();
                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_SALE)) {

                            // ERROR_SALE is checked after all the sale result events, and
                            // notifyError delivers it as onError.
                            notifyError(e, sl);

                        }
                    }

                    if (listener instanceof CoreAPISecureCardListener) {
                        CoreAPISecureCardListener scl = (CoreAPISecureCardListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.SECURECARD_RESPONSE)) {
                            CoreSecureCardResponse response = (CoreSecureCardResponse) e.getEventData().get("secureCardResponse");

                            AdminLogger.getInstance().log(logTag + " CoreAPISecureCardListener onSecureCardResponse ", LogLevel.LEVEL_INFO);

                            scl.onSecureCardResponse(response);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD)) {

                            notifyError(e, scl);

                        }
                    }

                    if (listener instanceof CoreAPISettingsListener) {
                        CoreAPISettingsListener sl = (CoreAPISettingsListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED)) {

                            CoreSettings settings = (CoreSettings) e.getEventData().get("settings");

                            AdminLogger.getInstance().log(logTag + " CoreAPISettingsListener onSettingsRetrieved ", LogLevel.LEVEL_INFO);
                            sl.onSettingsRetrieved(settings);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS)) {

                            notifyError(e, sl);

                        }
                    }

                    if (listener instanceof CoreAPIReversalListener) {

                        CoreAPIReversalListener rl = (CoreAPIReversalListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {

                            CoreResponse reversal = (CoreResponse) e.getEventData().get("reversal");

                            AdminLogger.getInstance().log(logTag + " CoreAPIReversalListener onReversalRetrieved ", LogLevel.LEVEL_INFO);
                            rl.onReversalRetrieved(reversal);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL)) {

                            notifyError(e, rl);

                        }
                    }

                    if (listener instanceof CoreAPIRefundListener) {

                        CoreAPIRefundListener rl = (CoreAPIRefundListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.REFUND_RETRIEVED)) {

                            AdminLogger.getInstance().log(logTag + " CoreAPIRefundListener onRefundResponse ", LogLevel.LEVEL_INFO);
                            // Refund results use the same response key as sale results but are
                            // cast to CoreRefundResponse.
                            rl.onRefundResponse((CoreRefundResponse) e.getEventData().get("response"));

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_REFUND)) {

                            notifyError(e, rl);

                        }
                    }

                    if (listener instanceof CoreAPIUpdateListener) {

                        CoreAPIUpdateListener ul = (CoreAPIUpdateListener) listener;

                        if (e.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED)) {

                            // Update results are read from updateResponse as a plain CoreResponse.
                            CoreResponse response = (CoreResponse) e.getEventData().get("updateResponse");

                            AdminLogger.getInstance().log(logTag + " CoreAPIUpdateListener updateResponse ", LogLevel.LEVEL_INFO);

                            ul.onRequestUpdateResponse(response);

                        } else if (e.getEnumType().equals(EventTypeEnum.ERROR_UPDATE)) {

                            notifyError(e, ul);

                        }
                    }

                    if (listener instanceof CoreAPIMessageListener) {
                        CoreAPIMessageListener ml = (CoreAPIMessageListener) listener;
                        if (e.getEnumType().equals(EventTypeEnum.USER_MESSAGES)) {

                            // The message is logged with toString, so a USER_MESSAGES event needs
                            // a non-null message.
                            CoreMessage message = (CoreMessage) e.getEventData().get("message");

                            AdminLogger.getInstance().log(logTag + " CoreAPIMessageListener onMessage " + message.toString(), LogLevel.LEVEL_INFO);

                            ml.onMessage(message);

                        }
                    }
                }
            }
        } else {
            // Reached only for a type that no register call has ever added, because keys are never
            // removed from the map.
            AdminLogger.getInstance().log(logTag + " LISTENER NOT REGISTERED", LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Forwards an error event to listener.onError, and returns at once for a null listener. Only
     * the seven group error types pass the check below; any other type, ERROR_DEVICE included,
     * does nothing here.
     */
    private static void notifyError(Event event, CoreAPIErrorListener listener) {

        if (listener == null) {
            return;
        }

        if (event.getEnumType().equals(EventTypeEnum.ERROR_SALE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REFUND) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {


            // error must be a non-null CoreError, because it is logged with toString before
            // onError is called.
            CoreError error = (CoreError) event.getEventData().get("error");
            // Example: data with error E and message 42 yields message "" because 42 is not a
            // String; data with message "timeout" yields "timeout".
            String message = "";

            if (event.getEventData().containsKey("message") && event.getEventData().get("message") instanceof String) {
                message = (String) event.getEventData().get("message");
            }

            AdminLogger.getInstance().log(logTag + " CoreAPIListener onError " + error.toString() + " " + message, LogLevel.LEVEL_ERROR);

            listener.onError(error, message);
        }
    }
}
