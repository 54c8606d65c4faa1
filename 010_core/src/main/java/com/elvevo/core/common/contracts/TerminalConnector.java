/*
 * Defines the calls a card-reader plug-in makes back into the terminal, through the connector it
 * receives in PluginListener.init. A plug-in reads the terminal's mode, currency, settings and EMV
 * configuration lists from it. It reports device connection, errors, prompts and user messages
 * through the send methods, then hands the card data it read back, so the terminal can run the
 * online sale, refund, reversal, balance inquiry or secure-card step. The terminal state the
 * plug-in sees, such as the current device and the plug-in callback, is held behind the getters
 * and setters here.
 */
package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the terminal offers to its plug-ins: they report device events and hand card data back through it.
 */
public interface TerminalConnector {

    void log(String message, LogLevel level);

    CoreTerminal getTerminal();

    CoreMode getMode();

    Currency getCurrency();

    CoreSettings getSettings();

    void setSettings(CoreSettings settings);

    ArrayList<CoreApplication> getApplications();

    ArrayList<CoreCaCertificate> getCertificates();

    ArrayList<CoreEmvTag> getEmvTags();

    Plugin getPluginCallBack();

    void setPluginCallBack(Plugin pluginCallBack);

    DeviceEnum getDevice();

    DeviceEnum getPreviouslyConnectedDevice();

    /** Connects the given device with the plug-in parameters (connection type, port, ...). */
    void startInitDevice(DeviceEnum device, HashMap<String, Object> params);

    /** @param data "device" (DeviceEnum) and "deviceInfo" (HashMap of String) */
    void sendDeviceConnected(HashMap<String, Object> data);

    void sendDeviceDisconnected(DeviceEnum device);

    void sendDeviceInfo(HashMap<String, String> deviceInfo);

    void sendDeviceNotSupportedError(HashMap<String, Object> data);

    /**
     * The parameter is declared as Object, so the compiler checks nothing here, and the error
     * types that are accepted depend on the implementation; the same holds for sendConnectionError
     * and sendUserMessages.
     */
    void sendDeviceError(Object error);

    void sendConnectionError(Object error);

    void sendUserMessages(Object message);

    void sendAutoConfigProgressUpdate(String update);

    /**
     * Applications arrive here as plain name strings, whereas the listener side receives them as
     * maps; the answer names the chosen one by its index in this list.
     */
    void sendSelectApplicationRequired(ArrayList<String> applications);

    void sendSelectSerialRequired(ArrayList<String> ports);

    void sendSelectBluetoothRequired(ArrayList<Object> devices);

    void setButtonPressed(Button button);

    void setCustomDisplayMessage(String message, boolean asImage);

    void onRequestPinEntry(RequestPinType type);

    void requestExpiryDate();

    void sendOnRequestAmount(CoreSale sale);

    void sendSignatureRequired(CoreSale sale);

    /** Sends the sale with the card data the plug-in read to the gateway. */
    void sendSaleOnline(CoreSale sale);

    void sendTransactionFinished(CoreSaleResponse response);

    void sendTransactionReversal(CoreReversal reversal);

    void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund refund);

    void sendRefundTransactionFinished(CoreRefundResponse response);

    void sendBalanceInquiryOnline(CoreBalanceInquiryEbt request);

    /** @param update "uniqueRef" and the issuer script result of the transaction */
    void sendUpdateRequest(HashMap<String, Object> update);

    void sendGiftCardData(HashMap<String, String> data);

    void onCompleteReadSecureCard(CoreSecureCard card);
}
