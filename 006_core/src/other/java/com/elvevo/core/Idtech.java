/*
 * Runs a USB card reader through the vendor SDK as a payment plugin. init opens the device and
 * calls the hotplug handler, which picks the device type, loads settings and reader configuration,
 * and registers the SDK callbacks. A sale starts from onRequestCard or from the background polling
 * thread. SDK callbacks are handed to invokeEmvCallback and parseMSRData, which fill a CoreSale
 * from card data and pass it to the terminal connector to get an amount, a signature or online
 * authorisation. The host's answer returns through onSaleRetrieved, which finishes the EMV
 * transaction on the device. The polling thread, timer threads and SDK callback threads coordinate
 * through the atomic flags, chiefly isInTransaction and starting, and primaryDevice selects the
 * code path for each device type.
 */
package com.elvevo.core;

import com.elvevo.core.admin.Plugin;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the plugin that the connector calls back (registered through setPluginCallBack in
 * init) and as the IdtechCallback handed to IdtechHelper, so helper code can reach this instance.
 * The terminal and helper fields stay null until init runs, so every other entry point depends on
 * init having been called first.
 */
class Idtech extends Plugin implements IdtechHelper.IdtechCallback {

    private static final String LOG = "IDTECH ";

    /**
     * These windows are used only on the device-7 path. checkCardReaderStatus polls every 500 ms
     * inside the 10 s window, which gives about 20 reads. checkSdkEMVBusyStatus retries every 500
     * ms for up to 20 s, which gives about 40 busy checks.
     */
    private static final long MINISMART2_CARD_CHECK_TIMEOUT_MILLIS = 10000;
    private static final long MINISMART2_SDK_EMV_BUSY_TIMEOUT_MILLIS = 20000;

    /**
     * Holds the sale currently in progress. It is replaced by the polling loop, parseMSRData and
     * the CoreUtil.retrieve* calls. After retrieveTrackFromCoreSale it is cast to CoreSaleTrack,
     * so the track setters rely on that call having run first.
     */
    private CoreSale coreSale;
    /**
     * Set only on the full-EMV branch of onSaleRetrieved and cleared on each new request. Final
     * EMV results, card communication errors and onReversalCompleted read it to decide between
     * reporting the sale and sending a reversal.
     */
    private CoreSaleResponse coreSaleResponse;
    private CoreReversal coreReversal;
    private TerminalConnector terminal;

    /**
     * Set when the device shows USE MAG STRIPE or when EMV result 7 arrives. A swiped sale copies
     * it into setFallback. While it is set, onSaleRetrieved skips device-side EMV completion and
     * countSwipeAttempts stops retrying.
     */
    private AtomicBoolean isFallback = new AtomicBoolean(false);
    /**
     * Set on a CARD ERROR display message or on EMV result 20485, and cleared when a non-swipe
     * request starts. Like isFallback, it marks the next swiped sale as fallback and routes
     * onSaleRetrieved to the simple finish path.
     */
    private AtomicBoolean isTechnicalFallback = new AtomicBoolean(false);
    /**
     * Set by onRequestCard and startTransaction, and cleared on failure, cancel or final result.
     * The polling loop does nothing while it is true. onSignatureCompleted and onErrorPerm read it
     * to tell a live EMV transaction from an aborted one.
     */
    private AtomicBoolean isInTransaction = new AtomicBoolean(false);
    /**
     * Counts failed swipes only when polling is off. The first two failures retry the request. The
     * third resets the counter to 0, drops coreSale and reports SWIPE_FAILED. A good swipe in
     * handleMSR also resets it.
     */
    private int swipeAttempts = 0;
    /**
     * Marks a sale that goes through the magstripe or track path rather than chip completion. When
     * set, onSaleRetrieved just finishes the sale, and onErrorPerm cancels instead of completing.
     */
    private boolean msrOnly = false;
    /**
     * Filled by getDeviceInfo and passed to the data parser during hotplug setup, after
     * sendDeviceConnected has read them.
     */
    private String deviceSerialNumber = null;
    private String deviceKernelVersion = null;
    private Timer timerMsrTransaction;

    /**
     * Stays -1 until the hotplug handler recognises a device type. Every device-specific branch
     * compares against it, so before detection the code falls through to the generic paths.
     */
    private int primaryDevice = -1;
    private int secondaryDevice = -1;

    private Thread pollingThread;
    /**
     * Set as soon as a card or track data is picked up outside a running transaction, so the
     * polling loop pauses before isInTransaction becomes true. It is cleared at the end of
     * onRequestCard, in releaseDevice and in the completion paths.
     */
    private AtomicBoolean starting = new AtomicBoolean(false);

    private IdtechHelper idtechHelper;
    private IdtechDataParser idtechDataParser;
    private IdtechConfig idtechConfig;

    /**
     * Cleared per transaction. It is set when the final EMV result arrives or when a reversal is
     * sent after a card communication error. waitForEmvCallbackToFinish checks it after 4 s and,
     * if it is still clear, reports the stored response itself.
     */
    private AtomicBoolean completionCallbackCalled = new AtomicBoolean(false);

    public Idtech() {
    }

