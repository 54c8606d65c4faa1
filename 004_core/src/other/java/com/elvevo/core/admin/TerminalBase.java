package com.elvevo.core.admin;

import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * TerminalBase
 * <p>
 * Provides functionality whatever will be needed to manage a terminal connection
 **/
public class TerminalBase extends CoreTerminal implements TerminalConnector {

    /**
     * Call sites prepend a space, so entries read like "TerminalBase:  processSale".
     */
    private static String LOG_NAME = "TerminalBase: ";
    Controller controller;
    protected Plugin pluginCallBack;
    protected DeviceEnum device  = DeviceEnum.NODEVICE;
    protected CoreSettings settings;
    protected CoreMode mode = CoreMode.LIVE;
    protected DeviceEnum connectedDevice = DeviceEnum.NODEVICE;
    protected List<CoreAPIListener> listenerList;
    /**
     * Static, so it is shared by every terminal instance and holds the last secure card action set
     * by any of them.
     */
    protected static String action = "";

    /**
     * Registers the given listener and the connector and terminal listeners, so a terminal built
     * this way is ready to queue requests at once.
     */
    TerminalBase(final CoreAPIListener listener) {
        // Terminal id, secret and type start unset and are filled in later by
        // initWithConfiguration.
        super(null, null, null);
        controller              = new Controller();
        listenerList = new ArrayList<>();
        initListener(listener);
    }

    /**
     * Registers no listeners on the controller; initListener must be called before queued requests
     * have anyone to handle them.
     */
    TerminalBase() {
        super(null, null, null);
        this.controller = new Controller();
        this.listenerList = new ArrayList<>();
    }

    /**
     * The connector listener receives outgoing requests such as SALE and REFUND, and
     * TerminalListener receives their results such as SALE_RETRIEVED.
     */
    protected void initListener(final CoreAPIListener listener) {

        listenerList.add(listener);
        addConnectorListener(new RestConnectorListener(this));
        addCoreAPIBaseListener(new TerminalListener(this));
    }

    protected void addListener(final CoreAPIListener listener) {
        listenerList.add(listener);
    }

    protected void removeListener(final CoreAPIListener listener) {
        // The last remaining listener is never removed, so with one listener registered this call
        // does nothing.
        if (listenerList.size() > 1) {
            listenerList.remove(listener);
        }
    }

    protected void initWithConfiguration(String terminalId, String secret) {

        log(LOG_NAME + " initWithConfiguration");

        // Id, secret and type are set before retrieveSettings because that request carries this
        // terminal in its payload.
        setTerminalId(terminalId);
        setSecret(secret);
        setTerminalType(TerminalType.CHP);

        if (controller != null) {
            retrieveSettings(); // load configuration automatically
        }
    }

    /**
     * Retrieve Settings for selected terminal
     */
    public void retrieveSettings() {

        log(LOG_NAME + " retrieveSettings");

        // Settings arrive later through the controller's listeners, so getSettings stays null
        // until they are applied through setSettings.
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        controller.sendToQueue(EventTypeEnum.RETRIEVE_SETTINGS, data);
    }

    /**
     * Send a CoreSale to terminal and retrieve response
     *
     * @param coreSale Contains all data needed to execute a sale
     */
    public void processSale(CoreSale coreSale) {

        log(LOG_NAME + " processSale");

        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("coreSale", coreSale);

        sendCallback(EventTypeEnum.SALE, data);
    }

    /**
     * Refund amount on a selected CoreRefund
     *
     * @param request Contains the data needed to execute a refund
     */
    public void processRefund(CoreRefund request) {

        log(LOG_NAME + " processRefund");

        HashMap<String, Object> data = new HashMap<>();
        data.put("refund", request);
        data.put("coreTerminal", this);
        // The false flag keeps this on the referenced path, since unreferenced refunds use the
        // same REFUND event.
        data.put("unreferenced", false);

        controller.sendToQueue(EventTypeEnum.REFUND, data);
    }

