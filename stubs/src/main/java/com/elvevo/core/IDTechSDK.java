// Stand-in for com.elvevo.core.IDTechSDK, the IDTech SDK's JNA binding, and for the IDTech card reader
// behind it. A plain simulated reader for runs and tests, not a driver: no USB, no native library, no
// encryption (the "encrypted" data carry the clear test-card values). It has only the members that Idtech
// (008), IdtechHelper and IdtechDataParser (002) and IdtechConfig (006) use, with the signatures they call.
//
// Test card, read when a transaction starts: system property idtech.card.<key>, else key <key> of the
// properties file named by -Didtech.card=path, else the default. Keys: pan (4761739001010010),
// expiry YYMM (2812), name (TEST CARD), entry = insert|swipe|tap (insert), signature = true|false (false),
// applications = the names of the chip's EMV applications, separated by commas (none: the card holds one).
// Reader settings (system properties): idtech.connected (true), idtech.deviceType (15 = VP3300 USB),
// idtech.model (from the device type), idtech.serial (IDTSIM0001), idtech.firmware ("<model> FW v1.00"),
// idtech.kernel (EMV L2 SIM 1.0).
// Insert: card read -> [with applications: EMV callback 13, LCD mode 0x01 with their names ->
// (emv_callbackResponseLCD(0x01, n)) -> application n: its name as label 50, AID A000000999 + n as 2 hex digits]
// -> EMV callback 16 -> (emv_authenticateTransaction) -> 4 with the ARQC data -> (host answer,
// emv_completeTransaction) -> 2 (TC, host "00") or 3 (AAC). Swipe: EMV callback 17, or the CTLS callback after
// msr_startMSRSwipe. Tap: the CTLS callback with the ARQC data (device_startTransaction only). An expired card is
// read as it is (past 5F24 or track expiry, TVR "expired application"); the cancel calls drop the pending transaction.
package com.elvevo.core;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class IDTechSDK {

    /** The binding, as the callers use it: IDTechSDK.controller.xxx(...). */
    public static final Controller controller = new Controller();

    static final int RC_OK = 0;
    static final int RC_FAILED = 1;           // no transaction in the step the call needs, or another device type
    static final int RC_NOT_CONNECTED = 0x93; // what Idtech (008) reads as "device disconnected"

    // EMV callback (state 0 = transaction data, Event 2 = EMV data) and its result codes (IDTDef.h values)
    private static final int EMV_APPROVED = 2;
    private static final int EMV_DECLINED = 3;
    private static final int EMV_GO_ONLINE = 4;
    private static final int EMV_TIME_OUT = 8;
    private static final int EMV_AUTHENTICATE = 16;
    private static final int EMV_MSR_SUCCESS = 17;
    // CTLS/MSR callback types, as Idtech (008) reads them
    private static final int CTLS_TIMEOUT = 3;
    private static final int CTLS_DATA = 5;

    private static final long STEP_MILLIS = 100;

    // The one reader
    private static final Object lock = new Object();
    private static volatile Controller.Hotplug hotplug;
    private static volatile Controller.EMVCallback emvCallback;
    private static volatile Controller.CTLSCallback ctlsCallback;
    private static Transaction pending;   // guarded by lock
    private static boolean rebooting;     // guarded by lock
    private static int atc;               // guarded by lock
    private static int ksnCounter;        // guarded by lock
    private static volatile int majorConfig = 0x02;
    private static volatile String selfCheckTime = "0300";
    private static volatile int iccNotification = 1;
    private static volatile int msrLedControl = 1;
    private static volatile int iccLedControl = 0;
    private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "IDTechSDK reader");
        thread.setDaemon(true);
        return thread;
    });

    public static class Controller {

        public interface Hotplug {
            void invoke(int deviceType, int message);
        }

        public interface EMVCallback {
            void invoke(int type, int state, String data, int len, IDTTransactionData cardData,
                        EMVCallbackData emvCallbackData, int transactionResultCode);
        }

        public interface CTLSCallback {
            void invoke(int type, IDTMSRData data);
        }

        public interface MSRCallbackp {
            void invoke(int type, Pointer data);
        }

        public interface PINCallback {
            void invoke(int type, IDTPINData data);
        }

        public interface SendDataLogCallback {
            void invoke(Pointer data, int size);
        }

        public interface ReadDataLogCallback {
            void invoke(Pointer data, int size);
        }

        public static class IDTTransactionData {
            public int Event;
            public int emv_resultCode;
            public int isCTLS;
            public byte[] emv_unencryptedTags;
            public byte[] emv_encryptedTags;
            public byte[] emv_maskedTags;
            public byte[] msr_track1;
            public int msr_track1Length;
            public byte[] msr_track2;
            public int msr_track2Length;
            public byte[] msr_track3;
            public int msr_track3Length;
            public byte[] msr_encTrack1;
            public int msr_encTrack1Len;
            public byte[] msr_encTrack2;
            public int msr_encTrack2Len;
            public byte[] msr_encTrack3;
            public int msr_encTrack3Len;
            public byte[] msr_hashTrack1;
            public int msr_hashTrack1Len;
            public byte[] msr_hashTrack2;
            public int msr_hashTrack2Len;
            public byte[] msr_hashTrack3;
            public int msr_hashTrack3Len;
            public byte[] msr_KSN;
            public int msr_KSNLen;
        }

        public static class IDTMSRData {
            public byte[] track1;
            public int track1Length;
            public byte[] track2;
            public int track2Length;
            public byte[] encTrack2;
            public int encTrack2Len;
            public byte[] KSN;
            public byte[] cardData;
            public int cardDataLen;
            public int isCTLS;
            public int iccPresent;
            public IDTTag[] unencryptedTagArray = new IDTTag[0];
            public int unencryptedTagCount;
            public IDTTag[] encryptedTagArray = new IDTTag[0];
            public int encryptedTagCount;
            public IDTTag[] maskedTagArray = new IDTTag[0];
            public int maskedTagCount;
        }

        public static class IDTTag {
            public byte[] Tag;
            public int tagLen;
            public byte[] value;
            public int valueLen;
        }

        public static class EMVCallbackData {
            public int callbackType;
            public int lcd_displayMode;
            public byte[] lcd_messages;
            public byte[] language;
        }

        public static class IDTPINData {
            public byte[] functionKeyCode;
            public byte[] functionKey;
        }

        // --- connection and callbacks

        public int device_init() {
            return RC_OK; // the USB layer starts; whether a reader is there is told by device_isConnected
        }

        public void registerHotplugCallBk(Hotplug callback) {
            hotplug = callback;
        }

        public void emv_registerCallBk(EMVCallback callback) {
            emvCallback = callback;
        }

        public void ctls_registerCallBkp(CTLSCallback callback) {
            ctlsCallback = callback;
        }

        public int device_getCurrentDeviceType() {
            return deviceType();
        }

        public int device_isConnected() {
            return connected() ? 1 : 0;
        }

        public int device_isAttached(int type) {
            return connected() && type == deviceType() ? 1 : 0;
        }

        public int device_setCurrentDevice(int type) {
            return !connected() ? RC_NOT_CONNECTED : type == deviceType() ? RC_OK : RC_FAILED;
        }

        /**
         * The mode is ignored and only the connection status comes back; the stub fires its
         * callbacks the same way whatever poll mode is asked for.
         */
        public int device_setPollMode(int mode) {
            return status();
        }

        /**
         * This stub returns a fixed text, whereas the real binding reports the version of the
         * installed IDTech SDK.
         */
        public String SDK_Version() {
            return "IDTechSDK stand-in 1.0 (simulated reader)";
        }

        // --- device info and texts

        public int config_getSerialNumber(byte[] serial) {
            return connected() ? putAscii(setting("idtech.serial", "IDTSIM0001"), serial, null) : RC_NOT_CONNECTED;
        }

        public int emv_getEMVKernelVersion(byte[] version) {
            return connected() ? putAscii(setting("idtech.kernel", "EMV L2 SIM 1.0"), version, null) : RC_NOT_CONNECTED;
        }

        public int device_getFirmwareVersion(Pointer firmware) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            firmware.setString(0, firmware(), "ASCII");
            return RC_OK;
        }

        public void device_getDeviceName(int type, Pointer name) {
            name.setString(0, type == deviceType() ? model() : modelOf(type), "ASCII");
        }

        public void device_getResponseCodeString(int returnCode, Pointer text) {
            text.setString(0, codeText(returnCode), "ASCII");
        }

        public void device_getIDGStatusCodeString(int returnCode, Pointer text) {
            text.setString(0, codeText(returnCode), "ASCII");
        }

        // --- commands

        public int device_SendDataCommand(byte[] command, int commandLen, byte[] data, int dataLen,
                                          byte[] response, IntByReference responseLen) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            int code = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
            switch (code) {
                case 0x6015: // get major configuration
                    return putBytes(new byte[]{(byte) majorConfig}, response, responseLen);
                case 0x6016: // set major configuration
                    majorConfig = data[0] & 0xFF;
                    break;
                case 0x7831: // extended firmware version
                    return putAscii(firmware(), response, responseLen);
                default:     // 04 09 reset, 25 03 date, 25 01 time, ...
                    break;
            }
            return putBytes(new byte[0], response, responseLen);
        }

        public int device_SendDataCommandNEO(int command, int subCommand, byte[] data, int dataLen,
                                             byte[] response, IntByReference responseLen) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            int code = (command << 8) | subCommand;
            if (code == 0x2900) { // firmware version
                return putAscii(firmware(), response, responseLen);
            } else if (code == 0x2506) { // date and time, BCD yyMMddHHmmss
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
                return putBytes(hexToBytes(now), response, responseLen);
            } else if (code == 0x2507 && dataLen == 0) { // get self-check time, BCD HHmm
                return putBytes(hexToBytes(selfCheckTime), response, responseLen);
            } else if (code == 0x2507) { // set self-check time (BCD or ASCII HHmm); the reader reboots
                selfCheckTime = dataLen == 2 ? bytesToHex(data, 2) : new String(data, 0, dataLen, StandardCharsets.US_ASCII);
                reboot();
            }
            return putBytes(new byte[0], response, responseLen); // LCD text/clear, online result, config groups
        }

        public int device_controlUserInterface(byte[] values) {
            return status();
        }

        public int device_controlLED_ICC(int mode, int interval) {
            return status();
        }

        public int device_lcdDisplayClear() {
            return status();
        }

        public int lcd_displayMessage(int line, byte[] message, int messageLen) {
            return status();
        }

        public int icc_getICCReaderStatus(ByteByReference readerStatus) {
            // Bit 1 is set only while an inserted test card's transaction is pending, so after it
            // ends or is cancelled the card reads as removed; a real reader reports a seated card
            // until it is physically pulled out.
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            synchronized (lock) {
                readerStatus.setValue((byte) (pending != null && pending.seated ? 0x02 : 0x00)); // bit 1: card seated
            }
            return RC_OK;
        }

        public int icc_getFunctionStatus(IntByReference enabled, IntByReference withNotification) {
            enabled.setValue(1);
            withNotification.setValue(iccNotification);
            return status();
        }

        public int icc_enable(int withNotification) {
            iccNotification = withNotification;
            return status();
        }

        public int config_getLEDController(IntByReference msrLed, IntByReference iccLed) {
            msrLed.setValue(msrLedControl);
            iccLed.setValue(iccLedControl);
            return status();
        }

        public int config_setLEDController(int msrLed, int iccLed) {
            msrLedControl = msrLed;
            iccLedControl = iccLed;
            return status();
        }

        // --- EMV and contactless configuration: accepted, not kept (the lists read back empty)

        public int emv_setTerminalData(byte[] tlv, int tlvLen) {
            return status();
        }

        public int emv_removeAllApplicationData() {
            return status();
        }

        public int emv_retrieveAIDList(byte[] list, IntByReference listLen) {
            return connected() ? putBytes(new byte[]{0, 0}, list, listLen) : RC_NOT_CONNECTED; // count 0
        }

        public int emv_setApplicationData(byte[] aid, int aidLen, byte[] tlv, int tlvLen) {
            return status();
        }

        public int emv_retrieveCAPKList(byte[] list, IntByReference listLen) {
            return connected() ? putBytes(new byte[0], list, listLen) : RC_NOT_CONNECTED;
        }

        public int emv_setCAPK(byte[] capk, int capkLen) {
            return status();
        }

        public int ctls_setConfigurationGroup(byte[] group, int groupLen) {
            return status();
        }

        public int ctls_retrieveAIDList(byte[] list, IntByReference listLen) {
            return connected() ? putBytes(new byte[0], list, listLen) : RC_NOT_CONNECTED;
        }

        public int ctls_setApplicationData(byte[] tlv, int tlvLen) {
            return status();
        }

        public int ctls_retrieveCAPKList(byte[] list, IntByReference listLen) {
            return connected() ? putBytes(new byte[0], list, listLen) : RC_NOT_CONNECTED;
        }

        public int ctls_setCAPK(byte[] capk, int capkLen) {
            return status();
        }

        /**
         * The flag is ignored, so an inserted card always stops at EMV callback 16 until
         * emv_authenticateTransaction is called, whereas the real SDK with auto-authenticate set
         * goes on by itself.
         */
        public void emv_setAutoAuthenticateTransaction(boolean auto) {
        }

        /**
         * The flag is ignored, so the transaction always waits at callback 4 for
         * emv_completeTransaction, whereas with auto-complete set the real SDK completes it
         * without that call.
         */
        public void emv_setAutoCompleteTransaction(boolean auto) {
        }

        public void emv_allowFallback(int allow) {
        }

        // --- transactions

        public int emv_startTransaction(double amount, double amtOther, int exponent, int type, int timeout,
                                        byte[] tags, int tagsLen, int forceOnline) {
            return start(Start.EMV, amount, amtOther, exponent, timeout);
        }

        public int device_startTransaction(double amount, double amtOther, int type, int timeout,
                                           byte[] tags, int tagsLen) {
            return start(Start.DEVICE, amount, amtOther, 2, timeout);
        }

        public int msr_startMSRSwipe(int timeout) {
            return start(Start.MSR, 0, 0, 2, timeout);
        }

        public int emv_authenticateTransaction(byte[] tlv, int tlvLen) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            synchronized (lock) {
                Transaction txn = pending;
                if (txn == null || txn.stage != Stage.AUTHENTICATE) {
                    return RC_FAILED;
                }
                txn.stage = Stage.ONLINE;
                txn.tags = emvTags(txn, "05", "80", null); // first GENERATE AC: ARQC, go online
                fireEmv(txn, EMV_GO_ONLINE, false);
            }
            return RC_OK;
        }

        public int emv_completeTransaction(boolean commError, byte[] authCode, int authCodeLen, byte[] iad, int iadLen,
                                           byte[] scripts, int scriptsLen, byte[] tlv, int tlvLen) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            synchronized (lock) {
                Transaction txn = pending;
                if (txn == null || txn.stage != Stage.ONLINE) {
                    return RC_FAILED;
                }
                // second GENERATE AC: TC when the host approved ("00", "08", "10", "11"), else AAC
                String code = commError || authCode == null || authCodeLen < 2
                        ? "Z3" : new String(authCode, 0, 2, StandardCharsets.US_ASCII);
                boolean approved = code.equals("00") || code.equals("08") || code.equals("10") || code.equals("11");
                txn.stage = Stage.DONE;
                txn.tags = emvTags(txn, "05", approved ? "40" : "00", asciiHex(code));
                fireEmv(txn, approved ? EMV_APPROVED : EMV_DECLINED, true);
            }
            return RC_OK;
        }

        public int emv_callbackResponseLCD(int mode, byte value) {
            if (!connected()) {
                return RC_NOT_CONNECTED;
            }
            synchronized (lock) {
                Transaction txn = pending;
                if (mode != 0x01 || txn == null || txn.stage != Stage.SELECT || value < 1
                        || value > txn.card.applications.size()) {
                    return RC_FAILED;
                }
                txn.card.application = value;
                txn.stage = Stage.AUTHENTICATE;
                fireEmv(txn, EMV_AUTHENTICATE, false);
            }
            return RC_OK;
        }

        public int emv_cancelTransaction() {
            return cancel();
        }

        public int device_cancelTransaction() {
            return cancel();
        }

        public int ctls_cancelTransaction() {
            return cancel();
        }

        public int msr_cancelMSRSwipe() {
            return cancel();
        }
    }

    // ------------------------------------------------------------------ the simulated reader

    private enum Start { EMV, DEVICE, MSR }

    private enum Stage { CARD, SELECT, AUTHENTICATE, ONLINE, DONE }

    private static final class Transaction {
        final Start start;
        final Card card;
        final long amount;
        final long amountOther;
        Stage stage = Stage.CARD;
        boolean seated;
        int atc;
        String un;
        String ksn;
        Map<String, Map<String, String>> tags = emptyTags();

        Transaction(Start start, Card card, long amount, long amountOther) {
            this.start = start;
            this.card = card;
            this.amount = amount;
            this.amountOther = amountOther;
        }
    }

    private static final class Card {
        String pan;
        String expiry;
        String name;
        String entry;
        boolean signature;
        List<String> applications = new ArrayList<>();
        int application; // the one chosen, 1-based; 0: the card holds one

        static Card read() {
            Properties file = new Properties();
            String path = System.getProperty("idtech.card");
            if (path != null && !path.isEmpty()) {
                try (InputStream in = new FileInputStream(path)) {
                    file.load(in);
                } catch (IOException e) {
                    throw new IllegalArgumentException("idtech.card: cannot read " + path + ": " + e.getMessage(), e);
                }
            }
            Card card = new Card();
            card.pan = value(file, "pan", "4761739001010010");
            card.expiry = value(file, "expiry", "2812");
            card.name = value(file, "name", "TEST CARD");
            card.entry = value(file, "entry", "insert").toLowerCase();
            card.signature = Boolean.parseBoolean(value(file, "signature", "false"));
            for (String application : value(file, "applications", "").split(",")) {
                if (!application.isBlank()) {
                    card.applications.add(application.trim());
                }
            }
            if (!card.pan.matches("\\d{12,19}") || !card.expiry.matches("\\d\\d(0[1-9]|1[0-2])")
                    || !card.entry.matches("insert|swipe|tap")) {
                throw new IllegalArgumentException("idtech.card: bad test card (pan " + card.pan + ", expiry "
                        + card.expiry + ", entry " + card.entry + ")");
            }
            return card;
        }

        private static String value(Properties file, String key, String defaultValue) {
            return System.getProperty("idtech.card." + key, file.getProperty(key, defaultValue)).trim();
        }

        LocalDate lastValidDay() {
            return YearMonth.parse("20" + expiry, DateTimeFormatter.ofPattern("yyyyMM")).atEndOfMonth();
        }

        boolean expired() {
            return lastValidDay().isBefore(LocalDate.now());
        }

        String aid() {
            if (application > 0) {
                return String.format("A000000999%02X", application);
            } else if (pan.startsWith("34") || pan.startsWith("37")) {
                return "A00000002501";
            } else if (pan.startsWith("5") || pan.startsWith("2")) {
                return "A0000000041010";
            } else if (pan.startsWith("6")) {
                return "A0000001523010";
            }
            return "A0000000031010";
        }

        String label() {
            if (application > 0) {
                return applications.get(application - 1);
            }
            switch (aid()) {
                case "A00000002501":
                    return "AMERICAN EXPRESS";
                case "A0000000041010":
                    return "MASTERCARD";
                case "A0000001523010":
                    return "DISCOVER";
                default:
                    return "VISA CREDIT";
            }
        }

        // chip cards (insert, tap) carry service code 201; a swiped test card is read as a magstripe card (101)
        String serviceCode() {
            return entry.equals("swipe") ? "101" : "201";
        }

        String maskedPan() {
            return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        }

        String track2() {
            return ";" + pan + "=" + expiry + serviceCode() + "0000000000?";
        }

        String maskedTrack1() {
            return "%B" + maskedPan() + "^" + name + "^" + expiry + "*".repeat(13) + "?";
        }

        String maskedTrack2() {
            return ";" + maskedPan() + "=" + expiry + "*".repeat(13) + "?";
        }

        String track2Equivalent() {
            String t2 = pan + "D" + expiry + serviceCode() + "0000000000";
            return t2.length() % 2 == 0 ? t2 : t2 + "F";
        }
    }

    private static int start(Start start, double amount, double amountOther, int exponent, int timeoutSeconds) {
        if (!connected()) {
            return RC_NOT_CONNECTED;
        }
        Card card = Card.read();
        double scale = Math.pow(10, exponent);
        Transaction txn = new Transaction(start, card, Math.round(amount * scale), Math.round(amountOther * scale));
        boolean read;
        switch (card.entry) {
            case "insert":
                read = start != Start.MSR;
                break;
            case "tap":
                read = start == Start.DEVICE;
                break;
            default:
                read = true;
                break;
        }
        synchronized (lock) {
            pending = txn; // a new start replaces a pending transaction
            if (read) {
                txn.atc = ++atc & 0xFFFF;
                txn.un = String.format("%08X", ThreadLocalRandom.current().nextInt());
                ksnCounter++;
                txn.ksn = "FFFF9876543210" + String.format("%06X", 0xE00000 | (ksnCounter & 0x1FFFFF));
            }
            if (!read) { // the card is offered on an interface this start does not listen on: the reader times out
                long timeoutMillis = (timeoutSeconds > 0 ? timeoutSeconds : 30) * 1000L;
                later(() -> timeOut(txn), timeoutMillis);
            } else if (card.entry.equals("insert") && !card.applications.isEmpty()) {
                txn.seated = true;
                txn.stage = Stage.SELECT;
                fireSelectApplication(txn); // the plug-in answers with emv_callbackResponseLCD(0x01, n)
            } else if (card.entry.equals("insert")) {
                txn.seated = true;
                txn.stage = Stage.AUTHENTICATE;
                fireEmv(txn, EMV_AUTHENTICATE, false); // card read: the plug-in answers with emv_authenticateTransaction
            } else if (card.entry.equals("swipe") && start != Start.MSR) {
                fireEmv(txn, EMV_MSR_SUCCESS, true);
            } else {
                fireCtls(txn, CTLS_DATA, card.entry.equals("tap"));
            }
        }
        return RC_OK;
    }

    private static int cancel() {
        if (!connected()) {
            return RC_NOT_CONNECTED;
        }
        synchronized (lock) {
            pending = null; // steps already scheduled for it are dropped
        }
        return RC_OK;
    }

    private static void timeOut(Transaction txn) {
        synchronized (lock) {
            if (pending != txn) {
                return;
            }
        }
        if (txn.start == Start.MSR) {
            fireCtls(txn, CTLS_TIMEOUT, false);
        } else {
            fireEmv(txn, EMV_TIME_OUT, true);
        }
    }

    /** EMV callback (state 0, Event 2) with the result code, one step later, if txn is still pending then. */
    private static void fireEmv(Transaction txn, int resultCode, boolean ends) {
        Controller.IDTTransactionData data = new Controller.IDTTransactionData();
        data.Event = 2;
        data.emv_resultCode = resultCode;
        data.emv_unencryptedTags = tlv(txn.tags.get("unencrypted"));
        data.emv_encryptedTags = tlv(txn.tags.get("encrypted"));
        data.emv_maskedTags = tlv(txn.tags.get("masked"));
        if (resultCode == EMV_MSR_SUCCESS) {
            Card card = txn.card;
            data.msr_track1 = card.maskedTrack1().getBytes(StandardCharsets.US_ASCII);
            data.msr_track1Length = data.msr_track1.length;
            data.msr_track2 = card.maskedTrack2().getBytes(StandardCharsets.US_ASCII);
            data.msr_track2Length = data.msr_track2.length;
            data.msr_encTrack2 = blocks(card.track2());
            data.msr_encTrack2Len = data.msr_encTrack2.length;
            data.msr_KSN = hexToBytes(txn.ksn);
            data.msr_KSNLen = data.msr_KSN.length;
        }
        invokeEmv(txn, ends, 0, data, null);
    }

    /** EMV callback 13, LCD mode 0x01 (select application): each name after its line number, ended by 0x1C. */
    private static void fireSelectApplication(Transaction txn) {
        Controller.EMVCallbackData select = new Controller.EMVCallbackData();
        select.callbackType = 1;
        select.lcd_displayMode = 0x01;
        StringBuilder messages = new StringBuilder();
        for (int i = 0; i < txn.card.applications.size(); i++) {
            messages.append((char) (i + 1)).append(txn.card.applications.get(i)).append((char) 0x1C);
        }
        select.lcd_messages = messages.toString().getBytes(StandardCharsets.US_ASCII);
        invokeEmv(txn, false, 13, null, select);
    }

    /** The EMV callback in that state, one step later, if txn is still pending then. */
    private static void invokeEmv(Transaction txn, boolean ends, int state, Controller.IDTTransactionData data,
                                  Controller.EMVCallbackData callbackData) {
        later(() -> {
            Controller.EMVCallback callback;
            synchronized (lock) {
                if (pending != txn) {
                    return;
                }
                if (ends) {
                    pending = null;
                }
                callback = emvCallback;
            }
            if (callback != null) {
                callback.invoke(0, state, "", 0, data, callbackData, 0);
            }
        }, STEP_MILLIS);
    }

    /** CTLS callback: a swipe (msr_startMSRSwipe), a tap (contactless EMV, ARQC) or a timeout. Ends txn. */
    private static void fireCtls(Transaction txn, int type, boolean tap) {
        Controller.IDTMSRData data = new Controller.IDTMSRData();
        Card card = txn.card;
        if (type == CTLS_DATA && tap) {
            data.isCTLS = 1;
            data.KSN = hexToBytes(txn.ksn);
            txn.tags = emvTags(txn, "07", "80", null);
            data.unencryptedTagArray = tagArray(txn.tags.get("unencrypted"));
            data.unencryptedTagCount = data.unencryptedTagArray.length;
            data.encryptedTagArray = tagArray(txn.tags.get("encrypted"));
            data.encryptedTagCount = data.encryptedTagArray.length;
            data.maskedTagArray = tagArray(txn.tags.get("masked"));
            data.maskedTagCount = data.maskedTagArray.length;
        } else if (type == CTLS_DATA) {
            data.track1 = card.maskedTrack1().getBytes(StandardCharsets.US_ASCII);
            data.track1Length = data.track1.length;
            data.track2 = card.maskedTrack2().getBytes(StandardCharsets.US_ASCII);
            data.track2Length = data.track2.length;
            data.encTrack2 = blocks(card.track2());
            data.encTrack2Len = data.encTrack2.length;
            data.KSN = hexToBytes(txn.ksn);
        }
        later(() -> {
            Controller.CTLSCallback callback;
            synchronized (lock) {
                if (pending != txn) {
                    return;
                }
                pending = null;
                callback = ctlsCallback;
            }
            if (callback != null) {
                callback.invoke(type, data);
            }
        }, STEP_MILLIS);
    }

    /** The card's EMV data after a GENERATE AC: groups "unencrypted", "encrypted" (57), "masked" (5A). */
    private static Map<String, Map<String, String>> emvTags(Transaction txn, String entryMode, String cid, String authCode) {
        Card card = txn.card;
        LocalDate expiry = card.lastValidDay();
        LocalDateTime now = LocalDateTime.now();
        String serial = setting("idtech.serial", "IDTSIM0001");
        serial = (serial + "00000000").substring(0, 8);
        Map<String, String> clear = new LinkedHashMap<>();
        clear.put("4F", card.aid());
        clear.put("50", asciiHex(card.label()));
        clear.put("5F20", asciiHex(card.name));
        clear.put("5F24", expiry.format(DateTimeFormatter.ofPattern("yyMMdd")));
        clear.put("5F2A", "0840");
        clear.put("5F34", "01");
        clear.put("82", "5C00");
        clear.put("84", card.aid());
        clear.put("95", card.expired() ? "0040008000" : "0000008000"); // byte 2 bit 7: expired application
        clear.put("9A", now.format(DateTimeFormatter.ofPattern("yyMMdd")));
        clear.put("9B", "E800");
        clear.put("9C", "00");
        clear.put("9F02", String.format("%012d", txn.amount));
        clear.put("9F03", String.format("%012d", txn.amountOther));
        clear.put("9F06", card.aid());
        clear.put("9F10", "06010A03A00000");
        clear.put("9F1A", "0840");
        clear.put("9F1E", asciiHex(serial));
        clear.put("9F21", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        clear.put("9F26", cryptogram(txn, cid));
        clear.put("9F27", cid);
        clear.put("9F33", "6028C8");
        clear.put("9F34", card.signature ? "1E0300" : "1F0302"); // signature / no CVM required
        clear.put("9F35", "22");
        clear.put("9F36", String.format("%04X", txn.atc));
        clear.put("9F37", txn.un);
        clear.put("9F39", entryMode);
        if (entryMode.equals("07")) {
            clear.put("9F66", "36004000"); // terminal transaction qualifiers
            clear.put("9F6E", "20700000"); // form factor indicator
        }
        if (authCode != null) {
            clear.put("8A", authCode);
        }
        clear.put("DFEE12", txn.ksn);
        Map<String, String> encrypted = new LinkedHashMap<>();
        encrypted.put("57", card.track2Equivalent());
        Map<String, String> masked = new LinkedHashMap<>();
        String pan = card.pan.substring(0, 6) + "F".repeat(card.pan.length() - 10) + card.pan.substring(card.pan.length() - 4);
        masked.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
        Map<String, Map<String, String>> tags = new LinkedHashMap<>();
        tags.put("unencrypted", clear);
        tags.put("encrypted", encrypted);
        tags.put("masked", masked);
        return tags;
    }

    private static Map<String, Map<String, String>> emptyTags() {
        Map<String, Map<String, String>> tags = new LinkedHashMap<>();
        tags.put("unencrypted", new LinkedHashMap<>());
        tags.put("encrypted", new LinkedHashMap<>());
        tags.put("masked", new LinkedHashMap<>());
        return tags;
    }

    /**
     * The 9F26 value is the first 8 bytes of a SHA-256 digest over PAN, amount, ATC, unpredictable
     * number and CID. A real card computes its application cryptogram with its own issuer key, so
     * no host can verify this one; it only differs from one transaction to the next.
     */
    private static String cryptogram(Transaction txn, String cid) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            String input = txn.card.pan + txn.amount + txn.atc + txn.un + cid;
            return bytesToHex(sha.digest(input.getBytes(StandardCharsets.US_ASCII)), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reboot() {
        synchronized (lock) {
            rebooting = true;
            pending = null;
        }
        int type = deviceType();
        later(() -> {
            if (hotplug != null) {
                hotplug.invoke(type, 0);
            }
        }, STEP_MILLIS);
        later(() -> {
            synchronized (lock) {
                rebooting = false;
            }
            if (hotplug != null) {
                hotplug.invoke(type, 1);
            }
        }, 2000);
    }

    /** Runs a reader event on the reader's thread, as the SDK calls back from its own thread. */
    private static void later(Runnable event, long millis) {
        events.schedule(() -> {
            try {
                event.run();
            } catch (RuntimeException e) {
                e.printStackTrace(); // a callback that throws does not stop the reader
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ settings and small helpers

    private static String setting(String key, String defaultValue) {
        return System.getProperty(key, defaultValue).trim();
    }

    private static boolean connected() {
        synchronized (lock) {
            return !rebooting && Boolean.parseBoolean(setting("idtech.connected", "true"));
        }
    }

    private static int status() {
        return connected() ? RC_OK : RC_NOT_CONNECTED;
    }

    private static int deviceType() {
        return Integer.parseInt(setting("idtech.deviceType", "15"));
    }

    private static String model() {
        return setting("idtech.model", modelOf(deviceType()));
    }

    private static String firmware() {
        return setting("idtech.firmware", model() + " FW v1.00");
    }

    private static String modelOf(int type) {
        switch (type) {
            case 1:
                return "Augusta";
            case 7:
                return "MiniSmart II";
            case 15:
                return "VP3300";
            default:
                return "";
        }
    }

    private static String codeText(int returnCode) {
        switch (returnCode) {
            case RC_OK:
                return "no error";
            case RC_FAILED:
                return "failed: no transaction in that step, or another device type";
            case RC_NOT_CONNECTED:
                return "device not connected";
            default:
                return String.format("unknown return code 0x%04X", returnCode);
        }
    }

    private static int putAscii(String text, byte[] out, IntByReference outLen) {
        return putBytes(text.getBytes(StandardCharsets.US_ASCII), out, outLen);
    }

    private static int putBytes(byte[] bytes, byte[] out, IntByReference outLen) {
        int n = out == null ? 0 : Math.min(bytes.length, out.length);
        if (n > 0) {
            System.arraycopy(bytes, 0, out, 0, n);
        }
        if (outLen != null) {
            outLen.setValue(n);
        }
        return RC_OK;
    }

    /** Clear track data padded with zeros to 8-byte blocks, where a reader gives its encrypted track. */
    private static byte[] blocks(String track) {
        byte[] clear = track.getBytes(StandardCharsets.US_ASCII);
        byte[] padded = new byte[(clear.length + 7) / 8 * 8];
        System.arraycopy(clear, 0, padded, 0, clear.length);
        return padded;
    }

    private static byte[] tlv(Map<String, String> tags) {
        StringBuilder hex = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            int len = tag.getValue().length() / 2;
            hex.append(tag.getKey()).append(len < 0x80 ? String.format("%02X", len) : String.format("81%02X", len))
                    .append(tag.getValue());
        }
        return hexToBytes(hex.toString());
    }

    private static Controller.IDTTag[] tagArray(Map<String, String> tags) {
        List<Controller.IDTTag> list = new ArrayList<>();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            Controller.IDTTag t = new Controller.IDTTag();
            t.Tag = hexToBytes(tag.getKey());
            t.tagLen = t.Tag.length;
            t.value = hexToBytes(tag.getValue());
            t.valueLen = t.value.length;
            list.add(t);
        }
        return list.toArray(new Controller.IDTTag[0]);
    }

    private static String asciiHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.US_ASCII), text.length());
    }

    private static String bytesToHex(byte[] bytes, int count) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