    /**
     * Polling is accepted only for device 19; any other device gets POLLING_NOT_SUPPORTED and
     * false. A busy SDK gets CANNOT_INITIALIZE but still returns true, with the settings
     * unchanged. Otherwise the flags and amount are stored, the device poll mode is switched, and
     * any previous loop is stopped before a new one starts. The return value is the stored polling
     * flag.
     */
    public boolean enablePolling(final BigDecimal initialAmount, final boolean enable) {
        if (primaryDevice != 19) {
            terminal.sendDeviceError(CoreDeviceError.POLLING_NOT_SUPPORTED);
            return false;
        }
        if (isInTransaction.get()) {
            terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
            terminal.log(LOG + "SDK busy, please wait for transaction to finish", LogLevel.LEVEL_INFO);
            return true;
        }
        devicePolling = enable;
        pollingInitialAmount = initialAmount;
        if (!enable) {
            idtechHelper.displayMessage("    WELCOME");
        }
        // Sends poll-mode byte 0x00 when enabling and 0x01 when disabling. The 800 ms pause comes
        // before the display clear and the new thread's first status read.
        IDTechSDK.controller.device_setPollMode(enable ? (byte) 0x00 : (byte) 0x01);
        idtechHelper.delay(800);

        // Stopping the old loop first means only one loop at a time reads reader status and starts
        // sales.
        stopPollingThread();

        if (enable) {
            IDTechSDK.controller.device_lcdDisplayClear();
            // The loop runs until isPollingEnabled turns false. In each pass it reads the reader
            // status, decides whether a card is present, handles pending removal prompts, and
            // either picks up swiped or tapped data or starts a sale for an inserted card.
            pollingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // promptRemove is 0 when the loop may look for new card data. A value above 0
                    // means a transaction or error has just ended. While the status is not 0x06 or
                    // 0x07, it counts idle passes from 1 up to 6 and then returns to 0. For
                    // example, after a sale it is 1, the next passes raise it to 2 through 6, and
                    // the pass that sees 6 resets it, so transaction results are read only on the
                    // pass after that.
                    int promptRemove = 0;
                    // Makes the PRESENT CARD prompt appear once per idle period. It also gates the
                    // track-data check: data from device_getTransactionResults is used only after
                    // the prompt has been shown, that is, while this is false.
                    boolean shouldPromptSwipeInsert = true;

                    while (isPollingEnabled()) {
                        if (!isInTransaction.get() && !starting.get()) {
                            idtechHelper.delay(50);
                            ByteByReference status = new ByteByReference();
                            // A failed status read cancels any device transaction and retries
                            // after the 50 ms delay above, without touching the prompt state.
                            int iccReaderStatus = IDTechSDK.controller.icc_getICCReaderStatus(status);
                            if (iccReaderStatus != 0) {
                                terminal.log(LOG + " Error Card status " + status.getValue(), LogLevel.LEVEL_ERROR);
                                releaseDevice();
                                continue;
                            }
                            if (status.getValue() != 0x00) {
                                terminal.log(LOG + " Card status is " + status.getValue(), LogLevel.LEVEL_INFO);
                            }
                            // Statuses 0x06 and 0x07 go to the start-a-sale path below. Any other
                            // status is handled here as the idle case.
                            if (status.getValue() != 0x06 && status.getValue() != 0x07) {
                                if (promptRemove > 5) {
                                    promptRemove = 0;
                                    continue;
                                } else if (promptRemove > 0) {
                                    promptRemove += 1;
                                    continue;
                                } else {
                                    IDTechSDK.Controller.IDTMSRData result = new IDTechSDK.Controller.IDTMSRData();
                                    // A nonzero return sets promptRemove to 1, which starts the
                                    // six-pass wait again before results are read once more.
                                    int rt = IDTechSDK.controller.device_getTransactionResults(result);
                                    if (rt != 0) {
                                        promptRemove = 1;
                                        releaseDevice();
                                        terminal.log("IDTECH \nCouldnt retrieve transaction data from device.", LogLevel.LEVEL_ERROR);
                                        continue;
                                    }
                                    if (!shouldPromptSwipeInsert) {
                                        // Track 2 must be longer than 10 bytes to count as a read.
                                        // isCTLS of 0 marks the sale as magstripe-only. Type 2 is
                                        // passed so that parseMSRData takes its data branches
                                        // rather than the type-6 restart.
                                        if (result.track2 != null && result.track2Length > 10) {
                                            starting.set(true);
                                            shouldPromptSwipeInsert = true;
                                            msrOnly = result.isCTLS == 0;
                                            parseMSRData(2, result);
                                        }
                                    }
                                    // The prompt is shown only if nothing has started in the
                                    // meantime, for example from parseMSRData just above.
                                    if (!isInTransaction.get() && !starting.get()) {
                                        idtechHelper.delay(250);
                                        if (shouldPromptSwipeInsert) {
                                            idtechHelper.displayMessage("  PRESENT CARD");
                                            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                                            shouldPromptSwipeInsert = false;
                                        }
                                    }
                                    continue;
                                }
                            }
                            // A card is still reported while a removal is pending, so the loop
                            // repeats REMOVE_CARD once a second and re-arms the PRESENT CARD
                            // prompt for later.
                            if (promptRemove > 0) {
                                shouldPromptSwipeInsert = true;
                                idtechHelper.delay(1000);
                                terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                                continue;
                            }

                            // Set before the amount request so that the loop's next pass skips
                            // this card while the host answers.
                            starting.set(true);

                            terminal.log(LOG + "Found EMV card", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
                            coreSale = new CoreSale(getPollingInitialAmount());

                            // With delayed authorisation on, the sale is rebuilt with the
                            // delayed-auth amount and started at once. Otherwise the host is asked
                            // for the amount, using the polling amount.
                            if (delayedAuth && isPollingEnabled()) {
                                coreSale = new CoreSale(getDelayedAuthInitialAmount());
                                onRequestCard(coreSale);
                            } else {
                                terminal.sendOnRequestAmount(coreSale);
                            }
                        } else {
                            // While a sale is running, each pass re-arms promptRemove and sleeps 1
                            // s, so once the sale ends the loop starts in the removal-wait state.
                            promptRemove = 1;
                            idtechHelper.delay(1000);
                        }
                    }
                }
            });
            pollingThread.start();
        }
        return devicePolling;
    }

    /**
     * Waits up to 1 s for the loop to exit on its own, then interrupts it. An InterruptedException
     * from join is ignored. The field is cleared in both cases, so a loop that is still running is
     * no longer referenced.
     */
    private void stopPollingThread() {
        if (pollingThread != null && pollingThread.isAlive()) {
            try {
                pollingThread.join(1000);
                pollingThread.interrupt();
            } catch (InterruptedException e) {
                // Do nothing
            }
            pollingThread = null;
        }
    }

    /**
     * Takes effect only while polling. It cancels the device transaction and clears both busy
     * flags so the loop resumes, then prompts for a new card.
     */
    void resetPolling() {
        if (isPollingEnabled()) {
            releaseDevice();
            isInTransaction.set(false);
            starting.set(false);
            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
        }
    }

    /**
     * Called by the SDK and directly from init. Message 1 takes the connect path; any other value
     * is treated as a disconnect. An unrecognised type leaves primaryDevice unchanged, so only a
     * never-set value of -1 reaches the unsupported branch.
     */
    private IDTechSDK.Controller.Hotplug hotplug = new IDTechSDK.Controller.Hotplug() {
        public void invoke(int deviceTypeInt, int hotPlgMessage) {
            if (hotPlgMessage == 1) {
                // Supported device types; 7 is the MiniSmart II, 15 the VP3300, 19 the VP6300
                switch (deviceTypeInt) {
                    case 1:
                        primaryDevice = 1;
                        break;
                    case 3:
                        primaryDevice = 3;
                        break;
                    case 7:
                        primaryDevice = 7;
                        break;
                    case 15:
                        primaryDevice = 15;
                        break;
                    case 19:
                        primaryDevice = 19;
                        break;
                    default:
                        break;
                }
                if (primaryDevice != -1) {

                    // Registers this handler again, along with the EMV and contactless callbacks,
                    // on every connect. The MSR callback object is not registered here.
                    IDTechSDK.controller.registerHotplugCallBk(hotplug);

                    //Register EMV callbacks
                    IDTechSDK.controller.emv_registerCallBk(emvCallback);

                    IDTechSDK.controller.ctls_registerCallBkp(ctlsCallback);

                    // In offline mode, settings must already be present, because none are fetched.
                    // Without them, setup stops before any reader configuration is done.
                    if (terminal.getTerminal().getOfflineMode() && terminal.getSettings() == null)  {
                        terminal.sendDeviceError(CoreDeviceError.PLUGIN_CANNOT_BE_INITIALIZED_EMV_SETTINGS_MISSING);
                        return;
                    }

                    // Online, the device type string is sent with the settings request. A null
                    // reply keeps the existing settings, while a CoreException aborts setup with
                    // the missing-settings error.
                    if (!terminal.getTerminal().getOfflineMode()) {
                        try {
                            String deviceType = "AUGUSTA";
                            if (primaryDevice == 15) {
                                deviceType = "VP3300_UNATTENDED";
                            }
                            else if (primaryDevice == 19) {
                                deviceType = "VP6300_UNATTENDED";
                            }
                            terminal.getTerminal().setDeviceType(deviceType);
                            CoreSettings coreSettings = RestConnector.requestSettings(terminal.getTerminal());
                            if (coreSettings != null) {
                                terminal.setSettings(coreSettings);
                            }
                        } catch (CoreException e) {
                            terminal.sendDeviceError(CoreDeviceError.PLUGIN_CANNOT_BE_INITIALIZED_EMV_SETTINGS_MISSING);
                            return;
                        }
                    }

                    // The configuration order is: device data, then terminal configuration, then
                    // contact AIDs and contact CAPKs. Devices 15 and 19 also get contactless AIDs
                    // and CAPKs and have their poll mode set to 1.
                    idtechConfig.setData(primaryDevice, idtechHelper, emvType);
                    idtechConfig.setTerminalConfiguration();

                    idtechConfig.checkDeviceContactAIDs();
                    idtechConfig.checkDeviceCAPKs(false);
                    if (primaryDevice == 15 || primaryDevice == 19) {
                        idtechConfig.checkDeviceContactlessAIDs();
                        idtechConfig.checkDeviceCAPKs(true);
                        IDTechSDK.controller.device_setPollMode(1);
                    }

                    // With automatic authenticate and complete turned off, the code drives both
                    // steps itself. EMV result 16 triggers emv_authenticateTransaction in
                    // invokeEmvCallback, and onSaleRetrieved or the quick-chip timer calls
                    // emv_completeTransaction.
                    IDTechSDK.controller.emv_setAutoAuthenticateTransaction(false);
                    IDTechSDK.controller.emv_setAutoCompleteTransaction(false);

                    // Fallback is allowed (1) for every device except type 7.
                    int allowFallback = 1;
                    if (primaryDevice == 7) {
                        allowFallback = 0;
                    }

                    IDTechSDK.controller.emv_allowFallback(allowFallback);

                    IDTechSDK.controller.device_setCurrentDevice(primaryDevice);

                    // sendDeviceConnected runs getDeviceInfo, which fills the serial number and
                    // kernel version fields, so it must come before they are passed to the parser.
                    sendDeviceConnected();

                    idtechDataParser.setData(primaryDevice, deviceSerialNumber, deviceKernelVersion);

                } else {
                    terminal.log(LOG + " device not supported ", LogLevel.LEVEL_ERROR);
                    deviceType = DeviceEnum.NODEVICE;
                    terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                }
            } else {
                terminal.log(LOG + " deviceDisconnected ", LogLevel.LEVEL_ERROR);
                deviceType = DeviceEnum.NODEVICE;
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            }
        }
    };

    /**
     * The terminal and the three helpers are set up before anything that logs or reports through
     * them. A nonzero device_init return is turned into an exception and only logged. On success,
     * the hotplug handler runs synchronously with the current device type and connection state.
     */
    public void init(TerminalConnector connector) {

        terminal = connector;
        idtechHelper = new IdtechHelper(terminal, this);
        idtechDataParser = new IdtechDataParser(terminal);
        idtechConfig = new IdtechConfig(terminal);
        terminal.log(LOG + " init ", LogLevel.LEVEL_INFO);
        terminal.setPluginCallBack(this);
        deviceType = DeviceEnum.IDTECH;

        try {
            stop();
            int ret = IDTechSDK.controller.device_init();
            if (ret != 0) {
                throw new Exception("Can't init USB : " + idtechHelper.getReturnMessage(ret));
            }
            hotplug.invoke(IDTechSDK.controller.device_getCurrentDeviceType(), IDTechSDK.controller.device_isConnected());

        } catch (Exception e) {
            terminal.log(LOG + " cannot initialize " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    public void stop() {
        terminal.log(LOG + " stop", LogLevel.LEVEL_INFO);
    }

    /**
     * Reports full device information only when the controller exists and device_isAttached(1)
     * returns 1; otherwise it reports an empty map.
     */
    public void deviceInfo() {
        if (IDTechSDK.controller != null && IDTechSDK.controller.device_isAttached(1) == 1) {
            terminal.sendDeviceInfo(getDeviceInfo());
        } else {
            terminal.sendDeviceInfo(new HashMap<String, String>());
        }
    }

    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {

    }

    public void transactionWentOffline() {

    }

    /**
     * Clears the per-sale state at the start of each card request. isTechnicalFallback and
     * swipeAttempts are left alone here: the first is cleared only on the non-swipe branch of
     * onRequestCard, and the second only by swipe handling.
     */
    private void resetFromPreviousTransaction() {
        coreSaleResponse = null;
        coreReversal = null;
        isFallback.set(false);
        msrOnly = false;
        completionCallbackCalled.set(false);
    }

    /**
     * A null argument reuses the current coreSale, which is how restartRequestCard starts again. A
     * SWIPE input method arms only the magstripe reader with a 30-second argument; every other
     * method goes through startTransaction. Any exception clears isInTransaction and reports
     * TRANSACTION_ERROR. starting is cleared in every case.
     */
    public void onRequestCard(CoreSale coreSaleParam) {
        terminal.log(LOG + " REQUEST_CARD", LogLevel.LEVEL_INFO);
        resetFromPreviousTransaction();
        try {
            terminal.log(LOG + " Starting txn ", LogLevel.LEVEL_INFO);
            coreSale = (coreSaleParam != null) ? coreSaleParam : coreSale;
            if (primaryDevice == 15) {
                coreSale.setDeviceType("VP3300_UNATTENDED");
                coreSale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
            }
            else if (primaryDevice == 19) {
                coreSale.setDeviceType("VP6300_UNATTENDED");
                coreSale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
            }
            else {
                coreSale.setDeviceType("AUGUSTA");
            }
            // This is set before the start call. startTransaction clears it again if the device
            // refuses. On device 7 the start happens later on a timer thread, so for a short time
            // the flag is true before the device is armed.
            isInTransaction.set(true);
            if (coreSale.getTransactionInputMethod() != null
                && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.SWIPE)) {

                msrOnly = true;
                int rt = IDTechSDK.controller.msr_startMSRSwipe(30);
                if (rt == 0) {
                    terminal.log(LOG + "msr_startMSRSwipe SUCCESSFUL", LogLevel.LEVEL_INFO);
                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                } else {
                    terminal.log(LOG + "msr_startMSRSwipe error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                    releaseDevice();
                }
            } else {
                msrOnly = false;
                isTechnicalFallback.set(false);
                startTransaction(coreSale);
            }
        } catch (Exception error) {
            isInTransaction.set(false);
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }
        starting.set(false);
    }

    /**
     * If the transaction is no longer live (and the sale is not quick chip), the device is
     * cancelled and TRANSACTION_ABORTED is sent. Without network access, fallback sales are
     * cancelled, magstripe sales only drop their flag, and EMV sales are completed on the device
     * with fixed response bytes. Otherwise the signature is attached and the sale goes online.
     */
    public void onSignatureCompleted(CoreSignature coreSignature) {
        terminal.log(LOG + " onSignatureCompleted", LogLevel.LEVEL_INFO);
        if (!isInTransaction.get() && coreSale != null && emvType != CoreEmvType.QUICK_CHIP) {
            terminal.log(LOG + " onSignatureCompleted transaction aborted", LogLevel.LEVEL_INFO);
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
            releaseDevice();
            return;
        }
        if (!idtechHelper.checkForInternetConnection()){
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
            if (isFallback.get()) {
                releaseDevice();
                isFallback.set(false);
            } else if (msrOnly) {
                msrOnly = false;
            }
            else {
                // These are the same auth-code bytes and extra-tag block that the quick-chip
                // completion timer in invokeEmvCallback sends.
                byte[] extraTags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");
                byte[] authResponseCode = CoreUtil.hexStringToByteArray("5A33");
                int rt = IDTechSDK.controller.emv_completeTransaction(false,
                        authResponseCode, authResponseCode.length, new byte[0], 0, new byte[0], 0, extraTags, extraTags.length);

                if (rt == 0) {
                    terminal.log(LOG + "emv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                } else {
                    terminal.log(LOG + "emv_completeTransaction error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                }
            }
            starting.set(false);
            return;
        }

        coreSale.setSignature(coreSignature);
        terminal.sendSaleOnline(coreSale);
    }

    public void onSelectApplicationCompleted(int application) {
        terminal.log(LOG + " onSelectApplicationCompleted", LogLevel.LEVEL_INFO);
        // The host's selection is shifted up by one before it is sent; for example, index 0
        // becomes 1. Mode 1 matches lcd_displayMode 1, the callback that produced the application
        // list.
        application = application + 1;
        terminal.log(LOG + "emv_lcdControlResponse passing: Mode - 1Data - " + (byte) application, LogLevel.LEVEL_FULL);

        // Passes the application index selected by the user back to the device
        IDTechSDK.controller.emv_callbackResponseLCD(1, (byte) application);
    }

    /**
     * The confirmation flag is not used; the sale goes online as given.
     */
    public void submitAmount(CoreSale sale, boolean confirmation) {
        terminal.sendSaleOnline(sale);
    }

    /**
     * Magstripe, fallback, quick chip, delayed authorisation and tap sales are finished
     * immediately without device-side EMV completion. For all other sales, the host's EMV tags are
     * turned into the arguments for emv_completeTransaction.
     */
    public void onSaleRetrieved(CoreSaleResponse response) {
        terminal.log(LOG + " onSaleRetrieved", LogLevel.LEVEL_INFO);

        if (msrOnly || isFallback.get() || isTechnicalFallback.get() || emvType == CoreEmvType.QUICK_CHIP || delayedAuth || coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP) {
            terminal.sendTransactionFinished(response);

            msrOnly = false;
            isFallback.set(false);
            isTechnicalFallback.set(false);

            // Device 19 keeps its session. While polling, it shows an approve or decline text and
            // prompts for the next card; otherwise it sends data-command 3/3 with byte 00 when
            // approved and 01 when not. Every other device is released.
            if (primaryDevice == 19) {
                if (isPollingEnabled()) {
                    idtechHelper.displayMessage((response.getCode().equals("A")) ? "    APPROVED" : "    DECLINED");
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                } else {
                    IntByReference outputSize = new IntByReference(512);
                    byte[] command = new byte[512];
                    byte[] data = CoreUtil.hexStringToByteArray((response.getCode().equals("A")) ? "00" : "01");
                    int onlineResult = IDTechSDK.controller.device_SendDataCommandNEO(
                            3, 3, data, data.length, command, outputSize);
                    terminal.log(LOG + "\nctls_displayOnlineAuthResult " + onlineResult, LogLevel.LEVEL_INFO);
                }
            } else {
                releaseDevice();
            }
            starting.set(false);
            isInTransaction.set(false);
            return;
        }

        coreSaleResponse = response;
        StringBuilder authString = new StringBuilder();
        StringBuilder issuerString = new StringBuilder();
        String tlvScriptsString = "";
        byte[] extraTags = null;
        boolean tagResponse = false;
        String value;
        // Tag 8A supplies the auth response code, tag 91 the issuer authentication data, and tags
        // 71 and 72 the scripts, which are re-wrapped as TLV. If several 8A or 91 tags arrive,
        // their values are joined together.
        for (CoreEmvTag tag : response.getEmvTagListArray()) {
            value = tag.getValue();
            terminal.log(LOG + "Tag " + tag.getHex() + " received with value - " + tag.getValue(), LogLevel.LEVEL_FULL);
            switch (tag.getHex()) {
                case "8A":
                    tagResponse = true;
                    // An 8A value other than 3030, 3031 or 3035 is also placed in the extra-tag
                    // block between a fixed prefix and suffix. For example, a value V gives
                    // "DFEE1B0830303031" + V + "0000".
                    if (!value.equals("3030") && !value.equals("3031") && !value.equals("3035")) {
                        extraTags = CoreUtil.hexStringToByteArray("DFEE1B0830303031" + value + "0000");
                    }
                    authString.append(value);
                    break;
                case "91":
                    issuerString.append(value);
                    break;
                case "71":
                    tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString, "71", value);
                    break;
                case "72":
                    tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString, "72", value);
                    break;
                default:
                    break;
            }
        }
        // With no 8A tag in the response, the auth code is chosen from the response code: "A"
        // gives 3030, and anything else gives 3035.
        if (!tagResponse) {
            if (response.getCode().equals("A")) {
                authString.append("3030");
            } else {
                authString.append("3035");
            }
        }
        if (extraTags == null) {
            extraTags = new byte[0];
        }
        // With no tag 91, a fixed issuer-data value is sent so the argument is never empty.
        if (issuerString.toString().isEmpty()) {
            issuerString.append("f55ae1bfeaf5fbe23534");
        }

        byte[] authResponseCode = CoreUtil.hexStringToByteArray(authString.toString());
        byte[] issuerAuthData = CoreUtil.hexStringToByteArray(issuerString.toString());
        byte[] tlvScripts = CoreUtil.hexStringToByteArray(tlvScriptsString);

        terminal.log(LOG + "\nemv_completeTransaction with data:" +
                "\nCommonError: false" +
                "\nAuthCode: " + authString +
                "\nIAD: "  + issuerString +
                "\nTlvScripts: " + tlvScriptsString +
                "\nTags: " + CoreUtil.toHexString(extraTags), LogLevel.LEVEL_FULL);

        int ret = IDTechSDK.controller.emv_completeTransaction(false, authResponseCode, authResponseCode.length,
                issuerAuthData, issuerAuthData.length, tlvScripts, tlvScripts.length, extraTags, extraTags.length);
        if (ret == 0) {
            terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
        } else {
            terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
            terminal.log(LOG + "\nemv_completeTransaction with data:" +
                    "\nCommonError: true" +
                    "\nAuthCode: null" +
                    "\nIAD: "  + "null" +
                    "\nTlvScripts: " + "null" +
                    "\nTags: " + "null", LogLevel.LEVEL_ERROR);

            // If completion with the host data fails, a second attempt is made with the
            // common-error flag set and no data at all.
            ret = IDTechSDK.controller.emv_completeTransaction(true, null, 0,
                    null, 0, null, 0, null, 0);
            if (ret == 0) {
                terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
            } else {
                terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
            }
        }
        // The device's final result arrives later through invokeEmvCallback with result 2 or 3,
        // and that is where isInTransaction is cleared on this path.
        starting.set(false);
    }

    /**
     * Schedules a one-shot check on a new Timer 4 s later. If no final EMV callback has set
     * completionCallbackCalled by then, the stored response is reported as finished.
     */
    private void waitForEmvCallbackToFinish() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (!completionCallbackCalled.get()) {
                    terminal.log(LOG + "\ncompletionCallbackCalled not called", LogLevel.LEVEL_INFO);
                    terminal.sendTransactionFinished(coreSaleResponse);
                }
            }
        }, 4000);
    }

    public void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund) {
        terminal.log(LOG + " onRequestUnreferencedRefund", LogLevel.LEVEL_INFO);
    }

    public void onSelectedBluetoothCompleted(int device) {
        terminal.log(LOG + " onSelectedBluetoothCompleted", LogLevel.LEVEL_INFO);
    }

    /**
     * The stored sale is reported as declined in every case. Only the description depends on
     * whether the reversal came back with code "A". Nothing happens if no response is stored.
     */
    public void onReversalCompleted(CoreResponse reversal) {
        terminal.log(LOG + " onReversalCompleted", LogLevel.LEVEL_INFO);
        if (coreSaleResponse != null) {
            coreSaleResponse.setCode("D");

            if (reversal != null && reversal.getCode() != null && reversal.getCode().equals("A")) {
                coreSaleResponse.setDescription("Reversal Completed!");
            } else {
                coreSaleResponse.setDescription("Failed Reversal Attempt. Contact Bank!");
            }

            terminal.sendTransactionFinished(coreSaleResponse);

            if (isPollingEnabled()) {
                terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
            }
        }
    }

    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig", LogLevel.LEVEL_INFO);
    }

    /**
     * Reports the cancel to the host first, then clears both busy flags and cancels the device
     * transaction.
     */
    public void cancelTransaction() {
        terminal.log(LOG + " cancelTransaction", LogLevel.LEVEL_INFO);
        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
        starting.set(false);
        isInTransaction.set(false);
        releaseDevice();
    }

    /**
     * During a live chip transaction, the device transaction is completed with the fixed 3035 auth
     * code and the transaction flag is cleared. For fallback, magstripe or idle states, the
     * technical-fallback flag is cleared and the device is cancelled.
     */
    public void onErrorPerm() {
        terminal.log(LOG + " onErrorPerm",  LogLevel.LEVEL_ERROR);
        starting.set(false);

        if (!isFallback.get() && !msrOnly && isInTransaction.get()) {
            terminal.log(LOG + "smv_completeTransaction with data: CommonError: false AuthCode: 3035 AID: null TlvScripts: null Tags: null" , LogLevel.LEVEL_FULL);
            byte[] auth = CoreUtil.hexStringToByteArray("3035");
            int rt = IDTechSDK.controller.emv_completeTransaction(false,
                    auth, auth.length, null, 0, null, 0, null, 0);

            if (rt == 0) {
                terminal.log(LOG + "emv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
            } else {
                terminal.log(LOG + "emv_completeTransaction error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
            }
            isInTransaction.set(false);
        } else {
            isTechnicalFallback.set(false);
            releaseDevice();
        }
    }

    /**
     * Stores the flag and amount used by the polling loop and the card-data handlers; it always
     * returns true.
     */
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean enable) {
        delayedAuth = enable;
        delayedAuthInitialAmount = initialAmount;
        return true;
    }

    /**
     * Cancels the device-side EMV transaction and clears starting. isInTransaction is not changed
     * here, so callers that end a sale clear it themselves.
     */
    private void releaseDevice() {
        terminal.log(LOG + "releaseDevice", LogLevel.LEVEL_INFO);
        int ret = IDTechSDK.controller.emv_cancelTransaction();
        if (ret == 0) {
            terminal.log(LOG + "emv_cancelTransaction result: " + ret, LogLevel.LEVEL_INFO);
        } else {
            terminal.log(LOG + "emv_cancelTransaction error: " + ret, LogLevel.LEVEL_ERROR);
        }
        starting.set(false);
    }

    @Override
    public void resetData() {
        starting.set(false);
        isInTransaction.set(false);
    }

    /**
     * Device specific Info object.
     */
    private HashMap<String, String> getDeviceInfo() {

        HashMap<String, String> deviceInfo = new HashMap<>();

        byte[] serialNumberBytes = new byte[512];
        int ret = IDTechSDK.controller.config_getSerialNumber(serialNumberBytes);
        if (ret == 0) {
            deviceSerialNumber = new String(serialNumberBytes);
            deviceInfo.put("serialNumber", deviceSerialNumber);
        }

        byte[] kernelVersionBytes = new byte[512];
        ret = IDTechSDK.controller.emv_getEMVKernelVersion(kernelVersionBytes);
        if (ret == 0) {
            deviceKernelVersion = new String(kernelVersionBytes);
            deviceInfo.put("kernelVersion", deviceKernelVersion);
        }

        deviceInfo.put("connectionType", "USB");

        return deviceInfo;
    }

    /**
     * Sending Device type and serial number.
     */
    private void sendDeviceConnected() {
        terminal.log(LOG + " sendDeviceConnected", LogLevel.LEVEL_INFO);
        deviceType = DeviceEnum.IDTECH;

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("connectionType", "USB");
        eventData.put("deviceInfo", getDeviceInfo());
        eventData.put("device", DeviceEnum.IDTECH);
        terminal.sendDeviceConnected(eventData);
    }

    /**
     * Device 7 starts asynchronously through startMiniSmartTransaction. Devices 15 and 19 use the
     * combined device start with a 30-second argument. Other devices choose a contactless start
     * for tap or swipe input methods and an EMV start for insert methods or no method. The amount
     * is the sum from CoreUtil.addUpAllAmounts for the terminal currency.
     */
    private void startTransaction(CoreSale coreSale) {

        if (primaryDevice == 7) {
            startMiniSmartTransaction(coreSale);
        } else if (primaryDevice == 15 || primaryDevice == 19) {
            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
            byte[] extraTags = null;
            int rt = IDTechSDK.controller.device_startTransaction(Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())),
                    0.00, 0,30, extraTags, extraTags != null ? extraTags.length : 0);
            if(rt == 0)
            {
                terminal.log(LOG + "start transaction RETURN_CODE_DO_SUCCESS", LogLevel.LEVEL_INFO);
                isInTransaction.set(true);
            }
            else
            {
                isInTransaction.set(false);
                terminal.log(LOG + " Start transaction failed Error Code: " + rt, LogLevel.LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                IDTechSDK.controller.emv_cancelTransaction();
            }
        } else {
            // rt starts at 5, so an input method that matches neither group below skips both
            // starts and ends in the failure branch with code 5.
            int rt = 5;
            if (coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP ||
                    coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE_OR_TAP ||
                    coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE) {
                terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                rt = IDTechSDK.controller.ctls_startTransaction(Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())),
                        0.00, 0, 30, Pointer.NULL, 0);
            } else if (coreSale.getTransactionInputMethod() == null ||
                    coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE_OR_INSERT ||
                    coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.INSERT) {
                // The insert-or-swipe prompt is shown only on the first attempt; retries from
                // countSwipeAttempts have already shown SWIPE_AGAIN_PLEASE.
                if (swipeAttempts == 0) {
                    terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
                }
                byte[] extraTags = null;
                // Quick chip and delayed authorisation add a fixed extra-tag block to the EMV
                // start; a normal EMV sale sends none.
                if (emvType == CoreEmvType.QUICK_CHIP || delayedAuth) {
                    extraTags = CoreUtil.hexStringToByteArray("dfee1e08d0dc20d0c41e1400");
                }

                rt = IDTechSDK.controller.emv_startTransaction(Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())), 0.00,
                        0x00000002, 0x00000000, 30, extraTags, extraTags != null ? extraTags.length : 0, 1);
            }

            if (rt == 0) {
                terminal.log(LOG + "start transaction RETURN_CODE_DO_SUCCESS", LogLevel.LEVEL_INFO);
                isInTransaction.set(true);
            } else {
                isInTransaction.set(false);
                terminal.log(LOG + " Start transaction failed Error Code: " + rt, LogLevel.LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                IDTechSDK.controller.emv_cancelTransaction();
            }
        }
    }

    /**
     * Has no effect while polling. Otherwise, for example: the first failure makes the count 1 and
     * retries, the second makes it 2 and retries, and the third makes it 3, which resets it to 0,
     * drops the sale and reports SWIPE_FAILED. A set isFallback goes straight to the failure
     * branch.
     */
    private void countSwipeAttempts() {
        if (!isPollingEnabled()) {
            swipeAttempts += 1;
            if (swipeAttempts < 3 && !isFallback.get()) {
                terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
                onRequestCard(coreSale);
            } else {
                coreSale = null;
                isTechnicalFallback.set(false);
                swipeAttempts = 0;
                terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
            }
        }
    }

    /**
     * Returns the display text and user message for the given LCD message id.
     */
    private IdtechHelper.LCDModeMessageResult getDisplayMessage(int id) {
        IdtechHelper.LCDModeMessageResult messageResult = new IdtechHelper.LCDModeMessageResult();
        switch (id) {
            case 0:
                messageResult.setMessage("");
                break;
            case 1:
                messageResult.setMessage("AMOUNT");
                break;
            case 2:
                messageResult.setMessage("AMOUNT OK ? ");
                break;
            case 3:
                messageResult.setMessage("APPROVED");
                messageResult.setCoreMessage(CoreMessage.APPROVED);
                break;
            case 4:
                messageResult.setMessage("CALL YOUR BANK");
                break;
            case 5:
                messageResult.setMessage("CANCEL OR ENTER");
                break;
            case 6:
                messageResult.setMessage("CARD ERROR");
                break;
            case 7:
                messageResult.setMessage("DECLINED");
                messageResult.setCoreMessage(CoreMessage.DECLINED);
                break;
            case 8:
                messageResult.setMessage("ENTER AMOUNT");
                break;
            case 9:
                messageResult.setMessage("ENTER PIN:");
                break;
            case 10:
                messageResult.setMessage("INCORRECT PIN");
                break;
            case 11:
                messageResult.setMessage("SWIPE OR INSERT");
                break;
            case 12:
                messageResult.setMessage("CARD");
                break;
            case 13:
                if (primaryDevice == 15) {
                    messageResult.setMessage("REINSERT OR SWIPE");
                    messageResult.setCoreMessage(CoreMessage.REINSERT_OR_SWIPE);
                } else {
                    messageResult.setMessage("INSERT CARD");
                    messageResult.setCoreMessage(CoreMessage.INSERT_OR_SWIPE);
                }
                break;
            case 14:
                messageResult.setMessage("USE CHIP READER");
                messageResult.setCoreMessage(CoreMessage.CARD_REQUIRES_CHIP_READ);
                break;
            case 15:
                messageResult.setMessage("NOT ACCEPTED");
                messageResult.setCoreMessage(CoreMessage.CARD_ERROR);
                break;
            case 16:
                messageResult.setMessage("GET PIN OK");
                break;
            case 17:
                messageResult.setMessage("PLEASE WAIT...");
                messageResult.setCoreMessage(CoreMessage.PLEASE_WAIT);
                break;
            case 18:
                messageResult.setMessage("PROCESSING ERROR");
                break;
            case 19:
                messageResult.setMessage("USE MAGSTRIPE");
                messageResult.setCoreMessage(CoreMessage.USE_MAG_STRIPE);
                break;
            case 20:
                messageResult.setMessage("TRY AGAIN");
                break;
            case 21:
                messageResult.setMessage("GO ONLINE");
                messageResult.setCoreMessage(CoreMessage.GOING_ONLINE);
                break;
            case 22:
                messageResult.setMessage("TRANSACTION ERROR");
                break;
            case 23:
                messageResult.setMessage("TERMINATE");
                break;
            case 24:
                messageResult.setMessage("ADVICE");
                break;
            case 25:
                messageResult.setMessage("TIMEOUT");
                break;
            case 26:
                messageResult.setMessage(" PROCESSING...");
                messageResult.setCoreMessage(CoreMessage.PROCESSING);
                break;
            case 27:
                messageResult.setMessage("PIN TRY LIMIT EX");
                break;
            case 28:
                messageResult.setMessage("ISSUER AUTH FAIL");
                break;
            case 29:
                messageResult.setMessage(" CONTINUE PROCESS");
                break;
            case 30:
                messageResult.setMessage("GET PIN ERROR");
                break;
            case 31:
                messageResult.setMessage("GET PIN FAIL");
                break;
            case 32:
                messageResult.setMessage("NO KEY GET PIN");
                break;
            case 33:
                messageResult.setMessage("CANCELLED");
                break;
            case 34:
                messageResult.setMessage("LAST PIN TRY");
                break;
            case 66:
                messageResult.setMessage("REINSERT OR SWIPE");
                messageResult.setCoreMessage(CoreMessage.REINSERT_OR_SWIPE);
                break;
        }
        return messageResult;
    }

    /**
     * Builds the reversal from the stored response's unique reference with the fixed device string
     * "AUGUSTA". Nothing is sent when there is no stored response.
     */
    private void sendReversal() {
        if (coreSaleResponse != null) {
            terminal.log(LOG + " sending reversal...", LogLevel.LEVEL_INFO);
            CoreReversal coreReversal = new CoreReversal("AUGUSTA", coreSaleResponse.getUniqueRef());
            terminal.sendTransactionReversal(coreReversal);
        }
    }

    /**
     * Handles swipe data delivered in an EMV callback (results 17 and 7). Track 2 must be longer
     * than 10 bytes; otherwise the attempt is counted as failed. A good read turns the sale into a
     * track sale, fills in the encrypted track, KSN, fallback flag, card type and name, and routes
     * it.
     */
    private void handleMSR(IDTechSDK.Controller.IDTTransactionData cardData) {
        if (cardData.msr_track2 != null && cardData.msr_track2Length > 10) {
            msrOnly = true;
            swipeAttempts = 0;
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            String encTrack = CoreUtil.toHexString(cardData.msr_encTrack2, cardData.msr_encTrack2Len);
            String ksn = CoreUtil.toHexString(cardData.msr_KSN);
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
            terminal.log(LOG + " cardDetails is not empty", LogLevel.LEVEL_INFO);
            terminal.log(LOG + " Encrypted Track from swipe: " + encTrack, LogLevel.LEVEL_FULL);
            terminal.log(LOG + " KSN from swipe: " + ksn, LogLevel.LEVEL_FULL);

            coreSale.setFallback(isTechnicalFallback.get() || isFallback.get());
            ((CoreSaleTrack) coreSale).setKsn(ksn);
            ((CoreSaleTrack) coreSale).setEncryptedTrackData(encTrack);
            coreSale.setCardHolderName("n/a");
            try {
                // The card type comes from the first four characters of track 2 after removing ';'
                // and adding "00". For example, ";1234567890=..." gives "123400". A track too
                // short for substring ends in the VISA default.
                String info = CoreUtil.fromHexString(CoreUtil.toHexString(cardData.msr_track2)).replace(";", "");
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(info.substring(0, 4) + "00"));
            } catch (Exception error) {
                terminal.log("Unable to determine card type, choosing VISA", LogLevel.LEVEL_INFO);
                coreSale.setCardType("VISA");
            }

            if (cardData.msr_track1 != null && cardData.msr_track1Length > 0) {
                try {
                    // Track 1 is split on '^'. For example, "%B1234...^NAME/X^..." gives a masked
                    // PAN of "1234..." once leading non-digits are stripped, and the name
                    // "NAME/X". If there is no second field, the name falls back to "n/a", but the
                    // PAN set just before stays.
                    String[] info = CoreUtil.fromHexString(CoreUtil.toHexString(cardData.msr_track1, cardData.msr_track1Length)).split("\\^");
                    coreSale.setMaskedPAN(info[0].replaceAll("^\\D*", ""));
                    coreSale.setCardHolderName(info[1]);
                } catch (Exception error) {
                    coreSale.setCardHolderName("n/a");
                }
            }

            // With polling or delayed authorisation on, the host is asked for the amount.
            // Otherwise devices 15 and 19 go online directly, and other devices first ask for a
            // signature.
            if (isPollingEnabled() && delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (isPollingEnabled()) {
                terminal.sendOnRequestAmount(coreSale);
            } else if (delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (primaryDevice == 19 || primaryDevice == 15) {
                terminal.sendSaleOnline(coreSale);
            } else {
                terminal.sendSignatureRequired(coreSale);
            }
        } else {
            countSwipeAttempts();
        }
        starting.set(false);
    }

    /**
     * Implementation of the EMV Callback.
     */
    IDTechSDK.Controller.EMVCallback emvCallback = new IDTechSDK.Controller.EMVCallback() {
        /**
         * @param type Job Type
         * @param state Callback State
         * @param len Len of the data
         * @param cardData Encryption and Card Data Object
         * @param emvCallback EMV Callback Object
         */
        @Override
        public void invoke(final int type, final int state,
                           final String data, final int len,
                           final IDTechSDK.Controller.IDTTransactionData cardData,
                           final IDTechSDK.Controller.EMVCallbackData emvCallback,
                           final int transactionResultCode) {
            // Each SDK callback is replayed on its own new Timer thread after 200 ms, so the work
            // in invokeEmvCallback, including blocking SDK calls, runs off the thread that
            // delivered the callback.
            terminal.log(LOG + "\n\nCurrent Thread: " + Thread.currentThread().getName() + "\n\n", LogLevel.LEVEL_INFO);
            new Timer("EMV Callback Timer Thread").schedule(new TimerTask() {
                @Override
                public void run() {
                    terminal.log(LOG + "\nEMV Callback invoked.\nCurrent Thread: " + Thread.currentThread().getName() + "\n\n", LogLevel.LEVEL_INFO);
                    invokeEmvCallback(type, state, data, len, cardData, emvCallback, transactionResultCode);
                }
            }, 200);
        }
    };

    IDTechSDK.Controller.MSRCallbackp msrCallbackp = new IDTechSDK.Controller.MSRCallbackp() {
        public void invoke(final int type, final Pointer data) {
            // Only logs; no MSR data is read on this path.
            invokeMsrCallbackp(type, data);
        }
    };

    IDTechSDK.Controller.CTLSCallback ctlsCallback = new IDTechSDK.Controller.CTLSCallback() {
        public void invoke(final int type, final IDTechSDK.Controller.IDTMSRData ctlsData) {
            // Unlike the EMV callback, this one runs parseMSRData on the SDK's own callback
            // thread.
            invokeCtlesCallback(type, ctlsData);
        }
    };

    /**
     * The state value selects the kind of callback. State 0 carries transaction results, 13
     * carries LCD prompts that need an answer or a message, and 15 is a failed transaction. The
     * remaining states only log, except 2 and 5, which report the device as disconnected.
     */
    private void invokeEmvCallback(int type, int state,
                                       String data, int len,
                                       IDTechSDK.Controller.IDTTransactionData cardData,
                                       IDTechSDK.Controller.EMVCallbackData emvCallback, int transactionResultCode) {
        terminal.log(LOG + " emvCallback \nTYPE: " + type + "\nState:" + state + "\nRESULT CODE: " + transactionResultCode, LogLevel.LEVEL_INFO);

        switch (state) {
            case 0:
                terminal.log(LOG + " TransactionData", LogLevel.LEVEL_INFO);
                if (cardData == null) {
                    terminal.log(LOG + " cardData null", LogLevel.LEVEL_ERROR);
                    break;
                }
                terminal.log(LOG + " EVENT IS: " + cardData.Event, LogLevel.LEVEL_INFO);
                // Events 7 and 1 return early without any handling, skipping the closing log line
                // as well.
                if (cardData.Event == 7) {
                    return;
                } else if (cardData.Event == 1) {
                    return;
                } else if ((cardData.Event == 2) || (cardData.Event == 0)) {
                    terminal.log(LOG + " code " + cardData.emv_resultCode + " - " + cardData.emv_resultCode, LogLevel.LEVEL_INFO);
                    // Result 16 asks for authentication. After 500 ms the timer waits on starting,
                    // but its loop sleeps once and then clears the flag, so the wait is at most
                    // one 100 ms pass. Device 19 uses its own auth data. If authentication fails,
                    // the transaction is completed with the common-error flag.
                    if (cardData.emv_resultCode == 16) {
                        terminal.log(LOG + " EMV_RESULT_CODE_AUTHENTICATE_TRANSACTION", LogLevel.LEVEL_INFO);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                while (starting.get()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    starting.set(false);
                                }
                                int rt;
                                if (primaryDevice == 19) {
                                    rt = IDTechSDK.controller.emv_authenticateTransaction(IdtechConfig.AUTH_DATA_VP6300, IdtechConfig.AUTH_DATA_VP6300.length);
                                } else {
                                    rt = IDTechSDK.controller.emv_authenticateTransaction(IdtechConfig.AUTH_DATA, IdtechConfig.AUTH_DATA.length);
                                }
                                if (rt == 0) {
                                    terminal.log(LOG + " authenticateTransaction - SUCCESSFUL", LogLevel.LEVEL_INFO);
                                } else {
                                    terminal.log(LOG + " authenticateTransaction - ERROR. Completing transaction...", LogLevel.LEVEL_ERROR);
                                    rt = IDTechSDK.controller.emv_completeTransaction(true, null, 0,
                                            null, 0, null, 0, null, 0);
                                    if (rt == 0) {
                                        terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                                    } else {
                                        terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                                    }
                                }
                            }
                        }, 500);
                    } else if (cardData.emv_resultCode == 8) {
                        terminal.sendDeviceError(CoreDeviceError.CMD_TIMEOUT);
                        IDTechSDK.controller.emv_cancelTransaction();
                    } else if (cardData.emv_resultCode == 20485) {
                        isTechnicalFallback.set(true);
                        IDTechSDK.controller.emv_cancelTransaction();
                    } else if (cardData.emv_resultCode != 2 && cardData.emv_resultCode != 3) {
                        // On an MSR read error, device 7 waits for the card to be removed and
                        // requests it again, while other devices restart the transaction directly
                        // with the same sale.
                        if (cardData.emv_resultCode == 12295) {
                            terminal.log(LOG + " MSR READ ERROR - RESTARTING!", LogLevel.LEVEL_ERROR);
                            if (primaryDevice == 7) {
                                restartRequestCard();
                            } else  {
                                startTransaction(coreSale);
                            }
                        } else if (cardData.emv_resultCode == 1) {
                            terminal.log(LOG + " EMV_RESULT_CODE_DECLINED_OFFLINE", LogLevel.LEVEL_ERROR);
                            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                        } else if (cardData.emv_resultCode == 20517) {
                            terminal.log(LOG + " EMV_RESULT_CODE_CARD_COM_ERROR", LogLevel.LEVEL_ERROR);
                            if (coreSaleResponse != null && emvType != CoreEmvType.QUICK_CHIP) {
                                if (coreSaleResponse.getCode().equals("A")) {
                                    completionCallbackCalled.set(true);
                                    sendReversal();
                                } else {
                                    onDeviceError(CoreDeviceError.COMM_ERROR);
                                }
                            } else if (primaryDevice == 7) {
                                onDeviceError(CoreDeviceError.COMM_ERROR);
                            }
                            resetPolling();
                        } else if (cardData.emv_resultCode == 17 || cardData.emv_resultCode == 7) {
                            terminal.log(LOG + " EMV_RESULT_CODE_SWIPE_NON_ICC", LogLevel.LEVEL_ERROR);
                            // A fallback already set stays set. Otherwise result 7 sets it and
                            // result 17 leaves it clear, so only 7 marks the swipe as fallback.
                            if (!isFallback.get()) {
                                isFallback.set(cardData.emv_resultCode == 7);
                            }
                            handleMSR(cardData);
                        } else if (cardData.emv_resultCode == 12290) {
                            terminal.log(LOG + " EMV_RESULT_CODE_SMARTCARD_FAIL", LogLevel.LEVEL_ERROR);
                            if (primaryDevice == 7) {
                                onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                            }
                        } else if (cardData.emv_resultCode == 4 || cardData.emv_resultCode == 9) {
                            Map<String, Map<String, String>> groupedTags = idtechDataParser.groupTags(cardData, null);
                            if (cardData.emv_resultCode == 9) {
                                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE_CTLS", LogLevel.LEVEL_INFO);
                                String tag9f39 = idtechHelper.parseEntryMode(groupedTags);
                                if (tag9f39.equalsIgnoreCase("91")) {
                                    coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
                                } else {
                                    coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                                }
                            } else {
                                coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                                terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE", LogLevel.LEVEL_INFO);
                            }
                            terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE", LogLevel.LEVEL_INFO);

                            boolean[] inTxn = new boolean[1];
                            inTxn[0] = isInTransaction.get();
                            Boolean askForSignature = idtechDataParser.iterateEmvTlv(groupedTags, cardData, null, coreSale, inTxn);
                            isInTransaction.set(inTxn[0]);
                            // A null from the parser means nothing is sent. Normal EMV sales ask
                            // for a signature or go online. Quick chip and delayed authorisation
                            // first complete the transaction on the device and then route the
                            // sale.
                            if (askForSignature != null) {
                                if (emvType != CoreEmvType.QUICK_CHIP && !delayedAuth) {
                                    if (askForSignature) {
                                        terminal.sendSignatureRequired(coreSale);
                                    } else {
                                        // Without connectivity this branch stops here; the
                                        // helper's checkInternet handles the outcome.
                                        if (!idtechHelper.checkInternet()) {
                                            return;
                                        }
                                        terminal.sendSaleOnline(coreSale);
                                    }
                                } else {
                                    // Runs 1 s later on a new timer thread. It completes the
                                    // device transaction with fixed auth-code and tag bytes and
                                    // retries with the common-error flag if that fails. Then
                                    // delayed authorisation asks for the amount, and other sales
                                    // go to signature or online as the parser decided.
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            byte[] authCode = new byte[] {0x5a, 0x33};
                                            byte[] tags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");

                                            terminal.log(LOG + "\nemv_completeTransaction with data:" +
                                                    "\nCommonError: false" +
                                                    "\nAuthCode: 5A33" +
                                                    "\nIAD: "  + "null" +
                                                    "\nTlvScripts: " + "null" +
                                                    "\nTags: " + "DFEE1B08303030315A330000", LogLevel.LEVEL_FULL);

                                            int ret = IDTechSDK.controller.emv_completeTransaction(false,
                                                    authCode, authCode.length, null, 0, null, 0, tags, tags.length);

                                            if (ret == 0) {
                                                terminal.log(LOG + "\n\nQUICK-CHIP complete SUCCESSFUL", LogLevel.LEVEL_INFO);
                                            } else {
                                                terminal.log(LOG + "\n\nQUICK-CHIP complete error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                                                terminal.log(LOG + "\nemv_completeTransaction with data:" +
                                                        "\nCommonError: true" +
                                                        "\nAuthCode: null" +
                                                        "\nIAD: "  + "null" +
                                                        "\nTlvScripts: " + "null" +
                                                        "\nTags: " + "null", LogLevel.LEVEL_FULL);
                                                ret = IDTechSDK.controller.emv_completeTransaction(true,
                                                        null, 0, null, 0, null, 0, null, 0);

                                                if (ret == 0) {
                                                    terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                                                } else {
                                                    terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                                                }
                                            }

                                            if (delayedAuth) {
                                                coreSale.setDelayedAuthEnabled(true);
                                                terminal.sendOnRequestAmount(coreSale);
                                            } else if (askForSignature) {
                                                terminal.sendSignatureRequired(coreSale);
                                            } else {
                                                terminal.sendSaleOnline(coreSale);
                                            }
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    } else {
                        // Final result. Marking the completion callback as called stops the
                        // waitForEmvCallbackToFinish fallback from reporting again. The stored
                        // response is reported, or reversed as described next. Device 19 keeps its
                        // session, and every other device is released.
                        completionCallbackCalled.set(true);
                        terminal.log(LOG + cardData.emv_resultCode, LogLevel.LEVEL_INFO);
                        if (coreSaleResponse != null && emvType != CoreEmvType.QUICK_CHIP) {
                            // Outside TEST mode an approved sale that the card finally declines is reversed
                            if (!terminal.getMode().equals(CoreMode.TEST) && cardData.emv_resultCode == 3 && coreSaleResponse.getCode().equals("A")) {
                                sendReversal();
                            } else {
                                terminal.sendTransactionFinished(coreSaleResponse);
                            }
                        }
                        if (primaryDevice != 19) {
                            releaseDevice();
                        }
                        isInTransaction.set(false);
                    }
                }
                break;

            case 13:
                terminal.log(LOG + " EMVCallback", LogLevel.LEVEL_INFO);
                if (emvCallback == null) {
                    terminal.log(LOG + " callback is null", LogLevel.LEVEL_INFO);
                    break;
                }

                // Only callback type 1 (LCD) is handled. Mode 1 sends the application list to the
                // host, which answers through onSelectApplicationCompleted. Mode 2 is answered
                // with 0x43 and mode 8 with option 1. Mode 3 carries display messages. Other modes
                // get no response.
                if (emvCallback.callbackType == 1) {
                    // handling LCD callback
                    terminal.log("Handling EMV LCD display callback", LogLevel.LEVEL_INFO);
                    if (emvCallback.lcd_displayMode != 3) {
                        terminal.log(LOG + " lcdDisplayResponse ", LogLevel.LEVEL_INFO);
                        switch (emvCallback.callbackType) {
                            case 1:
                                switch (emvCallback.lcd_displayMode) {
                                    case 1:
                                        ArrayList<String> listApplications = idtechHelper.retrieveAppList(emvCallback);
                                        terminal.sendSelectApplicationRequired(listApplications);
                                        break;
                                    case 2:
                                        terminal.log(LOG + " sending option 43 - Cancel ", LogLevel.LEVEL_INFO);
                                        IDTechSDK.controller.emv_callbackResponseLCD(2, (byte) 0x43);
                                        break;
                                    case 8:
                                        terminal.log(LOG + " Language select: sending option 1 ", LogLevel.LEVEL_INFO);
                                        IDTechSDK.controller.emv_callbackResponseLCD(8, (byte) 0x01);
                                        break;
                                }
                                break;
                        }
                        break;
                    } else if (emvCallback.lcd_displayMode == 3) {
                        handleLCDDisplayModeMessage(emvCallback);
                    }
                }
                break;

            case 14:
                terminal.log(LOG + " TransactionCancelled ", LogLevel.LEVEL_INFO);
                break;

            // A failed transaction is reported as DECLINED, and the device and the transaction
            // flag are released. On device 1 only, if the SDK's message for the result code is
            // "Decode MSR Error", it is counted as a failed swipe 500 ms later.
            case 15:
                terminal.log(LOG + " TransactionFailed", LogLevel.LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.DECLINED);
                releaseDevice();
                isInTransaction.set(false);

                if (primaryDevice == 1)
                {
                    final String errorMessage = idtechHelper.getReturnMessage(transactionResultCode);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (errorMessage != null && errorMessage.length() > 0 && errorMessage.equalsIgnoreCase("Decode MSR Error")) {
                                countSwipeAttempts();
                            }
                        }
                    }, 500);
                }
                break;

            case 16:
                terminal.log(LOG + " MSRDecodeError", LogLevel.LEVEL_ERROR);
                break;

            case 12:
                terminal.log(LOG + " DeviceTimeout ", LogLevel.LEVEL_INFO);
                break;

            case 11:
                terminal.log(LOG + " SwipeTimeout ", LogLevel.LEVEL_INFO);
                break;

            case 10:
                terminal.log(LOG + " CommandTimeout ", LogLevel.LEVEL_INFO);
                break;

            case 7:
                terminal.log(LOG + " ToConnect ", LogLevel.LEVEL_INFO);
                break;

            case 1:
                terminal.log(LOG + " deviceConnected ", LogLevel.LEVEL_INFO);
                break;

            case 2:
                terminal.log(LOG + " ConnectionFailed ", LogLevel.LEVEL_ERROR);
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                break;

            // Disconnect clears the plugin's device type so later code sees no device, then tells
            // the host.
            case 5:
                terminal.log(LOG + " deviceDisconnected ", LogLevel.LEVEL_INFO);
                deviceType = DeviceEnum.NODEVICE;
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                break;

            case 4:
                terminal.log(LOG + " DataSent ", LogLevel.LEVEL_INFO);
                break;

            case 3:
                terminal.log(LOG + " DataReceived ", LogLevel.LEVEL_INFO);
                break;

            case 17:
                terminal.log(LOG + " DefaultDeviceTypeChange ", LogLevel.LEVEL_INFO);
                break;
        }

        terminal.log(LOG + " EMV CALLBACK FINISHED", LogLevel.LEVEL_INFO);
    }

    private void handleLCDDisplayModeMessage(IDTechSDK.Controller.EMVCallbackData emvCallback) {
        // Error check the event data
        if (emvCallback.lcd_messages == null)
            return;

        // Parses the list of messages from the emvCallback object and forwards them as user messages
        for (int i = 0; i < emvCallback.lcd_messages.length; ) {
            // The message buffer is a byte sequence. A zero byte ends it. A byte with the high bit
            // set is followed by a message id. For example, bytes 0x81, 0x03, 0x00 give id 3
            // (APPROVED sent to the host) and then stop. A byte without the high bit set uses up
            // only itself.
            final byte line = emvCallback.lcd_messages[i++];
            if (line == 0) {
                break;
            }
            if ((line & 0x80) == 0x80) {
                IdtechHelper.LCDModeMessageResult messageResult = getDisplayMessage(emvCallback.lcd_messages[i++]);
                String textMessageResult = messageResult.getMessage();
                CoreMessage coreMessageResult = messageResult.getCoreMessage();
                terminal.log(LOG + "Display - " + textMessageResult, LogLevel.LEVEL_INFO);
                // Only ids that carry a CoreMessage reach the host. Two of them also set state:
                // CARD_ERROR sets technical fallback and USE_MAG_STRIPE sets fallback, and both
                // affect how the next swipe is flagged.
                if (!coreMessageResult.equals(CoreMessage.NULL)) {
                    terminal.sendUserMessages(coreMessageResult);
                    switch (coreMessageResult) {
                        case CARD_ERROR:
                            isTechnicalFallback.set(true);
                            break;
                        case USE_MAG_STRIPE:
                            isFallback.set(true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * MsrCallback P
     *
     * @param type Job Type
     * @param data Pointer Data - which contains MSR Data
     */
    private void invokeMsrCallbackp(int type, Pointer data) {
        terminal.log(LOG + " msrCallbackp ", LogLevel.LEVEL_INFO);
    }

    /**
     * Implementation of the ctlsCallback.
     */
    private void invokeCtlesCallback(int type, IDTechSDK.Controller.IDTMSRData ctlsData) {
        terminal.log(LOG + " ctlsCallback ", LogLevel.LEVEL_INFO);
        // Contactless and polled card data share one parser with the polling loop, which passes
        // type 2.
        parseMSRData(type, ctlsData);
    }

    /**
     * Returns early on near-empty data: at most 16 card bytes, no encrypted track 2, and no tags.
     * Card data containing the DFEE25020012 sequence clears both busy flags and returns. Type 6
     * restarts the card request. Otherwise a track 2 makes a swipe sale, an isCTLS of 1 makes a
     * tap sale from its tags, and anything else counts as a failed swipe.
     */
    private void parseMSRData(int type, IDTechSDK.Controller.IDTMSRData ctlsData) {
        terminal.log(LOG + " cardDataLen " + ctlsData.cardDataLen, LogLevel.LEVEL_INFO);
        if (ctlsData.cardDataLen <= 16 && ctlsData.encTrack2Len == 0 && ctlsData.unencryptedTagCount == 0 && ctlsData.encryptedTagCount == 0) {
            return;
        }

        if (ctlsData.cardDataLen > 0) {
            String hex = CoreUtil.toHexString(ctlsData.cardData);
            if (hex.toUpperCase().contains("DFEE25020012")) {
                starting.set(false);
                isInTransaction.set(false);
                return;
            }
        }

        if (type == 6) {
            isInTransaction.set(false);
            onRequestCard(coreSale);
        } else if (ctlsData.track2 != null && ctlsData.track2Length > 0) {
            msrOnly = true;
            // While polling, data can arrive with no host request, so a new sale with the polling
            // amount is created and starting is set to hold the loop.
            if (isPollingEnabled()) {
                coreSale = new CoreSale(getPollingInitialAmount());
                starting.set(true);
            }
            if (primaryDevice == 15) {
                coreSale.setDeviceType("VP3300_UNATTENDED");
                coreSale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
            }
            else if (primaryDevice == 19) {
                coreSale.setDeviceType("VP6300_UNATTENDED");
                coreSale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
            }
            else {
                coreSale.setDeviceType("AUGUSTA");
            }
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            String encTrack = CoreUtil.toHexString(ctlsData.encTrack2, ctlsData.encTrack2Len);
            // Only the first 20 hex characters of the KSN, that is 10 bytes, are kept.
            String ksn = CoreUtil.toHexString(ctlsData.KSN).substring(0, 20);
            if (ksn.length() > 20) {
                ksn = ksn.substring(0, 20);
            }
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);
            terminal.log(LOG + " cardDetails is not empty", LogLevel.LEVEL_INFO);
            terminal.log(LOG + " Encrypted Track from swipe: " + encTrack, LogLevel.LEVEL_FULL);
            terminal.log(LOG + " KSN from swipe: " + ksn, LogLevel.LEVEL_FULL);

            msrOnly = true;
            coreSale.setFallback(isTechnicalFallback.get() || isFallback.get());
            ((CoreSaleTrack) coreSale).setKsn(ksn);
            ((CoreSaleTrack) coreSale).setEncryptedTrackData(encTrack);

            try {
                String info = CoreUtil.fromHexString(CoreUtil.toHexString(ctlsData.track2)).replace(";", "");
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(info.substring(0, 4) + "00"));
            } catch (Exception error) {
                terminal.log("Unable to determine card type, choosing VISA", LogLevel.LEVEL_INFO);
                coreSale.setCardType("VISA");
            }

            if (ctlsData.track1 != null && ctlsData.track1Length > 0) {
                try {
                    String[] info = CoreUtil.fromHexString(CoreUtil.toHexString(ctlsData.track1, ctlsData.track1Length)).split("\\^");
                    coreSale.setMaskedPAN(info[0].replaceAll("^\\D*", ""));
                    coreSale.setCardHolderName(info[1]);
                } catch (Exception error) {
                    coreSale.setCardHolderName("n/a");
                }
            }

            // The input method is forced to SWIPE, so onSaleRetrieved later finishes this sale
            // without chip completion. Routing then follows the same order as handleMSR.
            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
            if (isPollingEnabled() && delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (isPollingEnabled()) {
                terminal.sendOnRequestAmount(coreSale);
            } else if (delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (primaryDevice == 19 || primaryDevice == 15) {
                terminal.sendSaleOnline(coreSale);
            } else {
                terminal.sendSignatureRequired(coreSale);
            }
        } else if (ctlsData.isCTLS == 1) {
            if (isPollingEnabled()) {
                coreSale = new CoreSale(getPollingInitialAmount());
                starting.set(true);
            }

            Map<String, Map<String, String>> groupedTags = idtechDataParser.groupTags(null, ctlsData);

            String tag9f39 = idtechHelper.parseEntryMode(groupedTags);
            if (tag9f39.equalsIgnoreCase("91")) {
                coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
            } else {
                coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
            }

            // When application id tag 4F is missing but tag 84 is present, the 84 value is copied
            // under 4F before parsing.
            if (groupedTags.get("unencrypted") != null && !groupedTags.get("unencrypted").containsKey("4F") && groupedTags.get("unencrypted").containsKey("84")) {
                groupedTags.get("unencrypted").put("4F", groupedTags.get("unencrypted").get("84"));
            }

            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
            boolean[] inTxn = new boolean[1];
            // The flag array starts false here, unlike the EMV path, which seeds it with the
            // current state. The transaction flag therefore ends up as whatever the parser writes.
            Boolean askForSignature = idtechDataParser.iterateEmvTlv(groupedTags, null, ctlsData, coreSale, inTxn);
            isInTransaction.set(inTxn[0]);
            if (coreSale.getCardType() == null) {
                coreSale.setCardType("VISA") ;
            }

            // While polling, the host is asked for the amount whatever the parser returned. A null
            // parser result with polling and delayed authorisation both off sends nothing.
            if (isPollingEnabled()) {
                terminal.sendOnRequestAmount(coreSale);
            } else if (delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (askForSignature != null) {
                if (askForSignature) {
                    terminal.sendSignatureRequired(coreSale);
                } else {
                    terminal.sendSaleOnline(coreSale);
                }
            }
        } else {
            if (isPollingEnabled()) {
                starting.set(false);
                isInTransaction.set(false);
            }
            countSwipeAttempts();
        }
    }

    /**
     * Polls the reader status every 500 ms while it returns 8, for at most 20 s. Any other return
     * code ends the wait at once. Reaching the deadline reports DEVICE_BUSY.
     */
    private void checkSdkEMVBusyStatus() {
        boolean hasTimedOut = true;

        long checkTimeout = System.currentTimeMillis() + MINISMART2_SDK_EMV_BUSY_TIMEOUT_MILLIS;
        ByteByReference status = new ByteByReference();
        while (System.currentTimeMillis() < checkTimeout) {
            try {
                int returnCode = IDTechSDK.controller.icc_getICCReaderStatus(status);
                if (returnCode == 8) {
                    terminal.log(LOG + "Device busy.", LogLevel.LEVEL_ERROR);
                    Thread.sleep(500);
                } else {
                    hasTimedOut = false;
                    break;
                }
            } catch (InterruptedException e) {
                terminal.log(LOG + "CheckSdkEMVBusyStatus error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
                e.printStackTrace();
            }
        }
        if (hasTimedOut) {
            terminal.log(LOG + "Device busy.", LogLevel.LEVEL_ERROR);
            onDeviceError(CoreDeviceError.DEVICE_BUSY);
        }
        terminal.log(LOG + "Device ready.", LogLevel.LEVEL_INFO);
    }

    /**
     * Only device 7 is checked; other devices get false straight away. After the busy check it
     * polls every 500 ms for up to 10 s. With isForInsert true it returns true once status 2 is
     * seen. With isForInsert false it prompts for removal once and returns true when any other
     * status appears. A timeout or exception returns false.
     */
    private boolean checkCardReaderStatus(boolean isForInsert) {
        boolean retResult = false;

        if (primaryDevice == 7) {
            try {
                ByteByReference status = new ByteByReference();
                boolean timedOut = true;
                boolean displayRemove = true;
                long timeout = System.currentTimeMillis() + MINISMART2_CARD_CHECK_TIMEOUT_MILLIS;
                checkSdkEMVBusyStatus();
                while (System.currentTimeMillis() < timeout) {
                    Thread.sleep(500);
                    IDTechSDK.controller.icc_getICCReaderStatus(status);
                    // Status 2 means a card is seated in the reader
                    if (status.getValue() == 2) {
                        terminal.log(LOG + "Card seated!", LogLevel.LEVEL_INFO);
                        if (isForInsert) {
                            timedOut = false;
                            retResult = true;
                            break;
                        } else {
                            if (displayRemove) {
                                terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                                displayRemove = false;
                            }
                            continue;
                        }
                    } else {
                        terminal.log(LOG + "Card not seated!", LogLevel.LEVEL_INFO);
                        if (!isForInsert) {
                            timedOut = false;
                            retResult = true;
                            break;
                        }
                    }
                }
                if (timedOut) {
                    terminal.log(LOG + "MINISMART II --- Transaction timed out.", LogLevel.LEVEL_ERROR);
                }
            } catch (Exception e) {
                terminal.log("checkCardReaderStatus error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
            }
        }

        return retResult;
    }

    /**
     * Cancels, then pauses 500 ms. Device 7 then waits for the card to leave the reader and
     * requests it again with the current sale, or reports TIMEOUT. Other devices only get the
     * cancel and pause.
     */
    private void restartRequestCard() {
        terminal.log(LOG + "restart request card", LogLevel.LEVEL_INFO);
        try {
            releaseDevice();
            Thread.sleep(500);
            if (primaryDevice == 7) {
                isInTransaction.set(false);
                if (checkCardReaderStatus(false)) {
                    onRequestCard(null);
                }
                else {
                    onDeviceError(CoreDeviceError.TIMEOUT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            terminal.log(LOG + "RestartRequestCard error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Runs on a new timer thread after 200 ms, because waiting for card insertion blocks for up to
     * 10 s plus the busy check. If no card is seated in time it reports TIMEOUT and never calls
     * the start. Otherwise the start result decides the transaction flag.
     */
    private void startMiniSmartTransaction(final CoreSale coreSaleParam) {
        new Timer("StartMiniSmartTransaction Timer Thread").schedule(new TimerTask() {
            @Override
            public void run() {
                terminal.log(LOG + "\nStartMiniSmartTransaction run invoked.\nCurrent Thread: " + Thread.currentThread().getName() + "\n\n", LogLevel.LEVEL_INFO);

                int result = 33024;
                boolean hasTimedOut = true;
                terminal.sendUserMessages(CoreMessage.INSERT_CARD);
                if (checkCardReaderStatus(true)) {
                    result = IDTechSDK.controller.emv_startTransaction(Double.valueOf(CoreUtil.addUpAllAmounts(coreSaleParam, terminal.getCurrency())), 0.00,
                            0x00000000, 0x00000000, 30, null, 0, 1);
                    hasTimedOut = false;
                }

                if (hasTimedOut) {
                    onDeviceError(CoreDeviceError.TIMEOUT);
                    return;
                }

                if (result == 0) {
                    terminal.log(LOG + " MINISMART II --- Start transaction successful", LogLevel.LEVEL_INFO);
                    isInTransaction.set(true);
                } else {
                    isInTransaction.set(false);
                    terminal.log(LOG + " MINISMART II --- Start transaction failed Error Code: " + result, LogLevel.LEVEL_ERROR);
                    onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                }
            }
        }, 200);
    }

    /**
     * Cancels the device only while a transaction is live. The error is reported to the host in
     * both cases.
     */
    private void onDeviceError(CoreDeviceError deviceError) {
        if (isInTransaction.get()) {
            releaseDevice();
        }
        terminal.sendDeviceError(deviceError);
    }
}
