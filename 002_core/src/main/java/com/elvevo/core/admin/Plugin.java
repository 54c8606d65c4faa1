package com.elvevo.core.admin;

import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreCustomTips;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.StateConnector;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for all the plugins
 * */
public abstract class Plugin implements PluginListener {
    /**
     * Base class for device plugins. Every hook here is a no-op or returns a default, and feature
     * support exists only where a subclass overrides it.
     */
    protected String bluetoothDeviceAddress;
    protected DeviceEnum deviceType;
    protected ArrayList<CoreTransactionInputMethod> inputMethods = new ArrayList<>();
    protected boolean devicePolling = false;
    protected boolean delayedAuth = false;
    /**
     * Zero until a subclass enables delayed authorization. The base enableDelayedAuth never
     * changes it.
     */
    protected BigDecimal delayedAuthInitialAmount = new BigDecimal(0);
    protected BigDecimal pollingInitialAmount = new BigDecimal(0);
    protected String portName;
    protected DeviceConnectionType connectionType;
    protected PluginConnector connection;
    protected CoreTransactionInputMethod inputMethod;
    protected CoreEmvType emvType = CoreEmvType.STANDARD;
    /**
     * No initial state, so this is null until setTransactionState is called, not DEFAULT.
     */
    protected TransactionState transactionState;
    protected CoreCustomTips customTips;
    protected boolean enableTips = false;
    protected int tipPreDefinedAmount = 0;
    protected boolean performCardExpirationCheckInOfflineMode = false;

    /**
     * Defaults of 6 attempts and 5000 ms. If each attempt waits one interval, that adds up to 30
     * 000 ms.
     */
    protected int reconnectionAttempts = 6;
    protected int reconnectionInterval = 5000;
    /**
     * Atomic so reads and writes of the self-check time are visible across threads. It starts as
     * an empty string, not null.
     */
    protected AtomicReference<String> selfCheckTime = new AtomicReference<>("");

    protected Plugin() {}

    /**
     * Enable/disable tips
     * */
    public void setEnableTips(boolean enableTips) {
        this.enableTips = enableTips;
    }

    /**
     * Set amounts for tips
     * */
    public void setTipPreDefinedAmount(int tipPreDefinedAmount) {
        this.tipPreDefinedAmount = tipPreDefinedAmount;
    }

    /**
     * @return bluetooth address of the connected device
     * */
    public String getBluetoothDeviceAddress() {
        return bluetoothDeviceAddress;
    }
    /**
     * Indicates the state of the transaction
     */
    public enum TransactionState {
        /**
         * No transaction has been initiated or last transaction cycle is closed
         */
        DEFAULT,
        /**
         * Transaction is in process
         */
        IN_TRANSACTION,
        /**
         * The current transaction cycle is cancelled
         */
        CANCELLED,
        /**
         * The transaction is undergoing transition from online mode to offline mode or vice versa
         */
        GOING_ONLINE,
        /**
         * Transaction in Offline mode
         */
        TRANSACTION_OFFLINE
    }

    /**
     * Sets the state of the current transaction
     * @param transactionState the new state
     */
    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    /**
     * Called with the port selected by the user for a serial device
     * @param port the port selected by the user
     */
    public void selectPort(String port) {}

    /**
     * This method called by terminal to initialize the plugin.
     * Override the method to reinitialize only the plugin managed assets
     */
    @Override
    public void init(TerminalConnector moduleConnector){}

    /**
     * This method called by terminal to initialize the plugin and provide the necessary dependency to access, update or change
     * current app state via terminal.
     */
    public void init(TerminalConnector moduleConnector, StateConnector terminalConnector){}

    /**
     * Hook with no behaviour in the base class.
     */
    public void readyToConnectToDevice() {}

    /**
     * Implement to print transaction record
     */
    public void requestPrint(HashMap<String, Object> printArgs){}

    /**
     * Called when the terminal has switched to offline mode.
     */
    public void terminalWasSetToOffline() {}

