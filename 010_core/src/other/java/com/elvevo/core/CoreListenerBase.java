/*
 * Translates internal Event objects into calls on a CoreAPIListener. handle checks the event's
 * type in turn and pulls values from the event's data map under fixed keys such as "message",
 * "url", "device" and "error". It then either casts those values or wraps the whole map in a
 * response object, and calls the matching callback. Subclasses supply the listener through the
 * constructor.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CoreListenerBase extends EventListener {
    private CoreAPIListener coreAPIListener;

    CoreListenerBase(final CoreAPIListener coreAPIListener) {
        this.coreAPIListener = coreAPIListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    void handle(final Event event) {
        // Each branch reads only its own keys. A missing key yields null, and a value of the wrong
        // type makes the cast throw ClassCastException.
        if (event.getEnumType().equals(EventTypeEnum.USER_MESSAGES)) {
            final CoreMessage messageEnum = (CoreMessage) event.getEventData().get("message");
            this.coreAPIListener.onMessage(messageEnum);

        } else if (event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
            // The whole data map, not a single key, is handed to the response object.
            final CoreSaleResponse response = new CoreSaleResponse(event.getEventData());
            this.coreAPIListener.onSaleResponse(response);

        } else if (event.getEnumType().equals(EventTypeEnum.REFUND_RETRIEVED)) {
            final CoreRefundResponse response = new CoreRefundResponse(event.getEventData());
            this.coreAPIListener.onRefundResponse(response);

        } else if (event.getEnumType().equals(EventTypeEnum.LOGIN_URL_RETRIEVED)) {
            // toString is called directly, so a missing "url" entry throws NullPointerException
            // before the listener is reached.
            final String url = event.getEventData().get("url").toString();
            this.coreAPIListener.onLoginUrlRetrieved(url);

        } else if (event.getEnumType().equals(EventTypeEnum.SIGNATURE_REQUIRED)) {
            // The signature object gets only the sale from the event data before it is passed on.
            final CoreSignature signature = new CoreSignature();
            signature.setSale((Sale) event.getEventData().get("sale"));
            this.coreAPIListener.onSignatureRequired(signature);
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTIONS_RETRIEVED)) {
            final CoreTransactions response = new CoreTransactions(event.getEventData());
            this.coreAPIListener.onTransactionListResponse(response);
        } else if (event.getEnumType().equals(EventTypeEnum.SETINGS_RETRIEVED_AND_PARSED)) {
            final CoreSettings settings = (CoreSettings) event.getEventData().get("settings");
            this.coreAPIListener.onSettingsRetrieved(settings);
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
            final DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
            // The unchecked cast is not verified at run time; wrong entry types surface only when
            // the listener reads the map.
            final HashMap<String, String> deviceInfo = (HashMap<String, String>) event.getEventData().get("deviceInfo");
            this.coreAPIListener.onDeviceConnected(device, deviceInfo);
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
            final DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
            this.coreAPIListener.onDeviceDisconnected(device);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_PERM)) {
            final CoreError type = (CoreError) event.getEventData().get("error");
            // Defaults to empty, so the callback gets "" when the key is absent. A key that is
            // present but mapped to null still passes null.
            String message = "";

            if (event.getEventData().containsKey("message")) {
                message = (String) event.getEventData().get("message");
            }

            this.coreAPIListener.onError(type, message);
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_DEVICE)) {
            // Same pattern as the permanent error branch, but with the device error type and the
            // device callback.
            final CoreDeviceError type = (CoreDeviceError) event.getEventData().get("error");
            String message = "";

            if (event.getEventData().containsKey("message")) {
                message = (String) event.getEventData().get("message");
            }

            this.coreAPIListener.onDeviceError(type, message);
        } else if (event.getEnumType().equals(EventTypeEnum.SELECT_APPLICATION_REQUIRED)) {
            // The list is passed as is for the listener to choose from.
            final ArrayList<String> applications = (ArrayList<String>) event.getEventData().get("applications");
            this.coreAPIListener.onSelectApplication(applications);
        } else {
            // Any event type without a branch above reaches the listener as ERROR_UNKNOWN with an
            // empty message.
            this.coreAPIListener.onError(CoreError.ERROR_UNKNOWN, "");
        }
    }
}
