package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUnreferencedRefund;

/**
 * What the terminal asks of a card-reader plug-in.
 */
public interface PluginListener {

    /** Starts the plug-in; it reports back through the connector. */
    void init(TerminalConnector connector);

    /** Disconnects the device and frees its resources. */
    void stop();

    /** Asks the device for its information; it answers with {@code sendDeviceInfo}. */
    void deviceInfo();

    void cancelTransaction();

    /** Reads a card for the sale. */
    void onRequestCard(CoreSale sale);

    void onSaleRetrieved(CoreSaleResponse response);

    void onReversalCompleted(CoreResponse response);

    /** A request to the gateway failed. */
    void onErrorPerm();

    void onSignatureCompleted(CoreSignature signature);

    void onSelectApplicationCompleted(int index);

    void onSelectedBluetoothCompleted(int index);

    void startAutoConfig();

    /** Reads a card for the refund. */
    void onRequestUnreferencedRefund(CoreUnreferencedRefund refund);

    /** Reads a card to register as a secure card. */
    void onRequestSecureCard(CoreSecureCard card);

    void transactionWentOffline();
}
