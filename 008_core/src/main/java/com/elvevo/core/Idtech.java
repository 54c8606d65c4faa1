/*
 * Drives a USB card reader through the IDTechSDK controller on behalf of a Plugin and turns what
 * the reader reports into sale, error and message events on a TerminalConnector. init registers
 * the native callbacks and the hotplug handler, which detects the device, picks its type code and
 * configures it, so card requests can only start after a device has been accepted there.
 * onRequestCard starts a reader transaction on the async executor, and the SDK callbacks then
 * build a CoreSale from chip, contactless or magstripe data and send it on for signature, amount
 * or online approval. The backend's answer comes back through onSaleRetrieved, onErrorPerm or
 * onReversalCompleted, which complete or cancel the transaction on the reader. State is shared
 * across SDK threads and executor tasks through atomic flags, the current coreSale, a watchdog
 * timer and several locks, and onDeviceError is the common cleanup step that also wakes the
 * optional polling loop.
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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fields used here without a declaration, such as devicePolling, emvType, inputMethod,
 * inputMethods, delayedAuth, pollingInitialAmount, delayedAuthInitialAmount, selfCheckTime and
 * deviceType, come from Plugin. Implementing IdtechCallback lets the IdtechHelper built in init
 * call back into this object.
 */
class Idtech extends Plugin implements IdtechHelper.IdtechCallback {

    /**
     * Prefix put in front of most log lines so reader messages can be told apart in the shared
     * terminal log.
     */
    private static final String LOG = "IDTECH ";
    /**
     * Upper bound for checkSdkEMVBusyStatus: with its 500 ms sleep between busy replies, the 20000
     * ms allow about 40 status reads before DEVICE_BUSY is reported.
     */
    private static final long SDK_EMV_BUSY_TIMEOUT_MILLIS = 20000;

    //sale
    private CoreSale coreSale;
    /**
     * Last backend answer kept by onSaleRetrieved for the full chip completion path;
     * transactionResultCallback, onReversalCompleted and the result-code 20517 branch read it
     * later. It is cleared at the start of every card request.
     */
    private CoreSaleResponse coreSaleResponse;
    /**
     * Cleared together with the other per-transaction state; sendReversal builds its own local
     * reversal object rather than using this field.
     */
    private CoreReversal coreReversal;

    /**
     * Set only by init; every other method dereferences it, so init must run before any other
     * call.
     */
    private TerminalConnector terminal;
    /**
     * Set when a chip read ends with result code 7 or when the reader asks for the magstripe
     * (USE_MAG_STRIPE). While true, onSaleRetrieved finishes without sending an EMV completion,
     * countSwipeAttempts does not retry, and the swiped sale is flagged as fallback.
     */
    private AtomicBoolean isFallback = new AtomicBoolean(false); //i.e. online chip declined, tried swiping card
    /**
     * Set on a CARD_ERROR display message and on result code 20485. It is ORed into the sale's
     * fallback flag and makes onSaleRetrieved take the short finish path.
     */
    private AtomicBoolean isTechnicalFallback = new AtomicBoolean(false); //i.e card error,
    /**
     * True from just before a reader start until the transaction ends. onRequestCard refuses a new
     * request while it is set, cancelTransaction does nothing while it is clear, and the watchdog
     * is only restarted by callbacks while it is set.
     */
    private AtomicBoolean isInTransaction = new AtomicBoolean(false);
    /**
     * Failed swipe counter used by countSwipeAttempts on isAugustaHID devices when not polling;
     * values 1 and 2 trigger a retry, 3 ends the request. The USE_MAG_STRIPE message sets it
     * straight to 3 so no retry happens, and a successful swipe resets it to 0.
     */
    private int swipeAttempts = 0;
    /**
     * True when the current sale came from a magstripe read, either a swipe-only request or card
     * data that arrived as tracks. onSaleRetrieved and onErrorPerm then skip the EMV completion on
     * the reader.
     */
    private boolean msrOnly = false;
    /**
     * Copy of deviceSerialNumber taken when a disconnect is sent; the hotplug handler compares it
     * with the serial read after a new plug-in event to decide whether the same unit came back.
     */
    private String previousDeviceSerialNumber = null;
    /**
     * Refreshed every time getDeviceInfo runs; copied onto magstripe sales and passed to
     * idtechDataParser.setData.
     */
    private String deviceSerialNumber = null;
    private String deviceKernelVersion = null;
    /**
     * SDK device type code chosen by setPrimaryDevice, -1 until a supported reader is accepted.
     * Many branches key on it: 21, 7 and 6 get their own handling, and IdtechHelper.isAugustaHID
     * and isVP3300 group the other codes.
     */
    private int primaryDevice = -1;
    /**
     * Sub-type picked from the product name while handling type 21: 101, 100 or 102. Only 101 is
     * checked afterwards, to release the reader after the online result is shown.
     */
    private int neoDevice = -1;
    /**
     * Device type label chosen in setPrimaryDevice; it is sent to the backend when settings are
     * requested and written onto every sale.
     */
    private String nettraxionDeviceType = "";
    private IdtechHelper idtechHelper;
    private IdtechDataParser idtechDataParser;
    private IdtechConfig idtechConfig;
    /**
     * Set once a final result reaches transactionResultCallback, or when an approved sale is
     * reversed after a card communication error; reset at each card request.
     */
    private AtomicBoolean completionCallbackCalled = new AtomicBoolean(false);
    /**
     * True from the moment polling starts until it is turned off again. signalPollingCondition
     * also checks it, so the polling task can still be woken after devicePolling has already gone
     * false.
     */
    private final AtomicBoolean isPollingPrevEnabled = new AtomicBoolean(false);
    /**
     * Records that polling was running when the reader was unplugged or a self-check reboot was
     * near. The next accepted plug-in event consumes it once and turns polling back on with the
     * stored amount and timeout.
     */
    private final AtomicBoolean reenablePollingOnReconnect = new AtomicBoolean(false);
    /**
     * Starts true for each request and for each type 7 transaction, and becomes false when type 7
     * shows PLEASE_WAIT. Result code 12295 on type 7 is treated as a timeout while it is still
     * true, and as a bad card (with a restart) once it is false.
     */
    private final AtomicBoolean isForMinismartTimeout = new AtomicBoolean(true);
    /**
     * Chosen per device type in setPrimaryDevice; decides the TerminalCategory put on each sale
     * and whether swiped or tapped cards skip the signature step.
     */
    private AtomicBoolean isUnattended = new AtomicBoolean(true);
    /**
     * Set when the cancel starts on this side (cancelTransaction or disabling polling), so the
     * reader's "cancelled" result code 18 does not report a second TRANSACTION_ABORTED. Cleared at
     * each new request.
     */
    private AtomicBoolean isTerminalCancelling = new AtomicBoolean(false);
    /**
     * Watchdog for the running transaction. It is replaced and cancelled only while
     * txnProcessTimerLock is held, and its own task checks that it is still set before acting.
     */
    private ScheduledFuture<Boolean> txnProcessTimer;
    /**
     * Reader timeout in seconds while polling; enablePolling replaces it only with values above
     * 10. The watchdog adds 10 seconds to it.
     */
    private int POLLING_TIMEOUT_SECONDS = 60;
    /**
     * Reader timeout in seconds for a normal card request; the watchdog waits this plus 10
     * seconds, i.e. 40000 ms.
     */
    private int TRANSACTION_TASK_TIMEOUT_SECONDS = 30;
    /**
     * Time allowed to wait for a card to leave (or enter) the slot in checkCardReaderStatus,
     * multiplied by 1000 at each call.
     */
    private int CARD_READER_STATUS_POLL_TIMEOUT_SECONDS = 15;
    /**
     * Held by the polling task for a whole cycle; txnCondition.await releases it while waiting,
     * which is the only time signalTransactionCondition can take it.
     */
    private final ReentrantLock txnLock = new ReentrantLock();
    /**
     * Serializes releaseDevice with the hotplug work, so a cancel and a reconfiguration of the
     * reader never run at once.
     */
    private final ReentrantLock releaseDeviceLock = new ReentrantLock();
    /**
     * Guards txnProcessTimer. Both the schedule and cancel methods only use tryLock, so a call
     * made while another thread holds the lock is skipped, not queued.
     */
    private final ReentrantLock txnProcessTimerLock = new ReentrantLock();
    /**
     * The polling task waits on this after each onRequestCard; signalTransactionCondition wakes it
     * when a transaction ends in any way.
     */
    private final Condition txnCondition = txnLock.newCondition();
    /**
     * Exists only while polling is on; stopPollingScheduler stops it and sets it back to null.
     */
    private PollingScheduler txnPollingScheduler;
    /**
     * Created in init and set to null by stopAsyncExecutor. Hotplug handling, card requests,
     * cancels and several delayed retries run on it instead of on the SDK callback thread.
     */
    private AsyncExecutor asyncExecutor;
    /**
     * Name of the SDK call that started the current read; cancelIDTechTransaction uses it to
     * choose the matching cancel call.
     */
    private String startTxnMethodName = "emv_startTransaction";
    /**
     * Self-check time read from a type 21 reader. getDeviceInfo inserts a colon after the first
     * two characters, so "0230" is shown as "02:30".
     */
    private String deviceSelfCheckTime = "";
    /**
     * Set at each QUICK_CHIP request and cleared when transactionResultCallback goes on to send
     * the sale. While it is true, DECLINED display messages from the reader are not forwarded.
     */
    private AtomicBoolean isForQuickChipDecline = new AtomicBoolean(false);
    /**
     * Set on a plug-in event when the serial matches the previous one; it sends the hotplug
     * handler down the short reconnect path and is cleared there.
     */
    private AtomicBoolean isDeviceReconnect = new AtomicBoolean(false);
    /**
     * Tracks the plug state seen by the hotplug handler. It is checked together with
     * device_isConnected before reader calls, sending a sale online and card requests.
     */
    private AtomicBoolean isDeviceConnected = new AtomicBoolean(false);
    /**
     * Two-party meeting point between releaseDevice and the async cancel task; releaseDevice waits
     * up to 5 s for the cancel to finish, and the barrier is reset after a timeout.
     */
    private CyclicBarrier releaseDeviceBarrier = new CyclicBarrier(2);
    /**
     * Tells the running polling task to stop at its next check. It is set when polling is being
     * disabled and cleared when polling is enabled or the disable is refused.
     */
    private AtomicBoolean isDisablePollingCalled = new AtomicBoolean(false);
    /**
     * Set while polling once card data starts being processed; a request to disable polling is
     * refused with DEVICE_BUSY while it is set. The polling task clears it after each cycle.
     */
    private AtomicBoolean hasCardProcessingStarted = new AtomicBoolean(false);
    /**
     * Held for the whole of each card request task. cancelTransaction only tries it, so a cancel
     * that arrives while a start is under way reports DEVICE_BUSY instead of waiting.
     */
    private ReentrantLock onRequestCardLock = new ReentrantLock();

    /**
     * Nothing is set up here; init must be called with a connector before any other method.
     */
    public Idtech() {
        super();

    }

    /**
     * Delegates to IdtechConfig, which must have been created by init.
     */
    public void resetDevice() {
        idtechConfig.resetDevice();
    }

