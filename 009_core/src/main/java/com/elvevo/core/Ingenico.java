/*
 * Drives a card-payment PIN pad through the RBA SDK and reports every step to a TerminalConnector,
 * acting as both the plugin the terminal calls and the SDK's event, connect and disconnect
 * handler. init starts the SDK, registers this object for callbacks and opens a serial port, after
 * which ConnectedCallBack configures the device. onRequestCard and onRequestUnreferencedRefund
 * reset per-transaction state, optionally show amount and tip forms, and start a card read. Device
 * events then arrive in PinPadMessageCallBack, which dispatches card reads, EMV preparation,
 * authorization requests and confirmations, form key presses and PIN entry. Each path fills
 * coreSale or refund and sends it online, and the reply comes back through onSaleRetrieved or
 * onRefundRetrieved. Most handlers read and write the shared transactionState and formEntryState,
 * and many return early once transactionState is CANCELLED.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.Comm_Settings;
import com.ingenico.rba_sdk.Comm_Timeout;
import com.ingenico.rba_sdk.ConnectedHandlerInterface;
import com.ingenico.rba_sdk.DisconnectedHandlerInterface;
import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.EventHandlerInterface;
import com.ingenico.rba_sdk.LogTraceInterface;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class Ingenico extends Plugin implements EventHandlerInterface, ConnectedHandlerInterface, DisconnectedHandlerInterface, LogTraceInterface {
    
    /**
     * Prefix added to most log lines written by this plugin so its messages can be told apart in
     * the terminal log.
     */
    private static final String LOG_TAG_INGENICO = "Ingenico: ";
    
    /**
     * Connector that receives every event, error, sale and refund; set in init and used by almost
     * every method, so init must run before anything else.
     */
    protected TerminalConnector terminal;
    /**
     * Sale in progress. It is replaced by EMV, keyed, track or contactless-track subtypes as the
     * card type becomes known, and set to null for EMV refund authorization and after a non-EMV
     * decline.
     */
    protected CoreSale coreSale;
    /**
     * Set from card-removal status reports and from the authorization-confirmation parse.
     */
    private boolean cardRemoved;
    /**
     * True once a chip read failed and magnetic fallback applies. A fresh transaction clears it, a
     * Restart keeps it, and while it is true checkServiceCode skips its fallback restart and
     * checkIfAmountPromptRequired skips the amount prompt.
     */
    private boolean isFallback;
    /**
     * Non-null once a reversal has been sent; doReversal uses it so only one reversal goes out
     * until the next transaction reset clears it.
     */
    private CoreReversal coreReversal;
    /**
     * Last sale response from onSaleRetrieved; used to pick the approval screen and as the
     * reference for a reversal.
     */
    private CoreSaleResponse saleResponse;
    private StringBuilder authString = new StringBuilder();
    /**
     * EMV tags collected from the preparation response and appended to the TLV string when the
     * authorization request arrives.
     */
    private HashMap<String, String> extraTags = new HashMap<>();
    private IngenicoDataParser ingenicoDataParser;
    protected IngenicoHelper ingenicoHelper;
    /**
     * Set from the authorization-request parse; decides whether an EMV sale goes to signature
     * capture before going online.
     */
    private boolean doEmvSignature = false;
    /**
     * STANDARD or QUICK_CHIP as chosen by the helper for each sale; refunds always use STANDARD.
     */
    private TransactionFlow transactionFlow;
    /**
     * Marks that a swiped card was read while polling and an amount was requested, so the next
     * startTransaction resumes at the service-code check instead of starting a new read.
     */
    private boolean msrTransactionPolling = false;
    /**
     * Set by Restart so the following state reset keeps isFallback.
     */
    private boolean restartingTransaction;
    /**
     * Plain track data from a voucher card, kept until the amount is confirmed and the data is
     * sent.
     */
    private String giftCardPlainData;
    /**
     * Sale passed to submitAmount; while it is non-null, M24 key presses are read as confirmation
     * of its amount.
     */
    private CoreSale saleToBeSubmitted;
    /**
     * Percentage tips keyed 1 to 3, filled by configureTips.
     */
    private HashMap<Integer, CoreTip> tipPercentageMap = new HashMap<>();
    /**
     * Fixed-amount tips keyed 1 to 3, filled by configureTips.
     */
    private HashMap<Integer, CoreTip> tipAmountMap = new HashMap<>();
    /**
     * Tracks which form is on screen so that M24 key presses can be interpreted.
     */
    private FormEntryState formEntryState = FormEntryState.DEFAULT;
    /**
     * When set before init, init skips port discovery and connection.
     */
    private boolean isAndroidOs = false;
    /**
     * Set from the preparation response; a contactless card skips the quick-chip branch of the
     * authorization request.
     */
    private boolean isContactlessTransaction = false;
    /**
     * Encrypted card data from the last swipe-type read: track 3, or track 2 when track 3 was
     * empty.
     */
    private String msrTrack3Data = "";
    /**
     * Card source code from the last read. "E" stops startTransaction and
     * checkAmountRequestRequired from starting a second EMV initiation.
     */
    private String cardReadCardSource = "";
    private CoreUnreferencedRefund refund;
    /**
     * Switches most branches from the sale path to the refund path; onRequestCard clears it and
     * onRequestUnreferencedRefund sets it.
     */
    private boolean isRefundEnabled = false;
    private CoreRefundResponse refundResponse;
    /**
     * Set when an incorrect-PIN response led to PIN re-entry, so that the next contactless
     * approval goes through approveTransactionMsr.
     */
    private boolean askedForPin = false;
    /**
     * One-shot card-request timer started by checkTimeout and cancelled on card read, cancel or
     * reset.
     */
    private Timer transactionTimeout;
    /**
     * True after the amount was confirmed in the tip flow, so a later swipe is not asked to
     * confirm the amount again.
     */
    private boolean wasAmountPrompted = false;
    /**
     * While true, M24 keys Y and N are forwarded as ENTER and CANCEL button presses.
     */
    private boolean isCustomDisplayMessageConfirmation = false;

    /**
     * Two-party barrier: setCustomDisplayMessage waits on it and the M00 callback supplies the
     * second party to release it.
     */
    private CyclicBarrier customMessagesCyclicBarrier = null;
    /**
     * Set when polling was enabled with custom messages; it makes MSR sales skip the barrier wait
     * and changes whether disabling polling resets the device.
     */
    private boolean pollingWithCustomMessages = false;

    /**
     * Must be called before init to take effect, since init reads the flag to decide whether to
     * connect a serial port.
     */
    protected void setAndroidOs() {
        isAndroidOs = true;
    }

    /**
     * Form on screen: AMOUNT is the amount confirmation before tips, ASK_TIP the tip question,
     * DISPLAY_TIP the tip choices, MSR_AMOUNT the amount confirmation after a swipe, and DEFAULT
     * none of these.
     */
    enum FormEntryState {
        DEFAULT,
        ASK_TIP,
        DISPLAY_TIP,
        AMOUNT,
        MSR_AMOUNT,
    }

    /**
     * Sets how the authorization request ends: QUICK_CHIP with a contact card hands over to the
     * helper's quick-chip step instead of going online directly.
     */
    public enum TransactionFlow {
        STANDARD,
        QUICK_CHIP,
    }

    public Ingenico() {

    }

    /**
     * True while the plugin is waiting on a card or on the host; terminalWasSetToOffline resets
     * the device only outside this window.
     */
    private boolean inFullTxn() {
        return transactionState == Plugin.TransactionState.IN_TRANSACTION || transactionState == Plugin.TransactionState.GOING_ONLINE;
    }

    /**
     * Narrower than inFullTxn: false once the sale has gone online.
     */
    private boolean inTxn() {
        return transactionState == Plugin.TransactionState.IN_TRANSACTION;
    }

    @Override
    public void loadFirmware(String absolutePath) {
        // Delegates to the helper; nothing in this class tracks the load.
        ingenicoHelper.loadFirmware(absolutePath);
    }

    @Override
    public void loadConfiguration(String absolutePath) {
        // The second argument tells the helper which kind of file is being loaded.
        ingenicoHelper.loadFile(absolutePath, "configuration");
    }


    @Override
    public void loadAsset(String absolutePath) {
        ingenicoHelper.loadFile(absolutePath, "assets");
    }

    @Override
    public void loadRKI(String absolutePath) {
        ingenicoHelper.loadFile(absolutePath, "rki");
    }

    @Override
    public void terminalWasSetToOffline() {
        if (!inFullTxn()) {
            if (isPollingEnabled()) {
                ingenicoHelper.resetDevice(false, false, 0);
            }
        }
    }

    @Override
    public void setTransactionState(Plugin.TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    @Override
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean enable) {
        delayedAuthInitialAmount = initialAmount;
        delayedAuth = enable;
        ingenicoHelper.resetDevice(false, false, 0);
        return true;
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, int pollingTimeoutSeconds) {
        terminal.log("Polling timeout not supported", LogLevel.LEVEL_ERROR);
        return enablePolling(initialAmount, enable);
    }

    /**
     * The custom-message choice is recorded only when enabling. When disabling, the value stored
     * earlier decides whether the device is reset.
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, boolean withCustomMessages) {
        if(enable) {
            pollingWithCustomMessages = withCustomMessages;
        }
        return enablePolling(initialAmount, enable);
    }

    @Override
    public boolean enablePolling(BigDecimal initialAmount, boolean enable) {
        pollingInitialAmount = initialAmount;
        devicePolling = enable;
        if(enable || !pollingWithCustomMessages) {
            ingenicoHelper.resetDevice(false, false, 0);
        }
        if(!enable && pollingWithCustomMessages) {
            pollingWithCustomMessages = false;
        }
        return true;
    }

    @Override
    public ArrayList<CoreTransactionInputMethod> listSupportedInputMethods() {
        // Queries the device each call and caches the list in the inherited inputMethods field.
        inputMethods = ingenicoHelper.getSupportedInputMethods();
        return inputMethods;
    }

    @Override
    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    @Override
    public void selectPort(String port) {
        if (!port.startsWith("COM")) {
            port = port.substring(port.indexOf("(") + 1, port.lastIndexOf(")"));
        }
        connect(port);
    }

    @Override
    public void submitAmount(CoreSale sale, boolean confirmation) {
        if (transactionState == Plugin.TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        saleToBeSubmitted = sale;
        // Confirmation shows a form and returns; the C or D key press later arrives as M24 with
        // saleToBeSubmitted set. The form is skipped only when the stored coreSale is EMV
        // contactless and the device type starts with the prefix tested here.
        if (confirmation && (!ingenicoHelper.isEmvContactlessTransaction(coreSale) || !ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285"))) {
            ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + sale.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN).toString());
            return;
        }

        // A voucher card sends its kept plain track data instead of a sale.
        if (saleToBeSubmitted.isGiftCard()) {
            sendGiftCardPlainData(giftCardPlainData);
        } else {
            if (sale.isSignatureRequired()) {
                terminal.sendSignatureRequired(sale);
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(sale);
            }
            // The "Processing" screen is not shown for EMV contactless sales.
            if (!ingenicoHelper.isEmvContactlessTransaction(coreSale)) {
                ingenicoHelper.showMessageForm("Processing");
            }
        }
    }

    /**
     * Each empty map gets its own error; a null customTips means server tips were the only source,
     * so the error blames the server instead of the custom list.
     */
    private void checkTipsEmpty() {
        if (tipPercentageMap.isEmpty()) {
            if (customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_PERCENTAGE_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }
        if (tipAmountMap.isEmpty()) {
            if (customTips == null) {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ENABLED_ON_THE_SERVER);
            } else {
                terminal.sendDeviceError(CoreDeviceError.TIPS_BY_AMOUNT_NOT_ADDED_TO_CUSTOM_TIPS);
            }
        }
    }

    private void configureTips() {
        // Custom tips go first so that server tips only fill a map the custom list left empty; the
        // maps are rebuilt from scratch on each call.
        if (enableTips) {
            cleanTipMaps();
            configureCustomTips();
            configureServerTips();
            checkTipsEmpty();
        }
    }

    private void cleanTipMaps() {
        tipPercentageMap = new HashMap<>();
        tipAmountMap = new HashMap<>();
    }

    private void configureCustomTips() {
        // With no custom tips the maps stay empty here and server tips fill them.
        if (customTips == null) {
            return;
        }
        if (customTips.getPercentages() != null) {
            // Only the first three entries are used, keyed 1 to 3: percentages [10, 15, 20, 25]
            // give {1:10, 2:15, 3:20}.
            for (int i = 0; (i < 3) && (i < customTips.getPercentages().size()); i++) {
                tipPercentageMap.put(i + 1, customTips.getPercentages().get(i));
            }
        }

        if (customTips.getAmounts() != null) {
            for (int i = 0; (i < 3) && (i < customTips.getAmounts().size()); i++) {
                tipAmountMap.put(i + 1, customTips.getAmounts().get(i));
            }
        }
    }

    private void configureServerTips() {
        // Every server setting in the tip list is cast to CoreTip and sorted by tip type; other
        // tip types are dropped.
        List<CoreSetting> tipList = terminal.getSettings().getTipList();
        List<CoreTip> fixedAmountTips = new ArrayList<>();
        List<CoreTip> percentageTips = new ArrayList<>();

        // An empty server list reports an error but still falls through, leaving the lists empty.
        if ((tipList == null) || (tipList.size() == 0)) {
            terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
        } else {
            for (CoreSetting tip : tipList) {
                if (((CoreTip) tip).getTipType().equals(TipType.PERCENTAGE)) {
                    percentageTips.add((CoreTip) tip);
                } else if (((CoreTip) tip).getTipType().equals(TipType.FIXED_AMOUNT)) {
                    fixedAmountTips.add((CoreTip) tip);
                }
            }
        }

        // Filled only if custom tips left this map empty, so a custom list always wins over server
        // tips.
        if (tipPercentageMap.size() == 0) {
            for (int i = 0; (i < 3) && (i < percentageTips.size()); i++) {
                tipPercentageMap.put(i + 1, percentageTips.get(i));
            }
        }

        if (tipAmountMap.size() == 0) {
            for (int i = 0; (i < 3) && (i < fixedAmountTips.size()); i++) {
                tipAmountMap.put(i + 1, fixedAmountTips.get(i));
            }
        }
    }

    @Override
    public void setCustomDisplayMessage(String message, boolean isConfirmation) {
        isCustomDisplayMessageConfirmation = isConfirmation;

        // The barrier is created once; later calls reset it, which breaks any thread still waiting
        // on the previous round.
        if (customMessagesCyclicBarrier == null) {
            customMessagesCyclicBarrier = new CyclicBarrier(2);
        }
        else {
            customMessagesCyclicBarrier.reset();
        }

        if (isConfirmation) {
            // The confirmation path does not wait on the barrier; the reset only clears it for a
            // later wait.
            customMessagesCyclicBarrier.reset();
            ingenicoHelper.displayAmountConfirmationForm(message);
        }
        else {
            // Only track sales count as MSR here; with no sale the message always waits for the
            // M00 callback.
            final boolean isMsrTransaction = coreSale != null && (coreSale instanceof CoreSaleTrack);

            // Wait for the M00 callback (released in PinPadMessageCallBack) before showing the message
            if (!isMsrTransaction || (!pollingWithCustomMessages && isMsrTransaction)) {
                try {
                    // Blocks the caller for up to 15 seconds until PinPadMessageCallBack supplies
                    // the second party. Timeout, interrupt or a broken barrier is only logged, and
                    // the message is still shown.
                    customMessagesCyclicBarrier.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
                    terminal.log(LOG_TAG_INGENICO + " exception occurred when waiting for custom message: " + e.getMessage(), LogLevel.LEVEL_ERROR);
                }
            }

            ingenicoHelper.showMessageForm(message);
        }
    }

    @Override
    public void init(TerminalConnector connector) {
        terminal = connector;
        terminal.setPluginCallBack(this);

        // Defaults to swipe-or-insert when no input method was chosen earlier.
        if (inputMethod == null) {
            inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
        }
        deviceType = DeviceEnum.INGENICO;

        cardRemoved = false;
        formEntryState = FormEntryState.DEFAULT;
        try {
            configureTips();
            transactionFlow = TransactionFlow.STANDARD;

            ERROR_ID result = RBA_API.Initialize();
            // The helper and parser are built before the result check, so they exist even when
            // initialization fails and init returns early.
            ingenicoHelper = new IngenicoHelper(terminal, inputMethod, this);
            ingenicoDataParser = new IngenicoDataParser(terminal, ingenicoHelper, this);
            if (result != ERROR_ID.RESULT_SUCCESS) {
                terminal.log("Failed to Initialize RBA SDK " + result, LogLevel.LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
                return;
            }
            terminal.log("Successfully Initialized RBA SDK", LogLevel.LEVEL_INFO);
            terminal.log("RBA SDK Version = " + RBA_API.GetVersion(), LogLevel.LEVEL_INFO);

            msrTransactionPolling = false;
            terminal.log("Setting Event Handler Callback...", LogLevel.LEVEL_INFO);
            ERROR_ID callBackResult = RBA_API.SetMessageCallBack(this);
            if (callBackResult != ERROR_ID.RESULT_SUCCESS) {
                terminal.log("Failed to Set Event Handler Callback with Error = " + callBackResult, LogLevel.LEVEL_ERROR);
            } else {
                terminal.log("Successfully Set Event Handler Callback", LogLevel.LEVEL_INFO);
            }

            RBA_API.SetNotifyRbaConnected(this);
            RBA_API.SetNotifyRbaDisconnected(this);
            // Outside Android the stored port is used; otherwise the first matching /dev entry
            // from getPorts is used. When neither gives a port, only a log line is written and no
            // error is sent.
            if (!isAndroidOs) {
                String operatingSystem = System.getProperty("os.name");
                terminal.log("OS Version      = " + operatingSystem, LogLevel.LEVEL_INFO);
                try {
                    if (portName != null) {
                        connect(portName);
                        return;
                    } else {
                        portName = getPorts();
                        if (portName != null) {
                            connect(portName);
                            return;
                        }
                    }
                    terminal.log("Port name null", LogLevel.LEVEL_INFO);
                } catch (Exception e) {
                    // Any failure while finding or opening the port reports CANNOT_INITIALIZE.
                    e.printStackTrace();
                    terminal.log("Failed to Initialize RBA SDK " + result, LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
                }
            } else {
                terminal.log("Android OS detected", LogLevel.LEVEL_INFO);
            }
        } catch (Exception ex) {
            terminal.log("ERROR with Exception = " + ex, LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
        }
    }

    @Override
    public void onRequestCard(CoreSale coreSale) {

        terminal.log(LOG_TAG_INGENICO + "  onRequestCard", LogLevel.LEVEL_INFO);
        this.coreSale = coreSale;
        isRefundEnabled = false;
        if (coreSale.getTransactionInputMethod() == null) {
            coreSale.setTransactionInputMethod(inputMethod != null ? inputMethod : CoreTransactionInputMethod.SWIPE_OR_INSERT);
        }
        // When polling, the device already has its input methods; otherwise they are restricted to
        // the sale's method, and a failure cancels the transaction.
        if (!isPollingEnabled()) {
            if (!ingenicoHelper.setSupportedInputMethods(coreSale.getTransactionInputMethod(), true, false)) {
                cancelTransaction();
                return;
            }
            inputMethod = coreSale.getTransactionInputMethod();
        }

        // doTip shows the amount form and returns true when tips apply; the card read then starts
        // only after the form's key presses in M24.
        if (!doTip()) {
            startTransaction();
        }
    }

    /**
     * Always resets per-transaction state first, even when no tip is asked. Returns true only when
     * the amount form was shown; polling sales never get the tip flow here.
     */
    boolean doTip() {
        resetDataAndSetConfiguration();
        boolean isAllowTip = (Boolean) terminal.getSettings().getFeatures().get("allowTip");
        if (enableTips && isAllowTip) {
            if (!isPollingEnabled()) {
                boolean isAmountTip;
                // intValue drops the fraction, so with a threshold of 10 an amount of 9.99 counts
                // as 9 and uses fixed-amount tips, while 10.00 uses percentages.
                isAmountTip = (coreSale.getAmount().intValue() < tipPreDefinedAmount);
                // The form is shown only when the map for this amount has entries; otherwise the
                // empty-map errors are sent and the sale goes on without tips.
                if (((!tipPercentageMap.isEmpty()) && (!isAmountTip)) || ((!tipAmountMap.isEmpty()) && (isAmountTip))) {
                    formEntryState = FormEntryState.AMOUNT;
                    ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN).toString());
                    return true;
                } else {
                    checkTipsEmpty();
                }
            }
        }
        return false;
    }

    /**
     * Clears per-transaction fields, stamps the current date into the helper, then fills device
     * details, EMV type and flow on the sale or refund and starts the card-request timeout.
     */
    private void resetDataAndSetConfiguration() {
        terminal.log(LOG_TAG_INGENICO + " Starting txn ", LogLevel.LEVEL_INFO);

        // isFallback survives only a Restart of a live transaction; a fresh or cancelled one
        // clears it.
        if (!restartingTransaction || transactionState == Plugin.TransactionState.DEFAULT || transactionState == Plugin.TransactionState.CANCELLED) {
            isFallback = false;
        }

        transactionState = Plugin.TransactionState.IN_TRANSACTION;
        saleToBeSubmitted = null;
        doEmvSignature = false;
        askedForPin = false;
        formEntryState = FormEntryState.DEFAULT;
        coreReversal = null;
        saleResponse = null;
        cardRemoved = false;
        restartingTransaction = false;
        // Any timer left from an earlier transaction is stopped before a new one may start below.
        cancelTimeout();
        wasAmountPrompted = false;
        ingenicoHelper.setCurrentDate();

        // Refunds always use the standard flow and only receive the device type.
        if (isRefundEnabled) {
            transactionFlow = TransactionFlow.STANDARD;
            refund.setDeviceType(ingenicoHelper.deviceTypeRequest());
        } else {
            coreSale.setDeviceType(ingenicoHelper.deviceTypeRequest());
            coreSale.setDeviceFirmware(ingenicoHelper.getRBAVersion());
            if (coreSale.getEmvType() == null) {
                coreSale.setEmvType(emvType != null ? emvType : CoreEmvType.STANDARD);
            }
            // Delayed auth overrides the EMV type to QUICK_CHIP and replaces the amount with the
            // initial delayed-auth amount.
            if (isDelayedAuthEnabled()) {
                coreSale.setEmvType(CoreEmvType.QUICK_CHIP);
                coreSale.setAmount(getDelayedAuthInitialAmount());
            }

            transactionFlow = ingenicoHelper.setTransactionFlowSettings(coreSale);

            // A timeout of 0 or polling mode disables the timer. Values under 5000 become 45000:
            // 3000 becomes 45000, while 60000 stays 60000.
            if((coreSale.getCardRequestTimeout() != 0) && !isPollingEnabled()) {
                checkTimeout(coreSale.getCardRequestTimeout() < 5000 ? 45000 : coreSale.getCardRequestTimeout());
            }
        }
    }


    /**
     * Cancels the pending timer task; the field keeps the cancelled Timer until checkTimeout
     * replaces it.
     */
    private void cancelTimeout() {
        if (transactionTimeout != null) {
            transactionTimeout.cancel();
        }
    }

    /**
     * Schedules a single run on a Timer thread after the given delay. Unless cancelled first, by a
     * card read for example, it marks the transaction CANCELLED, resets the device and reports
     * TIMEOUT.
     */
    private void checkTimeout(int timeout) {
        cancelTimeout();
        transactionTimeout = new Timer();
        transactionTimeout.schedule(new TimerTask(){
            public void run() {
                transactionState = Plugin.TransactionState.CANCELLED;
                ingenicoHelper.resetDevice(false, false, 0);
                terminal.sendDeviceError(CoreDeviceError.TIMEOUT);
            }}, timeout);
    }

    /**
     * Returns false, after sending NETWORK_NOT_AVAILABLE and an offline-style decline, when the
     * helper finds no connection.
     */
    private boolean CheckInternet() {
        if (!ingenicoHelper.checkForInternetConnection()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            declineTransaction(true);
            return false;
        }
        return true;
    }

    @Override
    public void onSignatureCompleted(CoreSignature coreSignature) {
        if (transactionState == Plugin.TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }

        if(isDelayedAuthEnabled() && saleToBeSubmitted != null) {
            sendGoingOnlineMessage();
            saleToBeSubmitted.setSignature(coreSignature);
            terminal.sendSaleOnline(saleToBeSubmitted);
            return;
        }

        // The abort applies only to sales that are neither QUICK_CHIP nor TAP; those still go
        // online when the state is no longer IN_TRANSACTION.
        if (!inTxn() && (coreSale != null) && (coreSale.getEmvType() != CoreEmvType.QUICK_CHIP) && (coreSale.getTransactionInputMethod() != CoreTransactionInputMethod.TAP)) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        sendGoingOnlineMessage();
        coreSale.setSignature(coreSignature);
        terminal.sendSaleOnline(coreSale);
    }

    @Override
    public void onSelectApplicationCompleted(int application) {
        if (coreSale != null) {
            int selectedApplication = application;
        }
    }

    @Override
    public void onSaleRetrieved(CoreSaleResponse response) {
        transactionState = Plugin.TransactionState.DEFAULT;
        saleResponse = response;
        sendAuthorizationResponse();
    }
    @Override
    public void onRefundRetrieved(CoreRefundResponse response) {
        refundResponse = response;
        isRefundEnabled = false;
        transactionState = Plugin.TransactionState.DEFAULT;
        terminal.log(LOG_TAG_INGENICO + "OnRefundRetrieved", LogLevel.LEVEL_INFO);
        if (refund.getEncryptedTrackData() != null) {
            if (response.getCode().equals("A")) {
                ingenicoHelper.showMessageForm("Approved");
            } else {
                ingenicoHelper.showMessageForm("Declined");
            }
            terminal.sendUserMessages(CoreMessage.AUTHORIZATION_CONFIRMATION);
            terminal.sendRefundTransactionFinished(response);
            ingenicoHelper.resetDevice(true, false, 2500);
        } else {
            ingenicoHelper.approveTransactionEmv(response.getEmvTags(), response.getCode(), false, refund.getTransactionInputMethod());
        }
    }


    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund) {
        terminal.log(LOG_TAG_INGENICO + "OnRequestUnreferencedRefund ", LogLevel.LEVEL_INFO);
        refund = unreferencedRefund;
        isRefundEnabled = true;
        if (!isPollingEnabled()) {
            if (refund.getTransactionInputMethod() == null) {
                refund.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
            }
            // A failed input-method setup cancels before any state is reset.
            if (!ingenicoHelper.setSupportedInputMethods(refund.getTransactionInputMethod(), true, false)) {
                cancelTransaction();
                return;
            }
            inputMethod = refund.getTransactionInputMethod();
        }
        resetDataAndSetConfiguration();
        startTransaction();
    }

    @Override
    public void onSelectedBluetoothCompleted(int device) {

    }

    @Override
    public void onReversalCompleted(CoreResponse reversal) {
        if (saleResponse != null) {
            saleResponse.setCode("D");
            saleResponse.setDescription(reversal != null && "A".equals(reversal.getCode()) ? "Reversal Completed!" : "Failed Reversal Attempt. Contact Bank!");
            terminal.sendTransactionFinished(saleResponse);
        }
    }

    @Override
    public void startAutoConfig() {
        //Unsupported for Ingenico
    }



    @Override
    public void cancelTransaction() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);
        if (transactionState == Plugin.TransactionState.GOING_ONLINE) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANNOT_BE_CANCELED_AT_THIS_STAGE);
        } else {
            cancelTimeout();
            transactionState = Plugin.TransactionState.CANCELLED;
            ingenicoHelper.resetDevice(false, false, 0);
        }
    }

    @Override
    public void transactionWentOffline() {

        terminal.log("transactionWentOffline", LogLevel.LEVEL_INFO);
        transactionState = Plugin.TransactionState.TRANSACTION_OFFLINE;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                while (ingenicoHelper.iSCardInserted()) {
                    try {
                        terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                        ingenicoHelper.showMessageForm("Remove card");
                        ingenicoHelper.beepOnDemand("0", "1");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
                ingenicoHelper.showMessageForm(customOfflineMessage != null ? customOfflineMessage : "APPROVED OFFLINE");
                ingenicoHelper.resetDevice(true, false, 3500);
                this.cancel();
            }
        }, 100);
    }

    @Override
    public void onErrorPerm() {
        transactionState = Plugin.TransactionState.DEFAULT;
        if (coreSale == null) {
            if (isRefundEnabled) {
                declineTransaction(false);
            }
        } else if (!coreSale.isDelayedAuthEnabled()) {
            declineTransaction(false);
        } else {
            ingenicoHelper.resetDevice(false, false, 0);
        }
    }

    /**
     * EMV sales in the standard flow and EMV tap sales are declined through the helper, which
     * talks to the card. Other sales show Declined, reset and drop coreSale. Refunds go through
     * the EMV decline and are then cleared.
     */
    private void declineTransaction(boolean offlineDecline) {
        transactionState = Plugin.TransactionState.DEFAULT;
        if (coreSale != null) {
            if ((coreSale instanceof CoreSaleEmv && (transactionFlow == TransactionFlow.STANDARD)) || (coreSale instanceof CoreSaleEmv && coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {
                ingenicoHelper.declineTransactionEmv(offlineDecline);
            } else {
                ingenicoHelper.showMessageForm("Declined");
                ingenicoHelper.resetDevice(true, true, 2000);
                coreSale = null;
            }
        } else if (isRefundEnabled && refund != null) {
            ingenicoHelper.declineTransactionEmv(offlineDecline);
            ingenicoHelper.resetDevice(true, true, 2000);
            refund = null;
            isRefundEnabled = false;
        }

    }

    @Override
    public void stop() {
        terminal.log("cancelTransaction", LogLevel.LEVEL_INFO);
        ingenicoHelper.resetDevice(false, false, 0);
        transactionState = Plugin.TransactionState.DEFAULT;
        try {
            if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.CONNECTED)) {
                RBA_API.Disconnect();
                terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            }
        } catch (Exception ex) {
            terminal.log(LOG_TAG_INGENICO + "Shutdown", LogLevel.LEVEL_ERROR);
        }
    }
    @Override
    public void deviceInfo() {
        // Reads the device details through the helper on every call.
        terminal.sendDeviceInfo(ingenicoHelper.getDeviceInfo());
    }

    @Override
    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {

    }

    /**
     * Opens a serial connection on the given port. Outside Windows the name gets a "/dev/" prefix,
     * and a missing os.name property leaves it unchanged. A connect failure starts the helper's
     * reconnect loop with the inherited attempt count and interval.
     */
    protected void connect(String comPort) {
        try {
            if (!System.getProperty("os.name").startsWith("Windows")) {
                comPort = "/dev/" + comPort;
            }
        } catch (Exception e) {
        }

        ERROR_ID connectResult;
        terminal.log("Setting COM Settings", LogLevel.LEVEL_INFO);
        Comm_Settings commSettings = new Comm_Settings();

        terminal.log("Setting Communication Timeouts...", LogLevel.LEVEL_INFO);
        ERROR_ID timeoutResult;

        Comm_Timeout comm_time_outs = new Comm_Timeout();
        // Connect, receive and send timeouts are each set to 3000; a failure to apply them is
        // logged and connecting continues.
        comm_time_outs.connectTimeOut = Integer.parseInt("3000");
        comm_time_outs.receiveTimeOut = Integer.parseInt("3000");
        comm_time_outs.sendTimeOut = Integer.parseInt("3000");

        timeoutResult = RBA_API.SetCommTimeouts(comm_time_outs);
        if (timeoutResult != ERROR_ID.RESULT_SUCCESS) {
            terminal.log("Failed to Set Communication Timeouts with Error = " + timeoutResult, LogLevel.LEVEL_ERROR);
        } else {
            terminal.log("Successfully Set Communication Timeouts", LogLevel.LEVEL_INFO);
        }

        terminal.log("Connecting Over Serial using COM Port " + comPort, LogLevel.LEVEL_INFO);
        commSettings = new Comm_Settings();
        commSettings.Interface_id = 1;                        // 1 = serial
        commSettings.Com_Port = comPort;
        commSettings.AutoDetect =   0;                      // 0 = manual                   1 = Auto detect
        // Fixed serial framing of 115200 baud, 8 data bits, no parity, 1 stop bit and no flow
        // control; no other rates are tried.
        commSettings.BaudRate   = 115200;
        commSettings.DataBits   =   8;                        // 8 bits
        commSettings.FlowControl = 0;                       // 1 = use RTS/CTS flow control 0 = no flow control
        commSettings.StopBits   =   1;                      // 1 stop bit
        commSettings.Parity     = 0;                       // 0 = no parity                1 = odd                 2 = even      3= mark       4 = space
        terminal.log("Connecting...", LogLevel.LEVEL_INFO);
        connectResult = RBA_API.Connect(commSettings);
        // Device setup is not done here but in ConnectedCallBack, the connected handler registered
        // in init.
        if (connectResult == ERROR_ID.RESULT_SUCCESS) {
            terminal.log("Successfull y Connected to Device", LogLevel.LEVEL_INFO);
        } else if (connectResult == ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED) {
            terminal.log("Already Connected!", LogLevel.LEVEL_INFO);
        } else {
            terminal.log("Failed to Connect with Error = " + connectResult, LogLevel.LEVEL_ERROR);
            terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
        }
    }


    @Override
    public void ConnectedCallBack() {
        terminal.log("ConnectedCallBack", LogLevel.LEVEL_INFO);
        ingenicoHelper.setConfiguration();
        ingenicoHelper.setSupportedInputMethods(inputMethod, false, true);

        if (emvType == CoreEmvType.QUICK_CHIP) {
            ingenicoHelper.enableConfirmAmount(false);
        }
        ingenicoHelper.resetDevice(false, false, 0);
        ingenicoHelper.setBeepVolume("100");
        sendDeviceConnected();
    }

    @Override
    public void DisconnectedCallBack() {
        terminal.log("DisconnectedCallBack", LogLevel.LEVEL_INFO);
        if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.DISCONNECTED)) {
            terminal.sendDeviceDisconnected(DeviceEnum.INGENICO);
            ingenicoHelper.reconnect(reconnectionAttempts, reconnectionInterval);
        }
    }

    @Override
    public void Log(String message) {
    }

    private void sendDeviceConnected() {
        // The event carries both the device details and the device enum under fixed keys.
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("deviceInfo", ingenicoHelper.getDeviceInfo());
        eventData.put("device", DeviceEnum.INGENICO);
        terminal.sendDeviceConnected(eventData);
    }

    /**
     * Runs "ls /dev", waits for it to exit, then returns the first line containing any of the
     * listed substrings; when none matches, readLine has returned null and null is returned.
     */
    private String getPorts() throws IOException, InterruptedException {
        terminal.log("Getting Available Ports for Mac OS or Linux", LogLevel.LEVEL_INFO);
        String s;
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec("ls /dev");
        p.waitFor();

        InputStream is = p.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        while ((s = reader.readLine()) != null) {
            if (s.contains("tty.usb") || s.contains("tty.iSMP") || s.contains("tty.iCM") || s.contains("tty.iWL") || s.contains("tty.Ingenico") || s.contains("Q-") || s.contains("ttyACM0")) {
                terminal.log("Ingenico Port Available = " + s, LogLevel.LEVEL_INFO);                return s;
            }
        }
        is.close();
        return s;
    }

    /**
     * Refunds set type and amount and request a card read. Sales not polling start an on-demand
     * read. When polling, a pending swipe resumes at the service-code check, and otherwise an EMV
     * initiation starts unless the last card source was "E".
     */
    private void startTransaction() {
        terminal.log("Open (01) Message", LogLevel.LEVEL_INFO);
        transactionState = Plugin.TransactionState.IN_TRANSACTION;

        if (isRefundEnabled) {
            setTransactionTypeAndAmount();
            ingenicoHelper.cardReadRequest();
        } else {
            if (!isPollingEnabled()) {
                ingenicoHelper.onDemandTransaction(coreSale);
                initiateTransactionIfInserted();
            } else if (isPollingEnabled() && msrTransactionPolling) {
                msrTransactionPolling = false;
                checkServiceCode(msrTrack3Data);
            } else if(!cardReadCardSource.equals("E")) {
                ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
            }
        }
    }

    /**
     * Runs only for device types starting with the prefix tested here: a card already in the
     * reader starts EMV initiation at once, with source "E" so that later steps do not start a
     * second initiation.
     */
    private void initiateTransactionIfInserted() {
        boolean isCardInserted = ingenicoHelper.iSCardInserted();
        if (ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285") && isCardInserted) {
            cancelTimeout();
            msrTrack3Data = "";
            cardReadCardSource = "E";
            transactionState = Plugin.TransactionState.IN_TRANSACTION;
            terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);
            msrTransactionPolling = false;
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
            ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
        }
    }

    /**
     * Refund amounts are sent in minor units as an integer string: 12.34 becomes "1234", and
     * toBigInteger drops any further fraction, so 12.345 also becomes "1234".
     */
    private void setTransactionTypeAndAmount() {
        if (isRefundEnabled) {
            ingenicoHelper.setTransactionType(false);
            final String amount = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.setAmount(null, amount);
        } else {
            ingenicoHelper.setTransactionType(true);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    /**
     * Called after the EMV preparation response. A refund uses its amount in minor units; a
     * missing sale cancels the transaction.
     */
    private void setPaymentType() {
        if (isRefundEnabled) {
            final String amount = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            ingenicoHelper.selectPaymentType(null, amount);
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(null, amount);
        } else {
            if (coreSale == null) {
                cancelTransaction();
                return;
            }
            ingenicoHelper.selectPaymentType(coreSale, "");
            terminal.sendUserMessages(CoreMessage.PAYMENT_TYPE_SET);
            ingenicoHelper.setAmount(coreSale, "");
        }
    }

    /**
     * Needs saleResponse for the reference; a second call is ignored while coreReversal is still
     * set.
     */
    void doReversal() {
        if (coreReversal != null) {
            return;
        }
        terminal.sendUserMessages(CoreMessage.REVERSAL_ATTEMPTING);
        coreReversal = new CoreReversal("INGENICO_RBA", saleResponse.getUniqueRef());
        terminal.sendTransactionReversal(coreReversal);
    }

    /**
     * Decides the next step after a card read. Refunds check the service code or start EMV.
     * Polling without delayed auth asks the terminal for the amount, with polling plus delayed
     * auth building a sale from the initial amount. Otherwise swipes check the service code and
     * chips start EMV unless the source was "E".
     */
    private void checkAmountRequestRequired(boolean emv) {
        terminal.log(LOG_TAG_INGENICO + " CheckAmountRequestRequired", LogLevel.LEVEL_INFO);
        if (isRefundEnabled) {
            if (!emv) {
                checkServiceCode(msrTrack3Data);
            } else {
                ingenicoHelper.transactionInitiationOnDemand(null, transactionFlow, refund);
            }
        } else if (isPollingEnabled() && !isDelayedAuthEnabled()) {
            if (!emv) {
                // Marks the swipe so that startTransaction, after the amount arrives, resumes with
                // the stored track data.
                msrTransactionPolling = true;
            }
            terminal.sendOnRequestAmount(new CoreSale());
        } else if (isPollingEnabled() && isDelayedAuthEnabled()) {
            coreSale = new CoreSale();
            coreSale.setAmount(getDelayedAuthInitialAmount());
            if (!doTip()) {
                startTransaction();
            }
        } else if (!emv) {
            checkServiceCode(msrTrack3Data);
        } else if (!isPollingEnabled() && !cardReadCardSource.equals("E")) {
            ingenicoHelper.transactionInitiationOnDemand(coreSale, transactionFlow, null);
        }
    }

    @Override
    public void PinPadMessageCallBack(MESSAGE_ID msgID) {
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);
        terminal.log("******************************* Callback is " + msgID.toString() + "*******************************", LogLevel.LEVEL_INFO);
        terminal.log("*********************************************************************************************", LogLevel.LEVEL_INFO);

        switch (msgID) {
            case M00_OFFLINE: {
                //This callback happens when the display returns to the main screen after setting a custom message

                if(customMessagesCyclicBarrier != null && customMessagesCyclicBarrier.getNumberWaiting() == 1) {
                    try {
                        customMessagesCyclicBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        terminal.log(LOG_TAG_INGENICO + " Error occurred when attempting to release customMessagesCyclicBarrier: " + e.getMessage(), LogLevel.LEVEL_ERROR);
                    }
                }

                break;
            }

            // Reports the cancel, then resets the device to end the transaction.
            case M10_HARD_RESET: {
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                //will trigger a reset which will cancel the transaction
                ingenicoHelper.resetDevice(false, false, 0);
                break;
            }
            case M09_SET_ALLOWED_PAYMENT: {
                parse_M09_SET_ALLOWED_PAYMENT();
                break;
            }
            case M50_AUTHORIZATION: {
                break;
            }
            case M23_CARD_READ: {
                cardReadResult(false);
                break;
            }
            case M87_E2EE_CARD_READ: {
                cardReadResult(true);
                break;
            }
            case M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE: {
                // Parses extra tags and the contactless flag through a one-element array used as
                // an out-parameter, clears SDK parameters, then sets payment type and amount.
                if (transactionState == Plugin.TransactionState.CANCELLED) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    return;
                }
                extraTags = new HashMap<>();
                boolean isContactless[] = new boolean[1];
                ingenicoDataParser.parseEmvTagsPreparationResponse(extraTags, isContactless);
                isContactlessTransaction = isContactless[0];

                terminal.log(LOG_TAG_INGENICO + "  ****************************************************************", LogLevel.LEVEL_INFO);
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
                setPaymentType();
                break;
            }
            case M16_CONTACTLESS_MODE: {
                break;
            }
            case M19_BIN_LOOKUP: {
                break;
            }
            case M20_SIGNATURE: {
                getSignatureData();
                break;
            }
            case M21_NUMERIC_INPUT: {
                // Custom tip entry typed in minor units: "250" becomes 2.50. An empty entry
                // reports CUSTOM_TIP_ERROR; in every case, including an exception, the card read
                // then starts.
                try {
                    String data = RBA_API.GetParam(PARAMETER_ID.P21_RES_INPUT_DATA);
                    if (!data.equals("")) {
                        BigDecimal amount = BigDecimal.valueOf(Double.parseDouble(data) / 100.0).setScale(2, RoundingMode.HALF_EVEN);
                        coreSale.addTipWithAmount(amount);
                    } else {
                        terminal.log(LOG_TAG_INGENICO + "   Custom tip error", LogLevel.LEVEL_INFO);
                        terminal.sendDeviceError(CoreDeviceError.CUSTOM_TIP_ERROR);
                    }
                    startTransaction();
                } catch (Exception e) {
                    terminal.log("Couldn't add custom tip " + e.getMessage(), LogLevel.LEVEL_INFO);
                    startTransaction();
                }
                break;
            }
            case M27_ALPHA_INPUT: {
                break;
            }
            case M33_00_EMV_TRANSACTION_INITIATION: {
                break;
            }
            case M33_01_EMV_STATUS: {
                break;
            }
            case M33_05_EMV_AUTHORIZATION_CONFIRMATION: {
                
                // After transactionWentOffline the confirmation is ignored and the state becomes
                // CANCELLED.
                if (transactionState == Plugin.TransactionState.TRANSACTION_OFFLINE) {
                    transactionState = Plugin.TransactionState.CANCELLED;
                    return;
                } else if (transactionState == Plugin.TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }
                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_DECISION);
                // The remove-card prompt is sent before parsing so the cardholder sees it while
                // the response is processed.
                ingenicoHelper.sendRemoveCard(coreSale, transactionFlow);

                boolean[] cardRemovedObj = new boolean[1];
                boolean[] isFallbackObj = new boolean[1];
                // The parse writes card-removed and fallback results into one-element arrays,
                // which are copied back into the fields below.
                ingenicoDataParser.parseEmvTagsAuthConfirmation(saleResponse, transactionFlow, cardRemovedObj, isFallbackObj, coreSale, refundResponse);

                cardRemoved = cardRemovedObj[0];
                isFallback = isFallbackObj[0];

                terminal.log(LOG_TAG_INGENICO + " ****************************************************************", LogLevel.LEVEL_INFO);
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
                break;
            }
            case M33_06_EMV_TERMINATE: {
                break;
            }
            case M33_03_EMV_AUTHORIZATION_REQUEST: {
                // Builds the TLV string for the host from the parser plus the extra tags from
                // preparation, fills name, masked PAN and expiry, then picks refund, quick chip,
                // delayed auth or the direct online path.
                if (transactionState == Plugin.TransactionState.CANCELLED) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    return;
                }

                terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);
                String tlvString = "";
                
                // In refund mode coreSale is set to null so the parser and later steps work on the
                // refund.
                if (!isRefundEnabled) {
                    coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                } else {
                    coreSale = null;
                }

                boolean[] emvSign = new boolean[1];
                tlvString = ingenicoDataParser.parseEmvTagsAuthRequest(emvSign, tlvString, coreSale, refund);
                // A null result means the parser stopped the transaction, so nothing is sent.
                if(tlvString == null) {
                    return;
                }
                doEmvSignature = emvSign[0];


                // Each extra tag is appended with its length in bytes, half the hex length: "4A6F"
                // has length 2. Tag 5F20 also sets the cardholder name, and 5F24 in quick chip is
                // checked for expiry, ending the request when the card has expired.
                for (Map.Entry<String, String> entry : extraTags.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key.equals("5F20") && coreSale != null) {
                        coreSale.setCardHolderName(CoreUtil.fromHexString(value));
                    } else if (key.equals("5F24") && transactionFlow == TransactionFlow.QUICK_CHIP) {
                        if (isCardAlreadyExpired(value)) {
                            return;
                        }
                    }
                    tlvString = ingenicoHelper.appendTLV(tlvString, key, value.length() / 2, value);
                }

                try {
                    // The masking keeps the first six and last four characters and puts exactly
                    // eight asterisks between them: "1234567890123456" becomes
                    // "123456********3456". Any exception, including a null coreSale during
                    // refunds, is ignored.
                    coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000401").replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
                    changeExpiryDateFormat(ingenicoHelper.getVariable_29("000403"));
                } catch (Exception e) {
                }
                terminal.log(LOG_TAG_INGENICO + "  ****************************************************************", LogLevel.LEVEL_INFO);
                RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

                // The host always gets a name tag; without 5F20 the hex of "Not Available" is
                // appended.
                if (!tlvString.contains("5F20")) {
                    String name = CoreUtil.convertAsciiToHex("Not Available");
                    tlvString = ingenicoHelper.appendTLV(tlvString, "5F20", name.length() / 2, name);
                    if (coreSale != null) {
                        coreSale.setCardHolderName("Not Available");
                    }
                }
                // Checked again because a cancel can arrive while the TLV string is being built.
                if (transactionState == Plugin.TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    return;
                }

                if (isRefundEnabled) {
                    refund.setTlvString(tlvString);
                    // A refund without a reason gets the placeholder "reason".
                    if (refund.getReason() == null) {
                        refund.setReason("reason");
                    }
                    doEmvTransaction();
                } else {
                    ((CoreSaleEmv) coreSale).setTlvString(tlvString);
                     // Quick chip with a contact card continues through the helper; delayed auth
                     // asks the terminal for the amount; otherwise the sale goes to signature
                     // capture or online.
                     if (transactionFlow == TransactionFlow.QUICK_CHIP  && !isContactlessTransaction) {
                        ingenicoHelper.doQuickChip();
                    } else if (isDelayedAuthEnabled()) {
                        doDelayedAuth();
                    } else {
                        doEmvTransaction();
                    }

                }

                break;
            }
            case M33_07_EMV_TERMINAL_CAPABILITIES: {
                break;
            }
            case M41_CARD_READ: {
                break;
            }
            case M58_DISCOVER_DEVICES: {
                break;
            }
            case M95_BARCODE_GET: {
                break;
            }
            case M24_FORM_ENTRY: {
                // Amount confirmation for a sale passed to submitAmount: C sends it, or a
                // voucher's plain data, and D resets with a decline message.
                if (saleToBeSubmitted != null) {
                    if (transactionState == Plugin.TransactionState.CANCELLED) {
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                        ingenicoHelper.resetDevice(false, false, 0);
                        return;
                    }

                    String keyID = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (keyID) {
                        case "C":
                            terminal.log(LOG_TAG_INGENICO + "   DELAYED_AUTH_AMOUNT_CONFIRMED", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_CONFIRMED);
                            if (saleToBeSubmitted.isGiftCard()) {
                               sendGiftCardPlainData(giftCardPlainData);
                            } else {
                                submitSale(saleToBeSubmitted);
                            }
                            break;
                        case "D":
                            terminal.log(LOG_TAG_INGENICO + "   DELAYED_AUTH_AMOUNT_DECLINED", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.DELAYED_AUTH_AMOUNT_DECLINED);
                            ingenicoHelper.resetDevice(true, false, 2000);
                            break;
                        default:
                            terminal.log(LOG_TAG_INGENICO + "   FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                            ingenicoHelper.resetDevice(true, false, 2000);
                            break;
                    }
                    break;
                } else if(isCustomDisplayMessageConfirmation){
                    String keyID = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                    switch (keyID) {
                        case "Y":
                            isCustomDisplayMessageConfirmation = false;
                            terminal.setButtonPressed(Button.ENTER);
                            break;
                        case "N":
                            isCustomDisplayMessageConfirmation = false;
                            terminal.setButtonPressed(Button.CANCEL);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                if (transactionState == Plugin.TransactionState.CANCELLED) {
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                    ingenicoHelper.resetDevice(false, false, 0);
                    return;
                }

                // Tip and amount forms: A and B choose tips 3 and 2 and start the card read; C and
                // D depend on formEntryState.
                String keyID = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
                switch (keyID) {
                    case "A":
                        addTip(3);
                        startTransaction();
                        break;
                    case "B":
                        addTip(2);
                        startTransaction();
                        break;
                    case "C":
                        // C in AMOUNT moves to the tip question; in MSR_AMOUNT it authorizes the
                        // stored swipe; in ASK_TIP it shows the choices for this amount; in
                        // DISPLAY_TIP it chooses tip 1.
                        if (formEntryState == FormEntryState.AMOUNT) {
                            wasAmountPrompted = true;
                            formEntryState = FormEntryState.ASK_TIP;
                            ingenicoHelper.askForTip();
                            break;
                        } else if (formEntryState == FormEntryState.MSR_AMOUNT) {
                            formEntryState = FormEntryState.DEFAULT;
                            ingenicoHelper.showMessageForm("Processing");
                            doMsrAuthorization(msrTrack3Data, cardReadCardSource);
                            break;
                        } else {
                            boolean isAmountTip = (coreSale.getAmount().intValue() < tipPreDefinedAmount);
                            try {
                                if (formEntryState == FormEntryState.ASK_TIP) {

                                    if ((!tipPercentageMap.isEmpty()) && (!isAmountTip)) {
                                        formEntryState = FormEntryState.DISPLAY_TIP;
                                        ingenicoHelper.doTip(tipPercentageMap);
                                        break;
                                    } else if ((!tipAmountMap.isEmpty()) && (isAmountTip)) {
                                        formEntryState = FormEntryState.DISPLAY_TIP;
                                        ingenicoHelper.doTip(tipAmountMap);
                                        break;
                                    } else {
                                        terminal.sendDeviceError(CoreDeviceError.TIPS_NOT_ENABLED_ON_THE_SERVER);
                                        break;
                                    }
                                } else {
                                    addTip(1);
                                    startTransaction();
                                }
                            } catch (Exception e) {
                                terminal.log(LOG_TAG_INGENICO + "   Exception displaying tips" + e.getMessage(), LogLevel.LEVEL_INFO);
                                startTransaction();
                                break;
                            }
                            break;
                        }
                    case "D":
                        // D declines the amount in AMOUNT or MSR_AMOUNT, skips tips in ASK_TIP,
                        // and in DISPLAY_TIP opens custom tip entry, whose value returns as M21.
                        if (formEntryState == FormEntryState.AMOUNT || formEntryState == FormEntryState.MSR_AMOUNT) {
                            terminal.log(LOG_TAG_INGENICO + "   AMOUNT_DECLINED", LogLevel.LEVEL_INFO);
                            terminal.sendDeviceError(CoreDeviceError.AMOUNT_DECLINED);
                            ingenicoHelper.resetDevice(true, false, 2000);
                        } else if (formEntryState == FormEntryState.ASK_TIP) {
                            formEntryState = FormEntryState.DEFAULT;
                            startTransaction();
                        } else {
                            ingenicoHelper.doCustomTip();
                        }
                        break;
                    default:
                        terminal.log(LOG_TAG_INGENICO + "   FORM ENTRY ERROR", LogLevel.LEVEL_INFO);
                        terminal.sendDeviceError(CoreDeviceError.FORM_ERROR);
                        ingenicoHelper.resetDevice(true, false, 2000);
                        break;
                }
                // Logged after every key handled in this branch, not only when nothing was
                // entered.
                terminal.log(LOG_TAG_INGENICO + "   M24_FORM_ENTRY empty", LogLevel.LEVEL_INFO);
                break;
            }
            case M31_PIN_ENTRY: {
                try {
                    // The PIN data ends with a 20-character KSN stored as tag C1, and the rest
                    // goes in tag 99: 36 characters give 16 for 99 and 20 for C1. Old 99 and C1
                    // tags are removed first so re-entry replaces them, then the sale is sent
                    // again. Empty data resets the device.
                    RBA_API.GetParam(PARAMETER_ID.P31_RES_STATUS);
                    String asciiPinData = RBA_API.GetParam(PARAMETER_ID.P31_RES_PIN_DATA);
                    if (!asciiPinData.equals("")) {
                        String pinKsn = asciiPinData.substring(asciiPinData.length() - 20, asciiPinData.length());
                        String tag99 = asciiPinData.substring(0, asciiPinData.length() - 20);
                        String tlvString = ((CoreSaleEmv) coreSale).getTlvString();
                        ArrayList<CoreUtil.TLVParser.TLV> allTags = CoreUtil.TLVParser.parse(tlvString);
                        String newTlv = "";
                        for (CoreUtil.TLVParser.TLV tag : allTags) {
                            if (!tag.tag.equals("99") && !tag.tag.toUpperCase().equals("C1")) {
                                newTlv = ingenicoHelper.appendTLV(newTlv, tag.tag, tag.value.length() / 2, tag.value);
                            }
                        }
                        newTlv = ingenicoHelper.appendTLV(newTlv, "99", tag99.length() / 2, tag99);
                        newTlv = ingenicoHelper.appendTLV(newTlv, "C1", pinKsn.length() / 2, pinKsn);
                        ((CoreSaleEmv) coreSale).setTlvString(newTlv);
                        doEmvTransaction();
                    } else {
                        ingenicoHelper.resetDevice(true, false, 2500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            default: {
                terminal.log("***************************** Callback Not Implemented *****************************", LogLevel.LEVEL_INFO);
                break;
            }
        }
    }

    /**
     * Handles a card-read result; onGuard selects the P87 parameter set instead of P23. The
     * card-request timer stops here, so a read that arrives in time is not cancelled by the
     * timeout.
     */
    private void cardReadResult(boolean onGuard) {
        ingenicoHelper.disableLightColor();
        cancelTimeout();
        if (transactionState == Plugin.TransactionState.CANCELLED) {
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        cardReadCardSource = RBA_API.GetParam(onGuard ? PARAMETER_ID.P87_RES_CARD_SOURCE : PARAMETER_ID.P23_RES_CARD_SOURCE);
        // An empty or "?" source with a card still inserted on an encrypted read leads to fallback
        // after removal; otherwise CARD_SOURCE_EMPTY is sent and the device resets.
        if (cardReadCardSource == null || cardReadCardSource.isEmpty() || cardReadCardSource.equals("?")) {
            if (onGuard && ingenicoHelper.iSCardInserted()) {
                terminal.log("Ingenico:  Fallback to MSR ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                isFallback = true;
                restartTransactionAfterCardRemoved();
            } else {
                terminal.log("Input method not supported. Make sure to enable it during initDevice. Card source empty. ", LogLevel.LEVEL_INFO);
                terminal.sendDeviceError(CoreDeviceError.CARD_SOURCE_EMPTY);
                ingenicoHelper.resetDevice(false, false, 0);
            }
            return;
        }

        msrTrack3Data = "";
        transactionState = Plugin.TransactionState.IN_TRANSACTION;
        terminal.log("Card detected on demand - card source " + cardReadCardSource, LogLevel.LEVEL_INFO);
        // Sources "S" and "E" go the EMV route; "E" is reported as a tap.
        if (cardReadCardSource.equals("S") || cardReadCardSource.equals("E")) {
            msrTransactionPolling = false;
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted/ tapped", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(cardReadCardSource.equals("E") ? CoreMessage.TAP_CARD_DETECTED : CoreMessage.CARD_DETECTED);
            checkAmountRequestRequired(true);
        } else {
            // For P23 reads track 3 is tried first and then track 2; for P87 the same card-data
            // parameter is read both times.
            msrTrack3Data = RBA_API.GetParam(onGuard ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK3);
            if ((msrTrack3Data == null || msrTrack3Data.isEmpty())) {
                msrTrack3Data = RBA_API.GetParam(onGuard ? PARAMETER_ID.P87_RES_CARD_DATA : PARAMETER_ID.P23_RES_TRACK2);
            }
            if (msrTrack3Data == null || msrTrack3Data.isEmpty()) {
                // Source "C" with no data while not polling restarts the read as swipe-or-insert;
                // any other empty read cancels.
                if (cardReadCardSource.equals("C") && !isPollingEnabled()) {
                    ingenicoHelper.resetDevice(false, false, 0);
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                    ingenicoHelper.setInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                    coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                    Restart();
                    return;
                }
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED_DATA_EMPTY);
                cancelTransaction();
                return;
            }
            ingenicoHelper.showMessageForm("Processing");
            // While polling the amount is requested first and the swipe resumes later; otherwise
            // the service-code check runs at once.
            if (isPollingEnabled()) {
                msrTransactionPolling = true;
                checkAmountRequestRequired(false);
            } else {
                checkServiceCode(msrTrack3Data);
            }
        }
    }

    /**
     * Index 1 to 3. Amounts below the threshold take the fixed-amount tip. Otherwise, with no
     * custom tips the percentage tip object is set, and with custom tips the tip is computed by
     * CoreUtil.calcTip and added as an amount. A missing index gives null from the map, and any
     * exception is only logged.
     */
    void addTip(int tipIndex) {
        try {
            terminal.log("Adding tip", LogLevel.LEVEL_INFO);
            if (coreSale.getAmount().intValue() < tipPreDefinedAmount) {
                coreSale.setTip(tipAmountMap.get(tipIndex));
            } else if (customTips == null) {
                coreSale.setTip(tipPercentageMap.get(tipIndex));
            } else {
                CoreTip tipPercent = tipPercentageMap.get(tipIndex);
                double tipPercentAmount = CoreUtil.calcTip(coreSale.getAmount(), tipPercent.getPercentage(), tipPercent.getTipType().toString(), terminal.getCurrency());
                coreSale.addTipWithAmount(new BigDecimal(tipPercentAmount));
            }
        } catch (Exception e) {
            terminal.log("Exception aAdding tip", LogLevel.LEVEL_INFO);
        }
    }

    /**
     * Signature-required sales go to capture first, and the rest go online; "Processing" is shown
     * in both cases.
     */
    void submitSale(CoreSale sale) {
        if (sale.isSignatureRequired()) {
            terminal.sendSignatureRequired(sale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(sale);
        }
        ingenicoHelper.showMessageForm("Processing");
    }

    /**
     * Turns the first four characters from one two-digit pair order into the other: "2512" and
     * "251231" both become "1225". Input shorter than four characters is ignored; the result goes
     * to the refund or the sale.
     */
    private void changeExpiryDateFormat(String expiryDate) {
        try {
            if ((!CoreUtil.isNullOrEmpty(expiryDate)) && expiryDate.length() >= 4) {
                expiryDate = expiryDate.substring(0, 4);
                expiryDate = expiryDate.substring(2, 4) + expiryDate.substring(0, 2);
                if (isRefundEnabled) {
                    refund.setExpiryDate(expiryDate);
                } else {
                    coreSale.setExpiryDate(expiryDate);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With delayed auth this blocks, polling every 500 ms until the card is out and repeating the
     * prompt and beep every fourth pass (counter 4 to 0), then sends the sale. Otherwise it
     * prompts once if a card is inserted and schedules a check.
     */
    public void waitForCardHolderToRemoveCardAfterQuickChip() {
        ingenicoHelper.showMessageForm("Please remove card");
        if(isDelayedAuthEnabled()){
            boolean isCardRemoved = false;
            int sleepCounter = 0;
            while (!isCardRemoved) {
                if (ingenicoHelper.iSCardRemoved()) {
                    isCardRemoved = true;
                    ingenicoHelper.showMessageForm("Processing");
                }
                else {
                    if (sleepCounter == 0) {
                        terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                        ingenicoHelper.beepOnDemand("0", "1");
                        sleepCounter = 4;
                    }
                }
                try {
                    Thread.sleep(500);
                    sleepCounter--;
                } catch (Exception e) {
                }
            }
            sendQuickChipOnline();
        } else if (ingenicoHelper.iSCardInserted()) {
            terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
            ingenicoHelper.beepOnDemand("0", "1");
            checkCardStatus();
        }
    }

    /**
     * Without delayed auth the amount is pushed to the device and the sale goes online; with it,
     * the signature decision is stored and an amount request is sent.
     */
    public void sendQuickChipOnline() {
        if (transactionState == Plugin.TransactionState.CANCELLED) {
            ingenicoHelper.resetDevice(false, false, 0);
            return;
        }
        if (!isDelayedAuthEnabled()) {
            ingenicoHelper.setAmount(coreSale, "");
            doEmvTransaction();
        } else {
            coreSale.setSignatureRequired(doEmvSignature);
            doDelayedAuth();
        }
    }

    /**
     * One-shot check 5 seconds later that shows "Processing" only if the card is out and the sale
     * is still going online.
     */
    public void checkCardStatus() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (ingenicoHelper.iSCardRemoved() && transactionState == Plugin.TransactionState.GOING_ONLINE) {
                    ingenicoHelper.showMessageForm("Processing");
                }
                this.cancel();
            }
        }, 5000);
    }


    /**
     * Zeroes the amount and sends the sale as an amount request; the real amount comes back
     * through submitAmount.
     */
    void doDelayedAuth() {
        terminal.log(LOG_TAG_INGENICO + " DELAYED AUTH SENDING SALE ", LogLevel.LEVEL_INFO);
        coreSale.setDelayedAuthEnabled(true);
        coreSale.setAmount(new BigDecimal(0));
        terminal.sendOnRequestAmount(coreSale);
    }

    /**
     * Refunds always go online; sales needing a signature go to capture only when not polling;
     * everything else goes online.
     */
    private void doEmvTransaction() {
        if (isRefundEnabled) {
            sendGoingOnlineMessage();
            terminal.sendUnreferencedRefundByPlugin(refund);
        } else if (doEmvSignature && !isPollingEnabled()) {
            terminal.sendSignatureRequired(coreSale);
        } else {
            sendGoingOnlineMessage();
            terminal.sendSaleOnline(coreSale);
        }
    }

    /**
     * Parses the swipe data by encryption type, marks the sale as a tap when a PIN block exists or
     * the source is "C", then routes to keyed, refund, gift-card, unsupported-contactless or MSR
     * sending.
     */
    private void doMsrAuthorization(String data, String cardSource) {
        terminal.sendUserMessages(CoreMessage.AUTHORIZATION_REQUEST);
        HashMap<String, String> parsedData = new HashMap<>();

        IngenicoHelper.IngenicoEncryptionType encryptionType = ingenicoHelper.GetEncryptionType();
        if (encryptionType == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
            parsedData = ingenicoDataParser.parseDUKPTData(data);
        } else {
            parsedData = ingenicoDataParser.parseOnGuardData(data, cardSource);
        }

        String pinBlock = RBA_API.GetParam(PARAMETER_ID.P50_REQ_PIN_ENCRYPTED_BLOCK);
        boolean signature = true;
        boolean isCtlessMsr = false;
        if (coreSale != null) {
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
        }
        if (!pinBlock.equals("") || (cardSource != null && cardSource.equals("C"))) {
            signature = false;
            isCtlessMsr = true;
            if (coreSale != null) {
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
            }
        }

        // Empty parse results report SWIPE_FAILED and cancel before any routing.
        if (parsedData == null || parsedData.size() == 0) {
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
            return;
        }
        if (transactionState == Plugin.TransactionState.CANCELLED) {
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
            return;
        }
        try {
            // Sources "T" and "H" are treated as keyed entry.
            if (cardSource.equals("T") || (cardSource.equals("H"))) {
                SendManualEntryTransaction(parsedData, encryptionType);
                return;
            }
            if  (isRefundEnabled) {
                SendMSRTransaction(parsedData, signature, encryptionType, isCtlessMsr);
                return;
            }
            // The account number used for the BIN lookup comes from a helper variable under DUKPT
            // and from the parsed first six otherwise.
            String accountNumber  = encryptionType == IngenicoHelper.IngenicoEncryptionType.DUKPT ? ingenicoHelper.getVariable_29("000398") : parsedData.get("firstSix");
            String paymentType = CoreUtil.cardTypeBasedOnBin(accountNumber);
            if (cardSource.equals("C") && paymentType.equals("VISA")) {
                contactlessNotSupportedRestart();
            } else if (paymentType.equals("VOUCHER")) {
                SendGiftCardTransaction(parsedData);
            } else {
                SendMSRTransaction(parsedData, signature, encryptionType, isCtlessMsr);
            }
        } catch (Exception e) {
            terminal.log("Exception " + e.getMessage(), LogLevel.LEVEL_ERROR);
            terminal.sendDeviceError(cardSource.equals("T") ? CoreDeviceError.MANUAL_ENTRY_FAILED : CoreDeviceError.SWIPE_FAILED);
            cancelTransaction();
        }
    }

    /**
     * Shows the error, then after 2 seconds on a Timer thread resets and restarts the card read.
     */
    private void contactlessNotSupportedRestart() {
        terminal.sendDeviceError(CoreDeviceError.MSD_VISA_CONTACTLESS_NOT_SUPPORTED);
        ingenicoHelper.showMessageForm("MSD NOT SUPPORTED");
        new Timer().schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     ingenicoHelper.resetDevice(false, false, 0);
                                     terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
                                     Restart();
                                 }
                             }
                , 2000);
    }

    private void parse_M09_SET_ALLOWED_PAYMENT() {
        String CardType = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_TYPE);
        String CardStatus = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_STATUS);

        // Pin Insert Card
        if ((CardType.equals("02") || (CardType.equals("99"))) && CardStatus.equals("I")) {
            msrTransactionPolling = false;
            cancelTimeout();
            terminal.log(LOG_TAG_INGENICO + "  **Card inserted", LogLevel.LEVEL_INFO);
            //if transaction in progress do nothing here, wait for M23_CARD_READ
        }
        // Pin Remove Card
        else if ((CardType.equals("02") || (CardType.equals("99"))) && CardStatus.equals("R")) {
            terminal.log(LOG_TAG_INGENICO + "  **Card Removed", LogLevel.LEVEL_INFO);
            cardRemoved = true;
            // A removal aborts only a standard-flow transaction still on the card and not in
            // fallback; quick chip expects the card to come out early.
            if (inTxn() && (transactionFlow != TransactionFlow.QUICK_CHIP) && !isFallback) {
                terminal.sendDeviceError(CoreDeviceError.ICC_CARD_REMOVED);
                ingenicoHelper.resetDevice(false, false, 0);
            }
        }
        // Pin Problem
        else if (CardStatus.equals("P")) {
            // The feature flag is cast to Boolean, so fallback is enabled only when the server
            // setting is true.
            if ((Boolean) terminal.getSettings().getFeatures().get("allowMsrFallback")) {
                isFallback = true;
            }
            terminal.log(LOG_TAG_INGENICO + "  **Unknown problem with Card Insertion / Removal", LogLevel.LEVEL_INFO);
        }
        // Pin Unkown
        else {
            terminal.log(LOG_TAG_INGENICO + "  **Unknown Card activity", LogLevel.LEVEL_INFO);
        }
    }

    /**
     * Sends the plain track data under "track2Data", then shows Approved and resets.
     */
    private void sendGiftCardPlainData(final String data) {
        HashMap<String, String> giftCardData = new HashMap<>();
        giftCardData.put("track2Data", data);
        terminal.sendGiftCardData(giftCardData);
        ingenicoHelper.showMessageForm("Approved");
        ingenicoHelper.resetDevice(true, false, 3000);
    }

    private void DoManualEntryRefund(HashMap<String, String> parsedData, IngenicoHelper.IngenicoEncryptionType encryptionType) {
        // The KSN is the first 20 characters, upper-cased. ONGUARD data drops the first character
        // of track 2 and takes the first PAN digit from firstSix.
        refund.setKsn(parsedData.get("KSN").substring(0, 20).toUpperCase());
        refund.setEncryptedTrackData(parsedData.get("track2"));
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if (refund.getReason() == null) {
            refund.setReason("reason");
        }
        if (encryptionType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            changeExpiryDateFormat(parsedData.containsKey("expiryDate") ? parsedData.get("expiryDate") : "");
            refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(parsedData.get("firstSix").charAt(0))));
            refund.setEncryptedTrackData(parsedData.get("track2").substring(1));
        }
        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    private void SendManualEntryTransaction(HashMap<String, String> parsedData, IngenicoHelper.IngenicoEncryptionType encryptionType) {
        // Keyed entry needs encrypted track data; without it ENCRYPTION_NOT_ENABLED is sent and
        // the transaction cancelled.
        if (!parsedData.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }

        terminal.log("Ingenico:   Sending Manual entry online", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            DoManualEntryRefund(parsedData, encryptionType);
        } else {
            // The sale is converted to the keyed subtype before the casts below.
            coreSale = CoreUtil.retrieveKeyedFromCoreSale(coreSale);
            ((CoreSaleKeyed)coreSale).setKsn(parsedData.get("KSN").substring(0, 20).toUpperCase());

            ((CoreSaleKeyed)coreSale).setEncryptedData(parsedData.get("track2"));
            ((CoreSaleKeyed)coreSale).setSerial(ingenicoHelper.getSerialNumber());
            if (encryptionType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
                ((CoreSaleKeyed)coreSale).setEncryptedData(parsedData.get("track2").substring(1));
                coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(parsedData.get("firstSix").charAt(0))));
                changeExpiryDateFormat(parsedData.containsKey("expiryDate") ? parsedData.get("expiryDate") : "");
            }
            if (isDelayedAuthEnabled()) {
                doDelayedAuth();
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(coreSale);
            }
        }
    }

    /**
     * Voucher cards need plain track data. With delayed auth the amount is requested first and
     * submitAmount sends the data later; otherwise it is sent at once.
     */
    private void SendGiftCardTransaction(final HashMap<String, String> parsedData) {
        if (!parsedData.containsKey("track2Plain")) {
            terminal.sendDeviceError(CoreDeviceError.GIFT_CARD_ENCRYPTION_ENABLED);
            cancelTransaction();
            return;
        }
        giftCardPlainData = parsedData.get("track2Plain");
        coreSale.setGiftCard(true);
        terminal.log(LOG_TAG_INGENICO + " GIFT CARD DETECTED", LogLevel.LEVEL_INFO);
        terminal.sendUserMessages(CoreMessage.GIFT_CARD_DETECTED);
        if (delayedAuth) {
            terminal.log(LOG_TAG_INGENICO + " DELAYED AUTH GIFT CARD SENDING SALE ", LogLevel.LEVEL_INFO);
            coreSale.setDelayedAuthEnabled(true);
            coreSale.setAmount(new BigDecimal(0));
            terminal.sendOnRequestAmount(coreSale);
        } else {
            sendGiftCardPlainData(giftCardPlainData);
        }
    }

    /**
     * ONGUARD takes the name and first PAN digit from the parsed data; other encryption reads the
     * name from the helper, defaulting to "Not Available".
     */
    private void DoMSRRefund(HashMap<String, String> parsedData, IngenicoHelper.IngenicoEncryptionType encryptionType) {
        if (encryptionType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
            refund.setCardHolderName(parsedData.get("name"));
            refund.setFirstDigitOfPan(Integer.parseInt(String.valueOf(parsedData.get("firstSix").charAt(0))));
        } else {
            String name = ingenicoHelper.getVariable_29("000399");
            refund.setCardHolderName(name != null ? name : "Not Available");
        }
        refund.setTerminalCategory(ingenicoHelper.getTerminalType());
        refund.setEncryptedTrackData(parsedData.get("track2"));
        refund.setKsn(parsedData.get("KSN").substring(0, 20).toUpperCase());
        refund.setSerial(ingenicoHelper.getSerialNumber());
        if (refund.getReason() == null) {
            refund.setReason("reason");
        }
        sendGoingOnlineMessage();
        terminal.sendUnreferencedRefundByPlugin(refund);
    }

    /**
     * Builds a track sale, or a contactless-track sale for tap reads, from the parsed data, then
     * sends it by delayed auth, signature capture or directly online.
     */
    private void SendMSRTransaction(HashMap<String, String> parsedData, boolean doSignature, IngenicoHelper.IngenicoEncryptionType encryptionType, boolean isCtlessMsr) {
        if (!parsedData.containsKey("track2")) {
            terminal.sendDeviceError(CoreDeviceError.ENCRYPTION_NOT_ENABLED);
            cancelTransaction();
            return;
        }

        terminal.log("Ingenico:   Sending MSR online", LogLevel.LEVEL_INFO);

        if (isRefundEnabled) {
            DoMSRRefund(parsedData, encryptionType);
        } else {
            if (isCtlessMsr) {
                String additionalTags = "";
                // The helper value is added as tag 9F6E and attached only when it is not empty.
                String ctlsMsdDeviceType = ingenicoHelper.getVariable_29("000606");
                additionalTags = CoreUtil.appendTLV(additionalTags, "9F6E", ctlsMsdDeviceType);
                coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
                coreSale.setContactlessTransaction(isCtlessMsr);
                if(!additionalTags.isEmpty() && !ctlsMsdDeviceType.isEmpty()) {
                    ((CoreSaleTrackContactless)coreSale).setAdditionalTags(additionalTags);
                }
            }
            else {
                coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            }

            if (encryptionType == IngenicoHelper.IngenicoEncryptionType.ONGUARD) {
                coreSale.setCardHolderName(parsedData.get("name"));
                coreSale.setFirstDigitOfPan(Integer.parseInt(String.valueOf(parsedData.get("firstSix").charAt(0))));
                changeExpiryDateFormat(parsedData.containsKey("expiryDate") ? parsedData.get("expiryDate") : "");
            } else {
                String name = ingenicoHelper.getVariable_29("000399");
                coreSale.setCardHolderName(name != null ? name : "Not Available");
                changeExpiryDateFormat(ingenicoHelper.getVariable_29("000400"));
            }
            try {
                coreSale.setMaskedPAN(ingenicoHelper.getVariable_29("000398").replaceAll("^(.{6})(.+)(.{4})$", "$1********$3"));
            } catch (Exception e) {
            }

            // In offline mode the card type is set from the BIN here because no host reply will
            // supply it.
            if(((CoreTerminal)terminal).getOfflineMode()) {
                String accountNumber = ingenicoHelper.getVariable_29("000401");
                if (accountNumber != null && !accountNumber.isEmpty()) {
                    coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(accountNumber));
                }
            }

            // The fallback flag travels with the sale so the host can tell a fallback swipe apart.
            coreSale.setFallback(isFallback);
            coreSale.setTerminalCategory(ingenicoHelper.getTerminalType());
            ((CoreSaleTrack)coreSale).setKsn(parsedData.get("KSN").substring(0, 20).toUpperCase());
            ((CoreSaleTrack)coreSale).setEncryptedTrackData(parsedData.get("track2"));

            coreSale.setSerial(ingenicoHelper.getSerialNumber());
            if (coreSale.getSerial() == null) {
                coreSale.setSerial(ingenicoHelper.getSerialNumber());
            }
            // Delayed auth stores the signature decision for later and returns before any online
            // step.
            if (isDelayedAuthEnabled()) {
                coreSale.setSignatureRequired(doSignature);
                doDelayedAuth();
                return;
            } else if (doSignature && !isPollingEnabled()) {
                terminal.sendSignatureRequired(coreSale);
            } else {
                sendGoingOnlineMessage();
                terminal.sendSaleOnline(coreSale);
            }
        }
    }

    /**
     * Blocks, polling every second until the card is removed, then asks for a reinsert or swipe
     * and restarts with isFallback still set.
     */
    void restartTransactionAfterCardRemoved() {
        ingenicoHelper.showMessageForm("Fallback. Please remove card");
        boolean isCardRemoved = false;
        while (!isCardRemoved) {
            terminal.log("Waiting for card removal", LogLevel.LEVEL_INFO);
            if (ingenicoHelper.iSCardRemoved()) {
                isCardRemoved = true;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        Restart();
    }

    /**
     * Blocks for 2 seconds showing the insert prompt before restarting.
     */
    private void restartTransactionWithDelay() {
        ingenicoHelper.showMessageForm("Insert card in chip reader");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
        Restart();
    }

    /**
     * Sets restartingTransaction so the next state reset keeps isFallback. Polling only resets the
     * device; otherwise the on-demand read is issued again.
     */
    private void Restart() {
        restartingTransaction = true;
        if (isPollingEnabled()) {
            ingenicoHelper.resetDevice(false, false, 0);
        } else {
            ingenicoHelper.resetDevice(false, false, 0);
            ingenicoHelper.onDemandTransaction(coreSale);
            transactionState = Plugin.TransactionState.IN_TRANSACTION;
            initiateTransactionIfInserted();
        }
    }

    /**
     * EMV standard or contactless sales without delayed auth either re-prompt the PIN after an
     * INCORRECT PIN response under DUKPT or return the host tags to the card. Other sales get the
     * MSR approval screen.
     */
    private void sendAuthorizationResponse() {
        terminal.log(LOG_TAG_INGENICO + "SendAuthorizationResponse", LogLevel.LEVEL_INFO);
        if ((ingenicoHelper.isEmvStandardTransaction(coreSale, transactionFlow) || ingenicoHelper.isEmvContactlessTransaction(coreSale)) && !isDelayedAuthEnabled()) {
            if (saleResponse.getDescription() != null && saleResponse.getDescription().equals("INCORRECT PIN") && ingenicoHelper.GetEncryptionType() == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
                askedForPin = true;
                ingenicoHelper.showMessageForm("INCORRECT PIN");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The new PIN arrives as M31, which rebuilds the TLV string and sends the sale
                // again.
                ingenicoHelper.pinEntryRequest();
            } else {
                if (askedForPin && ingenicoHelper.isEmvContactlessTransaction(coreSale)) {
                    askedForPin = false;
                    ingenicoHelper.approveTransactionMsr(saleResponse);
                } else {
                    ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true, coreSale.getTransactionInputMethod());
                }
            }
        } else if (ingenicoHelper.isEmvContactlessTransaction(coreSale) && ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285")) {
            ingenicoHelper.approveTransactionEmv(saleResponse.getEmvTags(), saleResponse.getCode(), true, coreSale.getTransactionInputMethod());
        } else {
            ingenicoHelper.approveTransactionMsr(saleResponse);
        }
    }

    /**
     * Runs only when the offline expiry check is enabled and the terminal is offline. The date
     * comes from a helper variable, else the first four characters of value. It is parsed strictly
     * as yyMM, moved to the last millisecond of that month, and compared with now; an expired card
     * is declined and cancelled.
     */
    private boolean isCardAlreadyExpired(String value) {
        if (performCardExpirationCheckInOfflineMode() && ((CoreTerminal) terminal).getOfflineMode()) {
            try {
                terminal.log(LOG_TAG_INGENICO + " isCardAlreadyExpired - checking expired card.", LogLevel.LEVEL_INFO);
                String expirationDate = ingenicoHelper.getVariable_29("000400");
                if (expirationDate == null || expirationDate.isEmpty()) {
                    expirationDate = !value.isEmpty() ? value.substring(0, 4) : "";
                }
                if (expirationDate == null || expirationDate.isEmpty()) {
                    terminal.log(LOG_TAG_INGENICO + " isCardAlreadyExpired - unable to retrieve card expiration date.", LogLevel.LEVEL_ERROR);
                    return false;
                }
                DateFormat df = new SimpleDateFormat("yyMM");
                df.setLenient(false);
                Calendar now = Calendar.getInstance();
                Calendar expiryDt = Calendar.getInstance();
                expiryDt.setTime(df.parse(expirationDate));
                expiryDt.add(Calendar.MONTH, 1);
                expiryDt.add(Calendar.MILLISECOND, -1);
                if (expiryDt.before(now)) {
                    terminal.log(LOG_TAG_INGENICO + " Card is already expired.", LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                    ingenicoHelper.showMessageForm("Declined");
                    cancelTransaction();
                    return true;
                }
            } catch (ParseException e) {
                terminal.log(LOG_TAG_INGENICO + " checkExpirationDate exception: " + e.getMessage(), LogLevel.LEVEL_ERROR);
            }
        }
        return false;
    }

    /**
     * An expired card stops here. Swipe-only input skips the service-code check.
     */
    private void checkServiceCode(String track3) {
        if (isCardAlreadyExpired("")) {
            return;
        }
        String serviceCode = ingenicoHelper.getVariable_29("000394");
        terminal.sendUserMessages(cardReadCardSource.equals("C") ? CoreMessage.MSD_CARD_DETECTED : CoreMessage.SWIPE_CARD_DETECTED);
        terminal.log("Ingenico:   Service Code: " + serviceCode, LogLevel.LEVEL_INFO);
        if (inputMethod == CoreTransactionInputMethod.SWIPE) {
            checkIfAmountPromptRequired(track3);
            return;
        }
        if (serviceCode == null) {
            terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        } else if (serviceCode.length() == 0) {
            terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        } else if ((serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6')
                && cardReadCardSource != null
                && cardReadCardSource.length() != 0
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK1.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK2.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_TRACK3.getSource())
                && !cardReadCardSource.equals(IngenicoHelper.IngenicoAcctDataOrigin.CTLESS_BOTH.getSource())) {
            if (!isFallback) {
                terminal.log(LOG_TAG_INGENICO + "  FALLBACK ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.FALLBACK);
                restartTransactionWithDelay();
                return;
            } else {
                terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
            }
        } else {
            terminal.log(LOG_TAG_INGENICO + "  CARD_ACCEPTED ", LogLevel.LEVEL_INFO);
            terminal.sendUserMessages(CoreMessage.CARD_ACCEPTED);
        }
        checkIfAmountPromptRequired(track3);
    }

    /**
     * Device types starting with the prefix tested here authorize at once. Otherwise the amount
     * form is shown unless it was already confirmed, in fallback or under delayed auth, and key C
     * in M24 then authorizes.
     */
    private void checkIfAmountPromptRequired(String track3) {
        if (ingenicoHelper.getDeviceType().toUpperCase().startsWith("IUC285")) {
            doMsrAuthorization(track3, cardReadCardSource);
        } else if (!wasAmountPrompted && (!isFallback) && (!isDelayedAuthEnabled())) {
            formEntryState = FormEntryState.MSR_AMOUNT;
            if (isRefundEnabled) {
                ingenicoHelper.displayAmountConfirmationForm2("Return OK ? $" + refund.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN).toString());
            } else {
                ingenicoHelper.displayAmountConfirmationForm2("Amount OK ? $" + coreSale.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN).toString());
            }
        } else {
            doMsrAuthorization(track3, cardReadCardSource);
        }
    }

    private void getSignatureData() {

    }

    /**
     * Only changes the state; from here on cancelTransaction refuses to cancel.
     */
    private void sendGoingOnlineMessage() {
        transactionState = Plugin.TransactionState.GOING_ONLINE;
    }
}
