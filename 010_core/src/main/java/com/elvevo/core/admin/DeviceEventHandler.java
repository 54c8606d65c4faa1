/*
 * Routes terminal events to the connector and to the plug-in callback it holds. Settings events
 * update the connector's settings and relay follow-up events through the terminal, and connection
 * events track whether a device is attached. Sale, reversal, refund, print, card-request, offline
 * and error events each become one call on the plug-in callback, and they are dropped silently
 * when that callback is null. The connection flag set by DEVICE_CONNECTED and DEVICE_DISCONNECTED
 * gates cancellation, so a CANCEL_TRANSACTION reaches the plug-in only after a DEVICE_CONNECTED
 * has been handled.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

final class DeviceEventHandler extends EventDispatchBase {

    /**
     * Receives the settings and device-init requests and supplies the plug-in callback; the
     * settings branches cast it to TerminalBase, so for those events it must be one or the cast
     * throws ClassCastException.
     */
    private TerminalConnector connector;

    /**
     * Starts false and stays false until a DEVICE_CONNECTED event is handled; only the cancel
     * branch reads it.
     */
    private boolean deviceConnected;

    DeviceEventHandler(TerminalConnector connector) {
        this.connector = connector;
    }

    @Override
    final void dispatchEvent(Event event) {
        if (event.getEnumType().equals(EventTypeEnum.SETTINGS_RETRIEVED)) {
            if (event.getEventData().containsKey("terminalConfiguration")) {
                CoreSettings settings = (CoreSettings) event.getEventData().get("terminalConfiguration");
                connector.setSettings(settings);
                // A true terminalHasBeenUpdated flag means the settings came back from an update:
                // they are still stored on the connector, but no SETTINGS_RETRIEVED_AND_PARSED is
                // relayed; a false or absent flag falls through to the relay.
                if (event.getEventData().containsKey("terminalHasBeenUpdated") && (boolean) event.getEventData().get("terminalHasBeenUpdated")) {
                    return;
                }
                ((TerminalBase) connector).relayEventValue(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, "settings", settings);
            } else if (event.getEventData().containsKey("terminalUpdateResponse")) {
                ((TerminalBase) connector).relayEventValue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.SETTINGS_UPDATE_SUCCESSFUL);
            }
            // A SETTINGS_RETRIEVED that carries neither key changes nothing.
            return;
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_CONNECTED)) {
            deviceConnected = true;
            return;
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_DISCONNECTED)) {
            deviceConnected = false;
            return;
        } else if (event.getEnumType().equals(EventTypeEnum.CANCEL_TRANSACTION)) {
            // With no device connected or no callback, the cancel is not forwarded and the method
            // simply ends; it is not kept or retried.
            if (deviceConnected && connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().cancelTransaction();
                return;
            }
        } else if (event.getEnumType().equals(EventTypeEnum.SALE_RETRIEVED)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().onSaleRetrieved((CoreSaleResponse) event.getEventData().get("response"));
            }
        } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().onReversalCompleted((CoreResponse) event.getEventData().get("reversal"));
            }
        } else if (event.getEnumType().equals(EventTypeEnum.ERROR_SALE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REFUND) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SETTINGS) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_UPDATE) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_SECURE_CARD) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REVERSAL) ||
                event.getEnumType().equals(EventTypeEnum.ERROR_REPORTING)) {
            // All seven error events collapse into the same onErrorPerm call, so the plug-in is
            // not told which kind of request failed.
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().onErrorPerm();
            }
        } else if (event.getEnumType().equals(EventTypeEnum.PRINT_RECEIPT)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().requestPrint(event.getEventData());
            }
        } else if (event.getEnumType().equals(EventTypeEnum.DEVICE_INIT)) {
            // Unlike the other branches, device init goes to the connector itself and needs no
            // plug-in callback, so it runs even before a plug-in is set; the whole event data is
            // passed along with the device.
            DeviceEnum device = (DeviceEnum) event.getEventData().get("device");
            connector.startInitDevice(device, event.getEventData());
        } else if (event.getEnumType().equals(EventTypeEnum.REQUEST_CARD)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().onRequestCard((CoreSale) event.getEventData().get("coreSale"));
            }
        } else if (event.getEnumType().equals(EventTypeEnum.TERMINAL_OFFLINE)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().terminalWasSetToOffline();
            }
        } else if (event.getEnumType().equals(EventTypeEnum.REFUND_TRANSACTION_FINISHED)) {
            if (connector.getPluginCallBack() != null) {
                connector.getPluginCallBack().onRefundRetrieved((CoreRefundResponse) event.getEventData().get("response"));
            }
        }
    }
}