    /**
     * Reverse a transaction.
     *
     * @param reversal Contains the data needed to execute a reversal
     */
    public void processReversal(CoreReversal reversal) {

        log(LOG_NAME + " processReversal");

        // Routed through the same path the plugin uses for reversals.
        sendTransactionReversal(reversal);
    }

    /**
     * Run an unreferenced refund to a selected CoreUnreferenceRefund
     *
     * @param request Contains the data needed to execute an unreferenced refund
     */
    public void processUnreferencedRefund(CoreUnreferencedRefund request) {

        log(LOG_NAME + " processUnreferencedRefund");

        // The request goes to the plugin only when a device is connected, a plugin is attached and
        // no card number is given (null or empty), so the card can be read on the device. In every
        // other case it is queued at once as an unreferenced refund.
        if(connectedDevice != null && !connectedDevice.equals(DeviceEnum.NODEVICE) && pluginCallBack != null
           && (request.getCardNumber() == null || request.getCardNumber().isEmpty())) {

            pluginCallBack.onRequestUnreferencedRefund(request);

        } else {

            HashMap<String, Object> data = new HashMap<>();
            data.put("refund", request);
            data.put("coreTerminal", this);
            data.put("unreferenced", true);

            controller.sendToQueue(EventTypeEnum.REFUND, data);
        }
    }