    // Custom text display on the device LCD.
    public void setCustomDisplayMessage(String message, boolean isConfirmation) {
        // Wraps the text at 16 characters and rejects anything over 32, i.e. two 16-character
        // lines. The limit is checked on the wrapped text, so characters added by wordWrap count
        // too.
        message = CoreUtil.wordWrap(message, 16);
        if (message.length() > 32) {
            terminal.sendDeviceError(CoreDeviceError.CUSTOM_MSG_LENGTH_EXCEEDED);
        } else {
            // US-ASCII encoding turns characters it cannot map into '?', so the byte count always
            // equals the wrapped text length.
            byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);

            // A failed clear is only logged; the message is still written afterwards.
            int result = IDTechSDK.controller.device_lcdDisplayClear();
            if (result != 0) {
                terminal.log(LOG + " Failed to clear LCD display", LogLevel.LEVEL_INFO);
            }

            // 1 is the text/message line number to display in the NEO 2 LCD screen.
            // IDT recommends using 1 since only line 1 and 2 are supported
            result = IDTechSDK.controller.lcd_displayMessage(1, bytes, bytes.length);
            if (result == 0) {
                terminal.log(LOG + " Custom display message set", LogLevel.LEVEL_INFO);
            } else {
                terminal.log(LOG + " Failed to display custom message: " + idtechHelper.getReturnMessage(result), LogLevel.LEVEL_INFO);
            }
        }
    }

    /**
     * Returns early when polling is already in the requested state, so the timeout is not changed
     * then. A new timeout is kept only when it is above 10, e.g. 45 replaces the stored value but
     * 8 or 0 keeps it, and the stored value stays for later calls.
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean enable, int pollingTimeoutSeconds) {
        if (enable == devicePolling) {
            String enableMsg = enable ? "enabled" : "disabled";
            terminal.log(LOG + " Polling is already " + enableMsg, LogLevel.LEVEL_FULL);
            return true;
        }

        if (pollingTimeoutSeconds != 0 && pollingTimeoutSeconds > 10) {
            POLLING_TIMEOUT_SECONDS = pollingTimeoutSeconds;
        }
        return enablePolling(initialAmount, enable);
    }


    /**
     * Both public overloads end in enablePollingScheduler, which does the checks and starts or
     * stops the loop.
     */
    public boolean enablePolling(BigDecimal initialAmount, boolean enable) {

        return enablePollingScheduler(initialAmount, enable);
    }

    /**
     * Sends a raw reader data command whose fifth payload byte is 0x0E to suppress the reader's
     * own LCD prompts or 0x00 to allow them again. The 512-byte response buffer is filled by the
     * SDK but not read, and a failure is only logged.
     */
    private void suppressLCDMessages(boolean suppress) {
        IntByReference outputSize = new IntByReference(512);
        byte[] command = new byte[512];
        byte cmd = (suppress) ? (byte) 0x0E : (byte) 0x00;
        byte[] data = new byte[]{(byte) 0xDF, (byte) 0xED, (byte) 0x5A, (byte) 0x08,
                cmd, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Send data to device to suppress the LCD messages
        int result = IDTechSDK.controller.device_SendDataCommandNEO(
                0x04,
                0x00, data,
                data.length,
                command,
                outputSize
        );
        if (result != 0) {
            terminal.log(LOG + "Error suppressing device messages for polling ", LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Enabling is allowed only under QUICK_CHIP. A disable request while idle just clears
     * devicePolling and leaves the task to stop on its next check. While a card is being processed
     * the disable is refused, and while a request is only waiting for a card that request is
     * cancelled first. Otherwise the old timer and scheduler are torn down, and on enable a new
     * scheduler runs the poll task.
     */
    private boolean enablePollingScheduler(BigDecimal initialAmount, boolean enable) {

        if (enable && emvType != CoreEmvType.QUICK_CHIP) {
            terminal.sendDeviceError(CoreDeviceError.QUICK_CHIP_NOT_ENABLED);
            terminal.log(LOG + " Quick-chip must be enabled ", LogLevel.LEVEL_ERROR);
            return false;
        } else {
            if (enable == devicePolling) {
                String enableMsg = enable ? "enabled" : "disabled";
                terminal.log(LOG + " Polling is already " + enableMsg, LogLevel.LEVEL_FULL);
                return true;
            }
            // isDisablePollingCalled is raised before any return path, so the polling task stops
            // even when the early return below leaves the scheduler running.
            if (!enable && isPollingPrevEnabled.get()) {
                isDisablePollingCalled.set(true);
                if (!isInTransaction.get()) {
                    devicePolling = false;
                    return true;
                } else if (hasCardProcessingStarted.get()) {
                    terminal.sendDeviceError(CoreDeviceError.DEVICE_BUSY);
                    terminal.log(LOG + "Unable to disable polling when transaction is being processed.", LogLevel.LEVEL_INFO);
                    isDisablePollingCalled.set(false);
                    return true;
                }
                // A request is running but no card has been read yet: marking this side as the
                // canceller keeps the later result code 18 from reporting an abort, and
                // onDeviceError(null) releases the reader and wakes the polling task without an
                // error event.
                isTerminalCancelling.set(true);
                onDeviceError(null); //cancel transaction, but not connection
            } else if (enable) {
                isDisablePollingCalled.set(false);
            }
            // Type 21 readers get their own LCD prompts turned off while polling and back on when
            // polling stops.
            if (primaryDevice == 21)
                suppressLCDMessages(enable);

            // The watchdog and any existing scheduler are stopped before a new one is built, so
            // only one polling loop exists at a time.
            devicePolling = enable;
            pollingInitialAmount = initialAmount;
            cancelTxnTimerTask();
            stopPollingScheduler();
            if (enable) {
                isPollingPrevEnabled.set(true);
                // The scheduler is handed the terminal for logging; the next call schedules the
                // repeating poll task and a second task that only stops the scheduler.
                txnPollingScheduler = new PollingScheduler("Transaction Polling Scheduler", terminal, 20, 100);
                txnPollingScheduler.scheduleWithFixedDelay(new PollingSchedulerTask() {
                    @Override
                    public boolean invoke() {
                        // Each cycle takes txnLock and keeps it until return; the await below is
                        // the only point where it is released so other threads can signal.
                        txnLock.lock();
                        try {
                            if (isPollingEnabled() && !isDisablePollingCalled.get()) {
                                // A new request is only made once no card is seated; this first
                                // check waits up to 15 s for removal. When it times out, a short
                                // MSR swipe start and cancel, each 50 ms apart, resets the reader
                                // status, and polling continues unless it is being disabled.
                                if (!checkCardReaderStatus(false, CARD_READER_STATUS_POLL_TIMEOUT_SECONDS * 1000)) {
                                    terminal.log(LOG + "checkCardReaderStatus - timed out - resetting reader status value", LogLevel.LEVEL_INFO);
                                    Thread.sleep(50);
                                    IDTechSDK.controller.msr_startMSRSwipe(30);
                                    Thread.sleep(50);
                                    IDTechSDK.controller.msr_cancelMSRSwipe();
                                    Thread.sleep(50);
                                    return !isDisablePollingCalled.get();
                                }
                                if (!isDisablePollingCalled.get()) {
                                    terminal.log(LOG + "Transaction Polling Scheduler --------------------- Calling onRequestCard...", LogLevel.LEVEL_INFO);
                                    // Every cycle builds a fresh sale for the polling amount and
                                    // forces QUICK_CHIP, so no state from the last card carries
                                    // over.
                                    coreSale = new CoreSale(getPollingInitialAmount());
                                    coreSale.setEmvType(CoreEmvType.QUICK_CHIP);
                                    onRequestCard(coreSale);
                                    //wait until we get feedback from terminal backend
                                    txnCondition.await();
                                    terminal.log(LOG + "Transaction condition signalled. Proceeding to next poll...", LogLevel.LEVEL_INFO);
                                    hasCardProcessingStarted.set(false);
                                    //yield until next cycle to see if we have a new transaction (i.e the txnCondition will trigger)
                                    //the condition will only trigger if we have a transaction/error
                                    return true;
                                } else {
                                    terminal.log(LOG + "Polling aborted.", LogLevel.LEVEL_INFO);
                                    return false;
                                }
                            } else {
                                terminal.log(LOG + "Polling aborted.", LogLevel.LEVEL_INFO);
                                return false;
                            }
                        } catch (InterruptedException e) {
                            // Every abort path returns false; the poll task only returns true when
                            // it should go on to the next cycle.
                            terminal.log(LOG + "txnPollingScheduler task cancelled.", LogLevel.LEVEL_FULL);
                            return false;
                        } catch (Exception ex) {
                            terminal.log(LOG + "txnPollingScheduler task exception - " + ex.getMessage(), LogLevel.LEVEL_ERROR);
                            return false;
                        } finally {
                            txnLock.unlock();
                        }
                    }
                }, new PollingSchedulerTask() {
                    @Override
                    public boolean invoke() {
                        // Runs stopPollingScheduler, which signals the condition and then stops
                        // and drops the scheduler.
                        stopPollingScheduler();
                        return true;
                    }
                });
            } else {
                isPollingPrevEnabled.set(false);
            }
            return devicePolling;
        }
    }

    // Stop the Polling scheduler service
    private void stopPollingScheduler() {
        // Signalling first lets a poll task blocked in await wake up and return before the
        // scheduler is stopped.
        terminal.log(LOG + "Stopping polling schedulers...", LogLevel.LEVEL_INFO);
        if (txnPollingScheduler != null) {
            signalPollingCondition();
            txnPollingScheduler.stop();
            txnPollingScheduler = null;
        }
    }

    /**
     * Null-safe way to schedule work: if stop() already dropped the executor, the task is logged
     * as not run instead of throwing.
     */
    private void executeAsyncTask(Runnable r, long delayInMillis) {
        if (asyncExecutor != null) {
            asyncExecutor.schedule(r, delayInMillis);
        } else {
            terminal.log(LOG + " Failed to execute task. AsyncExecutor is null.", LogLevel.LEVEL_ERROR);
        }
    }

    // Stop the Async task service
    private void stopAsyncExecutor() {
        // Called from stop(); afterwards executeAsyncTask only logs that it could not run a task.
        terminal.log(LOG + "Stopping async executor...", LogLevel.LEVEL_INFO);
        if (asyncExecutor != null) {
            asyncExecutor.stop();
            asyncExecutor = null;
        }
    }

    /**
     * Uses the SDK device name when present, otherwise the first word of the firmware string; e.g.
     * "ABC 1.2" gives "ABC". A firmware string that is empty or has no space gives "".
     */
    private String getNEO2ProductName(int deviceTypeInt) {
        String productName = idtechHelper.getDeviceNameString(deviceTypeInt);
        if (productName == null || productName.isEmpty()) {
            //Fall back to the first word of the firmware string to get the product name
            String firmwareVersion = idtechHelper.getFirmwareString(deviceTypeInt);
            if (firmwareVersion == null || firmwareVersion.isEmpty() || !firmwareVersion.contains(" ")) {
                productName = "";
            } else {
                productName = firmwareVersion.substring(0, firmwareVersion.indexOf(" "));
            }
        }
        return productName;
    }

    /**
     * Only used to make hotplug log lines readable; any code not listed gives "".
     */
    private String getDeviceTypeAsStr(int deviceType) {
        String deviceTypeStr = "";

        switch (deviceType) {
            case 1:
                deviceTypeStr = "IDT_DEVICE_AUGUSTA_HID";
                break;
            case 3:
                deviceTypeStr = "IDT_DEVICE_AUGUSTA_S_HID";
                break;
            case 5:
                deviceTypeStr = "IDT_DEVICE_AUGUSTA_S_TTK_HID";
                break;
            case 6:
                deviceTypeStr = "IDT_DEVICE_SPECTRUM_PRO";
                break;
            case 7:
                deviceTypeStr = "IDT_DEVICE_MINISMART_II";
                break;
            case 10:
                deviceTypeStr = "IDT_DEVICE_VP3300_AJ";
                break;
            case 15:
                deviceTypeStr = "IDT_DEVICE_VP3300_USB";
                break;
            case 17:
                deviceTypeStr = "IDT_DEVICE_VP3300_BT";
                break;
            case 21:
                deviceTypeStr = "IDT_DEVICE_NEO2";
                break;
            default:
                break;
        }
        return deviceTypeStr;
    }

    /**
     * The SDK calls invoke on a plug or unplug; the work is moved onto the async executor with a
     * 60 ms delay and run under releaseDeviceLock, so it never overlaps a releaseDevice cancel.
     */
    private final IDTechSDK.Controller.Hotplug hotplug = new IDTechSDK.Controller.Hotplug() {
        @Override
        public void invoke(int deviceTypeInt, int hotPlgMessage) {
            asyncExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    releaseDeviceLock.lock();
                    try {
                        terminal.log(LOG + "\n" +
                                "|-----------------------------------------\n" +
                                "| Hotplug Callback\n" +
                                "|\n" +
                                "| Device: " + getDeviceTypeAsStr(deviceTypeInt) + "\n" +
                                "| Hotplug Message: " + (hotPlgMessage == 1 ? "DEVICE_PLUGGED_IN" : "DEVICE_PLUGGED_OUT") + "\n" +
                                "|-----------------------------------------\n"
                                , LogLevel.LEVEL_INFO);

                        // Only isAugustaHID, isVP3300 and types 21, 7 and 6 are accepted; any
                        // other type is reported as disconnected.
                        if (
                                !IdtechHelper.isAugustaHID(deviceTypeInt) &&
                                        !IdtechHelper.isVP3300(deviceTypeInt) &&
                                        deviceTypeInt != 21 && // NEO, VP6300/VP5300 (unattended)
                                        deviceTypeInt != 7 &&
                                        deviceTypeInt != 6
                        ) {
                            terminal.log(LOG + " Device not supported: " + deviceTypeInt, LogLevel.LEVEL_ERROR);
                            isDeviceConnected.set(false);
                            sendDeviceDisconnected();
                        } else {
                            // Message 1 is treated as plugged in; every other value takes the
                            // unplug branch.
                            if (hotPlgMessage == 1) {
                                //DEVICE_PLUGGED_IN
                                isDeviceConnected.set(true);
                                // Same type as the current reader: any transaction still running
                                // on it is cancelled first. isAugustaHID and type 7 cancel only if
                                // a transaction is marked running, skip the LED reset and wait 2.5
                                // s; others always cancel and wait 1 s. The serial read next
                                // decides reconnect versus full setup.
                                if (primaryDevice == deviceTypeInt) {
                                    if (IdtechHelper.isAugustaHID(deviceTypeInt) || deviceTypeInt == 7) {
                                        onDeviceError(null, isInTransaction.get(), false);
                                        idtechHelper.delay(2500);
                                    } else {
                                        onDeviceError(null);
                                        idtechHelper.delay(1000);
                                    }

                                    String currentDeviceSerial = getDeviceSerialNumber();
                                    terminal.log(LOG + "Current serial number: " + currentDeviceSerial + ", Previous Serial number: " + previousDeviceSerialNumber, LogLevel.LEVEL_INFO);
                                    // A serial equal to the one saved at disconnect means the same
                                    // unit came back, so the full configuration below is skipped.
                                    // A null serial never matches.
                                    if (currentDeviceSerial != null && currentDeviceSerial.equals(previousDeviceSerialNumber)) {
                                        isDeviceReconnect.set(true);
                                    }
                                } else {
                                    //set previous connected device non-Augusta
                                    IDTechSDK.controller.device_setCurrentDevice(deviceTypeInt);
                                }
                                // Reconnect path: the existing configuration is kept, type 21
                                // refreshes its self-check time, the connection is announced
                                // again, and polling is restarted if it was on when the reader
                                // left.
                                if (isDeviceReconnect.get()) {
                                    //device disconnect and re-connected
                                    terminal.log(LOG + " Device reconnected: " + getDeviceTypeAsStr(primaryDevice), LogLevel.LEVEL_INFO);
                                    deviceType = DeviceEnum.IDTECH;
                                    if (primaryDevice == 21) {
                                        idtechHelper.delay(500);
                                        deviceSelfCheckTime = idtechHelper.getSelfCheckTime();
                                        idtechHelper.delay(50);
                                    }
                                    sendDeviceConnected();
                                    if (reenablePollingOnReconnect.get()) {
                                        reenablePollingOnReconnect.set(false);
                                        terminal.log(LOG + " Re-enabling polling...", LogLevel.LEVEL_FULL);
                                        enablePolling(pollingInitialAmount, true, POLLING_TIMEOUT_SECONDS);
                                    }
                                    isDeviceReconnect.set(false);
                                } else {
                                    // First-time setup. setPrimaryDevice returns false when a type
                                    // 21 reader is rebooting for its self-check or has no readable
                                    // product name, and then nothing further is configured.
                                    if (setPrimaryDevice(deviceTypeInt)) {
                                        // The supported method list is rebuilt for this reader; if
                                        // the configured inputMethod is not in it, setup stops
                                        // before any configuration or connect event.
                                        inputMethods = new ArrayList<>();
                                        idtechHelper.setSupportedInputMethods(primaryDevice, neoDevice, inputMethods);
                                        if (!inputMethods.contains(inputMethod)) {
                                            terminal.log(LOG + " Transaction input method not supported: " + inputMethod.name(), LogLevel.LEVEL_ERROR);
                                            terminal.sendDeviceError(CoreDeviceError.CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED);
                                            return;
                                        } else if (terminal.getTerminal().getOfflineMode() && terminal.getSettings() == null) {
                                            terminal.sendDeviceError(CoreDeviceError.PLUGIN_CANNOT_BE_INITIALIZED_EMV_SETTINGS_MISSING);
                                            return;
                                        } else if (!terminal.getTerminal().getOfflineMode()) {
                                            try {
                                                terminal.getTerminal().setDeviceType(nettraxionDeviceType);
                                                CoreSettings coreSettings = RestConnector.requestSettings(terminal.getTerminal());
                                                if (coreSettings != null) {
                                                    terminal.setSettings(coreSettings);
                                                }
                                            } catch (CoreException e) {
                                                terminal.sendDeviceError(CoreDeviceError.PLUGIN_CANNOT_BE_INITIALIZED_EMV_SETTINGS_MISSING);
                                                return;
                                            }
                                        }

                                        // setData has to run first, because the terminal
                                        // configuration and the AID and CAPK checks below act on
                                        // the reader type, helper and EMV type it stores.
                                        idtechConfig.setData(primaryDevice, neoDevice, idtechHelper, emvType, nettraxionDeviceType);
                                        idtechConfig.setTerminalConfiguration();

                                        /*
                                         * By default, any older versions of Augusta devices' public key info in EMV are updated on device connection.
                                         *
                                         * */
                                        idtechConfig.checkDeviceContactAIDs();
                                        idtechConfig.checkDeviceCAPKs(false);

                                        // With automatic authentication off, the reader stops at
                                        // result code 16 and invokeEmvCallback calls
                                        // emv_authenticateTransaction itself.
                                        IDTechSDK.controller.emv_setAutoAuthenticateTransaction(false);
                                        // since we need to display the the screen with an updated status message when
                                        // the user is not very fast in removing the card, we disable IDTech autocomplete transaction
                                        IDTechSDK.controller.emv_setAutoCompleteTransaction(false);

                                        // Fallback is turned off only for type 7: type 7 gives 0,
                                        // every other type gives 1.
                                        int allowFallback = (primaryDevice == 7) ? 0 : 1;
                                        IDTechSDK.controller.emv_allowFallback(allowFallback);
                                        if (primaryDevice == 21)
                                            // device specific configurations
                                            suppressLCDMessages(false);
                                        // Contactless AIDs and keys are only checked on isVP3300
                                        // readers and type 21, which are also put in poll mode 1.
                                        if (IdtechHelper.isVP3300(primaryDevice) || primaryDevice == 21) {
                                            idtechConfig.checkDeviceContactlessAIDs();
                                            idtechConfig.checkDeviceCAPKs(true);
                                            IDTechSDK.controller.device_setPollMode(1);
                                        }
                                        terminal.log( //for debugging purposes
                                                "IDTech SDK Version " + IDTechSDK.controller.SDK_Version(),
                                                LogLevel.LEVEL_INFO
                                        );

                                        // sendDeviceConnected runs getDeviceInfo, which fills
                                        // deviceSerialNumber and deviceKernelVersion; the parser
                                        // gets its data only after that, so it receives the fresh
                                        // values.
                                        sendDeviceConnected();
                                        idtechDataParser.setData(primaryDevice, idtechHelper, deviceSerialNumber, deviceKernelVersion);
                                        idtechHelper.delay(500);

                                        // If polling was on when the reader last left, it is
                                        // turned back on once, using the stored amount and
                                        // timeout.
                                        if (reenablePollingOnReconnect.get()) {
                                            reenablePollingOnReconnect.set(false);
                                            terminal.log(LOG + " Re-enabling polling...", LogLevel.LEVEL_FULL);
                                            enablePolling(pollingInitialAmount, true, POLLING_TIMEOUT_SECONDS);
                                        }
                                    }
                                }
                            } else {
                                //DEVICE_PLUGGED_OUT
                                terminal
                                        .log(LOG + " Device disconnected ", LogLevel.LEVEL_ERROR);
                                // Unplug: the watchdog stops. If polling was on it is marked to
                                // come back on reconnect and then disabled, which also cancels any
                                // waiting request; the disconnect is announced last.
                                isDeviceConnected.set(false);
                                cancelTxnTimerTask();
                                if (isPollingEnabled()) {
                                    //polling was enabled, re-enable polling upon reconnection
                                    reenablePollingOnReconnect.set(true);
                                    enablePolling(pollingInitialAmount, false);
                                }
                                sendDeviceDisconnected();
                            }
                        }
                    } catch (Exception e) {
                        terminal.log(LOG + " Hotplug exception - " + e.getMessage(), LogLevel.LEVEL_ERROR);
                    } finally {
                        releaseDeviceLock.unlock();
                        terminal.log(LOG + " releaseDeviceLock unlocked.", LogLevel.LEVEL_FULL);
                    }
                }
            }, 60);
        }
    };

    /**
     * Saves the current serial before announcing the disconnect, so the next plug-in can recognise
     * the same unit.
     */
    private void sendDeviceDisconnected() {
        deviceType = DeviceEnum.NODEVICE;
        //save the latest serial number in case the device disconnects
        previousDeviceSerialNumber = deviceSerialNumber;
        terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
        terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
    }

    /**
     * Case labels fall through in two chains, 1→3→5 and 10→17→15, and each guard keeps a value set
     * earlier in the chain. For example type 1 sets 1, and the guards of 3 and 5 leave it at 1;
     * type 5 sets 5 unless primaryDevice already holds 1 or 3. inputMethod gets a per-type default
     * only when null. Unknown codes leave everything unchanged and return true.
     */
    private boolean setPrimaryDevice(int deviceTypeInt) {
        switch (deviceTypeInt) {
            case 1:
                //attended Augusta device
                primaryDevice = 1;
            case 3:
                if (primaryDevice != 1) {
                    primaryDevice = 3;
                }
            case 5:
                if (primaryDevice != 1
                        && primaryDevice != 3) {
                    primaryDevice = 5;
                }

                // Shared settings for the 1/3/5 chain: attended, the same device label, and
                // swipe-or-insert as default input.
                isUnattended.set(false);
                nettraxionDeviceType = "AUGUSTA";
                if (inputMethod == null) {
                    inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
                }
                break;
            // Same fall-through pattern as the first chain, for the unattended group 10/17/15.
            case 10:
                primaryDevice = 10;
            case 17:
                if (primaryDevice != 10) {
                    primaryDevice = 17;
                }
            case 15:
                if (primaryDevice != 10 &&
                        primaryDevice != 17) {
                    primaryDevice = 15;
                }
                isUnattended.set(true);
                nettraxionDeviceType = "VP3300_UNATTENDED";
                if (inputMethod == null) {
                    inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP;
                }
                break;
            case 7:
                //attended MiniSmart device
                primaryDevice = 7;
                isUnattended.set(false);
                nettraxionDeviceType = "MINISMART";
                if (inputMethod == null) {
                    inputMethod = CoreTransactionInputMethod.INSERT;
                }
                break;
            case 6:
                //unattended Spectrum Pro device
                primaryDevice = 6;
                isUnattended.set(true);
                nettraxionDeviceType = "SPECTRUM_PRO";
                if (inputMethod == null) {
                    inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
                }
                break;
            // Type 21: any read left running is cancelled, then the product name, self-check time
            // and sub-type are set up. This is the only branch that can return false.
            case 21:
                //unattended NEO device
                primaryDevice = 21;
                isUnattended.set(true);

                ByteByReference status = new ByteByReference();
                // At connect, any status return other than 0 or 3427 is taken as a transaction
                // left running by an earlier run of the program and is cancelled.
                int checkReturnCode = IDTechSDK.controller.icc_getICCReaderStatus(status);

                if (checkReturnCode != 0 && checkReturnCode != 3427) {
                    terminal.log(LOG + " Transaction might have been left running due to application termination. Cancelling...", LogLevel.LEVEL_INFO);
                    onDeviceError(null);
                    idtechHelper.delay(50);
                }

                // set neo device type based on product name for specific configuration
                String productName = getNEO2ProductName(deviceTypeInt);

                // One retry is made: the reader is reset, 500 ms pass, and the name is read again.
                if (CoreUtil.isNullOrEmpty(productName)) {
                    idtechConfig.resetDevice();
                    idtechHelper.delay(500);
                    productName = getNEO2ProductName(deviceTypeInt);
                }

                idtechHelper.delay(500);
                // Reads the reader's self-check time. If a setting is configured and differs, it
                // is written to the reader; a 0 reply means the reader reboots, so setup stops
                // here and SELF_CHECK_REBOOT is shown.
                deviceSelfCheckTime = idtechHelper.getSelfCheckTime();
                idtechHelper.delay(50);

                if (!CoreUtil.isNullOrEmpty(deviceSelfCheckTime) && selfCheckTime != null && !selfCheckTime.get().isEmpty()) {
                    if (!deviceSelfCheckTime.equals(getSelfCheckTime())) {
                        int ret = idtechHelper.setSelfCheckTime(getSelfCheckTime());

                        if (ret == 0) {
                            terminal.log(LOG + " Device rebooted after setting self-check time. Waiting for the device...", LogLevel.LEVEL_INFO);
                            terminal.sendUserMessages(CoreMessage.SELF_CHECK_REBOOT);
                            return false;
                        }
                    }
                }

                // The product name picks the sub-type, device label and default input method. A
                // name that matches none of the three leaves neoDevice and the label unchanged and
                // still returns true.
                if (productName != null && !productName.isEmpty()) {
                    if (productName.equalsIgnoreCase("VP5300")) {
                        neoDevice = 101;
                        nettraxionDeviceType = "VP5300_UNATTENDED";
                        if (inputMethod == null) {
                            inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
                        }
                    } else if (productName.equalsIgnoreCase("VP6300")) {
                        neoDevice = 100;
                        nettraxionDeviceType = "VP6300_UNATTENDED";
                        if (inputMethod == null) {
                            inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP;
                        }
                    } else if (productName.equalsIgnoreCase("VP6800")) {
                        neoDevice = 102;
                        nettraxionDeviceType = "VP6800_UNATTENDED";
                        if (inputMethod == null) {
                            inputMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP;
                        }
                    }
                } else {
                    // No product name even after the reset retry: DEVICE_RESTART_REQUIRED is sent
                    // and setup stops.
                    terminal.log(LOG + " DEVICE_RESTART_REQUIRED", LogLevel.LEVEL_ERROR);
                    terminal.sendDeviceError(CoreDeviceError.DEVICE_RESTART_REQUIRED);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Order matters: the helpers and executor are created before device_init because the hotplug
     * handler invoked below uses both. A non-zero device_init result is turned into an exception
     * that is caught here, so init never throws; failures are only logged and reported as
     * CANNOT_INITIALIZE.
     */
    public void init(TerminalConnector connector) {
        terminal = connector;
        idtechHelper = new IdtechHelper(terminal, this);
        idtechDataParser = new IdtechDataParser(terminal);
        idtechConfig = new IdtechConfig(terminal);

        terminal.log(LOG + " init ", LogLevel.LEVEL_INFO);
        terminal.setPluginCallBack(this);
        deviceType = DeviceEnum.IDTECH;
        asyncExecutor = new AsyncExecutor("IDTech Executor", terminal, 3);
        try {
            int ret = IDTechSDK.controller.device_init();
            if (ret == 0) {
                // The EMV and contactless callbacks are registered here; the SDK delivers chip and
                // card data results through them for the rest of the session.
                IDTechSDK.controller.registerHotplugCallBk(hotplug); // register USB device handler
                IDTechSDK.controller.emv_registerCallBk(emvCallback); // EMV transaction listener
                IDTechSDK.controller.ctls_registerCallBkp(ctlsCallback); // add support for NFC

                //Workaround for devices connected before core start
                hotplug.invoke(IDTechSDK.controller.device_getCurrentDeviceType(), IDTechSDK.controller.device_isConnected());
            } else {
                terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
                throw new Exception("Can't init USB : " + idtechHelper.getReturnMessage(ret));
            }
        } catch (Exception e) {
            terminal.sendDeviceError(CoreDeviceError.CANNOT_INITIALIZE);
            terminal.log(LOG + " cannot initialize " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Stops polling before the executor, since stopping polling signals the poll task, and then
     * announces the disconnect.
     */
    public void stop() {
        terminal.log(LOG + " stop", LogLevel.LEVEL_INFO);
        stopPollingScheduler();
        stopAsyncExecutor();
        sendDeviceDisconnected();
    }

    /**
     * Sends an empty map when the controller is missing or the current reader type is not
     * attached; otherwise getDeviceInfo also refreshes the stored serial and kernel version.
     */
    public void deviceInfo() {
        // check if device is still attached
        if (IDTechSDK.controller == null || IDTechSDK.controller.device_isAttached(primaryDevice) != 1) {
            terminal.sendDeviceInfo(new HashMap<>());
        } else {
            terminal.sendDeviceInfo(getDeviceInfo());
        }
    }

    /**
     * Secure card requests are accepted but do nothing on this reader.
     */
    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {

    }

    /**
     * Type 21 shows an approved-offline text for about a second, clears it and cancels the reader
     * session. When not polling, the reader's own prompts are off only during this. Other types
     * are simply cancelled.
     */
    public void transactionWentOffline() {
        terminal.log(LOG + " transactionWentOffline", LogLevel.LEVEL_INFO);
        if (primaryDevice == 21) {
            //suppress LCD messages if NEO not polling
            if (!isPollingEnabled()) {
                suppressLCDMessages(true);
            }
            idtechHelper.delay(1000);
            idtechHelper.displayMessage("APPROVED OFFLINE");
            idtechHelper.delay(1000);
            idtechHelper.displayMessage("");
            onDeviceError(null);
            idtechHelper.delay(50);
            //enable messages if NEO not polling
            if (!isPollingEnabled()) {
                suppressLCDMessages(false);
            }
        } else {
            onDeviceError(null);
        }
    }

    /**
     * Runs at the start of each accepted card request so flags from the last card do not affect
     * the new one; swipeAttempts is left alone so swipe retries keep counting.
     */
    private void resetFromPreviousTransaction() {
        coreSaleResponse = null;
        coreReversal = null;
        isFallback.set(false);

        msrOnly = false;
        completionCallbackCalled.set(false);
        isTerminalCancelling.set(false);
        isForMinismartTimeout.set(true);

        if (this.emvType == CoreEmvType.QUICK_CHIP)
            isForQuickChipDecline.set(true);
    }

    /**
     * Runs on the executor under onRequestCardLock. It checks, in order, the input method, the
     * connection, a running transaction and, for type 21, a near self-check reboot, then starts
     * the reader and arms the watchdog. A null argument reuses the current coreSale, which is how
     * retries re-enter.
     */
    public void onRequestCard(CoreSale coreSaleParam) {
        asyncExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                onRequestCardLock.lock();
                try {
                    terminal.log(LOG + " onRequestCard", LogLevel.LEVEL_INFO);
                    // A null argument keeps the previous sale; when there was none, the next line
                    // throws and the catch reports TRANSACTION_ERROR.
                    coreSale = (coreSaleParam != null) ? coreSaleParam : coreSale;
                    // The sale's own input method wins over the plugin default; e.g. a sale marked
                    // TAP on a reader without tap support is refused at the next check.
                    CoreTransactionInputMethod transactionInputmethod = (coreSale.getTransactionInputMethod() == null) ? inputMethod : coreSale.getTransactionInputMethod();
                    if (!inputMethods.contains(transactionInputmethod)) {
                        terminal.log(LOG + " Transaction input method not supported: " + transactionInputmethod.name() + IdtechHelper.getSupportedInputMethodsAsStr(inputMethods), LogLevel.LEVEL_ERROR);
                        terminal.sendDeviceError(CoreDeviceError.CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED);
                        return;
                    }

                    if (!isDeviceConnected.get()) {
                        terminal.log(LOG + " Device is disconnected. Aborting transaction.", LogLevel.LEVEL_INFO);
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                        return;
                    }

                    if (isInTransaction.get()) {
                        terminal.log("SDK busy - transaction already in progress", LogLevel.LEVEL_ERROR);
                        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_IN_PROGRESS);
                        return;
                    }

                    if (primaryDevice == 21) {
                        // Too close to the type 21 self-check reboot: polling is turned off and
                        // marked for re-enable, and the request is refused. The "Preparing for
                        // self-check" text is only shown when more than 5 s remain.
                        IdtechHelper.SelfCheckTimeResult selfCheckTimeResult = idtechHelper.isSelfCheckRebootNearInvocation(deviceSelfCheckTime);
                        if (selfCheckTimeResult.isNearInvocation()) {
                            if (isPollingEnabled()) {
                                reenablePollingOnReconnect.set(true);
                                enablePolling(pollingInitialAmount, false);
                            }
                            if (selfCheckTimeResult.getSecondsBeforeReboot() != null
                                    && selfCheckTimeResult.getSecondsBeforeReboot() > 5) {
                                idtechHelper.delay(50);
                                idtechHelper.displayMessage("   Preparing     for self-check", 0x01);
                                idtechHelper.delay(50);
                            }
                            terminal.sendUserMessages(CoreMessage.SELF_CHECK_REBOOT);
                            return;
                        }
                    }
                    resetFromPreviousTransaction();
                    // The start prompt is only sent for a new request on the first attempt; swipe
                    // retries made by countSwipeAttempts have swipeAttempts above 0 and skip it.
                    if (coreSaleParam != null && swipeAttempts == 0) {
                        displayStartTransactionMessage(coreSaleParam);
                    }

                    // While polling, the request waits until any card left in the slot is removed
                    // before starting.
                    if (isPollingEnabled()) {
                        checkCardReaderStatus(false, CARD_READER_STATUS_POLL_TIMEOUT_SECONDS * 1000);
                    }

                    terminal.log(LOG + " Starting transaction ", LogLevel.LEVEL_INFO);
                    // A sale without an EMV type takes the plugin's, which is how polling sales
                    // and QUICK_CHIP checks line up later.
                    if (coreSale.getEmvType() == null) {
                        coreSale.setEmvType(emvType);
                    }
                    // Set terminal configuration on sale
                    coreSale.setDeviceType(nettraxionDeviceType);
                    // Category follows the reader type set in setPrimaryDevice, not the sale.
                    coreSale.setTerminalCategory(isUnattended.get() ? TerminalCategory.UNATTENDED_TERMINAL : TerminalCategory.ATTENDED_TERMINAL);
                    // Marked busy before the start call, so a second request that arrives
                    // meanwhile is refused.
                    isInTransaction.set(true);
                    int rt;
                    // Use the polling timeout when polling, otherwise the default timeout
                    int timeout = (isPollingEnabled()) ? POLLING_TIMEOUT_SECONDS : TRANSACTION_TASK_TIMEOUT_SECONDS;

                    // A SWIPE sale starts only the magstripe reader with amount 0; every other
                    // method goes through startTransaction, which also clears the technical
                    // fallback flag.
                    if (coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.SWIPE)) {
                        // swipe only -> do MSR only
                        msrOnly = true;
                        rt = startTransactionBasedOnInputMethod(coreSale.getTransactionInputMethod(), timeout);
                    } else {
                        msrOnly = false;
                        isTechnicalFallback.set(false);
                        rt = startTransaction(coreSale);
                    }
                    // 0, 3427 and 0x0063 are all accepted as started. The watchdog gets the reader
                    // timeout plus 10 s, e.g. 30 s gives 40000 ms.
                    if (rt == 0 || rt == 3427 || rt == 0x0063 /*SDK busy*/) {
                        terminal.log(LOG + " " + startTxnMethodName + " successful.", LogLevel.LEVEL_INFO);
                        isInTransaction.set(true);
                        if (msrOnly && swipeAttempts == 0) {
                            terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                        }
                        scheduleTxnTimerTask((timeout + 10) * 1000L);
                    } else {
                        // A failed start resets the swipe counter, clears the busy flag and
                        // cancels the reader; 0x000A is reported as FATAL_ERROR, anything else as
                        // TRANSACTION_ERROR.
                        swipeAttempts = 0;
                        isInTransaction.set(false);
                        terminal.log(LOG + " " + startTxnMethodName + " failed Error Code: " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                        // unlock terminal
                        if (rt == 0x000A) { // error in initializing card reader
                            onDeviceError(CoreDeviceError.FATAL_ERROR);
                        } else {
                            onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                        }

                        // While polling, this request thread and onRequestCardLock are held a
                        // further 2 s after the failure.
                        if (isPollingEnabled()) {
                            idtechHelper.delay(2000);
                        }
                    }

                } catch (Exception error) {
                    // Any exception, for example a null sale, ends the request as a
                    // TRANSACTION_ERROR with the reader released.
                    isInTransaction.set(false);
                    onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                } finally {
                    onRequestCardLock.unlock();
                }
            }
        }, 0);
    }

    /**
     * Outside QUICK_CHIP, a signature that arrives after the transaction has ended cancels it;
     * otherwise the signature is attached and the sale goes on through sendSaleOnline.
     */
    public void onSignatureCompleted(CoreSignature coreSignature) {
        terminal.log(LOG + " onSignatureCompleted", LogLevel.LEVEL_INFO);
        if (!isInTransaction.get() && coreSale != null && emvType != CoreEmvType.QUICK_CHIP) {
            terminal.log(LOG + " onSignatureCompleted transaction aborted", LogLevel.LEVEL_INFO);
            onDeviceError(CoreDeviceError.TRANSACTION_ABORTED); //cancel transaction
        } else {
            coreSale.setSignature(coreSignature);
            sendSaleOnline();
        }
    }

    /**
     * While polling without delayed authorization the sale goes back to the terminal for an
     * amount; otherwise it is sent online after a connection check.
     */
    private void sendSaleOnline() {
        if (isPollingEnabled() && !delayedAuth)
            terminal.sendOnRequestAmount(coreSale);
        else
            checkDeviceConnectionThenSendSaleOnline(coreSale);
    }

    /**
     * The chosen index is raised by one before being sent back with LCD mode 0x01, the same mode
     * that produced the application list; e.g. index 0 is sent as 1.
     */
    public void onSelectApplicationCompleted(int application) {
        terminal.log(LOG + " onSelectApplicationCompleted", LogLevel.LEVEL_INFO);
        application++;
        terminal.log(LOG + "emv_lcdControlResponse passing: Mode - 1" + "Data - " + (byte) application, LogLevel.LEVEL_FULL);
        IDTechSDK.controller.emv_callbackResponseLCD(0x01, (byte) application);
    }

    /**
     * Attended sales that need a signature go to the signature step first; all others are sent
     * online after the connection check.
     */
    public void submitAmount(CoreSale sale, boolean confirmation) {
        terminal.log(LOG + " submitAmount", LogLevel.LEVEL_INFO);
        if (sale.isSignatureRequired()) {
            terminal.sendSignatureRequired(sale);
        } else {
            checkDeviceConnectionThenSendSaleOnline(sale);
        }
    }

    /**
     * Two paths. Magstripe, fallback, QUICK_CHIP, delayed authorization and TAP sales finish at
     * once and only update the reader display or release it. Other chip sales send the backend
     * answer into emv_completeTransaction, and the final result later reaches
     * transactionResultCallback. Both paths stop the watchdog first and signal the polling task at
     * the end.
     */
    public void onSaleRetrieved(CoreSaleResponse response) {
        terminal.log(LOG + " onSaleRetrieved", LogLevel.LEVEL_INFO);
        swipeAttempts = 0;
        cancelTxnTimerTask();
        isInTransaction.set(false);
        if (msrOnly
                || isFallback.get()
                || isTechnicalFallback.get()
                || this.emvType == CoreEmvType.QUICK_CHIP
                || delayedAuth
                || coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP) {
            terminal.sendTransactionFinished(response);
            msrOnly = false;
            isFallback.set(false);
            isTechnicalFallback.set(false);

            // Type 21 keeps the transaction state in the reader and shows the result there; other
            // readers get their ICC LEDs reset and are released.
            if (primaryDevice == 21) {

                if (emvType == CoreEmvType.QUICK_CHIP) {
                    //check and wait if card is removed
                    boolean isCardRemoved = false;
                    // Under QUICK_CHIP, loops every 500 ms with a REMOVE_CARD message until bit 1
                    // of the reader status is clear; this loop has no time limit.
                    while (!isCardRemoved) {
                        ByteByReference status = new ByteByReference();
                        IDTechSDK.controller.icc_getICCReaderStatus(status);
                        terminal.log(LOG + " Card status " + String.format("%8s", Integer.toBinaryString(status.getValue() & 0xFF)).replace(' ', '0'), LogLevel.LEVEL_INFO);

                        if (BigInteger.valueOf(status.getValue()).testBit(1)) {
                            terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                            idtechHelper.delay(500);
                        } else {
                            isCardRemoved = true;
                        }
                    }
                }

                // While polling, the text is shown on the LCD for 2 s and then cleared; otherwise
                // a data command with 00 for approved or 01 for anything else hands the result to
                // the reader.
                if (isPollingEnabled()) {
                    //show message
                    idtechHelper.displayMessage((response.getCode().equals("A")) ? "    APPROVED" : "    DECLINED");
                    idtechHelper.delay(2000);
                    //reset display
                    idtechHelper.clearLCDDisplay();
                    idtechHelper.delay(50);
                } else {
                    //send approve or decline
                    IntByReference outputSize = new IntByReference(512);
                    byte[] command = new byte[512];
                    byte[] data = CoreUtil.hexStringToByteArray((response.getCode().equals("A")) ? "00" : "01");
                    int onlineResult = IDTechSDK.controller.device_SendDataCommandNEO(
                            0x03,
                            0x03, data,
                            data.length,
                            command,
                            outputSize
                    );
                    terminal.log(LOG + "\nctls_displayOnlineAuthResult " + onlineResult, LogLevel.LEVEL_INFO);

                    // Send the cancel transaction command to the NEO device only; release the NEO device
                    if (neoDevice == 101) { // VP5300
                        // Only sub-type 101 is released after the result command; the other type
                        // 21 sub-types are left as they are.
                        releaseDevice();
                    }
                }

            } else {
                // controlICCLED waits up to 30 s for the card to leave before switching the LEDs
                // off, so the release follows card removal on isAugustaHID readers.
                controlICCLED();
                idtechHelper.delay(50);
                releaseDevice();
            }
            signalPollingCondition();
        } else {
            // Kept for transactionResultCallback, which finishes or reverses once the reader
            // reports its final result.
            coreSaleResponse = response;

            StringBuilder authString = new StringBuilder();
            StringBuilder issuerString = new StringBuilder();
            String tlvScriptsString = "";
            byte[] extraTags = null;
            boolean tagResponse = false;
            // Tag 8A gives the authorisation code, 91 the issuer authentication data, and 71 and
            // 72 are wrapped again as TLV scripts for the reader; other tags are ignored.
            for (CoreEmvTag tag : response.getEmvTagListArray()) {
                String value = tag.getValue();
                terminal.log(LOG + "Tag " + tag.getHex() + " received with value - " + tag.getValue(), LogLevel.LEVEL_FULL);
                switch (tag.getHex()) {
                    case "8A": {
                        tagResponse = true;
                        // Any 8A value other than 3030, 3031 or 3035 is also passed as an extra
                        // tag block with the value embedded in it.
                        if (!value.equals("3030") && !value.equals("3031") && !value.equals("3035"))
                            extraTags = CoreUtil.hexStringToByteArray("DFEE1B0830303031" + value + "0000");
                        authString.append(value);
                        break;
                    }
                    case "91": {
                        issuerString.append(value);
                        break;
                    }
                    case "71": {
                        tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString, "71", value);
                        break;
                    }
                    case "72": {
                        tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString, "72", value);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Without an 8A tag the code is taken from the backend answer: "A" gives 3030,
            // anything else 3035.
            if (!tagResponse) {
                if (response.getCode().equals("A")) {
                    authString.append("3030");
                } else {
                    authString.append("3035");
                }
            }
            if (extraTags == null) extraTags = new byte[0];
            // A fixed default issuer data value is used when the answer carries no tag 91.
            if (issuerString.toString().isEmpty()) issuerString.append("f55ae1bfeaf5fbe23534");

            //NOTE authString is required by device
            byte[] authResponseCode = CoreUtil.hexStringToByteArray(authString.toString());
            byte[] issuerAuthData = CoreUtil.hexStringToByteArray(issuerString.toString());
            byte[] tlvScripts = CoreUtil.hexStringToByteArray(tlvScriptsString);

            terminal.log(LOG + "\n" +
                    "emv_completeTransaction with data:\n" +
                    "CommonError: false\n" +
                    "AuthCode: " + authString + "\n" +
                    "IAD: " + issuerString + "\n" +
                    "TlvScripts: " + tlvScriptsString + "\n" +
                    "Tags: " + CoreUtil.toHexString(extraTags)
                    , LogLevel.LEVEL_FULL);

            // On failure the completion is retried with the common error flag set and no data;
            // only if that also fails is the transaction finished here with the stored answer.
            int ret = IDTechSDK.controller.emv_completeTransaction(
                    false,
                    authResponseCode, authResponseCode.length,
                    issuerAuthData, issuerAuthData.length,
                    tlvScripts, tlvScripts.length,
                    extraTags, extraTags.length
            );

            if (ret == 0) {
                terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
            } else {
                terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);

                terminal.log(LOG + "\n" +
                        "emv_completeTransaction with data:\n" +
                        "CommonError: true\n" +
                        "AuthCode: null\n" +
                        "IAD: null\n" +
                        "TlvScripts: null\n" +
                        "Tags: null", LogLevel.LEVEL_ERROR);
                ret = IDTechSDK.controller.emv_completeTransaction(
                        true,
                        null, 0,
                        null, 0,
                        null, 0,
                        null, 0
                );
                if (ret == 0) {
                    terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                } else {
                    terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                    terminal.sendTransactionFinished(coreSaleResponse);
                }
            }
            signalPollingCondition();
        }
    }

    /**
     * Unreferenced refunds are only logged.
     */
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund) {
        terminal.log(LOG + " onRequestUnreferencedRefund", LogLevel.LEVEL_INFO);
    }

    public void onSelectedBluetoothCompleted(int device) {
        terminal.log(LOG + " onSelectedBluetoothCompleted", LogLevel.LEVEL_INFO);
    }

    /**
     * Stops the watchdog and marks the stored answer as declined, with a description that depends
     * on the reversal: "A" gives "Reversal Completed!", anything else or null the failure text.
     * Nothing is sent when no answer is stored.
     */
    public void onReversalCompleted(CoreResponse reversal) {
        terminal.log(LOG + " onReversalCompleted", LogLevel.LEVEL_INFO);
        cancelTxnTimerTask();
        isInTransaction.set(false);
        if (coreSaleResponse != null) {
            coreSaleResponse.setCode("D");
            if (reversal != null && reversal.getCode() != null && reversal.getCode().equals("A"))
                coreSaleResponse.setDescription("Reversal Completed!");
            else
                coreSaleResponse.setDescription("Failed Reversal Attempt. Contact Bank!");
            terminal.sendTransactionFinished(coreSaleResponse);

            // While polling, the insert-or-swipe prompt is shown again for the next card.
            if (isPollingEnabled()) terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);
        }
    }

    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig", LogLevel.LEVEL_INFO);
    }

    /**
     * Only acts when a transaction is running and no cancel from this side is under way. The work
     * runs on the executor; if a card request holds onRequestCardLock, DEVICE_BUSY is sent
     * instead.
     */
    public void cancelTransaction() {
        if (!isTerminalCancelling.get() && isInTransaction.get()) {
            asyncExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    terminal.log(LOG + " cancelTransaction", LogLevel.LEVEL_INFO);
                    if (onRequestCardLock.tryLock()) { //check if another function has a lock
                        try {
                            // Marked before the cancel so the reader's result code 18 is not
                            // reported as a second abort.
                            isTerminalCancelling.set(true);
                            onDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
                            isInTransaction.set(false);
                            swipeAttempts = 0;
                        } finally {
                            onRequestCardLock.unlock();
                        }
                    } else {
                        terminal.sendDeviceError(CoreDeviceError.DEVICE_BUSY);
                    }
                }
            }, 0);
        }
    }

    /**
     * Backend failure. Sales that the reader has already finished (fallback, magstripe, or no
     * transaction running) are only cleaned up. Type 21 under QUICK_CHIP shows or sends a decline;
     * other chip transactions are completed on the reader with code 3035. The polling task is
     * signalled in every case.
     */
    public void onErrorPerm() {
        terminal.log(LOG + " onErrorPerm", LogLevel.LEVEL_ERROR);
        cancelTxnTimerTask();
        boolean wasInTransaction = isInTransaction.getAndSet(false);
        swipeAttempts = 0;
        // If online chip declined and swiping card, then we forget about it.
        // Transaction is already off/completed in device, so we do not need to send response back to it.
        if (isFallback.get() || msrOnly || !wasInTransaction) {
            // No reader completion is needed on this path, so the reader is only cancelled and the
            // technical fallback flag cleared.
            isTechnicalFallback.set(false);
            onDeviceError(null);
        } else {
            // Type 21 under QUICK_CHIP: polling shows DECLINED on the LCD, otherwise the same data
            // command used in onSaleRetrieved is sent with 01.
            if (primaryDevice == 21 && emvType == CoreEmvType.QUICK_CHIP) {
                if (isPollingEnabled()) {
                    idtechHelper.displayMessage("    DECLINED");
                } else {
                    IntByReference outputSize = new IntByReference(512);
                    byte[] command = new byte[512];
                    byte[] data = CoreUtil.hexStringToByteArray("01");
                    int onlineResult = IDTechSDK.controller.device_SendDataCommandNEO(
                            0x03,
                            0x03, data,
                            data.length,
                            command,
                            outputSize
                    );
                    terminal.log(LOG + "\nonErrorPerm " + onlineResult, LogLevel.LEVEL_INFO);
                }
            } else {
                terminal.log(LOG + "emv_completeTransaction with data: CommonError: false AuthCode: 3035 AID: null TlvScripts: null Tags: null", LogLevel.LEVEL_FULL);
                // The same decline code used in onSaleRetrieved when no 8A tag arrives; a
                // completion failure is only logged.
                byte[] auth = CoreUtil.hexStringToByteArray("3035");
                int rt = IDTechSDK.controller.emv_completeTransaction(false, auth, auth.length, null, 0, null, 0, null, 0);
                if (rt == 0) {
                    terminal.log(LOG + "emv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                } else {
                    terminal.log(LOG + "emv_completeTransaction error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                }
            }
            onDeviceError(null);
        }
        signalPollingCondition();
    }

    /**
     * Delayed authorization needs QUICK_CHIP when enabling; disabling is always accepted and also
     * stores the amount.
     */
    public boolean enableDelayedAuth(BigDecimal initialAmount, boolean enable) {
        if (enable && this.emvType != CoreEmvType.QUICK_CHIP) {
            terminal.sendDeviceError(CoreDeviceError.QUICK_CHIP_NOT_ENABLED);
            terminal.log(LOG + " Quick-chip must be enabled ", LogLevel.LEVEL_ERROR);
            return false;
        } else {
            delayedAuth = enable;
            delayedAuthInitialAmount = initialAmount;
            return true;
        }
    }

    /**
     * Cancels the running reader call through cancelIDTechTransaction and waits at the barrier
     * until that task has finished, at most 5 s. It is skipped when the reader is not connected,
     * and the lock keeps it from overlapping hotplug handling.
     */
    private void releaseDevice() {
        terminal.log(LOG + "releaseDevice", LogLevel.LEVEL_INFO);

        releaseDeviceLock.lock();
        try {
            idtechHelper.delay(60);
            if (isDeviceConnected.get() && IDTechSDK.controller.device_isConnected() == 1) {
                cancelIDTechTransaction();
                terminal.log(LOG + " wait for cancelIDtechTransaction...", LogLevel.LEVEL_FULL);
                // If the executor is gone the cancel task never runs, and this wait ends after 5 s
                // with a TimeoutException.
                releaseDeviceBarrier.await(5000, TimeUnit.MILLISECONDS);
                terminal.log(LOG + " releaseDeviceBarrier signalled.", LogLevel.LEVEL_FULL);
            } else {
                terminal.log(LOG + " Device is disconnected. Skipping cancelIDTechTransaction...", LogLevel.LEVEL_FULL);
            }
        } catch (InterruptedException | BrokenBarrierException | TimeoutException e) {
            terminal.log(LOG + " releaseDevice exception encountered - " + e.getClass().getSimpleName() + " - " + e.getMessage(), LogLevel.LEVEL_FULL);
            // A timed-out or broken barrier is reset so the next releaseDevice starts with a fresh
            // two-party barrier.
            releaseDeviceBarrier.reset();
        } finally {
            releaseDeviceLock.unlock();
            terminal.log(LOG + " releaseDeviceLock unlocked.", LogLevel.LEVEL_FULL);
        }
    }

    private void cancelIDTechTransaction() {
        Runnable cancelTask = new Runnable() {
            @Override
            public void run() {
                try {
                    terminal.log(LOG + "cancelIDTechTransaction", LogLevel.LEVEL_INFO);
                    int ret = -1;
                    String cancelMethodName = "emv_cancelTransaction";

                    // Picks the cancel call that matches the start call recorded in
                    // startTxnMethodName; an unknown name falls back to the EMV cancel.
                    switch (startTxnMethodName) {
                        case "emv_startTransaction":
                            ret = IDTechSDK.controller.emv_cancelTransaction();
                            break;
                        case "device_startTransaction":
                            ret = IDTechSDK.controller.device_cancelTransaction();
                            cancelMethodName = "device_cancelTransaction";
                            break;
                        case "ctls_startTransaction":
                            ret = IDTechSDK.controller.ctls_cancelTransaction();
                            cancelMethodName = "ctls_cancelTransaction";
                            break;
                        case "msr_startMSRSwipe":
                            ret = IDTechSDK.controller.msr_cancelMSRSwipe();
                            cancelMethodName = "msr_cancelMSRSwipe";
                            break;
                        default:
                            ret = IDTechSDK.controller.emv_cancelTransaction();
                            break;
                    }
                    if (ret == 0) {
                        terminal.log(LOG + cancelMethodName + " result: " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_INFO);
                    } else {
                        terminal.log(LOG + cancelMethodName + " error: " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                    }
                    // Clears the busy flag whatever the cancel returned, and for type 7 re-arms
                    // the timeout reading of result code 12295.
                    isInTransaction.set(false);
                    if (primaryDevice == 7)
                        isForMinismartTimeout.set(true);
                    // Meets releaseDevice at the barrier so it can return.
                    releaseDeviceBarrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    terminal.log(LOG + " cancelIDTechTransaction exception encountered - " + e.getMessage(), LogLevel.LEVEL_FULL);
                }
            }
        };
        executeAsyncTask(cancelTask, 0);
    }

    /**
     * Clears only the busy flag and swipe counter; other per-transaction state is reset by the
     * next card request.
     */
    @Override
    public void resetData() {
        isInTransaction.set(false);
        swipeAttempts = 0;
    }

    /**
     * Reads into a 512-byte buffer and removes NUL characters; returns null when the SDK call
     * fails.
     */
    private String getDeviceSerialNumber() {
        byte[] serialBytes = new byte[512];
        String serialNumber = null;
        int ret = IDTechSDK.controller.config_getSerialNumber(serialBytes);
        if (ret == 0) {
            serialNumber = new String(serialBytes).replaceAll("\0", "");
        } else {
            terminal.log(LOG + "Error getting device serial number: " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
        }
        return serialNumber;
    }

    /**
     * Besides building the map, this updates deviceSerialNumber and deviceKernelVersion, which
     * later sales and the data parser read. Keys are only added for values that could be read.
     */
    private HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();

        deviceSerialNumber = getDeviceSerialNumber();
        if (deviceSerialNumber != null) {
            deviceInfo.put("serialNumber", deviceSerialNumber);
        }
        byte[] kernelVersionBytes = new byte[512];
        int ret = IDTechSDK.controller.emv_getEMVKernelVersion(kernelVersionBytes);
        if (ret == 0) {
            deviceKernelVersion = new String(kernelVersionBytes).replaceAll("\0", "");
            deviceInfo.put("kernelVersion", deviceKernelVersion);
        }
        String deviceFirmwareVersion = idtechHelper.getFirmwareString(primaryDevice);
        if (deviceFirmwareVersion != null && !deviceFirmwareVersion.isEmpty()) {
            deviceInfo.put("firmwareVersion", deviceFirmwareVersion);
        }

        if (primaryDevice == 21) {
            if (!CoreUtil.isNullOrEmpty(deviceSelfCheckTime)) {
                StringBuilder sb = new StringBuilder();
                // The two-character split assumes at least two characters in the stored self-check
                // time.
                sb.append(deviceSelfCheckTime, 0, 2);
                sb.append(":");
                sb.append(deviceSelfCheckTime.substring(2));
                deviceInfo.put("selfCheckTime", sb.toString());

            }
            String deviceDateTime = idtechHelper.getDeviceDateTimeStr();
            if (!CoreUtil.isNullOrEmpty(deviceDateTime)) {
                deviceInfo.put("deviceDateTime", deviceDateTime);
            }
        }
        deviceInfo.put("connectionType", "USB"); //TODO other connection types e.g Bluetooth

        return deviceInfo;
    }

    /**
     * Each connect event carries the default and supported input methods and a fresh device info
     * map; type 21 also reports its clock difference.
     */
    private void sendDeviceConnected() {
        terminal.log(LOG + " sendDeviceConnected", LogLevel.LEVEL_INFO);
        deviceType = DeviceEnum.IDTECH;
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("inputMethod", inputMethod == null ? "Not set" : inputMethod.name());
        eventData.put("supportedInputMethods", inputMethods);
        eventData.put("connectionType", "USB"); //TODO other connection types e.g Bluetooth
        eventData.put("deviceInfo", getDeviceInfo());

        eventData.put("device", DeviceEnum.IDTECH);

        terminal.sendDeviceConnected(eventData);
        if (primaryDevice == 21) {
            idtechHelper.displayNeo2TimeDiff();
        }
    }

    private int startTransactionBasedOnInputMethod(CoreTransactionInputMethod inputMethod, double amount, int timeout, byte[] extraTags) {
        int rt;
        // Maps the input method to an SDK start call and records which one was used so the cancel
        // can match it.
        switch (inputMethod) {
            case SWIPE:
                // A SWIPE request starts only the magstripe reader; amount and extra tags are not
                // used.
                rt = IDTechSDK.controller.msr_startMSRSwipe(timeout);
                startTxnMethodName = "msr_startMSRSwipe";
                break;
            // Swipe-or-insert uses the contact EMV start, with 2 selecting the contact interface.
            case SWIPE_OR_INSERT:
                // IDTECH_DEVICE_SUPPORT_CONTACT = 0x02
                rt = IDTechSDK.controller.emv_startTransaction(amount, 0, 2, 0, timeout, extraTags, (extraTags != null) ? extraTags.length : 0, 1);
                startTxnMethodName = "emv_startTransaction";
                break;
            case SWIPE_OR_INSERT_OR_TAP: {
                // Swipe, insert or tap goes through the general device start with every interface
                // enabled.
                rt = IDTechSDK.controller.device_startTransaction(amount, 0, 0, timeout, extraTags, (extraTags != null) ? extraTags.length : 0);
                startTxnMethodName = "device_startTransaction";
                break;
            }
            // Any other method, such as INSERT or TAP, also uses the general device start with all
            // interfaces.
            default:
                // IDTECH_DEVICE_SUPPORT_ALL = 0x00
                rt = IDTechSDK.controller.device_startTransaction(amount, 0, 0, timeout, extraTags, (extraTags != null) ? extraTags.length : 0);
                startTxnMethodName = "device_startTransaction";
                break;
        }
        return rt;
    }

    /**
     * Overload without extra tags.
     */
    private int startTransactionBasedOnInputMethod(CoreTransactionInputMethod inputMethod, double amount, int timeout) {
        return startTransactionBasedOnInputMethod(inputMethod, amount, timeout, null);
    }

    /**
     * Overload used for swipe-only starts, where the amount is 0.
     */
    private int startTransactionBasedOnInputMethod(CoreTransactionInputMethod inputMethod, int timeout) {
        return startTransactionBasedOnInputMethod(inputMethod, 0, timeout);
    }

    /**
     * Type 7 has its own start. For the others, type 21 under QUICK_CHIP adds fixed extra tags to
     * AUTH_DATA_VP6300, isAugustaHID readers switch their ICC LEDs off, and the amount and timeout
     * depend on polling.
     */
    private int startTransaction(CoreSale coreSale) {
        CoreTransactionInputMethod transactionInputmethod = (coreSale.getTransactionInputMethod() == null) ? inputMethod : coreSale.getTransactionInputMethod();
        byte[] extraTags = null;
        int timeout = TRANSACTION_TASK_TIMEOUT_SECONDS;
        // The reader needs a non-zero amount, so 1 is used whenever no real amount is known.
        double txnAmount = 1; // default amount required by device startTransaction
        int rt = 0x9031;

        if (primaryDevice == 7) {
            return startMiniSmartTransaction(coreSale);
        } else {
            if (IdtechHelper.isVP3300(primaryDevice) || primaryDevice == 21) {
                // When EMV type is QUICKCHIP, the tags cannot be added in setTerminalConfiguration(),
                // so they are added when the transaction is started
                if (emvType == CoreEmvType.QUICK_CHIP && primaryDevice == 21) {
                    extraTags = CoreUtil.add2ByteArrays(
                            CoreUtil.hexStringToByteArray("dfed46010d"),
                            IdtechConfig.AUTH_DATA_VP6300
                    );
                }
            } else if (IdtechHelper.isAugustaHID(primaryDevice)) {
                IDTechSDK.controller.device_controlLED_ICC(0x0000, 0x0000);
            }

            // While polling, the polling amount is used unless it is null or zero, e.g. 0.00
            // becomes 1.0. Otherwise all amounts on the sale are added up in the terminal
            // currency.
            if (isPollingEnabled()) {
                timeout = POLLING_TIMEOUT_SECONDS;
                txnAmount = (getPollingInitialAmount() != null && getPollingInitialAmount().compareTo(BigDecimal.ZERO) != 0) ? getPollingInitialAmount().doubleValue() : 1;
            } else {
                txnAmount = Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency()));
            }
            rt = startTransactionBasedOnInputMethod(transactionInputmethod, txnAmount, timeout, extraTags);
            return rt;
        }
    }

    /**
     * Retries only on isAugustaHID readers when not polling and not in fallback: the first and
     * second failures (counter 1 and 2) restart the request after 50 ms, and the third (counter 3)
     * ends it. Any other case ends it at once with TRANSACTION_TERMINATED and SWIPE_FAILED.
     */
    private void countSwipeAttempts() {
        if (IdtechHelper.isAugustaHID(primaryDevice) && !isPollingEnabled()) {
            swipeAttempts++;
            if (swipeAttempts < 3 && !isFallback.get()) {
                asyncExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
                        isInTransaction.set(false);
                        onRequestCard(coreSale);
                    }
                }, 50);
                return;
            }
        }
        // Ending a swipe request drops the sale, so a later onRequestCard without an argument has
        // no sale to reuse.
        coreSale = null;
        isTechnicalFallback.set(false);
        swipeAttempts = 0;
        terminal.sendUserMessages(CoreMessage.TRANSACTION_TERMINATED);
        onDeviceError(CoreDeviceError.SWIPE_FAILED);
        isInTransaction.set(false);
    }

    /**
     * Turns a reader display message ID into its text and, for some IDs, a CoreMessage that
     * handleLCDDisplayModeMessage forwards or acts on. IDs without a setCoreMessage call keep the
     * result's default core message, and unknown IDs also keep the default text.
     */
    private IdtechHelper.LCDModeMessageResult getDisplayMessage(int id) {
        IdtechHelper.LCDModeMessageResult messageResult = new IdtechHelper.LCDModeMessageResult();

        switch (id) {
            case 0x00: //When the message line is of length 0 (0x00 starting on byte position 4 of the EMVCallbackData.lcd_messages array), the message line should simply be cleared.
                messageResult.setMessage("");
                break;
            case 0x01:
                messageResult.setMessage("AMOUNT");
                break;
            case 0x02:
                messageResult.setMessage("AMOUNT OK ? ");
                break;
            // Display up to 16 characters from the following list of customized reference ID's provided by attached device.
            case 0x03: // display "Approved"
                messageResult.setMessage("APPROVED");
                messageResult.setCoreMessage(
                        CoreMessage.APPROVED
                );

                break;
            case 0x04:
                messageResult.setMessage("CALL YOUR BANK");
                break;
            case 0x05:
                messageResult.setMessage("CANCEL OR ENTER");
                break;
            case 0x06:
                messageResult.setMessage("CARD ERROR");
                break;
            case 0x07:
                messageResult.setMessage("DECLINED");
                messageResult.setCoreMessage(
                        CoreMessage.DECLINED
                );

                break;
            case 0x08:
                messageResult.setMessage("ENTER AMOUNT");
                break;
            case 0x09:
                messageResult.setMessage("ENTER PIN:");
                break;
            case 0x0A:
                messageResult.setMessage("INCORRECT PIN");
                break;
            case 0x0B: // display "Swipe or insert card"
                messageResult.setMessage("SWIPE OR INSERT");
                break;
            case 0x0C:
                messageResult.setMessage("CARD");
                break;
            case 0x0D: // display "Insert card or swipe"
                // Augusta and VP3300 devices get the reinsert or swipe message
                if (IdtechHelper.isAugustaHID(primaryDevice) || IdtechHelper.isVP3300(primaryDevice)) {
                    // isAugustaHID and isVP3300 readers get the reinsert-or-swipe text plus a core
                    // message; other readers only get a text with no core message.
                    messageResult.setMessage("REINSERT OR SWIPE");
                    messageResult.setCoreMessage(
                            CoreMessage.REINSERT_OR_SWIPE
                    );
                } else {
                    messageResult.setMessage("INSERT CARD");
                }

                break;
            case 0x0E:
                messageResult.setMessage("USE CHIP READER"); // terminal needs the chip card
                messageResult.setCoreMessage(
                        CoreMessage.CARD_REQUIRES_CHIP_READ
                );

                break;
            case 0x0F:
                messageResult.setMessage("NOT ACCEPTED");
                messageResult.setCoreMessage(
                        CoreMessage.CARD_ERROR
                );

                break;
            case 0x10:
                messageResult.setMessage("GET PIN OK");
                break;
            case 0x11:
                messageResult.setMessage("PLEASE WAIT...");
                messageResult.setCoreMessage(
                        CoreMessage.PLEASE_WAIT
                );

                break;
            case 0x12:
                messageResult.setMessage("PROCESSING ERROR");
                break;
            case 0x13:
                messageResult.setMessage("USE MAGSTRIPE");
                messageResult.setCoreMessage(
                        CoreMessage.USE_MAG_STRIPE
                );


                break;
            case 0x14:
                messageResult.setMessage("TRY AGAIN");
                break;
            case 0x15:
                messageResult.setMessage("GO ONLINE");
                messageResult.setCoreMessage(
                        CoreMessage.GOING_ONLINE
                );
                break;
            case 0x16:
                messageResult.setMessage("TRANSACTION ERROR");
                break;
            case 0x17:
                messageResult.setMessage("TERMINATE");
                // The terminate core message is set only on the first attempt and never for type
                // 7, so swipe retries do not announce termination.
                if (swipeAttempts == 0 && primaryDevice != 7)
                    messageResult.setCoreMessage(
                            CoreMessage.TRANSACTION_TERMINATED
                    );

                break;
            case 0x18:
                messageResult.setMessage("ADVICE");
                break;
            case 0x19:
                messageResult.setMessage("TIMEOUT");
                break;
            case 0x1A:
                messageResult.setMessage(" PROCESSING...");
                messageResult.setCoreMessage(
                        CoreMessage.PROCESSING
                );
                break;
            case 0x1B:
                messageResult.setMessage("PIN TRY LIMIT EX");
                break;
            case 0x1C:
                messageResult.setMessage("ISSUER AUTH FAIL");
                break;
            case 0x1D:
                messageResult.setMessage(" CONTINUE PROCESS");
                break;
            case 0x1E:
                messageResult.setMessage("GET PIN ERROR");
                break;
            case 0x1F:
                messageResult.setMessage("GET PIN FAIL");
                break;
            case 0x20:
                messageResult.setMessage("NO KEY GET PIN");
                break;
            case 0x21:
                messageResult.setMessage("CANCELLED");
                break;
            case 0x22:
                messageResult.setMessage("LAST PIN TRY");
                break;
            case 0x42: // display "Reinsert card or swipe"
                messageResult.setMessage("REINSERT OR SWIPE");
                messageResult.setCoreMessage(
                        CoreMessage.REINSERT_OR_SWIPE
                );

                break;
            default:
                break;
        }
        return messageResult;
    }

    /**
     * Type 7 always asks for insertion. Otherwise the sale's input method, else the plugin
     * default, else swipe-or-insert picks the prompt; any method without a case keeps
     * INSERT_OR_SWIPE.
     */
    private void displayStartTransactionMessage(CoreSale coreSale) {
        if (primaryDevice == 7) {
            terminal.sendUserMessages(CoreMessage.INSERT_CARD);
        } else {
            CoreTransactionInputMethod transactionMethod = (coreSale != null && coreSale.getTransactionInputMethod() != null) ? coreSale.getTransactionInputMethod() : inputMethod;
            CoreMessage message = CoreMessage.INSERT_OR_SWIPE;
            if (transactionMethod == null) transactionMethod = CoreTransactionInputMethod.SWIPE_OR_INSERT;
            switch (transactionMethod) {
                case SWIPE:
                    message = CoreMessage.CARD_SWIPE;
                    break;

                case SWIPE_OR_INSERT:
                    message = CoreMessage.INSERT_OR_SWIPE;
                    break;

                case SWIPE_OR_INSERT_OR_TAP:
                    message = CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD;
                    break;

                case INSERT_OR_TAP:
                    message = CoreMessage.INSERT_OR_TAP_CARD;
                    break;

                case SWIPE_OR_TAP:
                    message = CoreMessage.CARD_SWIPE_OR_TAP;
                    break;

                case INSERT:
                    message = CoreMessage.INSERT_CARD;
                    break;

                case TAP:
                    message = CoreMessage.CARD_TAP;
                    break;

                default:
                    break;
            }
            terminal.sendUserMessages(message);
        }
    }

    /**
     * Needs the stored backend answer for its unique reference and sends nothing without it. A
     * fixed device label is used, not nettraxionDeviceType.
     */
    private void sendReversal() {
        if (coreSaleResponse != null) {
            terminal.log(LOG + " sending reversal...", LogLevel.LEVEL_INFO);
            CoreReversal coreReversal = new CoreReversal("AUGUSTA", coreSaleResponse.getUniqueRef());
            terminal.sendTransactionReversal(coreReversal);
        }
    }

    /*
     * Searches for a tag within EMV tag groups associated to a card transaction's data. A device callback can consist
     * of multiple sets of tags and tag values containing emv data, contactless data or magnetic (MSR) card data.
     *
     * @param cardData - arbitrary card transaction object that holds the original TLV tag groups.
     *
     */
    private void findTagContainingTrackData(IDTechSDK.Controller.IDTTransactionData cardData) {
        // Looks in the unencrypted tag group for DFEE23 and lets the parser fill the card fields
        // from its value. The swipe is then accepted only if track 2 is now longer than 16 bytes;
        // otherwise SWIPE_FAILED is sent and no further retry is made.
        Map<String, String> unencryptedTags = new HashMap<>();

        if (cardData != null) {
            unencryptedTags = IdtechDataParser.Common.processTLV(cardData.emv_unencryptedTags).get("unencrypted");

            for (String key : unencryptedTags.keySet()) {
                String tagValue = unencryptedTags.get(key);
                if (key.equals("DFEE23") && tagValue != null && tagValue.length() > 0) {
                    terminal.log(LOG + " Found tag DFEE32.", LogLevel.LEVEL_FULL);
                    IdtechDataParser.Common.parseCardDataFromTagValue(cardData, tagValue);
                    break;
                }
            }
        }

        if (cardData.msr_track2 != null && cardData.msr_track2Length > 16) {
            handleMSR(cardData);
        } else {
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
        }
    }

    /*
     * Handles magnetic card swipe transaction and sends data to the core communication terminal.
     *
     * @param cardData - arbitrary card transaction object that holds the original TLV tag groups.
     *
     */
    private void handleMSR(IDTechSDK.Controller.IDTTransactionData cardData) {
        // Track 2 missing or at most 16 bytes: type 6 searches the tags for track data, and every
        // other type counts a failed swipe. Since the search calls back here only with a longer
        // track, the two methods do not loop.
        if (cardData.msr_track2 == null || cardData.msr_track2Length <= 16) {

            if (primaryDevice == 6) {
                findTagContainingTrackData(cardData);
            } else {
                countSwipeAttempts();
            }
        } else {

            //mask track for card number and expiry date validation
            if(isPollingEnabled())
                hasCardProcessingStarted.set(true);

            // The tracks are turned into ASCII text so the expiry date can be checked before
            // anything is sent; an expired card ends the request with CARD_ALREADY_EXPIRED.
            String track1 = "";
            if (cardData.msr_track1 != null && cardData.msr_track1Length > 0) {
                track1 = CoreUtil.convertHexStringToAscii(
                        CoreUtil.toHexString(cardData.msr_track1, cardData.msr_track1Length)
                );
            }

            String track2 = CoreUtil.convertHexStringToAscii(
                    CoreUtil.toHexString(cardData.msr_track2, cardData.msr_track2Length)
            );

            String expirationDate = idtechHelper.getExpiryDateFromTrackData(track1, track2);

            if (!CoreUtil.isNullOrEmpty(expirationDate) && idtechHelper.isCardAlreadyExpired(expirationDate)) {
                onDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                return;
            }

            // From here the sale is a magstripe sale; retrieveTrackFromCoreSale has to return a
            // CoreSaleTrack, since the casts below depend on it.
            msrOnly = true;
            swipeAttempts = 0;
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
            String encTrack = CoreUtil.toHexString(cardData.msr_encTrack2, cardData.msr_encTrack2Len);
            String ksn = CoreUtil.toHexString(cardData.msr_KSN);

            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

            terminal.log(LOG + " cardDetails is not empty", LogLevel.LEVEL_INFO);
            terminal.log(LOG + " Encrypted Track from swipe: " + encTrack, LogLevel.LEVEL_FULL);
            terminal.log(LOG + " KSN from swipe: " + ksn, LogLevel.LEVEL_FULL);

            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                coreSale.setSerial(deviceSerialNumber);
            }

            // The fallback flag is true when either the technical or the normal fallback is set.
            coreSale.setFallback(
                    (isTechnicalFallback != null) ? isTechnicalFallback.get() || isFallback.get() : isFallback.get()
            );
            ((CoreSaleTrack) coreSale).setKsn(ksn);
            ((CoreSaleTrack) coreSale).setEncryptedTrackData(encTrack);
            coreSale.setCardHolderName("n/a");
            if (cardData.msr_track1 != null && cardData.msr_track1Length > 0) {
                try {
                    // Track 1 is split at '^': the first field without its leading non-digit
                    // characters becomes the masked PAN and the second the cardholder name, e.g.
                    // "B1234^NAME/X^..." gives "1234" and "NAME/X". Any exception, such as a
                    // missing second field, leaves the name as "n/a".
                    String[] info = CoreUtil.fromHexString(CoreUtil.toHexString(
                            cardData.msr_track1, cardData.msr_track1Length)
                    ).split("\\^");
                    coreSale.setMaskedPAN(
                            info[0].replaceAll("^\\D*", "")
                    );
                    coreSale.setCardHolderName(info[1]);
                } catch (Exception error) {
                    coreSale.setCardHolderName("n/a");
                }
            }
            // Routing: delayed authorization asks for an amount and needs a signature only when
            // attended; polling on an unattended reader asks for an amount; other unattended sales
            // go online; attended sales go to the signature step.
            if (delayedAuth) {
                coreSale.setSignatureRequired(
                        coreSale.getTerminalCategory() == TerminalCategory.ATTENDED_TERMINAL
                );
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else if (isPollingEnabled() && isUnattended.get()) {
                terminal.sendOnRequestAmount(coreSale);
            } else if (coreSale.getTerminalCategory() == TerminalCategory.UNATTENDED_TERMINAL) {
                checkDeviceConnectionThenSendSaleOnline(coreSale);
            } else {
                terminal.sendSignatureRequired(coreSale);
            }
        }
    }

    /*
     * EMV Callback interface
     */
    final IDTechSDK.Controller.EMVCallback emvCallback = new IDTechSDK.Controller.EMVCallback() {
        // The four callback objects are kept in fields, which keeps these JNA callbacks reachable
        // while native code may call them; each one only forwards to a private handler.
        @Override
        public void invoke(final int type, final int state, String data, final int len, IDTechSDK.Controller.IDTTransactionData cardData, IDTechSDK.Controller.EMVCallbackData emvCallbackData, final int transactionResultCode) {
            invokeEmvCallback(type, state, data, len, cardData, emvCallbackData, transactionResultCode);
        }
    };
    /*
     * Magnetic transaction callback
     */
    final IDTechSDK.Controller.MSRCallbackp msrCallbackp = new IDTechSDK.Controller.MSRCallbackp() {
        // Magstripe callbacks only reach a handler that logs.
        @Override
        public void invoke(int type, Pointer data) {
            invokeMsrCallbackp(type, data);
        }
    };

    /*
     * NFC (contactless) callback
     */
    final IDTechSDK.Controller.CTLSCallback ctlsCallback = new IDTechSDK.Controller.CTLSCallback() {
        // Contactless and card data callbacks go to parseMSRData.
        @Override
        public void invoke(int type, IDTechSDK.Controller.IDTMSRData ctlsData) {
            invokeCtlesCallback(type, ctlsData);
        }
    };
    /*
     * PIN callback
     */
    final IDTechSDK.Controller.PINCallback pinCallback = new IDTechSDK.Controller.PINCallback() {
        // PIN pad events go to invokePinCallback.
        @Override
        public void invoke(int type, IDTechSDK.Controller.IDTPINData data) {
            invokePinCallback(type, data);
        }
    };

    /**
     * Every EMV callback that arrives during a transaction restarts the watchdog (reader timeout
     * plus 10 s), so the timeout counts from the last reader activity. State 0 carries results, 13
     * display requests, 15 failures, and 5 and 2 report the connection.
     */
    private void invokeEmvCallback(final int type, final int state, String data, final int len, IDTechSDK.Controller.IDTTransactionData cardData, IDTechSDK.Controller.EMVCallbackData emvCallback, final int transactionResultCode) {
        terminal.log(LOG + " emvCallback \nTYPE: " + type + "\n" +
                "State:" + state + "\n" +
                "RESULT CODE: " + transactionResultCode, LogLevel.LEVEL_INFO);
        if (isInTransaction.get()) {
            if (isPollingEnabled()) {
                scheduleTxnTimerTask((POLLING_TIMEOUT_SECONDS + 10) * 1000L);
            } else {
                scheduleTxnTimerTask((TRANSACTION_TASK_TIMEOUT_SECONDS + 10) * 1000L);
            }
        }

        switch (state) {
            case 1:
                terminal.log(LOG + " deviceConnected ", LogLevel.LEVEL_INFO);
                break;
            case 5:
                terminal.log(LOG + " deviceDisconnected ", LogLevel.LEVEL_INFO);
                // A disconnect reported here also stops polling and announces the loss, without
                // the reconnect bookkeeping done by the hotplug handler.
                stopPollingScheduler();
                deviceType = DeviceEnum.NODEVICE;
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                break;
            case 3:
                terminal.log(LOG + " DataReceived ", LogLevel.LEVEL_INFO);
                break;
            case 4:
                terminal.log(LOG + " DataSent ", LogLevel.LEVEL_INFO);
                break;
            case 7: // During the connection to the USB card reader
                terminal.log(LOG + " ToConnect ", LogLevel.LEVEL_INFO);
                break;
            case 2:
                terminal.log(LOG + " ConnectionFailed ", LogLevel.LEVEL_ERROR);
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                break;
            case 10:
                terminal.log(LOG + " CommandTimeout ", LogLevel.LEVEL_INFO);
                break;
            case 11:
                terminal.log(LOG + " SwipeTimeout ", LogLevel.LEVEL_INFO);
                break;
            case 17:
                terminal.log(LOG + " DefaultDeviceTypeChange ", LogLevel.LEVEL_INFO);
                break;
            case 16:
                terminal.log(LOG + " MSRDecodeError", LogLevel.LEVEL_ERROR);
                break;
            case 12:
                terminal.log(LOG + " DeviceTimeout ", LogLevel.LEVEL_INFO);
                break;
            case 0:
                terminal.log(LOG + " TransactionData", LogLevel.LEVEL_INFO);
                if (cardData == null) {
                    terminal.log(LOG + " cardData null", LogLevel.LEVEL_ERROR);
                    break;
                } else {
                    terminal.log(LOG + " EVENT IS: " + cardData.Event, LogLevel.LEVEL_INFO);

                    // Events 0x0007 and 0x0001 are ignored and return before the final log line;
                    // only 0x0002 and 0x0000 carry a result code to act on.
                    if (cardData.Event == 0x0007) {
                        return;
                    } else if (cardData.Event == 0x0001) {
                        return;
                    } else if (cardData.Event == 0x0002 || cardData.Event == 0x0000) {
                        terminal.log(LOG + " code " + cardData.emv_resultCode + " - " + cardData.emv_resultCode, LogLevel.LEVEL_INFO);
                        // Result 16 needs the host to authenticate, since automatic authentication
                        // was turned off at connect. After 20 ms the authentication data for the
                        // reader type is sent; a return of 12 is reported as ICC_CARD_REMOVED, and
                        // any other error completes the transaction with the common error flag.
                        if (cardData.emv_resultCode == 16) {
                            terminal.log(LOG + " EMV_RESULT_CODE_AUTHENTICATE_TRANSACTION", LogLevel.LEVEL_INFO);
                            Runnable authenticateTxnTask = new Runnable() {
                                @Override
                                public void run() {
                                    int rt;
                                    if (primaryDevice == 21)
                                        rt = IDTechSDK.controller.emv_authenticateTransaction(IdtechConfig.AUTH_DATA_VP6300, IdtechConfig.AUTH_DATA_VP6300.length);
                                    else
                                        rt = IDTechSDK.controller.emv_authenticateTransaction(IdtechConfig.AUTH_DATA, IdtechConfig.AUTH_DATA.length);

                                    if (rt == 0) {
                                        // for MiniSmart TTK, card is already read (not fallback) at the time of callback
                                        // no need to display Detected card message
                                        if (primaryDevice != 7) {
                                            // Type 7 does not show the card-detected message.
                                            terminal.sendUserMessages(CoreMessage.CARD_DETECTED);
                                        }
                                        terminal.log(LOG + " authenticateTransaction - SUCCESSFUL", LogLevel.LEVEL_INFO);
                                    } else {
                                        if (rt == 12) { // card removed
                                            onDeviceError(CoreDeviceError.ICC_CARD_REMOVED);
                                        } else {
                                            terminal.log(LOG + " authenticateTransaction - ERROR." + idtechHelper.getReturnMessage(rt) + "Completing transaction...", LogLevel.LEVEL_ERROR);
                                            rt = IDTechSDK.controller.emv_completeTransaction(
                                                    true,
                                                    null, 0,
                                                    null, 0,
                                                    null, 0,
                                                    null, 0
                                            );
                                            if (rt == 0) {
                                                terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                                            } else {
                                                terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(rt), LogLevel.LEVEL_ERROR);
                                            }
                                        }
                                    }
                                }
                            };
                            executeAsyncTask(authenticateTxnTask, 20);

                        } else if (cardData.emv_resultCode == 8) {
                            // Results 8, 20486 and 20485 end the request with their own errors;
                            // 20485 also marks a technical fallback so the card is not sent again.
                            onDeviceError(CoreDeviceError.TIMEOUT);
                            isInTransaction.set(false);

                        } else if (cardData.emv_resultCode == 20486) {
                            onDeviceError(CoreDeviceError.MISSING_MANDATORY_DATA);
                            isInTransaction.set(false);

                        } else if (cardData.emv_resultCode == 20485) {
                            isTechnicalFallback.set(true);
                            onDeviceError(CoreDeviceError.EMV_APP_CFG_ERROR);
                            isInTransaction.set(false);
                        } else if (cardData.emv_resultCode == 2 ||
                                cardData.emv_resultCode == 3 ||
                                cardData.emv_resultCode == 20489) {

                            // Results 2, 3 and 20489 are final and are handled in
                            // transactionResultCallback after 20 ms.
                            executeAsyncTask(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            transactionResultCallback(cardData);
                                        }
                                    },
                                    20);

                        } else if (cardData.emv_resultCode == 17 || cardData.emv_resultCode == 7) {
                            // error reading the card data, ask the user to swipe the card
                            terminal.log(LOG + " EMV_RESULT_CODE_SWIPE_NON_ICC", LogLevel.LEVEL_ERROR);

                            // Both 17 and 7 hand the card to the magstripe path, but only 7 turns
                            // on fallback; once set, the flag stays on until the next request.
                            if (!isFallback.get()) {
                                isFallback.set(cardData.emv_resultCode == 7);
                            }
                            handleMSR(cardData);

                        } else if (cardData.emv_resultCode == 12295) {
                            // For type 7, a timeout that was not yet cleared by PLEASE_WAIT ends
                            // the request, otherwise the card is asked for again after 1 s; other
                            // readers count a failed swipe.
                            terminal.log(LOG + " EMV_RESULT_CODE_MSR_CARD_ERROR", LogLevel.LEVEL_ERROR);
                            // MiniSmart only restarts when a timeout was not detected
                            if (primaryDevice == 7) {
                                if (isForMinismartTimeout.get()) {
                                    onDeviceError(CoreDeviceError.TIMEOUT);
                                    return;
                                } else {
                                    terminal.sendUserMessages(CoreMessage.INVALID_CARD_PLEASE_TRY_AGAIN);
                                    asyncExecutor.schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            restartRequestCard();
                                        }
                                    }, 1000);
                                }
                            } else {
                                countSwipeAttempts();
                            }


                        } else if (cardData.emv_resultCode == 1) {
                            // An offline decline is reported as TRANSACTION_ABORTED without
                            // releasing the reader.
                            terminal.log(LOG + " EMV_RESULT_CODE_DECLINED_OFFLINE", LogLevel.LEVEL_ERROR);
                            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                            isInTransaction.set(false);

                        } else if (cardData.emv_resultCode == 20517) {
                            // Card communication error: a non-QUICK_CHIP sale already approved by
                            // the backend is reversed; any other case is reported as COMM_ERROR.
                            terminal.log(LOG + " EMV_RESULT_CODE_CARD_COM_ERROR", LogLevel.LEVEL_ERROR);

                            if (coreSaleResponse != null && emvType != CoreEmvType.QUICK_CHIP) {
                                if (coreSaleResponse.getCode().equals("A")) {
                                    completionCallbackCalled.set(true);
                                    sendReversal();
                                } else {
                                    onDeviceError(CoreDeviceError.COMM_ERROR);
                                }
                            } else
                                onDeviceError(CoreDeviceError.COMM_ERROR);

                        } else if (cardData.emv_resultCode == 12290) {
                            terminal.log(LOG + " EMV_RESULT_CODE_SMARTCARD_FAIL", LogLevel.LEVEL_ERROR);
                            onDeviceError(CoreDeviceError.TRANSACTION_ERROR);

                        } else if (cardData.emv_resultCode == 18) {
                            // Cancel result: only a cancel that did not start on this side is
                            // reported as an abort.
                            terminal.log(LOG + " EMV_RESULT_CODE_TRANSACTION_CANCELED", LogLevel.LEVEL_INFO);
                            if (!isTerminalCancelling.get()) {
                                onDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                            }
                            isInTransaction.set(false);

                        } else if (cardData.emv_resultCode == 9 || cardData.emv_resultCode == 4) {

                            // Results 9 and 4 mean go online; 9 also marks the sale as TAP.
                            // iterateEmvTlv fills the EMV sale and may change the busy flag
                            // through the one-element array, which is written back right after.
                            Map<String, Map<String, String>> groupedTags = idtechDataParser.groupTags(cardData, null);

                            if (cardData.emv_resultCode == 9) {
                                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE_CTLS", LogLevel.LEVEL_INFO);
                            }
                            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);

                            terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE", LogLevel.LEVEL_INFO);
                            boolean[] inTxn = new boolean[1];
                            inTxn[0] = isInTransaction.get();
                            IdtechHelper.IterateTLVResult iterateTLVResult = idtechDataParser.iterateEmvTlv(groupedTags, cardData, null, coreSale, inTxn);
                            isInTransaction.set(inTxn[0]);

                            // Objects.equals handles null flags: a null card-supported value
                            // counts as supported and a null expired value as not expired.
                            if (Objects.equals(iterateTLVResult.getCardSupported(), false)) {
                                onDeviceError(CoreDeviceError.CARD_NOT_SUPPORTED);
                            } else if (Objects.equals(iterateTLVResult.getCardExpired(), true)) {
                                onDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                            } else if (iterateTLVResult.getAskForSignature() != null) {
                                // For QUICK_CHIP or delayed authorization the reader is completed
                                // at once with a fixed code and tag after 100 ms, and the sale is
                                // routed from that task. A successful completion only logs; the
                                // sale is routed from this task only when completion fails.
                                if (this.emvType == CoreEmvType.QUICK_CHIP || delayedAuth) {
                                    coreSale.setSignatureRequired(coreSale.getTerminalCategory() == TerminalCategory.ATTENDED_TERMINAL && iterateTLVResult.getAskForSignature()); //signature is set only if attended terminal or prompt is required

                                    //complete quickchip transaction
                                    Runnable quickchipTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            byte[] authCode = new byte[]{(byte) 0x5A, (byte) 0x33};
                                            byte[] tags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");
                                            terminal.log(LOG + "\n" +
                                                    "emv_completeTransaction with data:\n" +
                                                    "CommonError: false\n" +
                                                    "AuthCode: 5A33\n" +
                                                    "IAD: null\n" +
                                                    "TlvScripts: null\n" +
                                                    "Tags: DFEE1B08303030315A330000", LogLevel.LEVEL_FULL);
                                            int ret = IDTechSDK.controller.emv_completeTransaction(
                                                    false,
                                                    authCode, authCode.length,
                                                    null, 0,
                                                    null, 0,
                                                    tags, tags.length
                                            );

                                            if (ret == 0) {
                                                terminal.log(LOG + "\n\nQUICK-CHIP complete SUCCESSFUL", LogLevel.LEVEL_INFO);
                                            } else {
                                                // Contact chip on readers other than type 21 gets a
                                                // second completion with the common error flag
                                                // before the sale is sent anyway.
                                                if (primaryDevice != 21 && cardData.isCTLS != 1) {
                                                    terminal.log(LOG + "\n\nQUICK-CHIP didn't complete, sending online anyway - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                                                    terminal.log(LOG + "\n" +
                                                            "emv_completeTransaction with data:\n" +
                                                            "CommonError: true\n" +
                                                            "AuthCode: null\n" +
                                                            "IAD: null\n" +
                                                            "TlvScripts: null\n" +
                                                            "Tags: null", LogLevel.LEVEL_FULL);

                                                    ret = IDTechSDK.controller.emv_completeTransaction(true, null, 0, null, 0, null, 0, null, 0);
                                                    if (ret == 0) {
                                                        terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
                                                    } else {
                                                        terminal.log(LOG + "\nemv_completeTransaction error - " + idtechHelper.getReturnMessage(ret), LogLevel.LEVEL_ERROR);
                                                    }
                                                }

                                                //set fields required to send to core backend
                                                if (delayedAuth) {
                                                    // Routing: delayed authorization asks for an amount;
                                                    // polling on an unattended reader asks for an
                                                    // amount; unattended or no signature needed goes
                                                    // online; an attended sale that needs a signature
                                                    // goes to the signature step.
                                                    cancelTxnTimerTask();
                                                    coreSale.setDelayedAuthEnabled(true);
                                                    terminal.sendOnRequestAmount(coreSale);
                                                } else if (isPollingEnabled() && isUnattended.get()) {
                                                    //we don't care about signature for unattended devices
                                                    terminal.sendOnRequestAmount(coreSale);
                                                } else if (isUnattended.get() || !iterateTLVResult.getAskForSignature()) {
                                                    sendSaleOnline();
                                                } else { //attended
                                                    terminal.sendSignatureRequired(coreSale);
                                                }
                                            }
                                        }
                                    };
                                    executeAsyncTask(quickchipTask, 100);
                                } else { //not quickchip
                                    // Full EMV: only an attended sale that the card asks to sign
                                    // goes to the signature step; everything else goes online.
                                    if (coreSale.getTerminalCategory() == TerminalCategory.ATTENDED_TERMINAL && iterateTLVResult.getAskForSignature()) {
                                        //perform signature procedure and ignore prompt other than approve and decline
                                        terminal.sendSignatureRequired(coreSale);
                                    } else {
                                        //we don't care about signature or prompt for unattended devices
                                        sendSaleOnline();
                                    }
                                }
                            } //end askForSignature != null
                        } else {
                            // Any other result code ends the request: TRANSACTION_ERROR while
                            // polling, TRANSACTION_ABORTED otherwise.
                            terminal.log(LOG + " UNKNOWN EMV RESULT CODE", LogLevel.LEVEL_ERROR);
                            if (isPollingEnabled()) {
                                onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                            } else {
                                onDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                            }
                            isInTransaction.set(false);
                        }
                    }
                } //end cardData != null
                break;

            case 14:
                terminal.log(LOG + " TransactionCancelled ", LogLevel.LEVEL_INFO);
                break;

            case 15: {
                terminal.log(LOG + " TransactionFailed", LogLevel.LEVEL_ERROR);

                // Display a status message to the user based on the transactionResultCode
                String errorMessage = idtechHelper.getReturnMessage(transactionResultCode);

                if (transactionResultCode == 0x0D08 || transactionResultCode == 0x8100) {
                    // Timeout results. The reader is released only for isAugustaHID and type 7;
                    // other readers just get the TIMEOUT error and cleanup.
                    onDeviceError(CoreDeviceError.TIMEOUT, (IdtechHelper.isAugustaHID(primaryDevice) || primaryDevice == 7));
                    isInTransaction.set(false);
                } else if (transactionResultCode == 0x0D0A) {
                    terminal.log(LOG + "Transaction Error: " + errorMessage, LogLevel.LEVEL_ERROR);
                    // If using NEO without polling, restart the card request on another interface
                    if (!isPollingEnabled() && primaryDevice == 21) {
                        // Type 21 without polling: the session is cancelled and the request is
                        // repeated after 1 s as swipe-or-insert.
                        onDeviceError(null);
                        terminal.sendUserMessages(CoreMessage.TRY_ANOTHER_INTERFACE);
                        asyncExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                                onRequestCard(coreSale);
                            }
                        }, 1000);
                    } else {
                        onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                    }
                } else if (transactionResultCode == 10 && (IdtechHelper.isAugustaHID(primaryDevice) || primaryDevice == 7)) {
                    // Result 10 on isAugustaHID or type 7 aborts after 20 ms without releasing the
                    // reader.
                    asyncExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceError(CoreDeviceError.TRANSACTION_ABORTED, false);
                        }
                    }, 20);
                } else {
                    // Any other failure is handled after 500 ms.
                    asyncExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Device error or when normal swiping max exceeded to fallback
                            if (errorMessage != null && errorMessage.length() > 0 && errorMessage.equalsIgnoreCase("Decode MSR Error")) {
                                // Only a "Decode MSR Error" return message counts as a failed
                                // swipe, so it can be retried; every other failure ends the
                                // request.
                                countSwipeAttempts();
                            } else {
                                onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                                isInTransaction.set(false);
                                swipeAttempts = 0;
                            }
                        }
                    }, 500);
                }
            }

            break;

            case 13:
                terminal.log(LOG + " EMVCallback", LogLevel.LEVEL_INFO);
                // The parameter named emvCallback here is the callback data, which shadows the
                // emvCallback field.
                if (emvCallback == null) {
                    terminal.log(LOG + " callback is null", LogLevel.LEVEL_INFO);
                    break;
                }
                // Only display callbacks are handled. Mode 0x03 carries message lines, 0x01 an
                // application list for the terminal to choose from, 0x02 is answered with 'C' and
                // 0x08 (language) with option 1.
                if (emvCallback.callbackType == 1) {
                    terminal.log("Handling EMV LCD display callback", LogLevel.LEVEL_INFO);

                    if (emvCallback.lcd_displayMode != 0x03) {
                        terminal.log(LOG + " lcdDisplayResponse ", LogLevel.LEVEL_INFO);
                        switch (emvCallback.callbackType) {
                            case 1:
                                switch (emvCallback.lcd_displayMode) {
                                    case 0x01:
                                        ArrayList<String> listApplications = idtechHelper.retrieveAppList(emvCallback);
                                        terminal.sendSelectApplicationRequired(listApplications);
                                        break;
                                    case 0x02:
                                        terminal.log(LOG + " sending option 43 - Cancel ", LogLevel.LEVEL_INFO);
                                        IDTechSDK.controller.emv_callbackResponseLCD(0x02, (byte) 'C');
                                        break;
                                    case 0x08: // language select
                                        terminal.log(LOG + " Language select: sending option 1 ", LogLevel.LEVEL_INFO);
                                        IDTechSDK.controller.emv_callbackResponseLCD(0x08, (byte) 0x01);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (emvCallback.lcd_displayMode == 0x03) {
                            handleLCDDisplayModeMessage(emvCallback);
                        }
                    }

                }
                break;
            default:
                break;
        }
        terminal.log(LOG + " EMV CALLBACK FINISHED", LogLevel.LEVEL_INFO);
    }

    /**
     * Reads lcd_messages line by line. A zero byte ends the list, and a byte with the top bit set
     * is followed by a message ID. For example {0x81, 0x0B, 0x00} gives ID 0x0B, "SWIPE OR
     * INSERT", then stops. A line byte without the top bit uses only that one byte.
     */
    private void handleLCDDisplayModeMessage(IDTechSDK.Controller.EMVCallbackData emvCallback) {
        int position = 0;
        if (emvCallback.lcd_messages == null) return;
        while (position < emvCallback.lcd_messages.length) {
            byte line = emvCallback.lcd_messages[position++];
            if (line == 0x00) break;

            if ((line & 0x80) == 0x80) {
                IdtechHelper.LCDModeMessageResult messageResult = getDisplayMessage(emvCallback.lcd_messages[position++]);
                String textMessageResult = messageResult.getMessage();
                CoreMessage coreMessageResult = messageResult.getCoreMessage();

                terminal.log(LOG + "Display - " + textMessageResult, LogLevel.LEVEL_INFO);
                if (coreMessageResult != CoreMessage.NULL) {
                    // if delayed authorization or quick chip is true, core terminal will display message through onRequestAmount
                    // SDK needs to handle the messages going online before onRequestAmount and protecting the declined message during quickchip
                    boolean sendMsg = true;

                    // Under delayed authorization or QUICK_CHIP the terminal shows the online
                    // state itself, so GOING_ONLINE is dropped, and DECLINED is dropped until
                    // transactionResultCallback clears isForQuickChipDecline.
                    if (delayedAuth || Objects.equals(emvType, CoreEmvType.QUICK_CHIP)) {
                        if (Objects.equals(coreMessageResult, CoreMessage.GOING_ONLINE))
                            sendMsg = false;
                        else if (Objects.equals(coreMessageResult, CoreMessage.DECLINED))
                            sendMsg = !isForQuickChipDecline.get();
                    }

                    //prevent approve message prior to back-end response (including all kernal types)
                    if (
                            (IdtechHelper.isAugustaHID(primaryDevice) || IdtechHelper.isVP3300(primaryDevice)) && Objects.equals(coreMessageResult, CoreMessage.APPROVED) || Objects.equals(textMessageResult, "TERMINATE")
                    ) {
                        // Because && binds before ||, APPROVED is dropped only on isAugustaHID and
                        // isVP3300 readers, while the TERMINATE text is dropped on every reader.
                        sendMsg = false;
                    }
                    if (sendMsg) {
                        terminal.sendUserMessages(coreMessageResult);
                    }
                    // These side effects apply even when the message itself was not forwarded.
                    switch (coreMessageResult) {
                        case USE_MAG_STRIPE:
                            // Setting the counter to 3 stops countSwipeAttempts from retrying, and
                            // the fallback flag marks the coming swipe as fallback.
                            swipeAttempts = 3;
                            isFallback.set(true);
                            break;
                        case CARD_ERROR:
                            // When an error with the card is detected, make sure that we do not resend card to backend by setting isTechnicalFallback to true
                            isTechnicalFallback.set(true);
                            break;
                        case PLEASE_WAIT:
                            if (isPollingEnabled())
                                hasCardProcessingStarted.set(true);
                            if (primaryDevice == 7)
                                isForMinismartTimeout.set(false);
                            break;
                        case CARD_REQUIRES_CHIP_READ:
                            //send chip read message
                            requireChipCardRead();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private final IDTechSDK.Controller.SendDataLogCallback sendLogCallback = new IDTechSDK.Controller.SendDataLogCallback() {
        @Override
        public void invoke(Pointer data, int size) {
            // Hex dump of bytes sent to the reader; getByteArray copies size bytes out of native
            // memory first.
            terminal.log("@@@ SEND TO READER: " + CoreUtil.toHexString(data.getByteArray(0, size)), LogLevel.LEVEL_INFO);
        }
    };
    private final IDTechSDK.Controller.ReadDataLogCallback readLogCallback = new IDTechSDK.Controller.ReadDataLogCallback() {
        @Override
        public void invoke(Pointer data, int size) {
            // Hex dump of bytes read from the reader, copied the same way.
            terminal.log("@@@ READ FROM READER: " + CoreUtil.toHexString(data.getByteArray(0, size)), LogLevel.LEVEL_INFO);
        }
    };

    /**
     * Magstripe callback data is only logged.
     */
    private void invokeMsrCallbackp(int type, Pointer data) {
        terminal.log(LOG + " msrCallbackp ", LogLevel.LEVEL_INFO);

    }

    /**
     * Contactless and card data events are parsed in parseMSRData.
     */
    private void invokeCtlesCallback(int type, IDTechSDK.Controller.IDTMSRData ctlsData) {
        terminal.log(LOG + " ctlsCallback ", LogLevel.LEVEL_INFO);
        parseMSRData(type, ctlsData);

    }

    /**
     * Callback type 3 is a timeout. When the data is empty (at most 16 card bytes and no tracks or
     * tags) or the type is 4, type 2 and 7 end the request with an error and other types are
     * ignored. Otherwise isCTLS picks the path: 0 magstripe, 1 contactless, anything else a failed
     * swipe.
     */
    private void parseMSRData(int type, IDTechSDK.Controller.IDTMSRData ctlsData) {
        terminal.log(LOG + " cardDataLen " + ctlsData.cardDataLen, LogLevel.LEVEL_INFO);
        // Cancels only for isAugustaHID and type 7, as the EMV timeout branch does.
        if (type == 3) {
            onDeviceError(CoreDeviceError.TIMEOUT, (IdtechHelper.isAugustaHID(primaryDevice) || primaryDevice == 7));
        } else if ((ctlsData.cardDataLen <= 16 && ctlsData.encTrack2Len == 0 && ctlsData.unencryptedTagCount == 0 && ctlsData.encryptedTagCount == 0) || type == 4) {
            if (type == 2) {
                asyncExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // While polling, the error is reported first and the cleanup after 2 s
                        // runs without an error, so only one error reaches the terminal.
                        if (isPollingEnabled()) {
                            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                            idtechHelper.delay(2000);
                            onDeviceError(null);
                        } else
                            onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                    }
                }, 0);
            } else {
                if (type == 7) {
                    asyncExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                        }
                    }, 0);
                }

            }
        } else {
            if (ctlsData.cardDataLen > 0) {
                String hex = CoreUtil.toHexString(ctlsData.cardData);
                // Card data containing this fixed tag sequence ends the request without any error
                // event; while polling, the cleanup wakes the poll task for the next card.
                if (hex.toUpperCase().contains("DFEE25020012")) {
                    isInTransaction.set(false);
                    swipeAttempts = 0;
                    if (isPollingEnabled()) {
                        // polling resume
                        onDeviceError(null);
                    }
                    return;
                }
            }

            // From here a card is being processed, so disabling polling is refused.
            if (isPollingEnabled())
                hasCardProcessingStarted.set(true);
            Map<String, Map<String, String>> groupedTags = idtechDataParser.groupTags(null, ctlsData);

            if (ctlsData.isCTLS == 0) {
                //------------START MAG STRIPE
                if (type == 6) {
                    // Type 6 restarts the request with the same sale.
                    isInTransaction.set(false);
                    swipeAttempts = 0;
                    onRequestCard(coreSale);    // resend start transaction again for MSR only
                } else {
                    if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                        coreSale.setSerial(deviceSerialNumber);
                    }
                    // Needs both plain and encrypted track 2; without them a failed swipe is
                    // counted.
                    if (ctlsData.track2 != null && ctlsData.track2Length > 0 && ctlsData.encTrack2 != null && ctlsData.encTrack2Len > 0) {
                        //mask track for card number and expiry date validation
                        String track1 = "";
                        if (ctlsData.track1 != null && ctlsData.track1Length > 0) {
                            track1 = CoreUtil.convertHexStringToAscii(
                                    CoreUtil.toHexString(ctlsData.track1, ctlsData.track1Length)
                            );
                        }

                        String track2 = CoreUtil.convertHexStringToAscii(
                                CoreUtil.toHexString(ctlsData.track2, ctlsData.track2Length)
                        );

                        String expirationDate = idtechHelper.getExpiryDateFromTrackData(track1, track2);
                        if (!CoreUtil.isNullOrEmpty(expirationDate) && idtechHelper.isCardAlreadyExpired(expirationDate)) {
                            onDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                            return;
                        }
                        msrOnly = true;
                        // Chip card swiped without fallback: ask for chip read
                        if (ctlsData.iccPresent == 1 && !isFallback.get() && coreSale.getTransactionInputMethod() != CoreTransactionInputMethod.SWIPE) {
                            terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                            if (isPollingEnabled()) {
                                //polling resume
                                onDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                                isInTransaction.set(false);
                            } else {
                                asyncExecutor.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartRequestCard();
                                    }
                                }, 500);
                            }
                            return;
                        }

                        // While polling, each swipe gets a fresh sale for the polling amount.
                        if (isPollingEnabled())
                            coreSale = new CoreSale(getPollingInitialAmount());

                        coreSale.setDeviceType(this.nettraxionDeviceType);
                        coreSale.setTerminalCategory(isUnattended.get() ? TerminalCategory.UNATTENDED_TERMINAL : TerminalCategory.ATTENDED_TERMINAL);
                        coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
                        String encTrack = CoreUtil.toHexString(ctlsData.encTrack2, ctlsData.encTrack2Len);
                        // Only the first 20 hex digits of the KSN, i.e. 10 bytes, are sent.
                        String ksn = CoreUtil.toHexString(ctlsData.KSN).substring(0, 20);
                        if (ksn.length() > 20) {
                            ksn = ksn.substring(0, 20);
                        }

                        terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

                        terminal.log(LOG + " cardDetails is not empty", LogLevel.LEVEL_INFO);
                        terminal.log(LOG + " Encrypted Track from swipe: " + encTrack, LogLevel.LEVEL_FULL);
                        terminal.log(LOG + " KSN from swipe: " + ksn, LogLevel.LEVEL_FULL);
                        msrOnly = true;
                        coreSale.setFallback(
                                (isTechnicalFallback != null) ? isTechnicalFallback.get() || isFallback.get() : isFallback.get()
                        );
                        ((CoreSaleTrack) coreSale).setKsn(ksn);
                        ((CoreSaleTrack) coreSale).setEncryptedTrackData(encTrack);
                        if (ctlsData.track1 != null && ctlsData.track1Length > 0) {
                            try {
                                String[] info = CoreUtil.fromHexString(CoreUtil.toHexString(
                                        ctlsData.track1,
                                        ctlsData.track1Length)
                                ).split("\\^");
                                coreSale.setMaskedPAN(info[0].replaceAll("^\\D*", ""));
                                coreSale.setCardHolderName(info[1]);
                            } catch (Exception error) {
                                coreSale.setCardHolderName("N/A");
                            }
                        }
                        // Marked as SWIPE whatever the request asked for. Routing matches
                        // handleMSR, except that under delayed authorization the signature follows
                        // isUnattended rather than the sale's category.
                        coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
                        if (delayedAuth) {
                            coreSale.setDelayedAuthEnabled(true);
                            coreSale.setSignatureRequired(!isUnattended.get());
                            terminal.sendOnRequestAmount(coreSale);
                        } else if (isPollingEnabled() && isUnattended.get()) {
                            terminal.sendOnRequestAmount(coreSale);
                        } else if (coreSale.getTerminalCategory() == TerminalCategory.UNATTENDED_TERMINAL) {
                            checkDeviceConnectionThenSendSaleOnline(coreSale);
                        } else {
                            terminal.sendSignatureRequired(coreSale);
                        }
                    } else {
                        countSwipeAttempts();
                    }
                }
                //---------END MAG STRIPE

            } else if (ctlsData.isCTLS == 1) {
                //------------START CTLS
                if (isPollingEnabled())
                    coreSale = new CoreSale(getPollingInitialAmount());

                //Get entry mode
                String tag9f39 = idtechHelper.parseEntryMode(groupedTags);

                // Entry mode 91 makes a contactless track sale; any other value makes an EMV sale.
                if (tag9f39.equalsIgnoreCase("91")) {
                    coreSale = CoreUtil.retrieveTrackContactlessFromCoreSale(coreSale);
                } else {
                    coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                }

                // When the application ID tag 4F is missing, tag 84 is copied into it so the
                // parser finds an ID.
                if (groupedTags.get("unencrypted") != null && !groupedTags.get("unencrypted").containsKey("4F")) {
                    if (groupedTags.get("unencrypted").containsKey("84"))
                        groupedTags.get("unencrypted").put("4F", groupedTags.get("unencrypted").get("84"));
                }

                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                boolean[] inTxn = new boolean[1];
                inTxn[0] = isInTransaction.get();
                IdtechHelper.IterateTLVResult iterateTLVResult = idtechDataParser.iterateEmvTlv(groupedTags, null, ctlsData, coreSale, inTxn);
                isInTransaction.set(inTxn[0]);

                // Unsupported card: while polling, or for any callback type but 5, the request
                // ends with CARD_NOT_SUPPORTED. Type 5 without polling cancels and retries after 1
                // s as swipe-or-insert.
                if (Objects.equals(iterateTLVResult.getCardSupported(), false)) {
                    if (isPollingEnabled() || type != 5) {
                        onDeviceError(CoreDeviceError.CARD_NOT_SUPPORTED);
                    } else {
                        //handle unsupported card for non polling
                        onDeviceError(null);
                        terminal.sendUserMessages(CoreMessage.TRY_ANOTHER_INTERFACE);
                        asyncExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
                                onRequestCard(coreSale);
                            }
                        }, 1000);
                    }
                } else if (Objects.equals(iterateTLVResult.getCardExpired(), true)) {
                    onDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                } else if (iterateTLVResult.getAskForSignature() != null) {

                    // A signature is needed only on an attended reader when the card asks for it.
                    boolean doSignature = coreSale.getTerminalCategory() == TerminalCategory.ATTENDED_TERMINAL && iterateTLVResult.getAskForSignature();

                    // Routing: delayed authorization asks for an amount; polling without a
                    // signature asks for an amount; a signature goes to the signature step;
                    // otherwise online.
                    if (delayedAuth) {
                        coreSale.setDelayedAuthEnabled(true);
                        coreSale.setSignatureRequired(doSignature);
                        terminal.sendOnRequestAmount(coreSale);
                    } else if (isPollingEnabled() && !doSignature) {
                        terminal.sendOnRequestAmount(coreSale);
                    } else if (doSignature) {
                        terminal.sendSignatureRequired(coreSale);
                    } else {
                        checkDeviceConnectionThenSendSaleOnline(coreSale);
                    }
                }
                //---------END CTLS
            } else {
                //---------START OTHER
                if (isPollingEnabled()) {
                    // While polling the busy flag is cleared before the failed swipe is counted.
                    isInTransaction.set(false);
                }
                countSwipeAttempts();
                //---------END OTHER
            }
        }
    }

    private void invokePinCallback(int type, IDTechSDK.Controller.IDTPINData data) {
        switch (type) {
            case 5:
                // Type 5 is a key event; a key is only reported when the first function key code
                // byte is 0 and the first key byte is non-zero.
                if (data.functionKeyCode[0] == 0) {
                    if (data.functionKey[0] != 0) {
                        idtechHelper.reportButtonPressed(data.functionKey);
                    } else {
                        terminal.log(LOG + " Unknown key pressed", LogLevel.LEVEL_ERROR);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends both chip-read messages and, during a transaction, restarts the watchdog so the
     * customer has the full timeout to insert the card.
     */
    private void requireChipCardRead() {
        terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
        terminal.sendUserMessages(CoreMessage.USE_CHIP_READER);
        //Resume timeout for scheduler
        if (isInTransaction.get()) {
            if (isPollingEnabled()) {
                scheduleTxnTimerTask((POLLING_TIMEOUT_SECONDS + 10) * 1000L);
            } else {
                scheduleTxnTimerTask((TRANSACTION_TASK_TIMEOUT_SECONDS + 10) * 1000L);
            }
        }
    }

    /* Waits while the SDK reports a busy EMV state */
    private void checkSdkEMVBusyStatus() {
        // Re-reads reader status every 500 ms while the SDK returns 8, up to 20 s. After that
        // DEVICE_BUSY is reported through onDeviceError, which also cancels, yet the caller
        // carries on. An interrupt is logged and the loop goes on without sleeping.
        long checkTimeout = System.currentTimeMillis() + SDK_EMV_BUSY_TIMEOUT_MILLIS;
        boolean hasTimedOut = true;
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

    private boolean checkCardReaderStatus(boolean isForInsert, long millis) {
        boolean retResult = false;
        try {
            ByteByReference status = new ByteByReference();
            boolean timedOut = true;
            boolean displayRemove = true;
            boolean aborted = true;
            // With isForInsert false it waits for the slot to be empty, with true for a card to be
            // seated, for up to millis. Returns true when that happens or after the reader
            // disconnects (which also aborts the transaction); false only on a timeout while still
            // connected, or on an exception. E.g. a card removed after 3 s of a 15 s limit gives
            // true.
            long timeout = System.currentTimeMillis() + millis;
            int ret;
            boolean isCardSeated;
            // Waits out any busy SDK state first, so the status reads below get real answers.
            checkSdkEMVBusyStatus();
            int beepCounter = 0;
            Thread.sleep(20);
            // The loop also ends as soon as either connection check fails.
            while (System.currentTimeMillis() < timeout
                    && IDTechSDK.controller.device_isConnected() == 1
                    && isDeviceConnected.get()
            ) {
                ret = IDTechSDK.controller.icc_getICCReaderStatus(status); // Get Reader Status for ICC Card
                // bit 1 of the status is set when a card is seated
                if (ret == 0x93) {
                    // Return 0x93 is treated as a disconnect; the abort after the loop then runs.
                    terminal.log(LOG + " checkCardReaderStatus - device disconnected.",
                            LogLevel.LEVEL_ERROR);
                    timedOut = false;
                    break;
                }
                // Bit 1 of the status byte is read as card seated.
                isCardSeated = BigInteger.valueOf(status.getValue()).testBit(1);
                if (isCardSeated) {
                    terminal.log(LOG + "Card seated!", LogLevel.LEVEL_FULL);
                    // Waiting for removal: the remove prompt is sent once, and status is read
                    // again every 200 ms.
                    if (!isForInsert) {
                        if (displayRemove) {
                            terminal.sendUserMessages(CoreMessage.REMOVE_CARD);
                            displayRemove = false;
                        }

                        // isVP3300 readers beep on the first pass and then on every sixth pass,
                        // about once every 1.2 s while the card stays in.
                        if (IdtechHelper.isVP3300(primaryDevice)) {
                            if (beepCounter == 0) {
                                idtechHelper.performBeep(IdtechHelper.ControlUIBeepIndicator.ONE_800MS_BEEP);
                                beepCounter++;
                            } else if (beepCounter == 5) {
                                beepCounter = 0;
                            } else {
                                beepCounter++;
                            }
                        }

                        Thread.sleep(200);
                        continue;
                    }
                    timedOut = false;
                    retResult = true;
                    aborted = false;
                } else {
                    terminal.log(LOG + "Card not seated!", LogLevel.LEVEL_FULL);
                    // Waiting for insertion re-reads status at once, without a sleep, while the
                    // slot is empty.
                    if (isForInsert) continue;
                    timedOut = false;
                    retResult = true;
                    aborted = false;
                }
                break;
            }
            // A timeout while still connected is only logged. Otherwise, if the wait was cut
            // short, the transaction is aborted and true is still returned.
            if (timedOut &&
                    IDTechSDK.controller.device_isConnected() == 1 &&
                    isDeviceConnected.get()) {
                terminal.log(LOG + "checkCardReaderStatus timed out.", LogLevel.LEVEL_ERROR);
            } else {
                if (aborted) {
                    onDeviceError(CoreDeviceError.TRANSACTION_ABORTED, true);
                    retResult = true;
                }
            }
        } catch (Exception e) {
            terminal.log("checkCardReaderStatus error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
        return retResult;
    }

    /**
     * Type 7 clears the request state, waits up to 15 s for the card to be removed and then asks
     * for a new card after 500 ms with no sale argument, which reuses the current sale. If the
     * card stays in, the request ends as TIMEOUT. Other readers are released and the request
     * restarts after 500 ms.
     */
    private void restartRequestCard() {
        terminal.log(LOG + "restart request card", LogLevel.LEVEL_INFO);
        try {
            if (primaryDevice == 7) {
                isInTransaction.set(false);
                swipeAttempts = 0;
                //check card removed
                if (checkCardReaderStatus(false, CARD_READER_STATUS_POLL_TIMEOUT_SECONDS * 1000L)) {
                    isInTransaction.set(false);
                    asyncExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // to get the card again with IDtech for minismart
                            terminal.sendUserMessages(CoreMessage.INSERT_CARD);
                            onRequestCard(null);
                        }
                    }, 500);
                } else {
                    //just cancel transaction
                    onDeviceError(CoreDeviceError.TIMEOUT);
                }
            } else {
                //get the card out first before waiting for the card again

                releaseDevice();
                idtechHelper.delay(500);

                isInTransaction.set(false);
                onRequestCard(coreSale);
            }
        } catch (Exception e) {
            e.printStackTrace();
            terminal.log(LOG + "RestartRequestCard error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Type 7 always starts a contact EMV read with the summed amount and no extra tags, and
     * re-arms the 12295 timeout reading.
     */
    private int startMiniSmartTransaction(CoreSale coreSaleParam) {
        terminal.log(LOG + "\nStartMiniSmartTransaction run invoked", LogLevel.LEVEL_INFO);
        isForMinismartTimeout.set(true);
        int timeout = (isPollingEnabled()) ? POLLING_TIMEOUT_SECONDS : TRANSACTION_TASK_TIMEOUT_SECONDS;
        int result = IDTechSDK.controller.emv_startTransaction(
                Double.valueOf(
                        CoreUtil.addUpAllAmounts(coreSaleParam, terminal.getCurrency())
                ), 0, 2, 0, timeout, null, 0, 1
        );
        startTxnMethodName = "emv_startTransaction";
        return result;
    }

    /**
     * onDeviceError is the shared cleanup path. The one-argument form releases the reader and
     * resets the ICC LEDs.
     */
    private void onDeviceError(CoreDeviceError deviceError) {
        onDeviceError(deviceError, true);
    }

    /**
     * toCancel false skips releaseDevice, for paths where the reader has already ended its
     * transaction.
     */
    private void onDeviceError(CoreDeviceError deviceError, boolean toCancel) {
        onDeviceError(deviceError, toCancel, true);
    }

    /**
     * Order: stop the watchdog, optionally release the reader (which may block up to 5 s), clear
     * the busy flag, send the error if one was given, then wake the polling task. A null error
     * means silent cleanup.
     */
    private void onDeviceError(CoreDeviceError deviceError, boolean toCancel, boolean toControlICC) {
        cancelTxnTimerTask();
        if (toCancel) releaseDevice();
        if (isInTransaction.get()) {
            isInTransaction.set(false);
        }
        if (deviceError != null) terminal.sendDeviceError(deviceError);
        // isAugustaHID readers reset their LEDs 500 ms later on the executor and signal the
        // polling task only after that; since controlICCLED waits for the card to leave, the next
        // poll cycle waits too.
        if (IdtechHelper.isAugustaHID(primaryDevice) && toControlICC) {
            asyncExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    //Reset colors
                    controlICCLED();
                    idtechHelper.delay(50);
                    signalPollingCondition();
                }
            }, 500);
        } else {
            signalPollingCondition();
        }
    }

    private void scheduleTxnTimerTask(Long millis) {
        // Only one caller at a time may rearm the timer; a call that finds the lock taken is
        // skipped. The lock is reentrant, so the cancel inside can take it again.
        if (txnProcessTimerLock.tryLock()) { //prevent multiple timers from executing
            try {
                if (asyncExecutor != null) {
                    // Null or -1 means the 30000 ms default.
                    long timeout = (millis == null || millis == -1) ? 30 * 1000 : millis; //defaults to 30 seconds
                    cancelTxnTimerTask();
                    txnProcessTimer = asyncExecutor.scheduleCancellableTask(
                            new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    // A cancelled timer has already had the field set to null, so
                                    // a task that still runs does nothing. When it fires, polling
                                    // only releases the reader; otherwise the request ends as
                                    // TIMEOUT.
                                    if (txnProcessTimer != null) {
                                        terminal.log(LOG + "Transaction timeout elapsed.", LogLevel.LEVEL_INFO);
                                        if (isPollingEnabled()) {
                                            releaseDevice();
                                        } else {
                                            onDeviceError(CoreDeviceError.TIMEOUT);
                                        }
                                        isInTransaction.set(false);
                                    }
                                    return true;
                                }
                            }, timeout
                    );
                    terminal.log(LOG + "scheduleTxnTimerTask called with timeout: " + timeout + "ms", LogLevel.LEVEL_INFO);
                }
            } finally {
                txnProcessTimerLock.unlock();
            }
        }
    }

    /**
     * Skipped when another thread holds the timer lock; cancel(true) lets a running timer task be
     * interrupted.
     */
    private void cancelTxnTimerTask() {
        if (txnProcessTimerLock.tryLock()) { //prevent multiple timers from executing
            try {
                if (txnProcessTimer != null) {
                    terminal.log(LOG + "cancelTxnTimerTask called", LogLevel.LEVEL_INFO);
                    txnProcessTimer.cancel(true);
                    txnProcessTimer = null;
                }
            } finally {
                txnProcessTimerLock.unlock();
            }
        }
    }

    /**
     * tryLock succeeds only while the poll task is blocked in await or not running at all; a
     * signal sent while a cycle holds the lock is dropped. Holding the lock also meets the rule
     * that hasWaiters and signalAll need the owning lock.
     */
    private void signalTransactionCondition() {
        terminal.log(LOG + "signalTransactionCondition called.", LogLevel.LEVEL_INFO);
        if (txnLock.tryLock()) { //prevent multiple signal calls from triggering
            try {
                if (txnLock.hasWaiters(txnCondition)) {//prevent signal call if condition hasn't been waited on yet
                    txnCondition.signalAll(); //will awake the scheduler from waiting
                } else {
                    terminal.log(LOG + " txnCondition has no waiters. Aborting signal...", LogLevel.LEVEL_FULL);
                }
            } catch (
                    Exception e) {
                terminal.log(LOG + "signalTransactionCondition exception - " + e.getMessage(), LogLevel.LEVEL_ERROR);
            } finally {
                txnLock.unlock();
            }
        }
    }

    /**
     * Also signals after polling was switched off, while isPollingPrevEnabled is still true, so a
     * waiting poll task can wake and stop.
     */
    private void signalPollingCondition() {
        terminal.log(LOG + " signalPollingCondition called", LogLevel.LEVEL_INFO);
        if (isPollingEnabled() || isPollingPrevEnabled.get()) {
            signalTransactionCondition();
        }
    }

    /**
     * Handles the final results 2, 3 and 20489. 20489 is reported as COMM_ERROR. Under QUICK_CHIP
     * the sale is routed only after the card is removed and the reader is still connected.
     * Otherwise the reader is released and the stored backend answer is either finished or
     * reversed.
     */
    private void transactionResultCallback(IDTechSDK.Controller.IDTTransactionData cardData) {
        terminal.log(LOG + "transactionResultCallback", LogLevel.LEVEL_INFO);
        completionCallbackCalled.set(true);

        terminal.log(LOG + cardData.emv_resultCode, LogLevel.LEVEL_INFO);

        if (cardData.emv_resultCode == 20489) {
            onDeviceError(CoreDeviceError.COMM_ERROR);
        } else if (this.emvType == CoreEmvType.QUICK_CHIP) {
            if (cardData.emv_resultCode == 9)
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);

            boolean[] inTxn = new boolean[1];
            inTxn[0] = isInTransaction.get();
            IdtechHelper.IterateTLVResult iterateTLVResult = new IdtechHelper.IterateTLVResult();

            // Readers other than isAugustaHID, isVP3300 and type 7 have their tags parsed here and
            // can end as unsupported or expired; for the others the empty result object means no
            // signature is asked for by the card.
            if (!IdtechHelper.isAugustaHID(primaryDevice)
                    && !IdtechHelper.isVP3300(primaryDevice)
                    && (7 != primaryDevice)) {
                Map<String, Map<String, String>> groupedTags = idtechDataParser.groupTags(cardData, null);
                coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                iterateTLVResult = idtechDataParser.iterateEmvTlv(groupedTags, cardData, null, coreSale, inTxn);

                if (Objects.equals(iterateTLVResult.getCardSupported(), false)) {
                    onDeviceError(CoreDeviceError.CARD_NOT_SUPPORTED);
                    return;
                }

                if (Objects.equals(iterateTLVResult.getCardExpired(), true)) {
                    onDeviceError(CoreDeviceError.CARD_ALREADY_EXPIRED);
                    return;
                }
            }

            // The busy flag takes whatever value iterateEmvTlv left, or stays unchanged when no
            // parsing took place.
            isInTransaction.set(inTxn[0]);
            cancelTxnTimerTask();
            idtechHelper.delay(250);

            // Immediately dismissing the card after a quick chip transaction (not polling) should trigger an error as terminal is still waiting for card response
            checkCardReaderStatus(false, CARD_READER_STATUS_POLL_TIMEOUT_SECONDS * 1000);
            // Only a reader still connected after the removal wait gets its sale sent; clearing
            // the decline suppression lets a later DECLINED message through.
            if (IDTechSDK.controller.device_isConnected() == 1 && isDeviceConnected.get()) {
                isForQuickChipDecline.set(false);

                // Delayed authorization asks for an amount; an attended sale that needs a
                // signature goes to the signature step; otherwise online.
                if (delayedAuth) {
                    coreSale.setDelayedAuthEnabled(true);
                    terminal.sendOnRequestAmount(coreSale);
                } else if (coreSale != null && coreSale.getTerminalCategory() == TerminalCategory.ATTENDED_TERMINAL
                        && (coreSale.isSignatureRequired() || Objects.equals(iterateTLVResult.getAskForSignature(), true))) {
                    //attended with signature required
                    terminal.sendSignatureRequired(coreSale);
                } else {
                    sendSaleOnline();
                }
            }
        } else {
            // Type 21 is not released here. isAugustaHID readers reset their LEDs first, waiting
            // for the card to leave, then release on the executor after 20 ms.
            if (this.primaryDevice != 21) { //NEO, VP6300/VP5300 (unattended)
                if (IdtechHelper.isAugustaHID(primaryDevice)) {
                    asyncExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            controlICCLED();
                            idtechHelper.delay(50);
                            releaseDevice();
                        }
                    }, 20);
                } else {
                    releaseDevice();
                }
            }
            // While polling the busy flag stays set, so onErrorPerm and the transaction finish
            // still see a running transaction.
            if (!isPollingEnabled()) //ignore onErrorPerm command and transaction finished if polling is enabled
                isInTransaction.set(false);
            swipeAttempts = 0;
            //--------Finish Transaction
            if (coreSaleResponse != null) {
                // The stored answer is finished unless three things hold together: the mode is not
                // TEST, the result is 0x0003 and the backend answered "A"; only then is a reversal
                // sent. E.g. result 2 with "A" finishes, result 3 with "A" in live mode reverses.
                if (terminal.getMode().equals(CoreMode.TEST) || cardData.emv_resultCode != 0x0003 || !coreSaleResponse.getCode().equals("A")) {
                    cancelTxnTimerTask();
                    terminal.sendTransactionFinished(coreSaleResponse);
                } else {
                    sendReversal();
                }
            }
        }


    }

    /**
     * Uses a 30 s limit for the card removal wait.
     */
    private void controlICCLED() {
        controlICCLED(30000);
    }

    private void controlICCLED(long millis) {
        // Only execute if device is a Augusta and not disconnected
        if (IdtechHelper.isAugustaHID(primaryDevice) &&
                IDTechSDK.controller.device_isConnected() == 1 &&
                isDeviceConnected.get()
        ) {
            // Only isAugustaHID readers that are still connected: waits for the card to leave (up
            // to millis), then switches the ICC LEDs off.
            try {
                idtechHelper.delay(20);
                checkCardReaderStatus(false, millis);
                IDTechSDK.controller.device_controlLED_ICC(0x0000, 0x0000);
            } catch (Exception e) {
                terminal.log("controlICCLED error: " + e.getMessage(), LogLevel.LEVEL_ERROR);
            }
        }
    }

    private void checkDeviceConnectionThenSendSaleOnline(CoreSale coreSale) {
        // check device connected before sending online
        if (IDTechSDK.controller.device_isConnected() != 0 && isDeviceConnected.get()) {
            // Sent online only when both the SDK and the hotplug state say connected; otherwise
            // aborted without a reader release, since the reader is gone.
            terminal.sendSaleOnline(coreSale);
        } else {
            terminal.log(LOG + " Transaction aborted - device disconnected.", LogLevel.LEVEL_ERROR);
            onDeviceError(CoreDeviceError.TRANSACTION_ABORTED, false);
        }
    }

}
