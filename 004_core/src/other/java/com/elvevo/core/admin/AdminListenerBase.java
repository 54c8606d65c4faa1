/*
 * Fans each core event out to every registered CoreAPIListener, turning the event type into the
 * matching callback. Each payload is pulled from the event's data map by a fixed key. The event
 * producer and this dispatcher must agree on those keys and on the value types, because each
 * payload is cast without checks. handle runs the whole type dispatch once per listener, so each
 * listener gets its own log line and, for some types, its own freshly built payload object. The
 * listener list starts with the one passed to the constructor, and removeListener can never empty
 * it.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdminListenerBase extends EventListener   {

    private static String LOG_NAME = "AdminListenerBase: ";

    /**
     * Listeners are kept in registration order; duplicates are allowed, and each copy receives
     * every event.
     */
    private List<CoreAPIListener> coreAPIListenerList = new ArrayList<>();

    AdminListenerBase(CoreAPIListener coreAPIListener){
        this.coreAPIListenerList.add(coreAPIListener);
    }

    protected void addListener(CoreAPIListener listener){
        this.coreAPIListenerList.add(listener);
    }

    /**
     * Removal is ignored while only one listener remains, even if the one asked for is not in the
     * list, so at least one listener is always kept. When several are registered, only the first
     * matching entry is removed.
     */
    protected void removeListener(CoreAPIListener listener){
        if(this.coreAPIListenerList.size() > 1){
           this.coreAPIListenerList.remove(listener);
        }
    }

    @Override
    void handle(Event event) {

        // The event type is tested inside the loop, so with N listeners one event produces N log
        // entries and N callbacks in list order. A listener that throws stops delivery to the
        // listeners after it.
        for(CoreAPIListener listener: coreAPIListenerList) {
            if (event.getEnumType().equals(EventTypeEnum.USER_MESSAGES)) {
                CoreMessage messageEnum = (CoreMessage) event.getEventData().get("message");
                AdminLogger.getInstance().log(LOG_NAME + " onMessage " + messageEnum.toString());
                listener.onMessage(messageEnum);
            } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_FINISHED)) {
                AdminLogger.getInstance().log(LOG_NAME + " onSaleResponse ");
                listener.onSaleResponse((CoreSaleResponse) event.getEventData().get("response"));
            } else if (event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
                // A retrieved sale is forwarded only when the terminal in the event reports
                // NODEVICE; for any other device it is dropped here, while TRANSACTION_FINISHED
                // above is always forwarded.
                TerminalBase terminal = (TerminalBase) event.getEventData().get("coreTerminal");
                if (terminal.getDevice().equals(DeviceEnum.NODEVICE)) {
                    AdminLogger.getInstance().log(LOG_NAME + " onSaleResponse ");
                    listener.onSaleResponse((CoreSaleResponse) event.getEventData().get("response"));
                }
            } else if (event.getEnumType().equals(EventTypeEnum.REFUND_RETRIEVED)) {
                AdminLogger.getInstance().log(LOG_NAME + " onRefundResponse ");
                listener.onRefundResponse((CoreRefundResponse) event.getEventData().get("response"));
            } else if (event.getEnumType().equals(EventTypeEnum.LOGIN_URL_RETRIEVED)) {
                // toString is called on the url entry directly, so this branch requires that entry
                // to be present.
                String url = event.getEventData().get("url").toString();
                AdminLogger.getInstance().log(LOG_NAME + " onLoginUrlRetrieved " + url);
                listener.onLoginUrlRetrieved(url);
            } else if (event.getEnumType().equals(EventTypeEnum.SIGNATURE_REQUIRED)) {
                // A new CoreSignature is created per listener, so each listener gets its own
                // object rather than a shared one.
                CoreSignature signature = new CoreSignature();
                AdminLogger.getInstance().log(LOG_NAME + " onSignatureRequired ");
                listener.onSignatureRequired(signature);
            } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTIONS_RETRIEVED)) {
                // CoreTransactions is built from the whole event data map, once for each listener.
                CoreTransactions response = new CoreTransactions(event.getEventData());
                AdminLogger.getInstance().log(LOG_NAME + " onTransactionListResponse ");
                listener.onTransactionListResponse(response);
            } else if (event.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED)) {
                CoreSettings settings = (CoreSettings) event.getEventData().get("settings");
                AdminLogger.getInstance().log(LOG_NAME + " onSettingsRetrieved ");
                listener.onSettingsRetrieved(settings);
            } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
                DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
                // The deviceInfo entry must hold a HashMap; any other Map implementation fails
                // this cast.
                HashMap<String, String> deviceInfo = (HashMap<String, String>) event.getEventData().get("deviceInfo");
                AdminLogger.getInstance().log(LOG_NAME + " onDeviceConnected " + device.toString());
                listener.onDeviceConnected(device, deviceInfo);
            } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
                DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
                AdminLogger.getInstance().log(LOG_NAME + " onDeviceDisconnected " + device.toString());
                listener.onDeviceDisconnected(device);
            } else if (event.getEnumType().equals(EventTypeEnum.ERROR_PERM)) {
                CoreError type = (CoreError) event.getEventData().get("error");
                // The message defaults to an empty string when the key is missing or its value is
                // not a String, so the callback always receives a non-null message.
                String message = "";
                if (event.getEventData().containsKey("message"))
                    if (event.getEventData().get("message") instanceof String) {
                        message = (String) event.getEventData().get("message");
                    }
                AdminLogger.getInstance().log(LOG_NAME + " onError " + type.toString());
                listener.onError(type, message);
            } else if (event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE)) {
                CoreDeviceError type = (CoreDeviceError) event.getEventData().get("error");
                // Same message defaulting as the permanent-error branch, but paired with a
                // CoreDeviceError.
                String message = "";
                if (event.getEventData().containsKey("message"))
                    if (event.getEventData().get("message") instanceof String) {
                        message = (String) event.getEventData().get("message");
                    }
                AdminLogger.getInstance().log(LOG_NAME + " onDeviceError " + type.toString());
                listener.onDeviceError(type, message);
            } else if (event.getEnumType().equals(EventTypeEnum.SELECT_APPLICATION_REQUIRED)) {
                ArrayList<String> applications = (ArrayList<String>) event.getEventData().get("applications");
                AdminLogger.getInstance().log(LOG_NAME + " onSelectApplication ");
                listener.onSelectApplication(applications);
            } else if (event.getEnumType().equals(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED)) {
                ArrayList<String> devices = (ArrayList<String>) event.getEventData().get("devices");
                AdminLogger.getInstance().log(LOG_NAME + " onSelectBTDevice ");
                listener.onSelectBTDevice(devices);
            } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTION_ERROR)) {
                AdminLogger.getInstance().log(LOG_NAME + " onDeviceConnectionError ");
                listener.onDeviceConnectionError();
            } else if (event.getEnumType().equals(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE)) {
                String progress = (String) event.getEventData().get("progress");
                AdminLogger.getInstance().log(LOG_NAME + " onAutoConfigProgressUpdate ");
                listener.onAutoConfigProgressUpdate(progress);
            } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {
                CoreResponse reversal = (CoreResponse) event.getEventData().get("reversal");
                AdminLogger.getInstance().log(LOG_NAME + " onReversalRetrieved ");
                listener.onReversalRetrieved(reversal);
            } else if (event.getEnumType().equals(EventTypeEnum.SELECT_SERIAL_REQUIRED)) {
                ArrayList<String> allPorts = (ArrayList<String>) event.getEventData().get("ports");
                AdminLogger.getInstance().log(LOG_NAME + " onSelectSerialPort ");
                listener.onSelectSerialPort(allPorts);
            } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_INFO_RETRIEVED)) {
                HashMap<String, String> deviceInfo = (HashMap<String, String>) event.getEventData().get("deviceInfo");
                AdminLogger.getInstance().log(LOG_NAME + " onDeviceInfoReturned ");
                listener.onDeviceInfoReturned(deviceInfo);
            } else if (event.getEnumType().equals(EventTypeEnum.SECURECARD_RESPONSE)) {
                CoreSecureCardResponse response = (CoreSecureCardResponse) event.getEventData().get("secureCardResponse");
                AdminLogger.getInstance().log(LOG_NAME + " onSecureCardResponse ");
                listener.onSecureCardResponse(response);
            } else if (event.getEnumType().equals(EventTypeEnum.INVALID_URL)) {
                // An invalid URL reaches onError with the error taken from the event and an empty
                // message.
                CoreError coreError = (CoreError) event.getEventData().get("error");
                AdminLogger.getInstance().log(LOG_NAME + " onError ");
                listener.onError(coreError, "");
            } else {
                // Any event type not matched above is reported as ERROR_UNKNOWN with an empty
                // message, so a new EventTypeEnum value needs its own branch here to reach a
                // specific callback.
                AdminLogger.getInstance().log(LOG_NAME + " onError ");
                listener.onError(CoreError.ERROR_UNKNOWN, "");
            }
        }
    }
}
