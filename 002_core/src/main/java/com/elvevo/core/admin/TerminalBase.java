/*
 * Turns public terminal calls into events on one EventController, and sends device callbacks back
 * out the same way. Request methods build a string-keyed map, usually with this terminal under
 * "coreTerminal", and dispatch it. registerEventHandlers routes request and device event types to
 * a TransactionEventHandler and a DeviceEventHandler, and registerAdminListener routes outgoing
 * results, errors and prompts to one AdminListenerBase. Device work goes through the plugin set by
 * setPluginCallBack; methods that need the plugin either return quietly or report
 * DEVICE_NOT_CONNECTED as a user message. The connected device, settings, offline flag and plugin
 * reference are shared state that the connect, disconnect and settings callbacks keep current.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReportingListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPISecureCardListener;
import com.elvevo.core.common.contracts.CoreAPISettingsListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.RequestPinType;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends CoreTerminal, whose id, secret, token, currency, mode and offline fields these methods
 * read and write. It implements TerminalConnector so device plugins call back into the same object
 * the application calls.
 */
public class TerminalBase extends CoreTerminal implements TerminalConnector {

    /**
     * Set only by registerAdminListener, and every register and unregister method below delegates
     * to it. Calling any of them before registerAdminListener throws NullPointerException.
     */
    private AdminListenerBase adminListenerBase;
    /**
     * Prefix for most log lines written here; the loaders and sendGiftCardData log without it.
     */
    protected static String LOG_NAME = "TerminalBase: ";
    /**
     * The device currently attached. sendDeviceConnected sets it from the "device" entry and
     * sendDeviceDisconnected resets it to NODEVICE; several checks treat NODEVICE as not
     * connected.
     */
    protected DeviceEnum connectedDevice = DeviceEnum.NODEVICE;
    /**
     * Holds the device named by the last disconnect, so getPreviouslyConnectedDevice can still
     * report it after connectedDevice is cleared.
     */
    protected DeviceEnum previousConnectedDevice = DeviceEnum.NODEVICE;
    /**
     * Static, so the last secure card action written by any instance is visible to all instances.
     * Each secure card method overwrites it just before dispatching.
     */
    protected static String action = "";
    /**
     * Package-private, so other classes in this package can reach the same controller. Every
     * event, request and listener registration passes through it.
     */
    EventController controller;
    /**
     * The device plugin; null means no device work can be done. releaseResources sets it back to
     * null after stopping it.
     */
    protected Plugin pluginCallBack;
    /**
     * Written only by setDevice; getDevice reports connectedDevice, not this field.
     */
    protected DeviceEnum device = DeviceEnum.NODEVICE;
    /**
     * Null until setSettings runs, and getApplications, getCertificates and getEmvTags read from
     * it.
     */
    protected CoreSettings settings;

