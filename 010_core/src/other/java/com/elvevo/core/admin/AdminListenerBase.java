/*
 * Keeps a registry of listener objects for each event type and delivers each incoming Event to the
 * matching callback on every listener registered for that event's type. The register and
 * unregister methods add or remove one object across a fixed group of EventTypeEnum values; the
 * CoreAPIListener variants cover the union of all the narrower groups, 31 types in all. The shared
 * listenersByEvent map is the only state these methods touch. handleEvent, which overrides
 * EventHandler's method, copies the list for the event's type and, for each listener, picks the
 * callback by testing which listener interfaces the object implements, pulling typed values out of
 * the event's data map by key. Error events for the seven non-device areas go through reportError,
 * which passes a CoreError and an optional message to onError.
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
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every listener kind is stored as a CoreAPIErrorListener, so each of the listener interfaces
 * accepted below must be assignable to it; the concrete callback is chosen again at dispatch time
 * with instanceof checks.
 */
class AdminListenerBase extends EventHandler{

    /**
     * Put at the front of every log line this class writes. Because the messages also start with a
     * space, the lines read with a double space, for example "AdminListenerBase:  init ".
     */
    private static String logPrefix = "AdminListenerBase: ";

    /**
     * Maps each event type to its listeners, in the order they were registered. A list is created
     * the first time anything is added for a type and is never taken out again, even after it
     * empties. As a result, once a type has had a listener, handleEvent finds a key for it rather
     * than falling through to the "not registered" branch.
     */
    private HashMap <EventTypeEnum,ArrayList<CoreAPIErrorListener>> listenersByEvent = new HashMap<EventTypeEnum, ArrayList<CoreAPIErrorListener>>();

