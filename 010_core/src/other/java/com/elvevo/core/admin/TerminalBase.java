/*
 * Presents a payment terminal to the application by turning each request into an event posted on
 * an EventController, and turning callbacks from the attached device plugin back into events.
 * Request events such as SALE, REFUND and RETRIEVE_SETTINGS go to a TransactionEventListener,
 * error and device events go to an ErrorEventListener, and result events go to the
 * AdminListenerBase, which fans them out to the application listeners. Most request maps carry the
 * terminal under the key coreTerminal, so handlers can reach its settings, token and plugin.
 * Shared state is the plugin reference, the connected device, the settings, the offline flag and
 * the static secure card action. Each device command first checks that a plugin is attached, and
 * every application listener method needs registerAdminListenerBase to have run first.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreApplication;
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
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceState;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TerminalState;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TerminalBase extends CoreTerminal implements TerminalConnector {
    /**
     * Prefix put on every log line written by this class; it is static, so all instances share it.
     */
    protected static String LOG_NAME = "TerminalBase: ";
    protected CoreSettings settings;    
    /**
     * Holds the value given to setDevice; getDevice does not read this field and reports
     * connectedDevice instead.
     */
    protected DeviceEnum device = DeviceEnum.NODEVICE;        
    /**
     * Set from the device key in sendDeviceConnected and reset to NODEVICE in
     * sendDeviceDisconnected; processUnreferencedRefund and disconnectDevice branch on it.
     */
    protected DeviceEnum connectedDevice = DeviceEnum.NODEVICE;        
    /**
     * Static, so every instance shares one value, which is the secure card action most recently
     * requested (register, update, remove or get).
     */
    protected static String action = "";
    /**
     * Held in an AtomicReference so the whole context can be swapped as one value; it starts as
     * PENDING_INIT with the device DISCONNECTED.
     */
    protected AtomicReference<TerminalContext> terminalCtx = new AtomicReference<>(new TerminalContext(TerminalState.PENDING_INIT, DeviceState.DISCONNECTED));
    
    /**
     * Device plugin that carries out reader commands; null until setPluginCallBack, and set back
     * to null by releaseResources, and every device command checks it first.
     */
    protected Plugin pluginCallBack;
    
    /**
     * Null until registerAdminListenerBase runs, so every register and unregister method below
     * throws NullPointerException if called before that.
     */
    private AdminListenerBase adminListenerBase;
    
    EventController controller;
    
    
    /**
     * Passes nulls to the parent and only creates the event controller; no listener is subscribed
     * here, so registerControllerListeners and registerAdminListenerBase must run before events
     * reach any handler.
     */
    TerminalBase(){
        super(null,null, null);
        
        controller = new EventController();
        
    }
       
    
    /**
    * Registers event listeners for TerminalBase
    */
   protected final void registerControllerListeners() {
        TransactionEventListener transactionListener;
        ErrorEventListener errorListener;
        
        
            // Clears the controller first so that calling this method again does not subscribe the
            // same handlers twice; any subscriptions made earlier through
            // registerAdminListenerBase may be cleared too, which is why this must run before that
            // method.
            controller.clearListeners();
        
            // One TransactionEventListener takes every outgoing request type (sale, refund, login,
            // reporting, settings, updates, reversal, secure card, batch close) and reacts to each
            // by its event type.
            transactionListener = new TransactionEventListener(TerminalBase.this);
            controller.addListener(EventTypeEnum.SALE, transactionListener);
            controller.addListener(EventTypeEnum.REFUND, transactionListener);
            controller.addListener(EventTypeEnum.LOGIN_REQUIRED, transactionListener);
            controller.addListener(EventTypeEnum.LIST_TRANSACTIONS, transactionListener);
            controller.addListener(EventTypeEnum.RETRIEVE_SETTINGS, transactionListener);
            controller.addListener(EventTypeEnum.UPDATE_TRANSACTION, transactionListener);
            controller.addListener(EventTypeEnum.TERMINAL_UPDATE, transactionListener);            
            controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL, transactionListener);   
            controller.addListener(EventTypeEnum.SECURE_CARD, transactionListener);
            controller.addListener(EventTypeEnum.CLOSE_TRANSACTION_BATCH, transactionListener);
            

    
            // The ErrorEventListener takes the ERROR_* types and also several lifecycle events
            // such as SETTINGS_RETRIEVED, SALE_RETRIEVED, device connect, disconnect and init,
            // cancel, print, offline and refund finished.
            errorListener = new ErrorEventListener(TerminalBase.this);

            controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED, errorListener);
            controller.addListener(EventTypeEnum.ERROR_SALE, errorListener);
            controller.addListener(EventTypeEnum.ERROR_REFUND, errorListener);
            controller.addListener(EventTypeEnum.ERROR_SETTINGS, errorListener);
            controller.addListener(EventTypeEnum.ERROR_UPDATE, errorListener);
            controller.addListener(EventTypeEnum.ERROR_SECURE_CARD, errorListener);
            controller.addListener(EventTypeEnum.ERROR_REVERSAL, errorListener);
            controller.addListener(EventTypeEnum.ERROR_REPORTING, errorListener);
            controller.addListener(EventTypeEnum.SALE_RETRIEVED, errorListener);
            controller.addListener(EventTypeEnum.DEVICE_CONNECTED, errorListener);
            controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, errorListener);
            controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, errorListener);
            controller.addListener(EventTypeEnum.PRINT_RECEIPT, errorListener);
            controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, errorListener);
            controller.addListener(EventTypeEnum.DEVICE_INIT, errorListener); 
            controller.addListener(EventTypeEnum.REQUEST_CARD, errorListener);
            controller.addListener(EventTypeEnum.TERMINAL_OFFLINE, errorListener);
            controller.addListener(EventTypeEnum.REFUND_TRANSACTION_FINISHED, errorListener);

    }
   
   /**
    * Inits a terminal with its configuration
    * @param terminalId String with the id of the terminal
    * @param secret String with the secret of the terminal
    */
    protected void initWithConfiguration(String terminalId, String secret) {
        // Id and secret are stored on the terminal before settings are requested, because the
        // RETRIEVE_SETTINGS map only carries the terminal and the handler reads them from it.
        log(LOG_NAME +" initWithConfiguration", LogLevel.LEVEL_INFO);
        log(LOG_NAME +" SDK version "+getSdkVersion(), LogLevel.LEVEL_INFO);
        setTerminalId(terminalId);
        setSecret(secret);
        // The controller is made in the constructor, so this check only matters if a subclass
        // clears it; without a controller the settings request is skipped and no error is raised.
        if(controller != null)
            retrieveSettings();
    }
    
    /**
     * Retrieves the settings of the device
     */
    public void retrieveSettings(){
        log(LOG_NAME +" retrieveSettings", LogLevel.LEVEL_INFO);
        // The only entry is the terminal itself; the settings handler takes everything it needs
        // from it, and the result comes back later as a settings event, not as a return value.
        HashMap<String,Object> objectMap = new HashMap<>();
        
            objectMap.put("coreTerminal",this);
        
        controller.postEventWithMap(EventTypeEnum.RETRIEVE_SETTINGS, objectMap);
    }
    
    /**
     * Registers a listener to retrieve the logs
     * @param listener Listener
     */
    public void registerLogListener(CoreAPILogsListener listener){
        // Logging goes through the process-wide AdminLogger singleton, so the listener given here
        // receives logs from every terminal instance, not just this one.
        AdminLogger.getInstance().setLogListener(listener);
    }
    
    /*
    * listener registration methods
    */    
    public void unRegisterCoreAPIListener(CoreAPIListener listener) {
        // Each method here forwards straight to adminListenerBase, so the listeners are kept there
        // and not in this class.
        adminListenerBase.unregisterCoreAPIListener(listener);
    }
    public void registerCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        adminListenerBase.registerDeviceListener(listener);
    }
    public void unRegisterCoreAPIDeviceListener(CoreAPIDeviceListener listener) {
        adminListenerBase.unregisterDeviceListener(listener);
    }
    public void registerCoreAPIReportingListener(CoreAPIReportingListener listener) {
        adminListenerBase.registerReportingListener(listener);
    }
    public void unRegisterCoreAPIReportingListener(CoreAPIReportingListener listener) {
        adminListenerBase.unregisterReportingListener(listener);
    }
    public void registerCoreAPISaleListener(CoreAPISaleListener listener) {
        adminListenerBase.registerSaleListener(listener);
    }
    public void unRegisterCoreAPISaleListener(CoreAPISaleListener listener) {
        adminListenerBase.unregisterSaleListener(listener);
    }
    public void registerCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        adminListenerBase.registerSecureCardListener(listener);
    }
    public void unRegisterCoreAPISecureCardListener(CoreAPISecureCardListener listener) {
        adminListenerBase.unregisterSecureCardListener(listener);
    }
    public void registerCoreAPISettingsListener(CoreAPISettingsListener listener) {
        adminListenerBase.registerSettingsListener(listener);
    }
    public void unRegisterCoreAPISettingsListener(CoreAPISettingsListener listener) {
        adminListenerBase.unregisterSettingsListener(listener);
    }
    public void registerCoreAPIRefundListener(CoreAPIRefundListener listener) {
        adminListenerBase.registerRefundListener(listener);
    }
    public void unRegisterCoreAPIRefundListener(CoreAPIRefundListener listener) {
        adminListenerBase.unregisterRefundListener(listener);
    }

    public void registerCoreAPIReversalListener(CoreAPIReversalListener listener) {
        adminListenerBase.registerReversalListener(listener);
    }
    public void unRegisterCoreAPIReversalListener(CoreAPIReversalListener listener) {
        adminListenerBase.unregisterReversalListener(listener);
    }
    public void registerCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        adminListenerBase.registerUpdateListener(listener);
    }
    public void unRegisterCoreAPIUpdateListener(CoreAPIUpdateListener listener) {
        adminListenerBase.unregisterUpdateListener(listener);
    }    
    public void registerCoreAPIMessageListener(CoreAPIMessageListener listener) {
        adminListenerBase.registerMessageListener(listener);
    }
    public void unRegisterCoreAPIMessageListener(CoreAPIMessageListener listener) {
        adminListenerBase.unregisterMessageListener(listener);
    }
    /*
    * Payment processing methods
    */
    /**
     * Processes a sale
     * @param sale Sale information
     */
    public void processSale(CoreSale sale) {
        log(LOG_NAME +" processSale", LogLevel.LEVEL_INFO);
        // A sale request carries the terminal and the sale; sendSaleOnline builds the same map, so
        // a sale sent by the plugin reaches the same SALE handler.
        HashMap<String,Object> objectMap = new HashMap<>();
        
            objectMap.put("coreTerminal",this);
        
        objectMap.put("coreSale",sale);
        sendEvent(EventTypeEnum.SALE, objectMap);
    }
    
    /**
     * Processes a refund
     * @param refund refund information
     */
    public void processRefund(CoreRefund refund) {
        log(LOG_NAME +" processRefund", LogLevel.LEVEL_INFO);
        HashMap<String,Object> objectMap = new HashMap<>();
        // Referenced and unreferenced refunds share the REFUND event type, and the unreferenced
        // flag tells the handler which one it has; here it is false.
        objectMap.put("refund",refund);
        
            objectMap.put("coreTerminal",this);
        
        objectMap.put("unreferenced",false);
        controller.postEventWithMap(EventTypeEnum.REFUND, objectMap);
    }
    
    /**
    * Application or plugin requests a reversal
    * @param reversal Reversal
    */
    public void processReversal(CoreReversal reversal){
        log(LOG_NAME +" processReversal", LogLevel.LEVEL_INFO);
        // Reversals asked for by the application take the same path as reversals asked for by the
        // plugin, both going through sendTransactionReversal.
        sendTransactionReversal(reversal);
    }    
    
    /**
    * Application or plugin requests an unreferenced refund
    * @param refund Unreferenced refund
    */
    public void processUnreferencedRefund(CoreUnreferencedRefund refund) {
        log(LOG_NAME +" processUnreferencedRefund", LogLevel.LEVEL_INFO);
        // A refund goes to the plugin for a card read only when a device is connected, a plugin is
        // attached and no card number was given (null or empty). For example, with a reader
        // connected and a card number of "", the plugin gets the refund; with a typed card number,
        // or with no device, the refund is posted directly as REFUND.
        if(connectedDevice != null && connectedDevice != DeviceEnum.NODEVICE && pluginCallBack != null && (refund.getCardNumber() == null || refund.getCardNumber().isEmpty())){
            // The refund is not posted on this path; sendUnreferencedRefundByPlugin posts the same
            // unreferenced REFUND map that the else branch builds.
            pluginCallBack.onRequestUnreferencedRefund(refund);
        }else{
            // Same map as sendUnreferencedRefundByPlugin, with unreferenced set to true so the
            // REFUND handler treats it as a refund without an original sale.
            HashMap<String,Object> objectMap = new HashMap<>();
            objectMap.put("refund",refund);
        
                objectMap.put("coreTerminal",this);
            
            objectMap.put("unreferenced",true);        
            controller.postEventWithMap(EventTypeEnum.REFUND, objectMap);
        }
    }
        
    /**
    * Plugin requests an unreferenced refund
    * @param refund Unreferenced refund
    */    
    @Override
    public void sendUnreferencedRefundByPlugin(CoreUnreferencedRefund refund) {
        log(LOG_NAME +" sendUnreferencedRefundByPlugin", LogLevel.LEVEL_INFO);
        // Entry point the plugin calls once it has the card details; it skips the device check
        // made by processUnreferencedRefund, so it cannot send the refund back to the plugin.
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("refund",refund);
        
            objectMap.put("coreTerminal",this);
        
        objectMap.put("unreferenced",true);
        controller.postEventWithMap(EventTypeEnum.REFUND, objectMap);
    }
    
    /**
     * Processes an update for the terminal's settings
     * @param update settings that require modification
     */
    public void updateSettings(CoreTerminalUpdate update) {
        log(LOG_NAME +" updateSettings", LogLevel.LEVEL_INFO);
        HashMap<String,Object> objectMap = new HashMap<>();
        // The terminal update travels under updateTerminal and is handled as TERMINAL_UPDATE,
        // which is separate from UPDATE_TRANSACTION used for adjustments to a single sale.
        objectMap.put("updateTerminal",update);
        
            objectMap.put("coreTerminal",this);
        
        sendEvent(EventTypeEnum.TERMINAL_UPDATE, objectMap);
    }
    
    /**
     * Retrieves a list of transactions given a certain criteria
     * @param pageIndex Initial page
     * @param filter Filter to apply
     */
    public void getTransactions(int pageIndex, CoreTransactionFilter filter){
        log(LOG_NAME +" getTransactions", LogLevel.LEVEL_INFO);
        // The reporting handler reads this flag from the terminal to decide whether the request
        // needs the stored token; a null token sets it to false.
        if (getToken() != null) {
            setRequiresTokenForReporting(true);
        } else {
            setRequiresTokenForReporting(false);
        }
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("filter",filter);
        // The page index is passed on as given, with no range check.
        objectMap.put("page",pageIndex);
        
            objectMap.put("coreTerminal",this);
        sendEvent(EventTypeEnum.LIST_TRANSACTIONS, objectMap);
    }   
    
    /**
     * Retrieves a list of transactions
     */
    public void getTransactions(){
        log(LOG_NAME +" getTransactions", LogLevel.LEVEL_INFO);
        // Same token rule as the paged overload, so both calls set the flag the same way before
        // reporting.
        if (getToken() != null) {
            setRequiresTokenForReporting(true);
        } else {
            setRequiresTokenForReporting(false);
        }        
        // Default query: the first page of 10 results with empty start and end dates and state
        // ALL, posted as LIST_TRANSACTIONS.
        CoreTransactionFilter filter = new CoreTransactionFilter();
        
            filter.setResultsPerPage(10);
            filter.setStartDate("");
            filter.setEndDate("");
            filter.setState(CoreTransactionState.ALL);
            HashMap<String,Object> objectMap = new HashMap<>();
            objectMap.put("filter",filter);
            objectMap.put("page",1);
            
                objectMap.put("coreTerminal",this);
                sendEvent(EventTypeEnum.LIST_TRANSACTIONS, objectMap);
    }
    
    /**
     * Submiting signature
     * @param signature Signature
     */
    public void submitSignature(CoreSignature signature){
        log(LOG_NAME +" submitSignature", LogLevel.LEVEL_INFO);
            // The signature must be non-null. A ready signature is handed to the plugin and is
            // dropped without error when no plugin is attached; one that is not ready raises
            // ERROR_SIGNATURE_NULL as an ERROR_SALE event.
            if(signature.isReady()){
                if(pluginCallBack != null) pluginCallBack.onSignatureCompleted(signature);    
            }
            else  {
                
                    sendError(CoreError.ERROR_SIGNATURE_NULL,EventTypeEnum.ERROR_SALE);
                
            }
    }
    
    /**
    * Requests a secured url
    * @param contentType schema to apply
    */
    public void requestSecuredUrl(String contentType){
        log(LOG_NAME +" requestSecuredUrl", LogLevel.LEVEL_INFO);
        // Posted as LOGIN_REQUIRED, with the content type passed on under the key schema.
        HashMap<String,Object> objectMap = new HashMap<>();
        
            objectMap.put("coreTerminal",this);
        
        objectMap.put("schema",contentType);        
        controller.postEventWithMap(EventTypeEnum.LOGIN_REQUIRED, objectMap);     
    }    
    
    /**
     * Updates the adjust amount or signature on a transaction
     * @param coreUpdate all data to update
     */
    public void updateTransaction(CoreUpdate coreUpdate){
        log(LOG_NAME +" updateTransaction", LogLevel.LEVEL_INFO);
        HashMap<String,Object> objectMap = new HashMap<>();
        // The CoreUpdate is passed on unchanged; adjustAmount and sendUpdateRequest build their
        // own CoreUpdate and post it under the same event type.
        objectMap.put("coreUpdate",coreUpdate);
        
            objectMap.put("coreTerminal",this);
        controller.postEventWithMap(EventTypeEnum.UPDATE_TRANSACTION, objectMap);
    }    
    
    /**
     * Updates the amount of a sale
     * @param reference Reference of the sale
     * @param amount New amount of the transaction
     */
    public void adjustAmount(String reference, BigDecimal amount){
        log(LOG_NAME +" adjustAmount", LogLevel.LEVEL_INFO);
        // An amount adjustment is sent as a fixed-amount tip flagged as an adjustment. For
        // example, adjustAmount("R1", 12.50) posts UPDATE_TRANSACTION with a CoreUpdate for R1
        // whose tip amount is 12.50, tip type FIXED_AMOUNT and adjustment flag true.
        CoreUpdate coreUpdate = new CoreUpdate(reference);
        CoreTip tip = new CoreTip();
        tip.setAmount(amount);
        tip.setTipType(TipType.FIXED_AMOUNT);
        tip.setIsAmountAdjustment(true);
        coreUpdate.setTip(tip);
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("coreUpdate",coreUpdate);
        
            objectMap.put("coreTerminal",this);                
                    
        controller.postEventWithMap(EventTypeEnum.UPDATE_TRANSACTION, objectMap);  
    }
    
    /**
     * Cancels a transaction in progress
     */
    public void cancelTransaction() {
        log(LOG_NAME +" cancelTransaction", LogLevel.LEVEL_INFO);
        // Unlike the other requests, this uses the controller's postEventFirst and carries no map.
        controller.postEventFirst(EventTypeEnum.CANCEL_TRANSACTION);
    }    
    
    /*
    * callbacks and error methods from plugin
    */
    /**
    * Plugin error callback
    * @param valueObject error
    */
    @Override
    public void sendDeviceNotSupportedError(HashMap<String,Object> valueObject){
        log(LOG_NAME +" sendDeviceNotSupportedError", LogLevel.LEVEL_ERROR);
        // The plugin's map is forwarded as is, as ERROR_DEVICE, with nothing added.
        sendEvent(EventTypeEnum.ERROR_DEVICE, valueObject);
    }
    
    /**
    * Sets the plugin
    * @param plugin plugin
    */
    @Override
    public void setPluginCallBack(Plugin plugin) {
        this.pluginCallBack = plugin;
    }

    @Override
    public void setSettings(CoreSettings settings) {
        // Settings must be non-null; the currency is copied onto the terminal before the settings
        // are stored, so getCurrency matches the new settings.
        setCurrency(settings.getCurrency());
        this.settings = settings;
    }

    @Override
    public void sendSaleOnline(CoreSale sale) {
        log(LOG_NAME +" sendSaleOnline", LogLevel.LEVEL_INFO);
        // GOING_ONLINE is posted as a user message before the SALE event, so listeners see the
        // message first.
        sendUserMessages(CoreMessage.GOING_ONLINE);
        HashMap<String,Object> objectMap = new HashMap<>();
        
            objectMap.put("coreTerminal",this);
        
        objectMap.put("coreSale",sale);
        sendEvent(EventTypeEnum.SALE, objectMap);
    }

    @Override
    public void sendDeviceError(Object error) {
        log(LOG_NAME +" sendDeviceError", LogLevel.LEVEL_ERROR);
        // All plugin device errors reach listeners as ERROR_DEVICE with the value under the key
        // error; the null-response paths of both finish callbacks use this method too.
        sendEventWithValue(EventTypeEnum.ERROR_DEVICE,"error", error);
    }
    
    @Override
    public void sendUserMessages(Object message) {
        log(LOG_NAME +" sendUserMessages", LogLevel.LEVEL_INFO);
        sendEventWithValue(EventTypeEnum.USER_MESSAGES,"message", message);
    }

    @Override
    public void sendDeviceDisconnected(DeviceEnum disconnectedDevice) {
        log(LOG_NAME +" sendDeviceDisconnected", LogLevel.LEVEL_INFO);
        // connectedDevice is cleared before the event is posted, so handlers that run on
        // DEVICE_DISCONNECTED already see NODEVICE, and a later disconnectDevice call does
        // nothing.
        connectedDevice = DeviceEnum.NODEVICE;
        sendEventWithValue(EventTypeEnum.DEVICE_DISCONNECTED,"device", disconnectedDevice);
    }
    
    @Override
    public void sendDeviceConnected(HashMap<String,Object> valueObject) {
        log(LOG_NAME +" sendDeviceConnected", LogLevel.LEVEL_INFO);
        // Any exception thrown while logging the device info is swallowed here, so a logging
        // failure cannot stop the connect event.
        try{
            if(valueObject != null){
                log(LOG_NAME +" DEVICE INFO ", LogLevel.LEVEL_INFO);
                log(Arrays.asList(valueObject).toString(), LogLevel.LEVEL_INFO);
            }
            
        }catch(Exception e){
            
        }
        // The map must be non-null, and its device value must be a DeviceEnum, or the cast throws
        // ClassCastException; a missing key sets connectedDevice to null.
        connectedDevice = (DeviceEnum)valueObject.get("device");
        sendEvent(EventTypeEnum.DEVICE_CONNECTED, valueObject);
    }

    @Override
    public void sendSignatureRequired(CoreSale sale) {
        log(LOG_NAME +" sendSignatureRequired", LogLevel.LEVEL_INFO);
        // When a signature collection mode is set and is not AUTOMATIC, the sale goes straight
        // online. When it is null or AUTOMATIC, SIGNATURE_REQUIRED is posted so the application
        // collects the signature.
        if (sale.getSignatureCollection() != null && (sale.getSignatureCollection() == null ||                
                            !sale.getSignatureCollection().equals(SignatureCollection.AUTOMATIC))) {
            
            sendSaleOnline(sale);                                        
        }
        else {
            sendEventWithValue(EventTypeEnum.SIGNATURE_REQUIRED, "sale", sale);
        }
    }

    @Override
    public void sendUpdateRequest(HashMap<String, Object> valueObject) {
        log(LOG_NAME +" sendUpdateRequest", LogLevel.LEVEL_INFO);
        // The caller's map is changed in place. A missing uniqueRef gives a CoreUpdate built with
        // a null reference and two empty strings, and the terminal is added before posting as
        // UPDATE_TRANSACTION.
        String uniqueRef = null;
        if(valueObject.get("uniqueRef") != null){
            uniqueRef = (String)valueObject.get("uniqueRef");
        }
        valueObject.put("coreUpdate",new CoreUpdate(uniqueRef,"","")); 
        
            valueObject.put("coreTerminal",this);
        
        controller.postEventWithMap(EventTypeEnum.UPDATE_TRANSACTION, valueObject);
    }

    @Override
    public void sendSelectApplicationRequired(ArrayList<String> apps){
        log(LOG_NAME +" sendSelectApplicationRequired", LogLevel.LEVEL_INFO);
        sendEventWithValue(EventTypeEnum.SELECT_APPLICATION_REQUIRED, "applications", apps);
    }

    @Override
    public ArrayList<CoreApplication> getApplications() {
        // These three getters need setSettings to have run first; with null settings each one
        // throws NullPointerException.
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
     * Generic error sending method
     * @param error Error
     * @param ete Event type
     */
    final void sendError(Object error, EventTypeEnum ete){
        log(LOG_NAME +" sendError", LogLevel.LEVEL_ERROR);
        // The value always goes under the key error, and the caller picks the event type, so the
        // same error can go out as ERROR_SALE or any other error type.
        sendEventWithValue(ete,"error", error);
    }

    @Override
    public CoreTerminal getTerminal() {
        return this;
    }

    @Override
    public void sendConnectionError(Object errorObject) {
        log(LOG_NAME +" sendConnectionError", LogLevel.LEVEL_ERROR);
        // Connection failures use their own event type and the key connection, unlike device
        // errors, which use ERROR_DEVICE.
        sendEventWithValue(EventTypeEnum.DEVICE_CONNECTION_ERROR,"connection", errorObject);
    }

    @Override
    public void sendAutoConfigProgressUpdate(String progress) {
        log(LOG_NAME +" sendAutoConfigProgressUpdate", LogLevel.LEVEL_INFO);
        sendEventWithValue(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE,"progress", progress);
    }

    @Override
    public void sendTransactionFinished(CoreSaleResponse response) {
        log(LOG_NAME +" sendTransactionFinished", LogLevel.LEVEL_INFO);
        // A null response is reported as TRANSACTION_ABORTED on ERROR_DEVICE, and no
        // TRANSACTION_FINISHED event follows.
        if (response == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);                
                    
        } else {
            sendEventWithValue(EventTypeEnum.TRANSACTION_FINISHED,"response", response);
        }
    }
    
    @Override
    public void sendTransactionReversal(CoreReversal reversal) {
        log(LOG_NAME +" sendTransactionReversal", LogLevel.LEVEL_INFO);
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("reversal",reversal);
        
            objectMap.put("coreTerminal",this);
        
        // The map holds the reversal and the terminal; both processReversal and the plugin reach
        // this method.
        controller.postEventWithMap(EventTypeEnum.TRANSACTION_REVERSAL, objectMap);        
    }
    
    @Override
    public void sendDeviceInfo(HashMap<String, String> deviceInfo) {
        log(LOG_NAME +" sendDeviceInfo", LogLevel.LEVEL_INFO);
        HashMap<String,Object> objectMap = new HashMap<>();
        // The plugin's device information is put in a map together with the terminal and posted as
        // DEVICE_INFO_RETRIEVED.
        objectMap.put("deviceInfo",deviceInfo);
        
            objectMap.put("coreTerminal",this);
        
        controller.postEventWithMap(EventTypeEnum.DEVICE_INFO_RETRIEVED, objectMap);
    }
    
    @Override
    public void sendSelectSerialRequired(ArrayList<String> ports) {
        log(LOG_NAME +" sendSelectSerialRequired", LogLevel.LEVEL_INFO);
        sendEventWithValue(EventTypeEnum.SELECT_SERIAL_REQUIRED, "ports", ports);
    }
    
    @Override
    public void log(String message, LogLevel level) {
        try {
            AdminLogger.getInstance().log(message, level);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    @Override
    public void sendSelectBluetoothRequired(ArrayList<Object> devices) {
        log(LOG_NAME +" sendSelectBluetoothRequired", LogLevel.LEVEL_INFO);
        sendEventWithValue(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, "devices", devices);
    }

    @Override
    public void sendRefundTransactionFinished(CoreRefundResponse response) {
        log(LOG_NAME +" SendRefundTransactionFinished ", LogLevel.LEVEL_INFO);
        // Same null rule as sendTransactionFinished; a non-null refund response is posted as
        // REFUND_RETRIEVED, not TRANSACTION_FINISHED.
        if (response == null) {
            sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
            
        } else {
            log("Terminal: " + "SendRefundTransactionFinished", LogLevel.LEVEL_INFO);
            sendEventWithValue(EventTypeEnum.REFUND_RETRIEVED, "response", response);
        }        
    }
    
    @Override
    public void startInitDevice(DeviceEnum device, HashMap<String,Object> addr) {
        
    }
    
    /**
    * Disconnects the connected device
    */
    public void disconnectDevice() {
        log(LOG_NAME +" disconnectDevice", LogLevel.LEVEL_INFO);
        // connectedDevice must not be null here, because equals is called on it. Resources are
        // only released while a device is recorded as connected.
        if (!connectedDevice.equals(DeviceEnum.NODEVICE)) {
                releaseResources();
        }        
    }
    
    /**
    * Releases resources
    */
    public void releaseResources(){
        log(LOG_NAME +" releaseResources", LogLevel.LEVEL_INFO);
        // The plugin is stopped and then dropped. After this, every device command reports
        // DEVICE_NOT_CONNECTED through isDeviceUnavailable; connectedDevice is left unchanged.
        if (pluginCallBack != null) {
            pluginCallBack.stop();
            pluginCallBack = null;
        }        
    }
    
    /**
    * Submits selected Application
    * @param index Index of the application
    */
    public void submitApplication(int index){
        log(LOG_NAME +" submitApplication", LogLevel.LEVEL_INFO);
            // Selection by index is passed to the plugin and ignored when none is attached; the
            // index is not checked against the list sent with SELECT_APPLICATION_REQUIRED.
            if(pluginCallBack != null){
                pluginCallBack.onSelectApplicationCompleted(index);
            }        
    }    
    
    /**
    * Triggers auto config
    */
    public void startAutoConfig(){
        log(LOG_NAME +" startAutoConfig", LogLevel.LEVEL_INFO);
        if(pluginCallBack != null){
            pluginCallBack.startAutoConfig();
        }
    }    

    /**
    * Selects a bluetooth device
    * @param index Index of the bluetooth element
    */
    public void selectBTDevice(int index) {
        log(LOG_NAME +" selectBTDevice", LogLevel.LEVEL_INFO);
            if(pluginCallBack != null){
                pluginCallBack.onSelectedBluetoothCompleted(index);
            }        
    }
        
    /**
     * Returns the supported input methods
     * @return returns array with the supported input methods
     */
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods(){
        log(LOG_NAME +" listSupportedInputMethods ", LogLevel.LEVEL_INFO);
        // Returns null when no plugin is attached, after posting the DEVICE_NOT_CONNECTED user
        // message; callers must handle a null list.
        if (isDeviceUnavailable())
            return null;
        return pluginCallBack.listSupportedInputMethods();
    }

    @Override
    public void sendGiftCardData(HashMap<String, String> giftCardData) {
        log(" SendGiftCardData ", LogLevel.LEVEL_INFO);
        // Unlike most maps here, this one carries no terminal, only the plugin's gift card data.
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("giftCardData",giftCardData);
        sendEvent(EventTypeEnum.GIFT_CARD_DATA_RETRIEVED, objectMap);
    }    
    
    @Override
    public void sendOnRequestAmount(CoreSale coreSale) {
        // The plugin asks for an amount through this event, and the application answers through
        // submitAmount.
        sendEventWithValue(EventTypeEnum.REQUEST_AMOUNT, "coreSale", coreSale);
    }
    
    /**
    * Submits adjust amount
    * @param coreSale Sale information
    * @param completedSale determines if transaction finished
    */
    public void submitAmount(CoreSale coreSale, boolean completedSale){
        // The amount is only forwarded when both the plugin and this sale have delayed auth
        // enabled; otherwise DELAYED_AUTH_NOT_SUPPORTED is posted as ERROR_SALE. The sale must be
        // non-null.
        if (isDeviceUnavailable())
            return;
        if(pluginCallBack.isDelayedAuthEnabled() && coreSale.isDelayedAuthEnabled()) 
            pluginCallBack.submitAmount(coreSale, completedSale);
        else
            sendError(CoreError.DELAYED_AUTH_NOT_SUPPORTED,EventTypeEnum.ERROR_SALE);
        
    }
    
    /**
     * Verifies that delayed authorizations are enabled and supported
     * @return Returns true if delayed authorizations are enabled and supported
     */
    public boolean isDelayedAuthEnabled(){
        // Quiet query: with no plugin it returns false without the user message that
        // isDeviceUnavailable would post.
        if (pluginCallBack == null) return false;
        return pluginCallBack.isDelayedAuthEnabled();
    }
 
    /**
     * Checks if there's a delayed authorization available
     * @return Returns the delayed auth initial amount
     */
    public BigDecimal getDelayedAuthInitialAmount(){
        // With no plugin the initial amount is zero rather than null, so callers can compare it
        // without a null check.
        if (pluginCallBack == null) return BigDecimal.valueOf(0);
        return pluginCallBack.getDelayedAuthInitialAmount();
    }
    
   /**
    * Enables delayed authorization
    * @param amount amount to use
    */
    public void enableDelayedAuth(BigDecimal amount){
        log(LOG_NAME +" EnableDelayedAuth ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        
        // The plugin reports whether it accepted delayed auth, and a refusal is posted as
        // ERROR_DEVICE with DELAYED_AUTH_NOT_SUPPORTED.
        boolean result = pluginCallBack.enableDelayedAuth(amount, true);
        if(!result)
            sendDeviceError(CoreDeviceError.DELAYED_AUTH_NOT_SUPPORTED);
    }
    
    /**
     * Disables delayed authorization
     */
    public void disableDelayedAuth(){
        log(LOG_NAME +" DisableDelayedAuth ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        // Disabling passes a zero amount and the flag false; the plugin's result is ignored here,
        // unlike when enabling.
        pluginCallBack.enableDelayedAuth(BigDecimal.valueOf(0), false);
    }

    /**
     * Shared guard for every device command: with no plugin it posts DEVICE_NOT_CONNECTED as a
     * user message and returns true, so the caller returns before dereferencing pluginCallBack.
     */
    protected final boolean isDeviceUnavailable() {
        if (pluginCallBack == null){            
            
                sendEventWithValue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
                return true;            
        }        
        
        return false;
    }
    
    /**
     * Enables polling for polling to work some devices need an specific amount to trigger polling
     * @param amount amount to use
     */
    public void enablePolling(BigDecimal amount){
        log(LOG_NAME +" EnablePolling ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        // Same pattern as enableDelayedAuth: a false result from the plugin is posted as
        // POLLING_NOT_SUPPORTED on ERROR_DEVICE.
        boolean result = pluginCallBack.enablePolling(amount, true);
        if(!result){
            sendDeviceError(CoreDeviceError.POLLING_NOT_SUPPORTED);
        }
    }
    
    /**
     * Disables polling
     */
    public void disablePolling(){
        log(LOG_NAME +" DisablePolling ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        // Disabling sends a zero amount and false, and the plugin's result is not checked.
        pluginCallBack.enablePolling(new BigDecimal(0), false);
    }
    
    /**
     * Verifies if polling is enabled
     * @return Returns true if polling is enabled
     */
    public boolean isPollingEnabled(){
        // Returns false without posting a message when no plugin is attached, like
        // isDelayedAuthEnabled.
        if (pluginCallBack == null) return false;
        return pluginCallBack.isPollingEnabled();
    }
    
    /**
     * Checks if there's a polling available
     * @return Returns the polling initial amount
     */
    public BigDecimal getPollingInitialAmount(){
        if (pluginCallBack == null) return new BigDecimal(0);
        return pluginCallBack.getPollingInitialAmount();
    }        
    
    /**
     * Sets the debug for Admin application
     * @param debug set true if the module will use the debug apis.
     * @deprecated use {@link #setMode(CoreMode)}
     */
    @Deprecated
    public void setDebug(boolean debug){        
        // true maps to TEST and false to LIVE, both through setMode, so the logger mode is updated
        // too.
        setMode(debug ? CoreMode.TEST : CoreMode.LIVE);
    }    
    
    /**
     * Sets the environment mode
     * @param mode environment mode
     */
    public void setMode(CoreMode mode){
        log(LOG_NAME +" setMode", LogLevel.LEVEL_INFO);
        // The mode is stored on the terminal's inherited field and also pushed to the logger
        // singleton, which every terminal shares.
        this.mode = mode;

        AdminLogger.getInstance().setMode(mode);
    }

    /**
     * Sets the environment log level
     * @param logLevel log level to use
     */
    public void setLogLevel(LogLevel logLevel) {
        // Log level lives only in the AdminLogger singleton, so setting it here affects logging
        // for all instances.
        AdminLogger.getInstance().setLogLevel(logLevel);
    }

    /**
     * Gets the environment log level
     * @return LogLevel shows log level
     */
    public LogLevel getLogLevel() {
        return AdminLogger.getInstance().getLogLevel();
    }  
    
    /**
     * Returns the environment mode
     * @return the current mode
     */
    @Override
    public CoreMode getMode(){
        return this.mode;
    }
    
    /**
    * Retrieves and sends the device info
    */
    public void getDeviceInfo(){
        log(LOG_NAME +" getDeviceInfo", LogLevel.LEVEL_INFO);
        if(pluginCallBack != null)
            pluginCallBack.deviceInfo();
    }
    
   /**
    * Returns sdk version
    * @return returns string with the sdk version
    */
    public String getSdkVersion(){
        log(LOG_NAME +" getSdkVersion", LogLevel.LEVEL_INFO);
        // The version is a fixed string, and each call also writes an info log line.
        return "1_5_1";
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
        // Reports the device recorded by the connect and disconnect callbacks, not the device
        // field set by setDevice.
        return connectedDevice;
    }

    final void setDevice(DeviceEnum device) {
        this.device = device;
    }

    /**
     * Thin wrappers over the controller: sendEvent posts a whole map, while sendEventWithValue
     * posts one named value.
     */
    protected final void sendEvent(EventTypeEnum ete, HashMap<String,Object> objectMap) {
      controller.postEventWithMap(ete, objectMap);
    }

    protected final void sendEventWithValue(EventTypeEnum ete, String key, Object value) {
        controller.postEvent(ete,key, value);
    }

    private HashMap<String,Object> buildSecureCardMap(CoreSecureCard coreSecureCard, String action) {
        // The action parameter shadows the static field; callers set the field first and then pass
        // it in, so the map and the field agree.
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("coreTerminal",this);
        objectMap.put("coreSecureCard",coreSecureCard);
        objectMap.put("action",action);
        return objectMap;
    }
    
    /**
     * Register a new secure card
     * @param card secure card object
     */
    public void registerSecureCard(CoreSecureCard card) {
        log(LOG_NAME +" registerSecureCard", LogLevel.LEVEL_INFO);
        // The static action is set before the map is built, so the SECURE_CARD handler sees
        // register both in the map and on the shared field.
        action = "register";
        sendEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(card, action));
    }
    
    /**
     * Edits a secure card
     * @param coreSecureCard secure card object
     */
    public void editSecureCard(CoreSecureCard coreSecureCard) {
        log(LOG_NAME +" editSecureCard", LogLevel.LEVEL_INFO);
        // Edit requests use the action update and the same SECURE_CARD event.
        action = "update";
        sendEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(coreSecureCard, action));
    }
    /**
     * Deletes a secure card
     * @param card secure card object
     */
    public void deleteSecureCard(CoreSecureCard card) {
        log(LOG_NAME +" deleteSecureCard", LogLevel.LEVEL_INFO);
        // Delete requests use the action remove.
        action = "remove";
        sendEvent(EventTypeEnum.SECURE_CARD, buildSecureCardMap(card, action));
    }
    /**
     * Retrieves a secure card
     * @param merchantReference Merchant reference
     */
    public void retrieveSecureCard(String merchantReference) {
        log(LOG_NAME +" retrieveSecureCard", LogLevel.LEVEL_INFO);
        action = "get";
        // A retrieve request carries the merchant reference in place of a card object, with the
        // action get.
        HashMap<String,Object> objectMap = new HashMap<>();
        objectMap.put("coreTerminal",this);
        objectMap.put("merchantReference",merchantReference);
        objectMap.put("action", action);
        sendEvent(EventTypeEnum.SECURE_CARD, objectMap);
    }
    
   /**
    * CallBack function for secure card read
    * @param card secure card object
    */
    @Override
    public void onCompleteReadSecureCard(CoreSecureCard card) {
        // The plugin's read result is only logged here; no event is posted and the card is not
        // passed on.
        log(LOG_NAME +" onCompleteReadSecureCard", LogLevel.LEVEL_INFO);
        
    }
    
    /**
     * Interface for terminal health callbacks
     */
    public interface TerminalHealthListener {
        /**
         * Callbacks for the start and stop of a health check and for errors raised during it.
         */
        void onHealthCheckStarted();

        void onHealthCheckStopped();

        void onError(CoreError error);
    }
    
    protected final void registerAdminListenerBase(AdminListenerBase listener){
        // The listener is stored for the register methods and subscribed to the result events.
        // Several types, such as ERROR_SALE, DEVICE_CONNECTED and SALE_RETRIEVED, are also
        // subscribed by the ErrorEventListener, so both receive them.
        this.adminListenerBase = listener;
        controller.addListener(EventTypeEnum.USER_MESSAGES,listener);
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
    }
    
    /**
     * Package-level equivalents of sendEventWithValue and sendEvent, for other classes in this
     * package.
     */
    final void postEventWithValue(EventTypeEnum ete, String propName, Object value){
        controller.postEvent(ete,propName, value);
    }

    final void postEvent(EventTypeEnum ete, HashMap<String,Object> objectMap){
        controller.postEventWithMap(ete, objectMap);
    }

    public boolean setOfflineMode(boolean isOffline) {
        log(LOG_NAME +" setOfflineMode ", LogLevel.LEVEL_INFO);
        // TerminalHealth decides whether the change is allowed; the local offline state is only
        // updated when it agrees, and its answer is returned to the caller.
        boolean changeMode = TerminalHealth.changeOfflineMode(this, isOffline);
        if(changeMode){
            updateOfflineState(isOffline);
        }
        return changeMode;
    }
    
    final void updateOfflineState(boolean isOffline){
        // notify only when switching into offline mode with a plugin attached
        if(pluginCallBack != null && offlineMode != isOffline){
            if(isOffline){
                sendEventWithValue(EventTypeEnum.TERMINAL_OFFLINE,"","");
            }
        }
        offlineMode = isOffline;
    }
    
    /**
    * Loads the firmware without a url
    */
    public void loadFirmware() {
        // The no-argument load methods pass null on to the plugin as the url or profile.
        loadFirmware(null);
    }
    
    /**
     * Loads the device firmware
     * @param firmwareUrl firmware url
     */
    public void loadFirmware(String firmwareUrl) {
        log(" loadFirmware ", LogLevel.LEVEL_INFO);
        // Each load and reset command uses the same guard, so without a plugin the application
        // gets DEVICE_NOT_CONNECTED and the plugin is not called.
        if (isDeviceUnavailable())
            return;
        pluginCallBack.loadFirmware(firmwareUrl);
    }
    
    /**
     * Loads the configuration without a profile
     */
    public void loadConfiguration() {
        loadConfiguration(null);
    }
    
    /**
     * Loads the device settings
     * @param profile autoconfiguration profile
     */
    public void loadConfiguration(String profile) {
        log(" loadConfiguration ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        pluginCallBack.loadConfiguration(profile);
    }
    
    /**
     * Loads the assets without a url
     */
    public void loadAsset() {
        loadAsset(null);
    }
    
    /**
     * Loads the device assets
     * @param assetUrl url assets
     */
    public void loadAsset(String assetUrl) {
        log(" loadAsset ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        pluginCallBack.loadAsset(assetUrl);
    }
    
    /**
     * Loads the rki without a url
     */
    public void loadRKI() {
        loadRKI(null);
    }
    
    /**
     * Loads the device rki from an url
     * @param rkiUrl url of rki
     */
    public void loadRKI(String rkiUrl) {
        log(" loadRKI ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        pluginCallBack.loadRKI(rkiUrl);
    }
    
    /**
     * Reset the device
     */
    public void resetDevice() {
        log(" resetDevice ", LogLevel.LEVEL_INFO);
        if (isDeviceUnavailable())
            return;
        pluginCallBack.resetDevice();
    }
    
    public TerminalContext getTerminalContext() {
        // Returns the context held at the moment of the call, which starts as PENDING_INIT with
        // the device DISCONNECTED until it is replaced.
        return this.terminalCtx.get();
    }
}