    /**
     * Starts as PENDING_INIT with the device DISCONNECTED. The atomic reference lets a whole new
     * context be swapped in as one step, and getTerminalContext reads whichever one is current.
     */
    protected AtomicReference<TerminalContext> terminalCtx = new AtomicReference<>(new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED));

    TerminalBase() {
        // The base terminal gets null for all three constructor arguments; initWithConfiguration
        // supplies the id and secret later.
        super(null, null, null);
        // The controller must exist before registerEventHandlers or registerAdminListener run,
        // because both add to it directly.
        controller = new EventController();
    }

    /**
     * Resets the controller first, then maps each event type to a handler, so a repeat call starts
     * from a reset controller instead of adding to the earlier mappings.
     */
    protected final void registerEventHandlers() {
        controller.reset();

        // One TransactionEventHandler instance serves every request type below, from sales and
        // refunds to settings retrieval, reporting and batch closing.
        TransactionEventHandler tHandler = new TransactionEventHandler(this);
        controller.addHandler(EventTypeEnum.SALE, tHandler);
        controller.addHandler(EventTypeEnum.REFUND, tHandler);
        controller.addHandler(EventTypeEnum.LOGIN_REQUIRED, tHandler);
        controller.addHandler(EventTypeEnum.LIST_TRANSACTIONS, tHandler);
        controller.addHandler(EventTypeEnum.RETRIEVE_SETTINGS, tHandler);
        controller.addHandler(EventTypeEnum.UPDATE_TRANSACTION, tHandler);
        controller.addHandler(EventTypeEnum.TERMINAL_UPDATE, tHandler);
        controller.addHandler(EventTypeEnum.TRANSACTION_REVERSAL, tHandler);
        controller.addHandler(EventTypeEnum.SECURE_CARD, tHandler);
        controller.addHandler(EventTypeEnum.CLOSE_TRANSACTION_BATCH, tHandler);
        controller.addHandler(EventTypeEnum.BALANCE_INQUIRY, tHandler);
        controller.addHandler(EventTypeEnum.TRANSACTION_REPORT, tHandler);

        // DeviceEventHandler takes the results, errors and device callbacks. Several of these
        // types, such as DEVICE_CONNECTED, BUTTON_PRESS and the ERROR_ types, are also given to
        // the admin listener in registerAdminListener.
        DeviceEventHandler dHandler = new DeviceEventHandler(this);
        controller.addHandler(EventTypeEnum.SETTINGS_RETRIEVED, dHandler);

        controller.addHandler(EventTypeEnum.ERROR_SALE, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_REFUND, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_SETTINGS, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_UPDATE, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_SECURE_CARD, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_REVERSAL, dHandler);
        controller.addHandler(EventTypeEnum.ERROR_REPORTING, dHandler);

        controller.addHandler(EventTypeEnum.SALE_RETRIEVED, dHandler);
        controller.addHandler(EventTypeEnum.DEVICE_CONNECTED, dHandler);
        controller.addHandler(EventTypeEnum.DEVICE_DISCONNECTED, dHandler);
        controller.addHandler(EventTypeEnum.CANCEL_TRANSACTION, dHandler);
        controller.addHandler(EventTypeEnum.PRINT_RECEIPT, dHandler);
        controller.addHandler(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, dHandler);
        controller.addHandler(EventTypeEnum.DEVICE_INIT, dHandler);
        controller.addHandler(EventTypeEnum.REQUEST_CARD, dHandler);
        controller.addHandler(EventTypeEnum.TERMINAL_OFFLINE, dHandler);
        controller.addHandler(EventTypeEnum.BUTTON_PRESS, dHandler);
        controller.addHandler(EventTypeEnum.REFUND_TRANSACTION_FINISHED, dHandler);
        controller.addHandler(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, dHandler);
    }

    /**
     * Stores the credentials before requesting settings, so the RETRIEVE_SETTINGS handler can read
     * them through "coreTerminal". The controller check skips the request when there is no
     * controller.
     */
    protected void initWithConfiguration(String terminalId, String secret) {
        log(LOG_NAME + " initWithConfiguration", LogLevel.LEVEL_INFO);
        log(LOG_NAME + " SDK version " + getSdkVersion(), LogLevel.LEVEL_INFO);
        setTerminalId(terminalId);
        setSecret(secret);
        if (controller != null) retrieveSettings();
    }

    public void retrieveSettings() {
        // The map holds only this terminal; the settings arrive later as an event, not as a return
        // value.
        log(LOG_NAME + " retrieveSettings", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        controller.dispatch(EventTypeEnum.RETRIEVE_SETTINGS, data);
    }

    /**
     * Register for log messages from the SDK
     *
     * @param listener interface for the SDK logging listener
     */
    public void registerLogListener(CoreAPILogsListener listener) {
        // Sets the listener on the object returned by AdminLogger.getInstance(), the same object
        // that log, setMode and setLogLevel act on.
        AdminLogger.getInstance().setLogListener(listener);
    }

    /**
     * Releases the given CoreAPIListener from the eventlistenerlist
     *
     * @param listener unregister the listener
     */
    public void unRegisterCoreAPIListener(CoreAPIListener listener) {
        // Delegates to the admin listener, as does every register and unregister method below;
        // none of them touch the controller directly.
        adminListenerBase.unRegisterCoreAPIListener(listener);
    }

    /**
     * Register to listen `device` events like connect, disconnect and errors.
     *
     * @param listener an implementation of CoreAPIDeviceListener
     */
    public void registerCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        adminListenerBase.registerDeviceListener(listener);
    }

    /**
     * Unregister to stop listening for `device` events.
     *
     * @param listener an implementation of CoreAPIDeviceListener
     */
    public void unRegisterCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        adminListenerBase.unregisterDeviceListener(listener);
    }

    /**
     * Register to listen `Reporting` events like getting a list of transactions.
     *
     * @param listener an implementation of CoreAPIReportingListener
     */
    public void registerCoreAPIReportingListener(CoreAPIReportingListener listener) {
        adminListenerBase.registerReportingListener(listener);
    }

    /**
     * Unregister to stop listening to reporting callbacks.
     *
     * @param listener an implementation of CoreAPIReportingListener
     */
    public void unRegisterCoreAPIReportingListener(CoreAPIReportingListener listener) {
        adminListenerBase.unregisterReportingListener(listener);
    }

    /**
     * Register to listen `Sale` events like errors, signature required and sale completed.
     *
     * @param listener an implementation of CoreAPISaleListener
     */
    public void registerCoreAPISaleListener(CoreAPISaleListener listener) {
        adminListenerBase.registerSaleListener(listener);
    }

    /**
     * Unregister to stop listening for Sale callbacks.
     *
     * @param listener an implementation of CoreAPISaleListener
     */
    public void unRegisterCoreAPISaleListener(CoreAPISaleListener listener) {
        adminListenerBase.unregisterSaleListener(listener);
    }

    /**
     * Register to listen `SecureCard` events like stored card listed.
     *
     * @param listener an implementation of CoreAPISecureCardListener
     */
    public void registerCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        adminListenerBase.registerSecureCardListener(listener);
    }

    /**
     * Unregister to listen for `Secure Card` callbacks.
     *
     * @param listener an implementation of CoreAPISecureCardListener
     */
    public void unRegisterCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        adminListenerBase.unregisterSecureCardListener(listener);
    }

    /**
     * Register to get `Settings` callbacks.
     *
     * @param listener an implementation of CoreAPISettingsListener
     */
    public void registerCoreAPISettingsListener(CoreAPISettingsListener listener) {
        adminListenerBase.registerSettingsListener(listener);
    }

    /**
     * Unregister to stop listening for settings callbacks.
     *
     * @param listener an implementation of CoreAPISettingsListener
     */
    public void unRegisterCoreAPISettingsListener(CoreAPISettingsListener listener) {
        adminListenerBase.unregisterSettingsListener(listener);
    }

    /**
     * Register to get 'refund' callbacks.
     *
     * @param listener the listener to listen for 'refund' callbacks
     */
    public void registerCoreAPIRefundListener(CoreAPIRefundListener listener) {
        adminListenerBase.registerRefundListener(listener);
    }

    /**
     * Unregister to stop listening for 'refund' callbacks
     *
     * @param listener the listener to listen for 'refund' callbacks
     */
    public void unRegisterCoreAPIRefundListener(CoreAPIRefundListener listener) {
        adminListenerBase.unregisterRefundListener(listener);
    }

    /**
     * Register to get 'reversal' callbacks.
     *
     * @param listener the listener to listen for 'reversal' callbacks
     */
    public void registerCoreAPIReversalListener(CoreAPIReversalListener listener) {
        adminListenerBase.registerReversalListener(listener);
    }

    /**
     * Unregister to stop listening for 'reversal' callbacks
     *
     * @param listener the listener to listen for 'reversal' callbacks
     */
    public void unRegisterCoreAPIReversalListener(CoreAPIReversalListener listener) {
        adminListenerBase.unregisterReversalListener(listener);
    }

    /**
     * Register to get 'update' callbacks.
     *
     * @param listener the listener to listen for update callbacks
     */
    public void registerCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        adminListenerBase.registerUpdateListener(listener);
    }

    /**
     * Unregister to stop listening for 'update' callbacks
     *
     * @param listener the listener to listen for 'update' callbacks
     */
    public void unRegisterCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        adminListenerBase.unregisterUpdateListener(listener);
    }

    /**
     * Register to get user output messages.
     *
     * @param listener implementation of the `CoreAPIMessageListener`
     */
    public void registerCoreAPIMessageListener(CoreAPIMessageListener listener) {
        adminListenerBase.registerMessageListener(listener);
    }

    /**
     * Unregister to check for user messages.
     *
     * @param listener implementation of the `CoreAPIMessageListener`
     */
    public void unRegisterCoreAPIMessageListener(CoreAPIMessageListener listener) {
        adminListenerBase.unregisterMessageListener(listener);
    }

    /**
     * Process a sale
     *
     * @param sale object
     */
    public void processSale(CoreSale sale) {
        log(LOG_NAME + " processSale", LogLevel.LEVEL_INFO);
        // Sale requests always go to the SALE handler with the sale and this terminal. Unlike
        // balance inquiry and unreferenced refund, there is no branch to the plugin here.
        HashMap<String, Object> param = new HashMap<>();
        param.put("coreTerminal", this);
        param.put("coreSale", sale);
        dispatchEvent(EventTypeEnum.SALE, param);
    }

    /**
     * Process a refund.
     *
     * @param refund object
     */
    public void processRefund(CoreRefund refund) {
        log(LOG_NAME + " processRefund", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("refund", refund);
        data.put("coreTerminal", this);
        // The "unreferenced" flag separates the two kinds of REFUND request built here: false
        // carries a CoreRefund, and true carries a CoreUnreferencedRefund from
        // processUnreferencedRefund or sendUnreferencedRefundByPlugin.
        data.put("unreferenced", false);
        controller.dispatch(EventTypeEnum.REFUND, data);
    }

    /**
     * Process a BalanceInquiry.
     *
     * @param ebt the object
     */
    public void processBalanceInquiry(CoreBalanceInquiryEbt ebt) {
        log(LOG_NAME + " processRefund", LogLevel.LEVEL_INFO);
        // The plugin is asked to read the card only when all three hold: a device is connected, a
        // plugin exists, and the inquiry has no encrypted track data. Otherwise the inquiry goes
        // online as it is. For example, an inquiry that already carries track data is sent online
        // even with a device attached.
        if (connectedDevice != null && connectedDevice != DeviceEnum.NODEVICE
                && pluginCallBack != null && CoreUtil.isNullOrEmpty(ebt.getEncryptedTrackData())) {
            pluginCallBack.onBalanceInquiry(ebt);
        } else {
            sendBalanceInquiryOnline(ebt);
        }
    }

    /**
     * Process a Reversal.
     *
     * @param reversal the object
     */
    public void processReversal(CoreReversal reversal) {
        log(LOG_NAME + " processReversal", LogLevel.LEVEL_INFO);
        // Reversals always go straight to sendTransactionReversal, with no device or plugin check.
        sendTransactionReversal(reversal);
    }

    /**
     * Process an unreferenced refund.
     *
     * @param refund object
     */
    public void processUnreferencedRefund(CoreUnreferencedRefund refund) {
        log(LOG_NAME + " processUnreferencedRefund", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        // Same rule as the balance inquiry, keyed on the card number. With a device, a plugin and
        // a null or empty card number, the plugin is asked for the card. With a card number
        // present, the refund is dispatched at once.
        if (connectedDevice != null && connectedDevice != DeviceEnum.NODEVICE
                && pluginCallBack != null && (refund.getCardNumber() == null || refund.getCardNumber().isEmpty())) {
            pluginCallBack.onRequestUnreferencedRefund(refund);
        } else {
            data.put("refund", refund);
            data.put("coreTerminal", this);
            data.put("unreferenced", true);
            controller.dispatch(EventTypeEnum.REFUND, data);
        }
    }

    /**
     * Send an unreferenced refund after getting the card from the device
     *
     * @param refund the object
     */
    @Override
    public void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund refund) {
        log(LOG_NAME + " sendUnreferencedRefundByPlugin", LogLevel.LEVEL_INFO);
        // Builds the same REFUND map as the direct branch of processUnreferencedRefund, with
        // "unreferenced" set to true.
        HashMap<String, Object> data = new HashMap<>();
        data.put("refund", refund);
        data.put("coreTerminal", this);
        data.put("unreferenced", true);
        controller.dispatch(EventTypeEnum.REFUND, data);
    }

    /**
     * Update the terminal settings
     *
     * @param updateTerminal the object
     */
    public void updateSettings(CoreTerminalUpdate updateTerminal) {
        log(LOG_NAME + " updateSettings", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        // Hands the update to the TERMINAL_UPDATE handler. No local settings change here, so
        // getSettings keeps returning the old object until setSettings runs again.
        data.put("updateTerminal", updateTerminal);
        data.put("coreTerminal", this);
        dispatchEvent(EventTypeEnum.TERMINAL_UPDATE, data);
    }

    /**
     * Get a list of past Transactions
     *
     * @param page   number to list
     * @param filter filter query
     */
    public void getTransactions(int page, CoreTransactionFilter filter) {
        log(LOG_NAME + " getTransactions", LogLevel.LEVEL_INFO);
        // The reporting flag follows the token on every call: a non-null getToken() sets it to
        // true, and null sets it to false.
        if (getToken() != null) {
            setRequiresTokenForReporting(true);
        } else {
            setRequiresTokenForReporting(false);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("filter", filter);
        // The page number is passed on exactly as given, with no range check.
        data.put("page", page);
        data.put("coreTerminal", this);
        dispatchEvent(EventTypeEnum.LIST_TRANSACTIONS, data);
    }

    /**
     * Get a list of past Transactions
     */
    public void getTransactions() {
        log(LOG_NAME + " getTransactions", LogLevel.LEVEL_INFO);
        if (getToken() != null) {
            setRequiresTokenForReporting(true);
        } else {
            setRequiresTokenForReporting(false);
        }
        CoreTransactionFilter filter = new CoreTransactionFilter();
        // Defaults are page 1, ten results per page, empty start and end dates, and every
        // transaction state.
        filter.setResultsPerPage(10);
        filter.setStartDate("");
        filter.setEndDate("");
        filter.setState(CoreTransactionState.ALL);
        HashMap<String, Object> data = new HashMap<>();
        data.put("filter", filter);
        data.put("page", 1);
        data.put("coreTerminal", this);
        dispatchEvent(EventTypeEnum.LIST_TRANSACTIONS, data);
    }

    /**
     * Submit signature from the signature collection activity to the terminal.
     *
     * @param signature an object containing the signature data
     */
    public void submitSignature(CoreSignature signature) {
        log(LOG_NAME + " submitSignature", LogLevel.LEVEL_INFO);
        // A signature that is not ready is reported as ERROR_SIGNATURE_NULL on the sale error
        // channel. A ready signature with no plugin is dropped without any event.
        if (signature.isReady()) {
            if (pluginCallBack != null) pluginCallBack.onSignatureCompleted(signature);
        } else {
            sendError(CoreError.ERROR_SIGNATURE_NULL, EventTypeEnum.ERROR_SALE);
        }
    }

    /**
     * Request a secure URL.
     */
    public void requestSecuredUrl(String orderRef) {
        log(LOG_NAME + " requestSecuredUrl", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        // The order reference travels under the key "schema" in a LOGIN_REQUIRED event handled by
        // the TransactionEventHandler.
        data.put("schema", orderRef);
        controller.dispatch(EventTypeEnum.LOGIN_REQUIRED, data);
    }

    /**
     * Send this terminal's update model to the controller for processing.
     *
     * @param coreUpdate the model to process
     */
    public void updateTransaction(CoreUpdate coreUpdate) {
        log(LOG_NAME + " updateTransaction", LogLevel.LEVEL_INFO);
        HashMap<String, Object> params = new HashMap<>();
        params.put("coreUpdate", coreUpdate);
        params.put("coreTerminal", this);
        controller.dispatch(EventTypeEnum.UPDATE_TRANSACTION, params);
    }

    /**
     * Adjust the amount after a sale.
     *
     * @param uniqueRef the unique reference number for the sale
     * @param amount    the final amount to set
     */
    public void adjustAmount(String uniqueRef, BigDecimal amount) {
        log(LOG_NAME + " adjustAmount", LogLevel.LEVEL_INFO);
        // The amount adjustment is expressed as a fixed-amount tip flagged as an adjustment, then
        // sent through the same UPDATE_TRANSACTION path as updateTransaction. For example,
        // adjustAmount("R1", 12.50) sends a CoreUpdate for "R1" whose tip is 12.50, FIXED_AMOUNT,
        // with the adjustment flag true.
        CoreUpdate coreUpdate = new CoreUpdate(uniqueRef);
        CoreTip tip = new CoreTip();
        tip.setAmount(amount);
        tip.setTipType(TipType.FIXED_AMOUNT);
        tip.setIsAmountAdjustment(true);
        coreUpdate.setTip(tip);

        HashMap<String, Object> params = new HashMap<>();
        params.put("coreUpdate", coreUpdate);
        params.put("coreTerminal", this);
        controller.dispatch(EventTypeEnum.UPDATE_TRANSACTION, params);
    }

    /**
     * Cancel this current transaction in progress.
     */
    public void cancelTransaction() {
        log(LOG_NAME + " cancelTransaction", LogLevel.LEVEL_INFO);
        // Uses the controller's cancel path instead of dispatch and carries no data, so it names
        // no sale reference.
        controller.cancel(EventTypeEnum.CANCEL_TRANSACTION);
    }

    @Override
    public void sendDeviceNotSupportedError(HashMap<String, Object> data) {
        log(LOG_NAME + " sendDeviceNotSupportedError", LogLevel.LEVEL_ERROR);
        // Forwards the caller's map unchanged as ERROR_DEVICE, which registerAdminListener
        // subscribes the admin listener to.
        dispatchEvent(EventTypeEnum.ERROR_DEVICE, data);
    }

    @Override
    public void setPluginCallBack(Plugin pluginCallBack) {
        this.pluginCallBack = pluginCallBack;
    }

    @Override
    public void setSettings(CoreSettings settings) {
        // Copies the currency into the base terminal before storing the settings. A null argument
        // throws here, before anything is stored.
        setCurrency(settings.getCurrency());
        this.settings = settings;
    }

    @Override
    public void sendSaleOnline(CoreSale coreSale) {
        log(LOG_NAME + " sendSaleOnline", LogLevel.LEVEL_INFO);
        // GOING_ONLINE is dispatched before the SALE event, so message listeners are notified
        // first in dispatch order.
        sendUserMessages(CoreMessage.GOING_ONLINE);
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("coreSale", coreSale);
        dispatchEvent(EventTypeEnum.SALE, data);
    }

    @Override
    public void sendDeviceError(Object error) {
        log(LOG_NAME + " sendDeviceError", LogLevel.LEVEL_ERROR);
        // ERROR_DEVICE carries the error under "error", the same key sendError uses for every
        // error channel.
        dispatchEventValue(EventTypeEnum.ERROR_DEVICE, "error", error);
    }

    @Override
    public void sendUserMessages(Object value) {
        log(LOG_NAME + " sendUserMessages", LogLevel.LEVEL_INFO);
        dispatchEventValue(EventTypeEnum.USER_MESSAGES, "message", value);
    }

    @Override
    public void sendDeviceDisconnected(DeviceEnum device) {
        log(LOG_NAME + " sendDeviceDisconnected", LogLevel.LEVEL_INFO);
        // The device is remembered as previous and the current one is cleared before the event
        // goes out, so a listener reading getDevice during the event sees NODEVICE.
        previousConnectedDevice = device;
        connectedDevice = DeviceEnum.NODEVICE;
        dispatchEventValue(EventTypeEnum.DEVICE_DISCONNECTED, "device", device);
    }

    @Override
    public void sendDeviceConnected(HashMap<String, Object> data) {
        log(LOG_NAME + " sendDeviceConnected", LogLevel.LEVEL_INFO);
        // Logging of the device data sits in its own try block, so any exception while formatting
        // the map is swallowed and the connection is still recorded below.
        try {
            if (data != null) {
                log(LOG_NAME + " DEVICE INFO ", LogLevel.LEVEL_INFO);
                log(Arrays.asList(data).toString(), LogLevel.LEVEL_INFO);
            }
        } catch (Exception ex) {
        }
        // The "device" entry must be a DeviceEnum. getDevice reports it from here on, and the same
        // map is then dispatched as DEVICE_CONNECTED.
        connectedDevice = (DeviceEnum) data.get("device");
        dispatchEvent(EventTypeEnum.DEVICE_CONNECTED, data);
    }

    @Override
    public void sendSignatureRequired(CoreSale coreSale) {
        log(LOG_NAME + " sendSignatureRequired", LogLevel.LEVEL_INFO);
        // When a signature collection is set and is not AUTOMATIC, the sale goes online straight
        // away. When none is set, or it is AUTOMATIC, a SIGNATURE_REQUIRED event carries the sale
        // to the admin listener.
        if (coreSale.getSignatureCollection() != null && (coreSale.getSignatureCollection() == null || !coreSale.getSignatureCollection().equals(SignatureCollection.AUTOMATIC))) {
            sendSaleOnline(coreSale);
        } else {
            dispatchEventValue(EventTypeEnum.SIGNATURE_REQUIRED, "sale", coreSale);
        }
    }

    @Override
    public void sendUpdateRequest(HashMap<String, Object> update) {
        log(LOG_NAME + " sendUpdateRequest", LogLevel.LEVEL_INFO);
        String uniqueRef = null;
        // A missing "uniqueRef" leaves a null reference in the CoreUpdate, and a value that is not
        // a String fails the cast with ClassCastException.
        if (update.get("uniqueRef") != null) uniqueRef = (String) update.get("uniqueRef");
        CoreUpdate updateModel = new CoreUpdate(uniqueRef, "", "");
        // The caller's map is changed in place: the new CoreUpdate and this terminal are added to
        // it, and that same map is dispatched.
        update.put("coreUpdate", updateModel);
        update.put("coreTerminal", this);
        controller.dispatch(EventTypeEnum.UPDATE_TRANSACTION, update);
    }

    @Override
    public void sendSelectApplicationRequired(ArrayList<String> applications) {
        log(LOG_NAME + " sendSelectApplicationRequired", LogLevel.LEVEL_INFO);
        ArrayList<HashMap<String, String>> applicationMap = new ArrayList<>();
        // Each name becomes its own mutable map with one "name" entry, in the order given; for
        // example, ["A", "B"] becomes [{name=A}, {name=B}]. Map.of rejects null, so a null name
        // throws NullPointerException.
        for (String application : applications) {
            applicationMap.add(new HashMap<>(Map.of("name", application)));
        }
        dispatchEventValue(EventTypeEnum.SELECT_APPLICATION_REQUIRED, "applications", applicationMap);
    }

    @Override
    public ArrayList<CoreApplication> getApplications() {
        // This getter and the two below read from the stored settings, and they throw
        // NullPointerException if setSettings has not run.
        return getSettings().getApplications();
    }

    @Override
    public ArrayList<CoreCaCertificate> getCertificates() {
        return getSettings().getCaCertificates();
    }

    @Override
    public ArrayList<CoreEmvTag> getEmvTags() {
        return getSettings().getEmvTags();
    }

    /**
     * Emits the error under "error" on whichever channel the caller picks, such as ERROR_SALE or
     * ERROR_DEVICE. Final, so every error sent this way takes the same shape.
     */
    final void sendError(Object error, EventTypeEnum eventType) {
        log(LOG_NAME + " sendError", LogLevel.LEVEL_ERROR);
        dispatchEventValue(eventType, "error", error);
    }

    @Override
    public CoreTerminal getTerminal() {
        return this;
    }

    @Override
    public void onRequestPinEntry(RequestPinType type) {
        log(LOG_NAME + " onRequestPinEntry", LogLevel.LEVEL_INFO);
        // The requested PIN type travels under "pinType" to the admin listener, which
        // registerAdminListener subscribes to REQUEST_PIN.
        dispatchEventValue(EventTypeEnum.REQUEST_PIN, "pinType", type);
    }

    @Override
    public void requestExpiryDate() {
        log(LOG_NAME + " requestExpiryDate", LogLevel.LEVEL_INFO);
        // Sent with an empty key and value; the event type alone carries the request.
        dispatchEventValue(EventTypeEnum.REQUEST_EXPIRY_DATE, "", "");
    }

    @Override
    public void sendBalanceInquiryOnline(CoreBalanceInquiryEbt request) {
        log(LOG_NAME + " sendBalanceInquiryOnline", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("balanceInquiry", request);
        data.put("coreTerminal", this);
        // This is the online path processBalanceInquiry takes when the plugin is not asked to read
        // the card. The inquiry goes under "balanceInquiry" with this terminal.
        controller.dispatch(EventTypeEnum.BALANCE_INQUIRY, data);
    }

    @Override
    public void sendConnectionError(Object error) {
        log(LOG_NAME + " sendConnectionError", LogLevel.LEVEL_ERROR);
        // Connection failures get their own DEVICE_CONNECTION_ERROR type under "connection",
        // separate from ERROR_DEVICE.
        dispatchEventValue(EventTypeEnum.DEVICE_CONNECTION_ERROR, "connection", error);
    }

    @Override
    public void sendAutoConfigProgressUpdate(String update) {
        log(LOG_NAME + " sendAutoConfigProgressUpdate", LogLevel.LEVEL_INFO);
        dispatchEventValue(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,
                "progress", update);
    }

    @Override
    public void sendTransactionFinished(CoreSaleResponse response) {
        log(LOG_NAME + " sendTransactionFinished", LogLevel.LEVEL_INFO);
        // A null response becomes a TRANSACTION_ABORTED device error, so TRANSACTION_FINISHED is
        // never dispatched without a response.
        if (response == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
        } else {
            dispatchEventValue(EventTypeEnum.TRANSACTION_FINISHED, "response", response);
        }
    }

    @Override
    public void sendTransactionReversal(CoreReversal reversal) {
        log(LOG_NAME + " sendTransactionReversal", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("reversal", reversal);
        data.put("coreTerminal", this);
        // processReversal also ends here, so every reversal reaches the TRANSACTION_REVERSAL
        // handler with this terminal attached.
        controller.dispatch(EventTypeEnum.TRANSACTION_REVERSAL, data);
    }

    @Override
    public void sendDeviceInfo(HashMap<String, String> deviceInfo) {
        log(LOG_NAME + " sendDeviceInfo", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        data.put("deviceInfo", deviceInfo);
        data.put("coreTerminal", this);
        // The device info map is wrapped with this terminal and dispatched as
        // DEVICE_INFO_RETRIEVED, which the admin listener receives.
        controller.dispatch(EventTypeEnum.DEVICE_INFO_RETRIEVED, data);
    }

    @Override
    public void startInitDevice(DeviceEnum device, HashMap<String, Object> params) {
    }

    @Override
    public void sendSelectSerialRequired(ArrayList<String> ports) {
        log(LOG_NAME + " sendSelectSerialRequired", LogLevel.LEVEL_INFO);
        // The port list is passed on unchanged under "ports".
        dispatchEventValue(EventTypeEnum.SELECT_SERIAL_REQUIRED, "ports", ports);
    }

    @Override
    public void log(String message, LogLevel level) {
        // Any exception from the logger is swallowed, so a failed log line never interrupts the
        // method that called log.
        try {
            AdminLogger.getInstance().log(message, level);
        } catch (Exception e) {

        }
    }

    @Override
    public void sendSelectBluetoothRequired(ArrayList<Object> devices) {
        log(LOG_NAME + " sendSelectBluetoothRequired", LogLevel.LEVEL_INFO);
        dispatchEventValue(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED,
                "devices", devices);
    }

    @Override
    public void sendRefundTransactionFinished(CoreRefundResponse refundResponse) {
        log(LOG_NAME + " SendRefundTransactionFinished ", LogLevel.LEVEL_INFO);
        // As with sales, a null refund response becomes a TRANSACTION_ABORTED device error instead
        // of a REFUND_RETRIEVED event.
        if (refundResponse == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
        } else {
            log("Terminal: SendRefundTransactionFinished", LogLevel.LEVEL_INFO);
            dispatchEventValue(EventTypeEnum.REFUND_RETRIEVED, "response", refundResponse);
        }
    }

    public void disconnectDevice() {
        log(LOG_NAME + " disconnectDevice", LogLevel.LEVEL_INFO);
        // Releases resources only while a device is recorded as connected. connectedDevice is
        // cleared by sendDeviceDisconnected, not here.
        if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
            releaseResources();
        }
    }

    public void releaseResources() {
        log(LOG_NAME + " releaseResources", LogLevel.LEVEL_INFO);
        if (pluginCallBack != null) {
            // The plugin is stopped before its reference is dropped. After this, plugin-dependent
            // methods either do nothing or report DEVICE_NOT_CONNECTED.
            pluginCallBack.stop();
            pluginCallBack = null;
        }
    }

    public void submitApplication(int index) {
        log(LOG_NAME + " submitApplication", LogLevel.LEVEL_INFO);
        // The index goes to the plugin unchecked. Without a plugin the call does nothing and sends
        // no message, like startAutoConfig and selectBTDevice below.
        if (pluginCallBack != null) pluginCallBack.onSelectApplicationCompleted(index);
    }

    public void startAutoConfig() {
        log(LOG_NAME + " startAutoConfig", LogLevel.LEVEL_INFO);
        if (pluginCallBack != null) pluginCallBack.startAutoConfig();
    }

    public void selectBTDevice(int index) {
        log(LOG_NAME + " selectBTDevice", LogLevel.LEVEL_INFO);
        if (pluginCallBack != null) pluginCallBack.onSelectedBluetoothCompleted(index);
    }

    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        log(LOG_NAME + " listSupportedInputMethods ", LogLevel.LEVEL_INFO);
        // Returns null, not an empty list, when no plugin is set, after sending the
        // DEVICE_NOT_CONNECTED message.
        if (isPluginUnavailable()) return null;
        return pluginCallBack.listSupportedInputMethods();
    }

    @Override
    public void sendGiftCardData(HashMap<String, String> balance) {
        log(" SendGiftCardData ", LogLevel.LEVEL_INFO);
        HashMap<String, Object> data = new HashMap<>();
        // The balance map is sent under "giftCardData" as GIFT_CARD_DATA_RETRIEVED, which the
        // admin listener receives.
        data.put("giftCardData", balance);
        dispatchEvent(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, data);
    }

    @Override
    public void sendOnRequestAmount(CoreSale sale) {
        // Offers the sale to the admin listener as REQUEST_AMOUNT under "coreSale"; no log line is
        // written here.
        dispatchEventValue(EventTypeEnum.REQUEST_AMOUNT, "coreSale", sale);
    }

    public void submitAmount(CoreSale sale, boolean doSale) {
        if (isPluginUnavailable()) return;

        // Both the plugin and the sale must have delayed authorisation enabled. If either is off,
        // DELAYED_AUTH_NOT_SUPPORTED is reported on the sale error channel and nothing reaches the
        // plugin.
        if (pluginCallBack.isDelayedAuthEnabled() && sale.isDelayedAuthEnabled()) {
            pluginCallBack.submitAmount(sale, doSale);
        } else {
            sendError(CoreError.DELAYED_AUTH_NOT_SUPPORTED,
                    EventTypeEnum.ERROR_SALE);
        }
    }

    public boolean isDelayedAuthEnabled() {
        // Unlike isPluginUnavailable, this getter sends no message when the plugin is missing; it
        // just returns false.
        if (pluginCallBack == null) {
            return false;
        }
        return pluginCallBack.isDelayedAuthEnabled();
    }

    public BigDecimal getDelayedAuthInitialAmount() {
        if (pluginCallBack == null) {
            // Returns zero when no plugin is set, again without a message.
            return BigDecimal.valueOf(0);
        }
        return pluginCallBack.getDelayedAuthInitialAmount();
    }

    /**
     * Enable DelayedAuth on the device.
     *
     * @param amount the initial amount
     */
    public void enableDelayedAuth(BigDecimal amount) {
        log(LOG_NAME + " EnableDelayedAuth ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;

        // The plugin returns false when it cannot enable the mode, and that is reported as a
        // device error. Success produces no event here.
        if (!pluginCallBack.enableDelayedAuth(amount, true)) {
            sendDeviceError(CoreDeviceError.DELAYED_AUTH_NOT_SUPPORTED);
        }
    }

    /**
     * Disable DelayedAuth on the device.
     */
    public void disableDelayedAuth() {
        log(LOG_NAME + " DisableDelayedAuth ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        // Disabling passes a zero amount with false, and the plugin's return value is ignored.
        pluginCallBack.enableDelayedAuth(BigDecimal.valueOf(0), false);
    }

    private boolean isPluginUnavailable() {
        // Besides returning true, this sends DEVICE_NOT_CONNECTED as a user message, so every
        // caller that returns early has already told the listeners why.
        if (pluginCallBack == null) {
            dispatchEventValue(EventTypeEnum.USER_MESSAGES, "message",
                    CoreMessage.DEVICE_NOT_CONNECTED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enable Polling on the device.
     */
    public void enablePolling(BigDecimal amount) {
        log(LOG_NAME + " EnablePolling ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;

        // A refusal here is reported as CoreDeviceError.POLLING_NOT_SUPPORTED on ERROR_DEVICE. The
        // other two enablePolling overloads report CoreError.POLLING_NOT_SUPPORTED on ERROR_SALE
        // instead.
        if (!pluginCallBack.enablePolling(amount, true)) {
            sendDeviceError(CoreDeviceError.POLLING_NOT_SUPPORTED);
        }
    }

    /**
     * Enable Polling on the device with timeout.
     */
    public void enablePolling(BigDecimal amount, int timeout) {
        log(LOG_NAME + " EnablePolling timeout", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        // The timeout goes to the plugin as the third argument, with the enable flag always true.
        if (!pluginCallBack.enablePolling(amount, true, timeout)) {
            sendError(CoreError.POLLING_NOT_SUPPORTED, EventTypeEnum.ERROR_SALE);
        }
    }

    public void enablePolling(BigDecimal amount, boolean value) {
        log(LOG_NAME + " EnablePolling timeout", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        // The enable flag is passed as true, and the boolean argument goes to the plugin as the
        // third value.
        if (!pluginCallBack.enablePolling(amount, true, value)) {
            sendError(CoreError.POLLING_NOT_SUPPORTED, EventTypeEnum.ERROR_SALE);
        }
    }

    /**
     * Disable Polling on the device.
     */
    public void disablePolling() {
        log(LOG_NAME + " DisablePolling ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        // Same shape as disableDelayedAuth: a zero amount, false, and the result ignored.
        pluginCallBack.enablePolling(new BigDecimal(0), false);
    }

    public boolean isPollingEnabled() {
        // Sends no message when the plugin is missing, only false; the amount getter below returns
        // zero in the same case.
        if (pluginCallBack == null) {
            return false;
        } else {
            return pluginCallBack.isPollingEnabled();
        }
    }

    public BigDecimal getPollingInitialAmount() {
        if (pluginCallBack == null) {
            return new BigDecimal(0);
        } else {
            return pluginCallBack.getPollingInitialAmount();
        }
    }

    /**
     * Sets the debug state
     *
     * @param debug if debugging is enabled
     */
    @Deprecated
    public void setDebug(boolean debug) {
        // true maps to TEST and false to LIVE; setMode does the rest.
        setMode(debug ? CoreMode.TEST : CoreMode.LIVE);
    }

    /**
     * Sets the mode of the SDK and its logger.
     *
     * @param mode the mode
     */
    public void setMode(CoreMode mode) {
        log(LOG_NAME + " setMode", LogLevel.LEVEL_INFO);
        // The mode is stored on the inherited field and also passed to the logger, so getMode and
        // the logger's debug setting stay in step.
        this.mode = mode;
        AdminLogger.getInstance().setDebug(mode);
    }

    public void setLogLevel(LogLevel level) {
        // The level is held by the AdminLogger instance, not by this terminal, so getLogLevel
        // reads it back from there.
        AdminLogger.getInstance().setLogLevel(level);
    }

    public LogLevel getLogLevel() {
        return AdminLogger.getInstance().getLogLevel();
    }

    /**
     * Retrieves the current mode
     *
     * @return the mode (ie. debug etc)
     */
    @Override
    public CoreMode getMode() {
        return mode;
    }

    public void getDeviceInfo() {
        log(LOG_NAME + " getDeviceInfo", LogLevel.LEVEL_INFO);
        if (pluginCallBack != null) pluginCallBack.deviceInfo();
    }

    public String getSdkVersion() {
        // The version string is fixed in code, and each call also writes a log line.
        log(LOG_NAME + " getSdkVersion", LogLevel.LEVEL_INFO);
        return "1_5_5_1";
    }

    @Override
    public CoreSettings getSettings() {
        return settings;
    }

    @Override
    public Plugin getPluginCallBack() {
        return pluginCallBack;
    }

    @Override
    public DeviceEnum getDevice() {
        // Reports connectedDevice, which the connect and disconnect callbacks maintain.
        return connectedDevice;
    }

    @Override
    public DeviceEnum getPreviouslyConnectedDevice() {
        return previousConnectedDevice;
    }

    final void setDevice(DeviceEnum device) {
        this.device = device;
    }

    protected final void dispatchEvent(EventTypeEnum eventType, HashMap<String, Object> data) {
        // Both dispatch helpers are final, so subclasses can emit events only through this
        // terminal's controller.
        controller.dispatch(eventType, data);
    }

    protected final void dispatchEventValue(EventTypeEnum eventType, String key, Object value) {
        controller.dispatchValue(eventType, key, value);
    }

    private HashMap<String, Object> buildSecureCardMap(CoreSecureCard secureCard, String action) {
        // Shared by register, edit and delete. retrieveSecureCard builds its own map because it
        // carries a reference instead of a card.
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("coreSecureCard", secureCard);
        data.put("action", action);
        return data;
    }

    public void registerSecureCard(CoreSecureCard card) {
        log(LOG_NAME + " registerSecureCard", LogLevel.LEVEL_INFO);
        // Writes the shared static action before building the map, so the map and the field hold
        // the same value at dispatch time.
        action = "register";
        dispatchEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(card, action));
    }

    public void editSecureCard(CoreSecureCard card) {
        log(LOG_NAME + " editSecureCard", LogLevel.LEVEL_INFO);
        action = "update";
        dispatchEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(card, action));
    }

    public void deleteSecureCard(CoreSecureCard card) {
        log(LOG_NAME + " deleteSecureCard", LogLevel.LEVEL_INFO);
        action = "remove";
        dispatchEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(card, action));
    }

    public void retrieveSecureCard(String reference) {
        log(LOG_NAME + " retrieveSecureCard", LogLevel.LEVEL_INFO);
        action = "get";
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        // The reference goes under "merchantReference", and no card object is included.
        data.put("merchantReference", reference);
        data.put("action", action);
        dispatchEvent(EventTypeEnum.SECURE_CARD, data);
    }

    @Override
    public void onCompleteReadSecureCard(CoreSecureCard card) {
        // Only logs; no event is dispatched for a completed secure card read.
        log(LOG_NAME + " onCompleteReadSecureCard", LogLevel.LEVEL_INFO);
    }

    @Override
    public void setButtonPressed(Button button) {
        // BUTTON_PRESS is mapped to both the DeviceEventHandler and the admin listener.
        dispatchEventValue(EventTypeEnum.BUTTON_PRESS, "button", button);
    }

    @Override
    public void setCustomDisplayMessage(String message, boolean asImage) {
        // Checks connectedDevice, not the plugin reference. With no device, DEVICE_NOT_CONNECTED
        // goes out as an ERROR_DEVICE error and the plugin is not called.
        if (connectedDevice == DeviceEnum.NODEVICE) {
            sendError(CoreDeviceError.DEVICE_NOT_CONNECTED,
                    EventTypeEnum.ERROR_DEVICE);
        } else {
            pluginCallBack.setCustomDisplayMessage(message, asImage);
        }
    }

    protected final void registerAdminListener(AdminListenerBase listener) {
        // Stores the listener for the register and unregister delegations above, then subscribes
        // it to every outgoing event type below. The field keeps only the most recent listener
        // passed in.
        adminListenerBase = listener;
        controller.addListener(EventTypeEnum.USER_MESSAGES, listener);
        controller.addListener(EventTypeEnum.TRANSACTION_FINISHED, listener);
        controller.addListener(EventTypeEnum.SALE_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.SIGNATURE_REQUIRED, listener);
        controller.addListener(EventTypeEnum.LOGIN_URL_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.REFUND_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.ERROR_SALE, listener);
        controller.addListener(EventTypeEnum.ERROR_REFUND, listener);
        controller.addListener(EventTypeEnum.ERROR_SETTINGS, listener);
        controller.addListener(EventTypeEnum.ERROR_UPDATE, listener);
        controller.addListener(EventTypeEnum.ERROR_SECURE_CARD, listener);
        controller.addListener(EventTypeEnum.ERROR_REVERSAL, listener);
        controller.addListener(EventTypeEnum.ERROR_REPORTING, listener);
        controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, listener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTED, listener);
        controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
        controller.addListener(EventTypeEnum.ERROR_DEVICE, listener);
        controller.addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, listener);
        controller.addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, listener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR, listener);
        controller.addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, listener);
        controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, listener);
        controller.addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.SECURECARD_RESPONSE, listener);
        controller.addListener(EventTypeEnum.REQUEST_AMOUNT, listener);
        controller.addListener(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.OFFLINE_TRANSACTION, listener);
        controller.addListener(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, listener);
        controller.addListener(EventTypeEnum.BUTTON_PRESS, listener);
        controller.addListener(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, listener);
        controller.addListener(EventTypeEnum.REQUEST_PIN, listener);
        controller.addListener(EventTypeEnum.REQUEST_EXPIRY_DATE, listener);
        controller.addListener(EventTypeEnum.TRANSACTION_REPORT_RETRIEVED, listener);
    }

    final void relayEventValue(EventTypeEnum eventType, String key, Object value) {
        // Package-private twins of the dispatch helpers, letting other classes in this package
        // send events through this terminal's controller.
        controller.dispatchValue(eventType, key, value);
    }

    final void relayEvent(EventTypeEnum eventType, HashMap<String, Object> data) {
        controller.dispatch(eventType, data);
    }

    public boolean setOfflineMode(boolean enable) {
        log(LOG_NAME + " setOfflineMode ", LogLevel.LEVEL_INFO);
        // TerminalHealth decides whether the change can be applied. The local offline state
        // changes only when it returns true, and the same result is returned to the caller.
        boolean applied = TerminalHealth.applyOfflineMode(this, enable);
        if (applied) {
            setOfflineState(enable);
        }
        return applied;
    }

    final void setOfflineState(boolean enable) {
        // TERMINAL_OFFLINE fires only on a switch from online to offline while a plugin is set.
        // For example, offlineMode false and enable true with a plugin gives one event. A second
        // call with true gives none, and switching back to false gives none but still stores
        // false.
        if (pluginCallBack != null && super.offlineMode != enable && enable) {
            dispatchEventValue(EventTypeEnum.TERMINAL_OFFLINE, "", "");
        }
        super.offlineMode = enable;
    }

    public void loadFirmware() {
        // The no-argument loaders pass a null path, so the plugin receives null in place of a file
        // path.
        loadFirmware(null);
    }

    public void loadFirmware(String filePath) {
        log(" loadFirmware ", LogLevel.LEVEL_INFO);
        // Each loader returns early with DEVICE_NOT_CONNECTED when no plugin is set; otherwise it
        // forwards the path unchanged.
        if (isPluginUnavailable()) return;
        pluginCallBack.loadFirmware(filePath);
    }

    public void loadConfiguration() {
        loadConfiguration(null);
    }

    public void loadConfiguration(String filePath) {
        log(" loadConfiguration ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        pluginCallBack.loadConfiguration(filePath);
    }

    public void loadAsset() {
        loadAsset(null);
    }

    public void loadAsset(String filePath) {
        log(" loadAsset ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        pluginCallBack.loadAsset(filePath);
    }

    public void loadRKI() {
        loadRKI(null);
    }

    public void loadRKI(String filePath) {
        log(" loadRKI ", LogLevel.LEVEL_INFO);
        if (isPluginUnavailable()) return;
        pluginCallBack.loadRKI(filePath);
    }

    public void resetDevice() {
        log(" resetDevice ", LogLevel.LEVEL_INFO);
        // Like the loaders, a reset without a plugin only sends the DEVICE_NOT_CONNECTED message.
        if (isPluginUnavailable()) return;
        pluginCallBack.resetDevice();
    }

    public TerminalContext getTerminalContext() {
        // Reads the current context from the atomic reference without locking.
        return terminalCtx.get();
    }

    /**
     * Callbacks for health checks: one when a check starts, one when it stops, and one carrying a
     * CoreError.
     */
    public static interface TerminalHealthListener {

        void onHealthCheckStarted();

        void onHealthCheckStopped();

        void onError(CoreError error);
    }
}