    /**
     * Registers the given listener for all 31 event types straight away, so the object starts
     * receiving events as soon as handleEvent is called.
     */
    AdminListenerBase(CoreAPIListener coreAPIListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " init ", LogLevel.LEVEL_INFO);
        registerCoreAPIBaseListener(coreAPIListener);
    }

    /**
     * Starts with an empty registry; nothing is delivered until one of the register methods is
     * called.
     */
    AdminListenerBase()
    {
        AdminLogger.getInstance().log(logPrefix+ " init ", LogLevel.LEVEL_INFO);
    }

    /**
     * Adds one listener to one event type's list, creating the list when needed. Because the
     * listener is removed before it is appended, calling this twice with the same pair leaves a
     * single entry.
     */
    private void addListener(EventTypeEnum eventType,CoreAPIErrorListener listener)
    {

        try
        {

            // Lists are created lazily, so only event types that were ever registered appear as
            // keys in the map.
            if (listenersByEvent.get(eventType)  == null)
            {
                listenersByEvent.put(eventType,new ArrayList<CoreAPIErrorListener>());
            }

            // remove first so a listener is never registered twice for the same event
            removeListener(eventType,listener);
            // Appends at the end of the list. Re-registering a listener that is already present
            // therefore moves it to the back: with [A, B], adding A again gives [B, A], which
            // changes the order of delivery in handleEvent.
            listenersByEvent.get(eventType).add(listener);

        } catch (Exception e)
        {
            // registration failures are ignored
        }

    }

    /**
     * Removes one listener from one event type's list if the type has a list. The list itself
     * stays in the map even when it becomes empty.
     */
    private void removeListener(EventTypeEnum eventType,CoreAPIErrorListener listener)
    {

        try
        {

            // The guard means unregistering for a type that was never registered does nothing.
            if (listenersByEvent.containsKey(eventType))
            {
                // ArrayList.remove(Object) matches with equals and drops only the first match.
                // addListener keeps at most one copy per type, so a single call here is enough.
                listenersByEvent.get(eventType).remove(listener);
            }
        }
        catch (Exception e)
        {
            // removal failures are ignored
        }

    }

    /**
     * Removes the listener from all 31 event types. The lists do not record which register method
     * added an entry, so this also undoes registrations made through the narrower methods, such as
     * registerSaleListener, for the same object.
     */
    final void unregisterCoreAPIListener(CoreAPIListener coreAPIListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.USER_MESSAGES,coreAPIListener);
        removeListener(EventTypeEnum.TRANSACTION_FINISHED,coreAPIListener);
        removeListener(EventTypeEnum.SALE_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.SIGNATURE_REQUIRED,coreAPIListener);
        removeListener(EventTypeEnum.LOGIN_URL_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.TRANSACTIONS_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.REFUND_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_SALE,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_REFUND,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_SETTINGS,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_UPDATE,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_SECURE_CARD,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_REVERSAL,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_REPORTING,coreAPIListener);
        removeListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED,coreAPIListener);
        removeListener(EventTypeEnum.DEVICE_CONNECTED,coreAPIListener);
        removeListener(EventTypeEnum.DEVICE_DISCONNECTED,coreAPIListener);
        removeListener(EventTypeEnum.ERROR_DEVICE,coreAPIListener);
        removeListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED,coreAPIListener);
        removeListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,coreAPIListener);
        removeListener(EventTypeEnum.DEVICE_CONNECTION_ERROR,coreAPIListener);
        removeListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,coreAPIListener);
        removeListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.SELECT_SERIAL_REQUIRED,coreAPIListener);
        removeListener(EventTypeEnum.DEVICE_INFO_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.SECURECARD_RESPONSE,coreAPIListener);
        removeListener(EventTypeEnum.REQUEST_AMOUNT,coreAPIListener);
        removeListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.OFFLINE_TRANSACTION,coreAPIListener);
        removeListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED,coreAPIListener);
        removeListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE,coreAPIListener);
    }

    /**
     * Adds the listener to every event type that the narrower register methods cover, 31 in all.
     * If the same object is later passed to a narrower method, the dedupe in addListener keeps it
     * from being delivered twice.
     */
    final void registerCoreAPIBaseListener(CoreAPIListener coreAPIListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIBaseListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.USER_MESSAGES,coreAPIListener);
        addListener(EventTypeEnum.TRANSACTION_FINISHED,coreAPIListener);
        addListener(EventTypeEnum.SALE_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.SIGNATURE_REQUIRED,coreAPIListener);
        addListener(EventTypeEnum.LOGIN_URL_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.REFUND_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.ERROR_SALE,coreAPIListener);
        addListener(EventTypeEnum.ERROR_REFUND,coreAPIListener);
        addListener(EventTypeEnum.ERROR_SETTINGS,coreAPIListener);
        addListener(EventTypeEnum.ERROR_UPDATE,coreAPIListener);
        addListener(EventTypeEnum.ERROR_SECURE_CARD,coreAPIListener);
        addListener(EventTypeEnum.ERROR_REVERSAL,coreAPIListener);
        addListener(EventTypeEnum.ERROR_REPORTING,coreAPIListener);
        addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED,coreAPIListener);
        addListener(EventTypeEnum.DEVICE_CONNECTED,coreAPIListener);
        addListener(EventTypeEnum.DEVICE_DISCONNECTED,coreAPIListener);
        addListener(EventTypeEnum.ERROR_DEVICE,coreAPIListener);
        addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED,coreAPIListener);
        addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,coreAPIListener);
        addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR,coreAPIListener);
        addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,coreAPIListener);
        addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED,coreAPIListener);
        addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.SECURECARD_RESPONSE,coreAPIListener);
        addListener(EventTypeEnum.REQUEST_AMOUNT,coreAPIListener);
        addListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.OFFLINE_TRANSACTION,coreAPIListener);
        addListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED,coreAPIListener);
        addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE,coreAPIListener);
    }

    /**
     * Covers the nine device event types; the same set is undone by unregisterDeviceListener, and
     * these events reach the listener only through the CoreAPIDeviceListener branch of
     * handleEvent.
     */
    final void registerDeviceListener(CoreAPIDeviceListener coreAPIDeviceListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.DEVICE_CONNECTED,coreAPIDeviceListener);
        addListener(EventTypeEnum.DEVICE_DISCONNECTED,coreAPIDeviceListener);
        addListener(EventTypeEnum.ERROR_DEVICE,coreAPIDeviceListener);
        addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED,coreAPIDeviceListener);
        addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,coreAPIDeviceListener);
        addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR,coreAPIDeviceListener);
        addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,coreAPIDeviceListener);
        addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED,coreAPIDeviceListener);
        addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED,coreAPIDeviceListener);
    }

    /**
     * Mirror of registerDeviceListener; it also removes the object from these nine types if it was
     * added through registerCoreAPIBaseListener.
     */
    final void unregisterDeviceListener(CoreAPIDeviceListener coreAPIDeviceListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIDeviceListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.DEVICE_CONNECTED,coreAPIDeviceListener);
        removeListener(EventTypeEnum.DEVICE_DISCONNECTED,coreAPIDeviceListener);
        removeListener(EventTypeEnum.ERROR_DEVICE,coreAPIDeviceListener);
        removeListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED,coreAPIDeviceListener);
        removeListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,coreAPIDeviceListener);
        removeListener(EventTypeEnum.DEVICE_CONNECTION_ERROR,coreAPIDeviceListener);
        removeListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,coreAPIDeviceListener);
        removeListener(EventTypeEnum.SELECT_SERIAL_REQUIRED,coreAPIDeviceListener);
        removeListener(EventTypeEnum.DEVICE_INFO_RETRIEVED,coreAPIDeviceListener);
    }

    /**
     * Covers the login URL, transaction list, close-batch and reporting-error events.
     */
    final void registerReportingListener(CoreAPIReportingListener coreAPIReportingListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIReportingListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.LOGIN_URL_RETRIEVED,coreAPIReportingListener);
        addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED,coreAPIReportingListener);
        addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE,coreAPIReportingListener);
        addListener(EventTypeEnum.ERROR_REPORTING,coreAPIReportingListener);
    }

    /**
     * Mirror of registerReportingListener over the same four event types.
     */
    final void unregisterReportingListener(CoreAPIReportingListener coreAPIReportingListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIReportingListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.LOGIN_URL_RETRIEVED,coreAPIReportingListener);
        removeListener(EventTypeEnum.TRANSACTIONS_RETRIEVED,coreAPIReportingListener);
        removeListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE,coreAPIReportingListener);
        removeListener(EventTypeEnum.ERROR_REPORTING,coreAPIReportingListener);
    }

    /**
     * Covers the seven sale-flow event types, including ERROR_SALE, which handleEvent routes
     * through reportError.
     */
    final void registerSaleListener(CoreAPISaleListener coreAPISaleListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPISaleListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.TRANSACTION_FINISHED,coreAPISaleListener);
        addListener(EventTypeEnum.SALE_RETRIEVED,coreAPISaleListener);
        addListener(EventTypeEnum.SIGNATURE_REQUIRED,coreAPISaleListener);
        addListener(EventTypeEnum.REQUEST_AMOUNT,coreAPISaleListener);
        addListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED,coreAPISaleListener);
        addListener(EventTypeEnum.OFFLINE_TRANSACTION,coreAPISaleListener);
        addListener(EventTypeEnum.ERROR_SALE,coreAPISaleListener);
    }

    /**
     * Mirror of registerSaleListener over the same seven event types.
     */
    final void unregisterSaleListener(CoreAPISaleListener coreAPISaleListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPISaleListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.TRANSACTION_FINISHED,coreAPISaleListener);
        removeListener(EventTypeEnum.SALE_RETRIEVED,coreAPISaleListener);
        removeListener(EventTypeEnum.SIGNATURE_REQUIRED,coreAPISaleListener);
        removeListener(EventTypeEnum.REQUEST_AMOUNT,coreAPISaleListener);
        removeListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED,coreAPISaleListener);
        removeListener(EventTypeEnum.OFFLINE_TRANSACTION,coreAPISaleListener);
        removeListener(EventTypeEnum.ERROR_SALE,coreAPISaleListener);
    }

    /**
     * Covers the secure-card response and its error event.
     */
    final void registerSecureCardListener(CoreAPISecureCardListener coreAPISecureCardListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.SECURECARD_RESPONSE,coreAPISecureCardListener);
        addListener(EventTypeEnum.ERROR_SECURE_CARD,coreAPISecureCardListener);
    }

    /**
     * Mirror of registerSecureCardListener.
     */
    final void unregisterSecureCardListener(CoreAPISecureCardListener coreAPISecureCardListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPISecureCardListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.SECURECARD_RESPONSE,coreAPISecureCardListener);
        removeListener(EventTypeEnum.ERROR_SECURE_CARD,coreAPISecureCardListener);
    }

    /**
     * Covers the settings result and its error event.
     */
    final void registerSettingsListener(CoreAPISettingsListener coreAPISettingsListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPISettingsListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED,coreAPISettingsListener);
        addListener(EventTypeEnum.ERROR_SETTINGS,coreAPISettingsListener);
    }

    /**
     * Mirror of registerSettingsListener.
     */
    final void unregisterSettingsListener(CoreAPISettingsListener coreAPISettingsListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPISettingsListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED,coreAPISettingsListener);
        removeListener(EventTypeEnum.ERROR_SETTINGS,coreAPISettingsListener);
    }

    /**
     * Covers the refund result and its error event.
     */
    final void registerRefundListener(CoreAPIRefundListener coreAPIRefundListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIRefundListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.REFUND_RETRIEVED,coreAPIRefundListener);
        addListener(EventTypeEnum.ERROR_REFUND,coreAPIRefundListener);
    }

    /**
     * Mirror of registerRefundListener.
     */
    final void unregisterRefundListener(CoreAPIRefundListener coreAPIRefundListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIRefundListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.REFUND_RETRIEVED,coreAPIRefundListener);
        removeListener(EventTypeEnum.ERROR_REFUND,coreAPIRefundListener);
    }

    /**
     * Covers the reversal result and its error event.
     */
    final void registerReversalListener(CoreAPIReversalListener coreAPIReversalListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIReversalListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreAPIReversalListener);
        addListener(EventTypeEnum.ERROR_REVERSAL,coreAPIReversalListener);
    }

    /**
     * Mirror of registerReversalListener.
     */
    final void unregisterReversalListener(CoreAPIReversalListener coreAPIReversalListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIReversalListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreAPIReversalListener);
        removeListener(EventTypeEnum.ERROR_REVERSAL,coreAPIReversalListener);
    }

    /**
     * Covers the update-transaction result and its error event.
     */
    final void registerUpdateListener(CoreAPIUpdateListener coreAPIUpdateListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);

        addListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED,coreAPIUpdateListener);
        addListener(EventTypeEnum.ERROR_UPDATE,coreAPIUpdateListener);
    }

    /**
     * Mirror of registerUpdateListener.
     */
    final void unregisterUpdateListener(CoreAPIUpdateListener coreAPIUpdateListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIUpdateListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED,coreAPIUpdateListener);
        removeListener(EventTypeEnum.ERROR_UPDATE,coreAPIUpdateListener);
    }

    /**
     * The only group with a single event type; USER_MESSAGES is handled in the
     * CoreAPIMessageListener branch.
     */
    final void registerMessageListener(CoreAPIMessageListener coreAPIMessageListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " registerCoreAPIMessageListener ", LogLevel.LEVEL_INFO);
        addListener(EventTypeEnum.USER_MESSAGES,coreAPIMessageListener);
    }

    /**
     * Mirror of registerMessageListener.
     */
    final void unregisterMessageListener(CoreAPIMessageListener coreAPIMessageListener)
    {
        AdminLogger.getInstance().log(logPrefix+ " unRegisterCoreAPIMessageListener ", LogLevel.LEVEL_INFO);
        removeListener(EventTypeEnum.USER_MESSAGES,coreAPIMessageListener);
    }


    /**
     * Shared error path for the seven non-device error types. It reads "error" and an optional
     * "message" from the event data and calls onError on the listener. Device errors take their
     * own path with CoreDeviceError instead.
     */
    private static void reportError(Event event,CoreAPIErrorListener listener)
    {
        // handleEvent already skips null listeners, so this only matters if the method is called
        // from somewhere else.
        if (listener == null)
        {
            return;
        }

        // Any other event type falls through with no call, so passing a non-error event here is a
        // no-op.
        if (event.getEnumType().equals(EventTypeEnum.ERROR_SALE)||event.getEnumType().equals(EventTypeEnum.ERROR_REFUND)||
                event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS)||event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE)||
                event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD)||event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL)||
                event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING))
        {
            // The "error" entry is expected to hold a CoreError; it is logged with toString below,
            // so the entry must be present.
            CoreError error = ((CoreError) event.getEventData().get("error"));
            // The message defaults to an empty string, so onError never receives null. For
            // example, if "message" holds an Integer 5, the instanceof check fails and "" is
            // passed.
            String message = "";

            if(event.getEventData().containsKey("message") && event.getEventData().get("message") instanceof String)
            {
                message = ((String) event.getEventData().get("message"));
            }
            AdminLogger.getInstance().log(logPrefix+ " CoreAPIListener onError " + error.toString() + " " + message, LogLevel.LEVEL_ERROR);
            listener.onError(error,message);
        }
    }

    /**
     * Delivers the event to a snapshot of its type's listeners. Each event type is handled in
     * exactly one interface block below, so a listener receives at most one callback per event
     * even if it implements several interfaces. A missing data entry or a value of the wrong type
     * makes a cast or toString throw; nothing here catches it, so the listeners after that one in
     * the loop are not called.
     */
    @Override
    final void handleEvent(Event event)
    {
        // A type that was registered and then fully unregistered still has a key, so it goes down
        // this branch with an empty list.
        if (listenersByEvent.containsKey(event.getEnumType()))
        {
            // Iterating over a copy lets a callback register or unregister listeners without a
            // ConcurrentModificationException. Such changes take effect from the next event.
            ArrayList<CoreAPIErrorListener> listeners = new ArrayList<CoreAPIErrorListener>(listenersByEvent.get(event.getEnumType()));

            // Can log zero when every listener for this type has been removed.
            AdminLogger.getInstance().log(logPrefix+ " Number of listeners " + listeners.size(), LogLevel.LEVEL_INFO);
            for (CoreAPIErrorListener listener : listeners)
            {

                // addListener does not reject null, so a null can sit in a list; it is skipped
                // here.
                if (listener != null)
                {

                    // The interface blocks are separate if statements, not else-if. A listener
                    // that implements several interfaces is tested against each, but only the
                    // block that owns the event type makes a call.
                    if (listener instanceof CoreAPIDeviceListener)
                    {
                        CoreAPIDeviceListener coreAPIDeviceListener = (CoreAPIDeviceListener) listener;

                        // Reads "device" as a DeviceEnum and "deviceInfo" as a map; the device is
                        // logged with toString, so it must be present.
                        if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED))
                        {
                            DeviceEnum device = ((DeviceEnum) event.getEventData().get("device"));
                            HashMap deviceInfo = ((HashMap<String,Object>) event.getEventData().get("deviceInfo"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onDeviceConnected " + device.toString(), LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onDeviceConnected(device,deviceInfo);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED))
                        {
                            DeviceEnum device = ((DeviceEnum) event.getEventData().get("device"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onDeviceDisconnected " + device.toString(), LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onDeviceDisconnected(device);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE))
                        {
                            // Device errors carry a CoreDeviceError rather than a CoreError, which
                            // is why this path does not use reportError. The message defaults to
                            // "" in the same way.
                            CoreDeviceError error = ((CoreDeviceError) event.getEventData().get("error"));
                            String message = "";

                            if(event.getEventData().containsKey("message") && event.getEventData().get("message") instanceof String)
                            {
                                message = ((String) event.getEventData().get("message"));
                            }

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onDeviceError " + error.toString(), LogLevel.LEVEL_ERROR);
                            coreAPIDeviceListener.onDeviceError(error,message);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.SELECT_APPLICATION_REQUIRED))
                        {
                            // The "applications" entry is cast without being checked; a list whose
                            // elements are not maps would only fail later, in the callback.
                            ArrayList<Map<String,String>> applications = ((ArrayList<Map<String, String>>) event.getEventData().get("applications"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onSelectApplication ", LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onSelectApplication(applications);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED))
                        {
                            ArrayList<Map<String,Object>> devices = ((ArrayList<Map<String, Object>>) event.getEventData().get("devices"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onSelectBTDevice ", LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onSelectBTDevice(devices);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTION_ERROR))
                        {
                            // This callback takes no arguments, so the event data is not read.
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onDeviceConnectionError ", LogLevel.LEVEL_ERROR);
                            coreAPIDeviceListener.onDeviceConnectionError();
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE))
                        {
                            // Progress arrives as a String under "progress" and is passed through
                            // unchanged.
                            String  progress = ((String) event.getEventData().get("progress"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onAutoConfigProgressUpdate ", LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onAutoConfigProgressUpdate(progress);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.SELECT_SERIAL_REQUIRED))
                        {
                             ArrayList<String> ports = ((ArrayList<String>) event.getEventData().get("ports"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onSelectSerialPort ", LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onSelectSerialPort(ports);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.DEVICE_INFO_RETRIEVED))
                        {
                            HashMap<String,Object> deviceInfo = ((HashMap<String,Object>) event.getEventData().get("deviceInfo"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIDeviceListener onDeviceInfoReturned ", LogLevel.LEVEL_INFO);
                            coreAPIDeviceListener.onDeviceInfoReturned(deviceInfo);
                        }
                    }


                    // Reporting events; the four branches match the four types added by
                    // registerReportingListener.
                    if (listener instanceof CoreAPIReportingListener)
                    {

                        CoreAPIReportingListener coreAPIReportingListener = (CoreAPIReportingListener) listener;

                        if(event.getEnumType().equals(EventTypeEnum.LOGIN_URL_RETRIEVED))
                        {
                            // Calls toString on the "url" entry, so a missing entry throws, while
                            // any non-null object is accepted.
                            String url = event.getEventData().get("url").toString();
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIReportingListener onLoginUrlRetrieved " + url, LogLevel.LEVEL_INFO);
                            coreAPIReportingListener.onLoginUrlRetrieved(url);

                        }

                        else if (event.getEnumType().equals(EventTypeEnum.TRANSACTIONS_RETRIEVED))
                        {
                            // Unlike the other branches, this passes the whole event data map to
                            // the CoreTransactions constructor rather than one entry from it.
                            CoreTransactions coreTransactions = new CoreTransactions(event.getEventData());

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIReportingListener onTransactionListResponse ", LogLevel.LEVEL_INFO);
                            coreAPIReportingListener.onTransactionListResponse(coreTransactions);
                        }
                        else if (event.getEnumType().equals(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE))
                        {
                            // Reads "closeBatchResponse", cast to CoreCloseBatchResponse.
                            CoreCloseBatchResponse coreCloseBatchResponse = ((CoreCloseBatchResponse) event.getEventData().get("closeBatchResponse"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIReportingListener closeBatchResponse ", LogLevel.LEVEL_INFO);
                            coreAPIReportingListener.onRequestCloseBatchResponse(coreCloseBatchResponse);
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING))
                        {
                            reportError(event, coreAPIReportingListener);
                        }
                    }

                    // Sale events; TRANSACTION_FINISHED and SALE_RETRIEVED both end in
                    // onSaleResponse but are gated differently.
                    if(listener instanceof CoreAPISaleListener)
                    {
                        CoreAPISaleListener coreAPISaleListener = (CoreAPISaleListener) listener;

                        if(event.getEnumType().equals(EventTypeEnum.TRANSACTION_FINISHED))
                        {
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);
                            // Delivered with no device check, taking the CoreSaleResponse from
                            // "response".
                            coreAPISaleListener.onSaleResponse(((CoreSaleResponse) event.getEventData().get("response")));
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED))
                        {
                            // The event carries the terminal under "coreTerminal". onSaleResponse
                            // is called only when the terminal's device is NODEVICE; otherwise
                            // this event ends with no callback for this listener.
                            TerminalBase t = ((TerminalBase) event.getEventData().get("coreTerminal"));
                            if(t.getDevice().equals(DeviceEnum.NODEVICE))
                            {
                                AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener onSaleResponse ", LogLevel.LEVEL_INFO);
                                coreAPISaleListener.onSaleResponse((CoreSaleResponse) event.getEventData().get("response"));
                            }
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.SIGNATURE_REQUIRED))
                        {
                            // A fresh CoreSignature is built for each listener; nothing from the
                            // event data goes into it.
                            CoreSignature signature = new CoreSignature();
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener onSignatureRequired ", LogLevel.LEVEL_INFO);
                            coreAPISaleListener.onSignatureRequired(signature);
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.REQUEST_AMOUNT))
                        {
                            // Passes on the CoreSale from "coreSale" so that the listener can
                            // supply the amount.
                            CoreSale sale = (CoreSale)event.getEventData().get("coreSale");
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener onRequestSetAmount ", LogLevel.LEVEL_INFO);
                            coreAPISaleListener.onRequestSetAmount(sale);
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED))
                        {
                            // Reads "giftCardData" as a map and passes it through unchanged.
                            HashMap<String,Object> giftCardData = ((HashMap<String,Object>)event.getEventData().get("giftCardData"));
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener onGiftCardDataReturned ", LogLevel.LEVEL_INFO);
                            coreAPISaleListener.onGiftCardDataReturned(giftCardData);
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.OFFLINE_TRANSACTION))
                        {
                            // When the terminal has a real device, the plugin callback is told
                            // first that the transaction went offline. Because this sits inside
                            // the loop, it runs once for each sale listener registered for this
                            // event; with two listeners it runs twice.
                            TerminalBase t = ((TerminalBase) event.getEventData().get("coreTerminal"));
                            if(!t.getDevice().equals(DeviceEnum.NODEVICE))
                            {
                                t.getPluginCallBack().transactionWentOffline();
                            }
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISaleListener OnOfflineSaleRequest ", LogLevel.LEVEL_INFO);
                            // The offline request is read from "offlineRequest", not from
                            // "coreSale" as in REQUEST_AMOUNT.
                            coreAPISaleListener.onOfflineSaleRequest(((CoreSale) event.getEventData().get("offlineRequest")));
                        }

                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_SALE))
                        {
                            reportError(event, coreAPISaleListener);
                        }
                    }

                    // Secure-card events; the response is read from "secureCardResponse".
                    if (listener instanceof CoreAPISecureCardListener)
                    {
                        CoreAPISecureCardListener coreAPISecureCardListener = (CoreAPISecureCardListener) listener;

                        if (event.getEnumType().equals(EventTypeEnum.SECURECARD_RESPONSE))
                        {
                            CoreSecureCardResponse secureCardResponse = ((CoreSecureCardResponse) event.getEventData().get("secureCardResponse"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISecureCardListener onSecureCardResponse ", LogLevel.LEVEL_INFO);
                            coreAPISecureCardListener.onSecureCardResponse(secureCardResponse);
                        }
                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD))
                        {
                            reportError(event, coreAPISecureCardListener);
                        }
                    }

                    // Settings events; the parsed CoreSettings is read from "settings".
                    if (listener instanceof CoreAPISettingsListener)
                    {
                        CoreAPISettingsListener coreAPISettingsListener = (CoreAPISettingsListener) listener;

                        if (event.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED))
                        {
                            CoreSettings coreSettings = ((CoreSettings) event.getEventData().get("settings"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPISettingsListener onSettingsRetrieved ", LogLevel.LEVEL_INFO);
                            coreAPISettingsListener.onSettingsRetrieved(coreSettings);
                        }
                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS))
                        {
                            reportError(event, coreAPISettingsListener);
                        }

                    }

                    // Reversal events; the result is read from "reversal" as a plain CoreResponse.
                    if (listener instanceof CoreAPIReversalListener)
                    {
                        CoreAPIReversalListener coreAPIReversalListener = (CoreAPIReversalListener) listener;

                        if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED))
                        {
                            CoreResponse coreReversalResponse = ((CoreResponse) event.getEventData().get("reversal"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIReversalListener onReversalRetrieved ", LogLevel.LEVEL_INFO);
                            coreAPIReversalListener.onReversalRetrieved(coreReversalResponse);
                        }
                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL))
                        {
                            reportError(event, coreAPIReversalListener);
                        }

                    }

                    // Refund events; the CoreRefundResponse is read from "response", the same key
                    // that sale responses use.
                    if(listener instanceof CoreAPIRefundListener)
                    {

                        CoreAPIRefundListener coreAPIRefundListener = (CoreAPIRefundListener)listener;

                        if(event.getEnumType().equals(EventTypeEnum.REFUND_RETRIEVED))
                        {
                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIRefundListener onRefundResponse ", LogLevel.LEVEL_INFO);
                            coreAPIRefundListener.onRefundResponse(((CoreRefundResponse) event.getEventData().get("response")));
                        }
                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_REFUND))
                        {
                            reportError(event, coreAPIRefundListener);
                        }

                    }

                    // Update events; the result is read from "updateResponse" as a plain
                    // CoreResponse.
                    if(listener instanceof CoreAPIUpdateListener)
                    {

                        CoreAPIUpdateListener coreAPIUpdateListener = (CoreAPIUpdateListener)listener;

                        if(event.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED))
                        {
                            CoreResponse coreUpdateResponse = ((CoreResponse) event.getEventData().get("updateResponse"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIUpdateListener updateResponse ", LogLevel.LEVEL_INFO);
                            coreAPIUpdateListener.onRequestUpdateResponse(coreUpdateResponse);
                        }
                        else if(event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE))
                        {
                            reportError(event, coreAPIUpdateListener);
                        }

                    }

                    // Message events; the CoreMessage is read from "message" and logged with
                    // toString, so the entry must be present.
                    if(listener instanceof CoreAPIMessageListener)
                    {
                        CoreAPIMessageListener coreAPIMessageListener = (CoreAPIMessageListener) listener;

                        if(event.getEnumType().equals(EventTypeEnum.USER_MESSAGES))
                        {
                            CoreMessage coreMessage = ((CoreMessage) event.getEventData().get("message"));

                            AdminLogger.getInstance().log(logPrefix+ " CoreAPIMessageListener onMessage " + coreMessage.toString(), LogLevel.LEVEL_INFO);
                            coreAPIMessageListener.onMessage(coreMessage);
                        }
                    }
                }
            }
        }
        else
        {
            // Reached only for event types that never had a listener added, because lists are
            // never taken out of the map.
            AdminLogger.getInstance().log(logPrefix+ " LISTENER NOT REGISTERED", LogLevel.LEVEL_ERROR);
        }

    }
}