    /**
     * Needs to be supported by the plugin, enable/disable the delayed authorization feature for the plugin
     *
     * @param initialAmount The amount to submit to the device for payment
     * @param autoTrigger if true the device will request the sale without user interaction
     * @return true if delayed authorization was initiated
     */
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean autoTrigger){
        // False means the plugin does not support it. delayedAuth stays false unless a subclass
        // sets it, and JavaTerminal reads that flag to decide whether to skip sale validation.
        return false;
    }

    /**
     * This item indicates if the delayed authorization feature of the plugin was enabled
     * @return true if enabled
     */
    public boolean isDelayedAuthEnabled() {
        return delayedAuth;
    }

    /**
     * Needs to be supported by the plugin, enable/disable the card polling on the device
     *
     * @param initialAmount The amount to submit to the device for payment
     * @param autoTrigger if true the device will request the sale without user interaction
     * @return true if card polling was enabled
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean autoTrigger){
        // Same contract as enableDelayedAuth. devicePolling and pollingInitialAmount change only
        // in subclasses.
        return false;
    }

    /**
     * Needs to be supported by the plugin, enable/disable the card polling on the device
     *
     * @param initialAmount The amount to submit to the device for payment
     * @param autoTrigger if true the device will request the sale without user interaction
     * @param triggerCardInfo plugin specific flag
     * @return true if card polling was enabled
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean autoTrigger ,boolean triggerCardInfo){
        // Overload for plugins that need a card-info flag, also unsupported by default.
        return false;
    }

    /**
     * Needs to be supported by the plugin, enable/disable the card polling on the device
     *
     * @param initialAmount The amount to submit to the device for payment
     * @param autoTrigger if true the device will request the sale without user interaction
     * @param prompt plugin specific prompt value
     * @return true if card polling was enabled
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean autoTrigger ,int prompt){
        // Overload taking a plugin-defined prompt code, also unsupported by default.
        return false;
    }

    /**
     * This item indicates if the card polling feature of the plugin was enabled
     * @return true if enabled
     */
    public boolean isPollingEnabled(){
        return devicePolling;
    }

    /**
     * Get the amount send using enablePolling method to process the sale
     * @return the initial polling amount
     */
    public BigDecimal getPollingInitialAmount(){
        return pollingInitialAmount;
    }

    /**
     * Get the amount send using enableDelayedAuth method to process the sale
     * @return the initial delayed authorization amount
     */
    public BigDecimal getDelayedAuthInitialAmount(){
        return delayedAuthInitialAmount;
    }

    /**
     * Method called by the user to initiate a sale using a pre-defined amount
     * @param coreSale The sale request object
     * @param autoTrigger if true the device will request the sale without user interaction
     */
    public void submitAmount(CoreSale coreSale, boolean autoTrigger){};

    /**
     * set name of the port to which a serial device is connected
     * @param portName the name returned by the driver after connecting the device
     */
    public void setPortName(String portName){
        this.portName = portName;
    }

    /**
     * get name of the port to which a serial device is connected
     * @return port name
     */
    public String getPortName(){
        return portName;
    }

    /**
     * The method will be called by the terminal to request all plugins to provide their supported features
     * @return list of the supported input methods
     */
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        // Appends to and returns the inputMethods field itself, not a copy.
        inputMethods.add(CoreTransactionInputMethod.SWIPE);
        inputMethods.add(CoreTransactionInputMethod.INSERT);
        inputMethods.add(CoreTransactionInputMethod.TAP);
        inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
        inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_TAP);
        inputMethods.add(CoreTransactionInputMethod.INSERT_OR_TAP);
        inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        return  inputMethods;
    }

    /**
     * Method used to request terminal transaction to be of specific emv types
     * @param emvType The emv transaction type
     */
    public void setEmvType(CoreEmvType emvType) {
        this.emvType = emvType;
    }

    /**
     * Sets the transport layer used for communicating with respective device e.g BLUETOOTH, SERIAL, USB etc
     * @param connectionType defines the type of transport
     */
    public void setConnectionType(DeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * bluetooth address of the device used by transports that uses bluetooth
     * @param bluetoothDeviceAddress bluetooth address of the device
     */
    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
    }

    /**
     * Reference to the object containing methods to communicate with device
     * @param connection reference to the object that represents the connection
     */
    public void setConnection(PluginConnector connection) {
        this.connection = connection;
    }

    /**
     * Set input method for the transaction
     * @param inputMethod input method for the transaction
     */
    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    public void loadFirmware(String s) {
    }
    public void loadConfiguration(String s) {
    }
    public void loadAsset(String s) {
    }
    public void loadRKI(String s) {
    }

    public void onConfirmCardNum(String message) {}

    public void onExpiryDateSubmitted(String message) {}

    public void resetDevice() {}


    /**
     * The getter shares the field's name. Its value is false unless set.
     */
    public boolean performCardExpirationCheckInOfflineMode() {
        return performCardExpirationCheckInOfflineMode;
    }

    public void setPerformCardExpirationCheckInOfflineMode(boolean value) {
        this.performCardExpirationCheckInOfflineMode = value;
    }

    /**  @return reconnection attempts */
    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }
    /** Set reconnection attempts */
    public void setReconnectionAttempts(int reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    /** @return interval in between reconnection attempts */
    public int getReconnectionInterval() {
        return reconnectionInterval;
    }

    /** Set interval in between reconnection attempts */
    public void setReconnectionInterval(int reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;
    }


    public void onRefundRetrieved(CoreRefundResponse coreRefundResponse) {
    }

    public void setCustomDisplayMessage(String message, boolean next) {
    }


    public void onBalanceInquiry(CoreBalanceInquiryEbt balanceInquiry) {
    }

    /**
     * Returns "" until a time has been set.
     */
    public String getSelfCheckTime(){
        return selfCheckTime.get();
    }

    public void setSelfCheckTime(String time){
        selfCheckTime.set(time);
    }

    public void setCustomTips(CoreCustomTips customTips) {
        this.customTips = customTips;
    }

    protected String customOfflineMessage;

    public String getCustomOfflineMessage() {
        return customOfflineMessage;
    }

    public void setCustomOfflineMessage(String customOfflineMessage) {
        this.customOfflineMessage = customOfflineMessage;
    }
}