    /**
     * Entry point the plugin uses after it has completed the refund data, and it builds the same
     * payload as the direct branch of processUnreferencedRefund.
     */
    @Override
    public void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund unreferencedRefund){

        log(LOG_NAME + " sendUnreferencedRefundByPlugin");

        HashMap<String, Object> data = new HashMap<>();
        data.put("refund", unreferencedRefund);
        data.put("coreTerminal", this);
        data.put("unreferenced", true);

        controller.sendToQueue(EventTypeEnum.REFUND, data);
    }

    /**
     * Update a selected terminal
     *
     * @param terminal Contains the data needed to edit CoreTerminal
     */
    public void updateSettings(CoreTerminalUpdate terminal) {

        log(LOG_NAME + " updateSettings");

        HashMap<String, Object> data = new HashMap<>();
        data.put("updateTerminal", terminal);
        data.put("coreTerminal", this);

        sendCallback(EventTypeEnum.TERMINAL_UPDATE, data);
    }

    /**
     * Retrieve transactions for selected terminal
     *
     * @param page   starting page
     * @param filter contains the filters that select the transactions we need
     */
    public void getTransactions(int page, CoreTransactionFilter filter) {

        log(LOG_NAME + " getTransactions");

        // The flag is recomputed on every call, so it follows whether a token is present right now
        // rather than at an earlier request.
        if(this.getToken() != null) {
            this.setRequiresTokenForReporting(true);
        }else{
            this.setRequiresTokenForReporting(false);
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("filter", filter);
        data.put("page", page);
        data.put("coreTerminal", this);

        sendCallback(EventTypeEnum.LIST_TRANSACTIONS, data);
    }

    /**
     * Retrieve the first page of transactions in any state for selected terminal
     */
    public void getTransactions() {

        log(LOG_NAME + " getTransactions");

        if(this.getToken() != null) {
            this.setRequiresTokenForReporting(true);
        }else{
            this.setRequiresTokenForReporting(false);
        }

        // Defaults are page 1, 10 results per page, empty start and end dates and every
        // transaction state.
        CoreTransactionFilter filter = new CoreTransactionFilter();
        filter.setResultsPerPage(10);
        filter.setStartDate("");
        filter.setEndDate("");
        filter.setState(CoreTransactionState.ALL);

        HashMap<String, Object> data = new HashMap<>();
        data.put("filter", filter);
        data.put("page", 1);
        data.put("coreTerminal", this);

        sendCallback(EventTypeEnum.LIST_TRANSACTIONS, data);
    }

    /**
     * Complete Core Signature to continue the transaction. If there is a self-test mode or there is no Plugin then
     * signature completion will not work.
     *
     * @param coreSignature contains all the data needed to create the signature
     */
    public void submitSignature(CoreSignature coreSignature) {

        log(LOG_NAME + " submitSignature");

        // A signature that is not ready is reported as a permission error. In self-test mode, or
        // with no plugin, a ready signature is dropped without any callback.
        if (coreSignature.isReady()) {
            if (mode.equals(CoreMode.SELFTEST) || pluginCallBack == null) {
                return;
            } else {
                pluginCallBack.onSignatureCompleted(coreSignature);
            }
        } else {
            sendPermissionError(CoreError.ERROR_SIGNATURE_NULL);
        }
    }

    /**
     * Request a secured url
     *
     * @param schema Schema needed to get the url
     */
    public void requestSecuredUrl(String schema) {

        log(LOG_NAME + " requestSecuredUrl");

        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("schema", schema);

        controller.sendToQueue(EventTypeEnum.LOGIN_REQUIRED, data);
    }

    /**
     * Update a transaction
     *
     * @param coreUpdate Contains the transaction update data
     */
    public void updateTransaction(CoreUpdate coreUpdate) {

        log(LOG_NAME + " updateTransaction");

        HashMap<String, Object> data = new HashMap<>();
        data.put("coreUpdate", coreUpdate);
        data.put("coreTerminal", this);

        controller.sendToQueue(EventTypeEnum.UPDATE_TRANSACTION, data);
    }

    /**
     * Cancel Current operation
     */
    public void cancelTransaction() {

        log(LOG_NAME + " cancelTransaction");

        // Unlike other requests, this one carries no payload and goes through sendToStartQueue.
        controller.sendToStartQueue(EventTypeEnum.CANCEL_TRANSACTION);
    }

    /**
     * Triggers for device not supported
     *
     * @param data containing the message
     */
    @Override
    public void sendDeviceNotSupportedError(HashMap<String, Object> data) {

        log(LOG_NAME + " sendDeviceNotSupportedError");

        sendCallback(EventTypeEnum.ERROR_DEVICE, data);
    }

    //region Setter

    /**
     * Set the CallbackPlugin to be used to send the data to the Plugin interface
     *
     * @param pluginCallBack plugin that allows the communication with the device
     */
    @Override
    public void setPluginCallBack(Plugin pluginCallBack) {
        this.pluginCallBack = pluginCallBack;
    }

    /**
     * Replace settings on terminal
     *
     * @param settings Contains a list of applications, ca Certs and EmvTags
     */
    @Override
    public void setSettings(CoreSettings settings) {
        // The settings must not be null, because their currency is copied onto the terminal before
        // they are stored.
        this.setCurrency(settings.getCurrency());
        this.settings = settings;
    }

    //endregion Setter

    //region CORE API Listeners
    @Override
    public void sendSaleOnline(final CoreSale coreSale) {

        log(LOG_NAME + " sendSaleOnline");

        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("coreSale", coreSale);

        sendCallback(EventTypeEnum.SALE, data);
    }

    @Override
    public void sendDeviceError(final Object message) {

        log(LOG_NAME + " sendDeviceError");

        sendCallback(EventTypeEnum.ERROR_DEVICE, "error", message);
    }

    @Override
    public void sendUserMessages(final Object message) {

        log(LOG_NAME + " sendUserMessages");

        sendCallback(EventTypeEnum.USER_MESSAGES, "message", message);
    }

    @Override
    public void sendDeviceDisconnected(final DeviceEnum deviceType) {

        log(LOG_NAME + " sendDeviceDisconnected");

        // Cleared before the event is queued, so disconnectDevice and unreferenced refunds no
        // longer treat a device as attached.
        connectedDevice = DeviceEnum.NODEVICE;
        sendCallback(EventTypeEnum.DEVICE_DISCONNECTED, "device", deviceType);
    }

    @Override
    public void sendDeviceConnected(final HashMap<String, Object> data) {

        log(LOG_NAME + " sendDeviceConnected");

        // The connected device is taken from the "device" entry of the payload, which must hold a
        // DeviceEnum for the cast to succeed.
        connectedDevice = (DeviceEnum) data.get("device");
        sendCallback(EventTypeEnum.DEVICE_CONNECTED, data);
    }

    @Override
    public void sendSignatureRequired(final CoreSale coreSale) {

        log(LOG_NAME + " sendSignatureRequired");

        // A null or AUTOMATIC collection asks the listeners for a signature, while any other value
        // sends the sale online without one.
        if (coreSale.getSignatureCollection() == null ||
            (coreSale.getSignatureCollection() != null && coreSale.getSignatureCollection().equals(SignatureCollection.AUTOMATIC))) {
            sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, "sale", coreSale);
        } else {
            sendSaleOnline(coreSale);
        }
    }

    @Override
    public void sendUpdateRequest(final HashMap<String, Object> data) {

        log(LOG_NAME + " sendUpdateRequest");

        // A missing "uniqueRef" leaves the reference null, and the caller's map is changed in
        // place and then queued.
        String uniqueRef = null;
        if (data.get("uniqueRef") != null)
            uniqueRef = (String) data.get("uniqueRef");

        CoreUpdate coreUpdate = new CoreUpdate(uniqueRef, "", "");

        data.put("coreUpdate", coreUpdate);
        data.put("coreTerminal", this);

        controller.sendToQueue(EventTypeEnum.UPDATE_TRANSACTION, data);
    }

    @Override
    public void sendSelectApplicationRequired(final ArrayList<String> applications) {

        log(LOG_NAME + " sendSelectApplicationRequired");

        sendCallback(EventTypeEnum.SELECT_APPLICATION_REQUIRED, "applications", applications);
    }

    /**
     * Retrieve default List of Applications
     *
     * @return list of applications
     */
    @Override
    public ArrayList<CoreApplication> getApplications() {
        // Depends on settings having been applied, and throws before setSettings has been called
        // because getSettings is null until then.
        return getSettings().getApplications();
    }

    /**
     * Retrieve default List of Certificates
     *
     * @return list of certificates
     */
    @Override
    public ArrayList<CoreCaCertificate> getCertificates() {
        // Same precondition as getApplications: settings must already be set.
        return getSettings().getCaCertificates();
    }

    /**
     * Retrieve default List of Emv Tags
     *
     * @return list of EMV tags
     */
    @Override
    public ArrayList<CoreEmvTag> getEmvTags() {

        // Same precondition as getApplications: settings must already be set.
        return getSettings().getEmvTags();
    }
    //endregion

    @Override
    public void sendPermissionError(Object error) {
        log(LOG_NAME + " sendError");

        sendCallback(EventTypeEnum.ERROR_PERM, "error", error);
    }

    @Override
    public void sendConnectionError(Object connection) {

        log(LOG_NAME + " sendConnectionError");

        sendCallback(EventTypeEnum.DEVICE_CONNECTION_ERROR, "connection", connection);
    }

    /**
     * This method is used to send messages for auto config activities
     *
     * @param progress log message
     */
    @Override
    public void sendAutoConfigProgressUpdate(final String progress) {

        log(LOG_NAME + " sendAutoConfigProgressUpdate");

        sendCallback(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, "progress", progress);
    }

    @Override
    public void sendTransactionFinished(final CoreSaleResponse saleResponse) {

        log(LOG_NAME + " sendTransactionFinished");

        // A null response counts as an aborted transaction and is reported as a device error, not
        // as a finished transaction.
        if (saleResponse == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
        } else {
            sendCallback(EventTypeEnum.TRANSACTION_FINISHED, "response", saleResponse);
        }
    }

    /**
     * Queues a reversal request for the connector
     *
     * @param reversal the reversal we need to execute
     */
    @Override
    public void sendTransactionReversal(final CoreReversal reversal) {

        log(LOG_NAME + " sendTransactionReversal");

        HashMap<String, Object> data = new HashMap<>();
        data.put("reversal", reversal);
        data.put("coreTerminal", this);

        controller.sendToQueue(EventTypeEnum.TRANSACTION_REVERSAL, data);
    }

    /**
     * This method sends back device info
     *
     * @param deviceInfo containing a String key, value
     */
    @Override
    public void sendDeviceInfo(final HashMap<String, String> deviceInfo) {

        log(LOG_NAME + " sendDeviceInfo");

        HashMap<String, Object> data = new HashMap<>();
        data.put("deviceInfo", deviceInfo);
        data.put("coreTerminal", this);

        controller.sendToQueue(EventTypeEnum.DEVICE_INFO_RETRIEVED, data);
    }

    @Override
    public void startInitDevice(DeviceEnum deviceType, DeviceConnectionType connectionType, String bluetoothAddress) {
    }

    /**
     * Triggers select serial event
     *
     * @param ports list of devices to connect with
     */
    @Override
    public void sendSelectSerialRequired(final ArrayList<String> ports) {

        log(LOG_NAME + " sendSelectSerialRequired");

        sendCallback(EventTypeEnum.SELECT_SERIAL_REQUIRED, "ports", ports);
    }

    /**
     * Send logs to logger
     *
     * @param log message to add
     */
    @Override
    public void log(final String log) {

        // Logging errors are swallowed so that logging can never interrupt a terminal operation.
        try {
            AdminLogger.getInstance().log(log);
        } catch (Exception ignored) {
        }
    }

    /**
     * Triggers select Bluetooth event
     *
     * @param pairedDevices list of devices to connect with
     */
    @Override
    public void sendSelectBluetoothRequired(final ArrayList<String> pairedDevices) {

        log(LOG_NAME + " sendSelectBluetoothRequired");

        sendCallback(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, "devices", pairedDevices);
    }

    //region Plugin
    /**
     * Disconnect Device
     */
    public void disconnectDevice() {

        log(LOG_NAME + " disconnectDevice");

        // With no device connected this does nothing, and the plugin stays attached.
        if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
            releaseResources();
        }
    }

    /**
     * Stop the attached plugin and drop the reference to it
     */
    public void releaseResources() {

        log(LOG_NAME + " releaseResources");

        // After this call every plugin-forwarding method becomes a no-op until setPluginCallBack
        // attaches a new plugin.
        if (pluginCallBack != null) {
            pluginCallBack.stop();
            pluginCallBack = null;
        }
    }

    /** Manually set application on device */
    public void submitApplication(int application) {

        log(LOG_NAME + " submitApplication");

        // Ignored when no plugin is attached. The same holds for startAutoConfig, selectBTDevice
        // and getDeviceInfo.
        if (pluginCallBack != null) pluginCallBack.onSelectApplicationCompleted(application);
    }

    /** Manually start autoconfig on device */
    public void startAutoConfig() {

        log(LOG_NAME + " startAutoConfig");

        if (pluginCallBack != null) pluginCallBack.startAutoConfig();
    }

    /**
     * Select a paired bluetooth device
     *
     * @param index device on position index
     */
    public void selectBTDevice(int index) {

        log(LOG_NAME + " selectBTDevice");

        if (pluginCallBack != null) pluginCallBack.onSelectedBluetoothCompleted(index);
    }

    /**
     * Set the CORE Mode to TEST or LIVE
     *
     * @param debug selected debug state
     */
    @Deprecated
    public void setDebug(boolean debug) {
        // true maps to TEST and false to LIVE, so SELFTEST cannot be reached through this method.
        setMode(debug ? CoreMode.TEST: CoreMode.LIVE);
    }

    /**
     * Set the CORE Mode and pass it on to the logger.
     * Default value is LIVE.
     */
    public void setMode(final CoreMode mode) {

        log(LOG_NAME + " setMode");

        this.mode = mode;
        // The logger receives the same mode, so its output follows the terminal mode.
        AdminLogger.getInstance().setDebug(mode);
    }

    /**
     * Get current CORE Mode
     */
    @Override
    public CoreMode getMode() {
        return this.mode;
    }

    //endregion

    //region Getter

    /**
     * Get device info from attached device, the data will be returned on a DEVICE_INFO_RETRIEVED Listener response
     */
    public void getDeviceInfo() {

        log(LOG_NAME + " getDeviceInfo");

        // The result comes back asynchronously through sendDeviceInfo as a DEVICE_INFO_RETRIEVED
        // event.
        if (pluginCallBack != null) pluginCallBack.deviceInfo();
    }

    /**
     * Get SDK version
     *
     * @return Current version of SDK we are using
     */
    public String getSdkVersion() {

        log(LOG_NAME + " getSdkVersion");

        // Returned as a fixed literal with underscores as separators.
        return "1_4_2";
    }

    /**
     * Get the CoreSettings configured on selected terminal
     */
    @Override
    public CoreSettings getSettings() {
        return settings;
    }

    /**
     * Get the current plugin attached to the terminal
     *
     * @return plugin connected to the device
     */
    @Override
    public Plugin getPluginCallBack() {
        return this.pluginCallBack;
    }

    /**
     * Return the currently connected device
     */
    @Override
    public DeviceEnum getDevice() {
        // Reports connectedDevice, which the connect and disconnect callbacks update, not the
        // device field.
        return this.connectedDevice;
    }

    //endregion Getter

    //region Private methods

    void setDevice(DeviceEnum deviceEnum) {
        // Sets only the device field, and getDevice does not read it.
        this.device = deviceEnum;
    }

    /**
     * Both overloads only enqueue on the controller, so callbacks are delivered by the
     * controller's listeners and not directly from here.
     */
    protected void sendCallback(final EventTypeEnum eventType, final HashMap<String, Object> data) {
        controller.sendToQueue(eventType, data);
    }

    protected void sendCallback(final EventTypeEnum eventType, final String key, final Object data) {
        controller.sendToQueue(eventType, key, data);
    }

    //endregion Private methods

    //region SecureCard
    @Override
    public void onCompleteReadSecureCard(final CoreSecureCard coreSecureCard) {
        log(LOG_NAME + " onCompleteReadSecureCard");
    }

    //region SecureCard Methods
    protected HashMap<String, Object> createSecureCardRequestData(final CoreSecureCard coreSecureCard, final String action) {

        // Shared payload for the card-based secure card actions. retrieveSecureCard builds its own
        // payload because it has a merchant reference instead of a card.
        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("coreSecureCard", coreSecureCard);
        data.put("action", action);
        return data;
    }

    public void registerSecureCard(final CoreSecureCard coreSecureCard) {
        log(LOG_NAME + " registerSecureCard");

        // The static field is overwritten before it is copied into the payload, so the queued
        // request carries this call's action.
        action = "register";
        sendCallback(EventTypeEnum.SECURE_CARD, createSecureCardRequestData(coreSecureCard, action));
    }

    public void editSecureCard(final CoreSecureCard coreSecureCard) {

        log(LOG_NAME + " editSecureCard");

        action = "update";
        sendCallback(EventTypeEnum.SECURE_CARD, createSecureCardRequestData(coreSecureCard, action));
    }

    public void deleteSecureCard(final CoreSecureCard coreSecureCard) {
        log(LOG_NAME + " deleteSecureCard");

        action = "remove";
        sendCallback(EventTypeEnum.SECURE_CARD, createSecureCardRequestData(coreSecureCard, action));
    }

    public void retrieveSecureCard(final String merchantReference) {
        log(LOG_NAME + " retrieveSecureCard");
        action = "get";

        HashMap<String, Object> data = new HashMap<>();
        data.put("coreTerminal", this);
        data.put("merchantReference", merchantReference);
        data.put("action", action);

        sendCallback(EventTypeEnum.SECURE_CARD, data);
    }
    //endregion

    protected void addAPIListener(AdminListenerBase coreListener) {
        controller.addListener(EventTypeEnum.USER_MESSAGES, coreListener);
        controller.addListener(EventTypeEnum.TRANSACTION_FINISHED, coreListener);
        controller.addListener(EventTypeEnum.SALE_RETRIEVED, coreListener);
        controller.addListener(EventTypeEnum.SIGNATURE_REQUIRED, coreListener);
        controller.addListener(EventTypeEnum.LOGIN_URL_RETRIEVED, coreListener);
        controller.addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, coreListener);

        controller.addListener(EventTypeEnum.REFUND_RETRIEVED, coreListener);
        controller.addListener(EventTypeEnum.ERROR_PERM, coreListener);

        controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, coreListener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTED, coreListener);
        controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, coreListener);
        controller.addListener(EventTypeEnum.ERROR_DEVICE, coreListener);
        controller.addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, coreListener);
        controller.addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, coreListener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR, coreListener);
        controller.addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, coreListener);
        controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, coreListener);
        controller.addListener(EventTypeEnum.SELECT_SERIAL_REQUIRED, coreListener);
        controller.addListener(EventTypeEnum.DEVICE_INFO_RETRIEVED, coreListener);

        //SecureCard Listeners
        controller.addListener(EventTypeEnum.SECURECARD_RESPONSE, coreListener);
        controller.addListener(EventTypeEnum.INVALID_URL, coreListener);
    }

    /**
     * Result and device events handled internally by the terminal listener.
     */
    private void addCoreAPIBaseListener(EventListener coreApiListener) {
        controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED, coreApiListener);
        controller.addListener(EventTypeEnum.ERROR_PERM, coreApiListener);
        controller.addListener(EventTypeEnum.SALE_RETRIEVED, coreApiListener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTED, coreApiListener);
        controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, coreApiListener);
        controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, coreApiListener);
        controller.addListener(EventTypeEnum.PRINT_RECEIPT, coreApiListener);
        controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, coreApiListener);
        controller.addListener(EventTypeEnum.DEVICE_INIT, coreApiListener);
        controller.addListener(EventTypeEnum.REQUEST_CARD, coreApiListener);
    }

    /**
     * Request events that the connector turns into outgoing calls. Each queued request type in
     * this class must appear here to be handled.
     */
    private void addConnectorListener(EventListener connectorListener) {
        controller.addListener(EventTypeEnum.SALE, connectorListener);
        controller.addListener(EventTypeEnum.REFUND, connectorListener);
        controller.addListener(EventTypeEnum.LOGIN_REQUIRED, connectorListener);
        controller.addListener(EventTypeEnum.LIST_TRANSACTIONS, connectorListener);
        controller.addListener(EventTypeEnum.RETRIEVE_SETTINGS, connectorListener);
        controller.addListener(EventTypeEnum.UPDATE_TRANSACTION, connectorListener);
        controller.addListener(EventTypeEnum.TERMINAL_UPDATE, connectorListener);
        controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL, connectorListener);

        //SecureCard Listeners
        controller.addListener(EventTypeEnum.SECURE_CARD, connectorListener);
    }

    /**
     * Package-level pass-through so collaborators can enqueue events on this terminal's
     * controller.
     */
    void sendToQueue(EventTypeEnum type, String key, Object message) {
        controller.sendToQueue(type, key, message);
    }

    void sendToQueue(EventTypeEnum type, HashMap<String, Object> data) {
        controller.sendToQueue(type, data);
    }
}
