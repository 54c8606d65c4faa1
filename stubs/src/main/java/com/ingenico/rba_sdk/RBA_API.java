// Stands for the Ingenico RBA SDK (com.ingenico.rba_sdk) and the Ingenico terminal behind it.
// A plain simulated terminal for runs and tests, not the vendor's code: only what the Ingenico
// plug-in (009_core Ingenico, IngenicoHelper, IngenicoDataParser) uses.
//
// The terminal answers from a test card. Settings are read as system properties "ingenico.<key>",
// else from the properties file named by -Dingenico.card=<path> (key "<key>" or "ingenico.<key>"):
//   pan        card number                     default 4761739001010010 (Visa test card)
//   expiry     YYMM                            default 2812
//   name       card holder name                default TEST CARD
//   entry      insert | swipe | keyed | none (no card presented: the terminal keeps asking)   default insert
//   cvm        signature | pin | none          default none (EMV only; swipe/keyed: the plug-in decides)
//   confirm    true | false: the card holder presses YES / NO on prompts    default true
//   cardDeclines  true: the chip declines the sale even when the host approves it (EMV)   default false
//   connected  false: no terminal on the line, Connect and Reconnect fail  default true
//   model, serial, firmware, appVersion        defaults iPP350, 12345678, 23.01, 2301
// -Dingenico.trace=true prints what the terminal shows, gets and sends.
//
// Messages the plug-in sends are answered at once through GetParam; messages the terminal sends on
// its own (card read, EMV steps, keys, card removed, back to idle) reach the handler of
// SetMessageCallBack from one background thread, in the order a terminal sends them, a short moment
// after the step that causes them. Only DUKPT is simulated (config 0091/0001 = "11"): card data come
// as "KSN:masked track 2:length:data", where data is the track 2 (equivalent) in hex - not encrypted,
// the stand-in has no keys.
package com.ingenico.rba_sdk;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Simulates an RBA terminal inside the process: SetParam and AddParam collect request fields,
 * ProcessMessage reads them by message id and either writes answer fields at once or schedules
 * later terminal steps, and GetParam reads the answer fields back. Scheduled steps run one at a
 * time on a single clock thread while holding the class lock, so they never interleave with the
 * synchronized calls; most of them capture the session counter and do nothing once a new card
 * read, reset, offline or disconnect has moved it on. Messages the terminal sends on its own are
 * built by send, which copies their fields at once, then on the events thread merges them into the
 * answer fields and calls the message handler outside the lock. An EMV sale advances only in
 * order: 33.00 with a card inserted, then payment type and amount after the preparation response,
 * then 33.04 while the authorization request is pending.
 */
public class RBA_API {

    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED
    }

    public enum LOG_LEVEL {
        LTL_INFO,
        LTL_TRACE
    }

    private enum Emv {
        NONE,
        STARTED,
        PREPARED,
        AUTHORIZING,
        DONE
    }

    private static final long DELAY = 300;        // ms the card holder / the terminal takes for one step
    private static final String IDLE = "";

    private static final Map<PARAMETER_ID, List<String>> requests = new EnumMap<>(PARAMETER_ID.class);
    private static final Map<PARAMETER_ID, ArrayDeque<String>> responses = new EnumMap<>(PARAMETER_ID.class);
    private static final Map<Integer, byte[]> tagParams = new HashMap<>();
    private static final Map<String, String> config = new HashMap<>();      // "group/index" -> value (M60/M61)
    private static final Map<String, String> variables = new HashMap<>();   // M28/M29
    private static final Map<String, File> files = new HashMap<>();         // loaded by FILE_WRITE

    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "RBA events"));
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "RBA terminal"));

    private static EventHandlerInterface messageHandler;
    private static ConnectedHandlerInterface connectedHandler;
    private static Comm_Settings lastSettings;
    private static ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    private static String display = IDLE;
    private static String form = "";
    private static int session;          // new card read, M00, reset, disconnect: pending steps of the old one are dropped
    private static int formSeq;
    private static boolean cardInserted;
    private static Card card;
    private static String ksn = "";
    private static int ksnCounter;
    private static int atc;
    private static String amount = "000";
    private static String txnType = "01";
    private static Emv emv = Emv.NONE;
    private static boolean paymentTypeSet;

    static {
        config.put("0091/0001", "11");      // DUKPT
        variables.put("000202", LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMddyy")));
        variables.put("000810", "KSN_4");
    }

    public static synchronized ERROR_ID Initialize() {
        return ERROR_ID.RESULT_SUCCESS;
    }

    /**
     * A fixed text, unlike the SDK, which reports its own version here.
     */
    public static String GetVersion() {
        return "RBA SDK stand-in 1.0";
    }

    public static synchronized ERROR_ID SetMessageCallBack(EventHandlerInterface handler) {
        messageHandler = handler;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ERROR_ID SetNotifyRbaConnected(ConnectedHandlerInterface handler) {
        connectedHandler = handler;
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** Accepted; the simulated line never drops by itself, so the handler is never called. */
    public static ERROR_ID SetNotifyRbaDisconnected(DisconnectedHandlerInterface handler) {
        return ERROR_ID.RESULT_SUCCESS;
    }

    /**
     * The timeouts are ignored and success is returned, whereas the SDK applies them to its link
     * with the terminal.
     */
    public static ERROR_ID SetCommTimeouts(Comm_Timeout timeouts) {
        return ERROR_ID.RESULT_SUCCESS;
    }

    /**
     * Empty: the level is ignored, whereas the SDK sets the level of its own log with it.
     */
    public static void SetDefaultLogLevel(LOG_LEVEL level) {
    }

    public static synchronized ERROR_ID Connect(Comm_Settings settings) {
        lastSettings = settings;
        if (status == ConnectionStatus.CONNECTED) {
            return ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED;
        }
        if (!Boolean.parseBoolean(setting("connected", "true"))) {
            trace("no terminal on " + settings.Com_Port);
            return ERROR_ID.RESULT_ERROR;
        }
        status = ConnectionStatus.CONNECTED;
        goIdle(false);
        trace("connected on " + settings.Com_Port + ", " + setting("model", "iPP350"));
        ConnectedHandlerInterface handler = connectedHandler;
        if (handler != null) {
            events.execute(() -> run(handler::ConnectedCallBack));
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ERROR_ID Reconnect() {
        return lastSettings == null ? ERROR_ID.RESULT_ERROR : Connect(lastSettings);
    }

    public static synchronized ERROR_ID Disconnect() {
        status = ConnectionStatus.DISCONNECTED;
        session++;
        trace("disconnected");
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ConnectionStatus GetConnectionStatus() {
        return status;
    }

    public static synchronized ERROR_ID SetParam(PARAMETER_ID id, String value) {
        List<String> values = new ArrayList<>();
        values.add(value == null ? "" : value);
        requests.put(id, values);
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ERROR_ID AddParam(PARAMETER_ID id, String value) {
        requests.computeIfAbsent(id, k -> new ArrayList<>()).add(value == null ? "" : value);
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** The field of the last message the terminal sent or answered; "" if it holds none. Tag lists give one tag per call. */
    public static synchronized String GetParam(PARAMETER_ID id) {
        ArrayDeque<String> values = responses.get(id);
        if (values == null || values.isEmpty()) {
            return "";
        }
        return id.name().endsWith("_EMV_TAG") ? values.poll() : values.peek();
    }

    public static synchronized ERROR_ID ResetParam(PARAMETER_ID id) {
        if (id == PARAMETER_ID.P_ALL_PARAMS) {
            requests.clear();
            responses.clear();
        } else {
            requests.remove(id);
            responses.remove(id);
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static synchronized ERROR_ID AddTagParam(MESSAGE_ID msgID, int tag, byte[] value) {
        tagParams.put(tag, value);
        return ERROR_ID.RESULT_SUCCESS;
    }

    /**
     * Nothing is sent and waitForResponse is ignored, so no answer fields are set and no callback
     * follows, unlike the SDK, which passes the message to the terminal. The result only tells
     * whether the simulated line is connected.
     */
    public static synchronized ERROR_ID SendCustomMessage(String message, boolean waitForResponse) {
        trace("custom message " + message);
        return status == ConnectionStatus.CONNECTED ? ERROR_ID.RESULT_SUCCESS : ERROR_ID.RESULT_ERROR;
    }

    public static synchronized ERROR_ID ProcessMessage(MESSAGE_ID msgID) {
        if (status != ConnectionStatus.CONNECTED) {
            return ERROR_ID.RESULT_ERROR;
        }
        switch (msgID) {
            case M00_OFFLINE:
                goIdle(true);
                break;
            case M10_HARD_RESET:
            case M97_REBOOT:
                goIdle(false);
                break;
            case M07_UNIT_DATA:
                answer(PARAMETER_ID.P07_RES_APPLICATION_VERSION, setting("appVersion", "2301"));
                answer(PARAMETER_ID.P07_RES_CLESS_INTERFACE_IS_SUPPORTED, "0");
                break;
            case M08_HEALTH_STAT:
                answer(PARAMETER_ID.P08_RES_DEVICE_NAME, setting("model", "iPP350"));
                answer(PARAMETER_ID.P08_RES_SERIAL_NUMBER, setting("serial", "12345678"));
                answer(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER, setting("serial", "12345678"));
                answer(PARAMETER_ID.P08_RES_APP_VERSION, setting("firmware", "23.01"));
                break;
            case M11_STATUS:
                answer(PARAMETER_ID.P11_RES_CURRENT_FORM_NAME, form);
                break;
            case M14_SET_TXN_TYPE:
                txnType = req(PARAMETER_ID.P14_REQ_TXN_TYPE);
                break;
            case M04_SET_PAYMENT_TYPE:
                setAmount(req(PARAMETER_ID.P04_REQ_AMOUNT));
                paymentTypeSet = emv == Emv.PREPARED;
                break;
            case M13_AMOUNT:
                setAmount(req(PARAMETER_ID.P13_REQ_AMOUNT));
                if (emv == Emv.PREPARED && paymentTypeSet) {
                    authorizationRequest();
                }
                break;
            case M23_CARD_READ:
                cardRead();
                break;
            case M24_FORM_ENTRY:
                formEntry();
                break;
            case M28_SET_VARIABLE:
                variables.put(req(PARAMETER_ID.P28_REQ_VARIABLE_ID), req(PARAMETER_ID.P28_REQ_VARIABLE_DATA));
                answer(PARAMETER_ID.P28_RES_STATUS, "2");             // the plug-in treats "3" as failure
                break;
            case M29_GET_VARIABLE: {
                String id = req(PARAMETER_ID.P29_REQ_VARIABLE_ID);
                answer(PARAMETER_ID.P29_RES_STATUS, "2");
                answer(PARAMETER_ID.P29_RES_VARIABLE_ID, id);
                answer(PARAMETER_ID.P29_RES_VARIABLE_DATA, variables.getOrDefault(id, ""));
                break;
            }
            case M31_PIN_ENTRY: {
                show("Enter PIN", "PIN");
                int s = session;
                later(() -> {
                    if (s == session) {
                        send(MESSAGE_ID.M31_PIN_ENTRY, PARAMETER_ID.P31_RES_STATUS, "0", PARAMETER_ID.P31_RES_PIN_DATA, pinData());
                    }
                }, 3 * DELAY);
                break;
            }
            case M33_00_EMV_TRANSACTION_INITIATION:
                emvStart();
                break;
            case M33_01_EMV_STATUS:
                answer(PARAMETER_ID.P33_01_RES_F1_CHIP_CARD, cardInserted ? "I" : "R");
                break;
            case M33_04_EMV_AUTHORIZATION_RESPONSE:
                emvComplete();
                break;
            case M60_CONFIGURATION_WRITE:
                config.put(req(PARAMETER_ID.P60_REQ_GROUP_NUM) + "/" + req(PARAMETER_ID.P60_REQ_INDEX_NUM), req(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM));
                break;
            case M61_CONFIGURATION_READ: {
                String group = req(PARAMETER_ID.P61_REQ_GROUP_NUM);
                String index = req(PARAMETER_ID.P61_REQ_INDEX_NUM);
                answer(PARAMETER_ID.P61_RES_GROUP_NUM, group);
                answer(PARAMETER_ID.P61_RES_INDEX_NUM, index);
                answer(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER, config.getOrDefault(group + "/" + index, ""));
                break;
            }
            case M63_FIND_FILE:
                answer(PARAMETER_ID.P63_RES_RESULT, files.containsKey(baseName(req(PARAMETER_ID.P63_REQ_FILE_NAME))) ? "0" : "1");
                break;
            case M65_RETRIVE_FILE:
                answer(PARAMETER_ID.P65_RES_DATA, fileText(files.get(baseName(req(PARAMETER_ID.P65_REQ_FILE_NAME)))));
                break;
            case FILE_WRITE:
                return fileWrite();
            default:
                break;                      // beep, BIN lookup, ...: nothing to show in a simulation
        }
        trace("got " + msgID);
        return ERROR_ID.RESULT_SUCCESS;
    }

    // ---- the simulated terminal ----

    private static void goIdle(boolean notify) {
        session++;
        emv = Emv.NONE;
        if (cardInserted) {
            later(RBA_API::removeCard, 3 * DELAY);
        }
        if (notify && !display.equals(IDLE)) {
            send(MESSAGE_ID.M00_OFFLINE);       // the display is back on the main screen
        }
        display = IDLE;
        form = "";
    }

    private static void cardRead() {
        String devices = req(PARAMETER_ID.P23_REQ_ENABLE_DEVICES);
        show(req(PARAMETER_ID.P23_REQ_PROMPT_INDEX), req(PARAMETER_ID.P23_REQ_FORM_NAME));
        int s = ++session;
        emv = Emv.NONE;
        for (String id : new String[] {"000394", "000398", "000399", "000400", "000401", "000403"}) {
            variables.remove(id);
        }
        later(() -> presentCard(s, devices), DELAY);
    }

    private static void presentCard(int s, String devices) {
        if (s != session || status != ConnectionStatus.CONNECTED) {
            return;
        }
        card = Card.load();
        if (card.entry.equals("none")) {
            trace("card holder presents no card");
            return;
        }
        boolean enabled = card.entry.equals("insert") ? devices.contains("S")
                : card.entry.equals("swipe") ? devices.contains("M")
                : "1".equals(config.get("0007/0029"));       // manual entry, set by the plug-in for *_KEYED
        if (!enabled) {
            trace("card holder cannot " + card.entry + " the card: not enabled (devices \"" + devices + "\")");
            send(MESSAGE_ID.M23_CARD_READ, PARAMETER_ID.P23_RES_CARD_SOURCE, "");
            return;
        }
        variables.put("000394", card.serviceCode());
        variables.put("000398", card.maskedPan());
        variables.put("000399", card.name);
        variables.put("000400", card.expiry);
        variables.put("000401", card.maskedPan());
        variables.put("000403", card.expiry);
        trace("card holder: " + card.entry + " " + card.maskedPan());
        if (card.entry.equals("insert")) {
            if (!cardInserted) {
                cardInserted = true;
                send(MESSAGE_ID.M09_SET_ALLOWED_PAYMENT, PARAMETER_ID.P09_RES_CARD_TYPE, "02", PARAMETER_ID.P09_RES_CARD_STATUS, "I");
            }
            send(MESSAGE_ID.M23_CARD_READ, PARAMETER_ID.P23_RES_CARD_SOURCE, "S");
        } else {
            // B = both tracks swiped, T = keyed (manual track 2)
            send(MESSAGE_ID.M23_CARD_READ, PARAMETER_ID.P23_RES_CARD_SOURCE, card.entry.equals("swipe") ? "B" : "T",
                    PARAMETER_ID.P23_RES_TRACK2, cardData());
        }
    }

    private static void removeCard() {
        if (cardInserted) {
            cardInserted = false;
            trace("card holder removes the card");
            send(MESSAGE_ID.M09_SET_ALLOWED_PAYMENT, PARAMETER_ID.P09_RES_CARD_TYPE, "02", PARAMETER_ID.P09_RES_CARD_STATUS, "R");
        }
    }

    private static void formEntry() {
        String formName = req(PARAMETER_ID.P24_REQ_FORM_NUMBER);
        List<String> kinds = reqAll(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT);
        List<String> ids = reqAll(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID);
        List<String> prompts = reqAll(PARAMETER_ID.P24_REQ_PROMPT_IDX);
        show(prompts.isEmpty() ? formName : String.join(" | ", prompts), formName);
        boolean yes = Boolean.parseBoolean(setting("confirm", "true"));
        String key = null;
        if (formName.equalsIgnoreCase("amtv.K3Z")) {
            key = yes ? "Y" : "N";
        } else {
            // buttons: button1..button4 answer A..D; YES / NO if the form has them, else the first / the last button
            String first = null;
            String last = null;
            String match = null;
            for (int i = 0; i < kinds.size() && i < ids.size(); i++) {
                if (kinds.get(i).equals("B")) {
                    first = first == null ? ids.get(i) : first;
                    last = ids.get(i);
                    if (i < prompts.size() && prompts.get(i).equalsIgnoreCase(yes ? "YES" : "NO")) {
                        match = ids.get(i);
                    }
                }
            }
            String button = match != null ? match : yes ? first : last;
            String number = button == null ? "" : button.replaceAll("\\D", "");
            if (!number.isEmpty()) {
                key = String.valueOf((char) ('A' + Integer.parseInt(number) - 1));
            }
        }
        int f = ++formSeq;
        int s = session;
        if (key != null) {
            String pressed = key;
            later(() -> {
                if (f == formSeq && s == session) {
                    trace("card holder presses " + pressed);
                    send(MESSAGE_ID.M24_FORM_ENTRY, PARAMETER_ID.P24_RES_KEYID, pressed);
                }
            }, DELAY);
        }
    }

    private static void emvStart() {
        if (!cardInserted || emv == Emv.STARTED || emv == Emv.PREPARED || emv == Emv.AUTHORIZING) {
            trace("33.00 ignored: " + (cardInserted ? "EMV already running" : "no card in the reader"));
            return;
        }
        emv = Emv.STARTED;
        int s = session;
        later(() -> {
            if (s != session || emv != Emv.STARTED) {
                return;
            }
            emv = Emv.PREPARED;
            paymentTypeSet = false;
            List<String> tags = new ArrayList<>();
            tags.add(hex("4F", card.aid()));
            tags.add(hex("5F24", card.expiry + card.lastDay()));
            tags.add(ascii("5F20", card.name));
            tags.add(hex("9F07", "FF00"));
            send(MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE, PARAMETER_ID.P33_02_RES_STATUS, "00", PARAMETER_ID.P33_02_RES_EMV_TAG, tags);
        }, DELAY);
    }

    private static void authorizationRequest() {
        emv = Emv.AUTHORIZING;
        boolean pin = card.cvm.equals("pin");
        if (pin) {
            show("Enter PIN", "PIN");
        }
        int s = session;
        later(() -> {
            if (s != session) {
                return;
            }
            LocalDateTime now = LocalDateTime.now();
            String tvr = "00" + (card.expired() ? "40" : "00") + (pin ? "04" : "00") + "0000";
            String cvmResults = pin ? "420300" : card.cvm.equals("signature") ? "1E0300" : "1F0302";
            String track2 = card.track2();
            ksn = nextKsn();
            List<String> tags = new ArrayList<>();
            tags.add(hex("9F06", card.aid()));              // before 84, so the plug-in does not copy 84 into a second 9F06
            tags.add(hex("84", card.aid()));
            tags.add(ascii("50", card.label()));
            tags.add(hex("82", "1800"));
            tags.add(hex("5A", card.pan.length() % 2 == 0 ? card.pan : card.pan + "F"));
            tags.add(hex("5F34", "01"));
            tags.add("TFF21:" + track2.length() / 2 + ":h" + toHex(ksn.getBytes(StandardCharsets.US_ASCII))
                    + ":" + card.maskedTrack2() + ":" + track2.length() / 2 + ":" + track2);   // -> 57 and C0 (KSN)
            tags.add(hex("9F02", amount12()));
            tags.add(hex("9F03", "000000000000"));
            tags.add(hex("5F2A", "0840"));
            tags.add(hex("9F1A", "0840"));
            tags.add(hex("9A", now.format(DateTimeFormatter.ofPattern("yyMMdd"))));
            tags.add(hex("9F21", now.format(DateTimeFormatter.ofPattern("HHmmss"))));
            tags.add(hex("9C", txnType.equals("03") ? "20" : "00"));
            tags.add(hex("95", tvr));
            tags.add(hex("9B", card.cvm.equals("none") ? "A800" : "E800"));
            tags.add(hex("9F26", randomHex(8)));
            tags.add(hex("9F27", "80"));                    // ARQC: go online
            tags.add(hex("9F10", "06010A03A00000"));
            tags.add(hex("9F36", String.format("%04X", ++atc & 0xFFFF)));
            tags.add(hex("9F37", randomHex(4)));
            tags.add(hex("9F33", "E0F8C8"));
            tags.add(hex("9F35", setting("model", "iPP350").toUpperCase().startsWith("IUC285") ? "25" : "22"));
            tags.add(hex("9F39", "05"));
            tags.add(hex("9F09", "0096"));
            tags.add(hex("9F34", cvmResults));
            if (pin) {
                tags.add(ascii("99", pinData()));           // PIN block + KSN -> 99 and C1
            }
            tags.add(ascii("9001", "C"));                   // entry mode: chip
            show("Processing", "EMV");
            send(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST, PARAMETER_ID.P33_03_REQ_STATUS, "00", PARAMETER_ID.P33_03_REQ_EMV_TAG, tags);
        }, pin ? 4 * DELAY : DELAY);
    }

    private static void emvComplete() {
        byte[] code = tagParams.get(0x8a);
        tagParams.clear();
        if (emv != Emv.AUTHORIZING) {
            trace("33.04 ignored: no authorization request pending");
            return;
        }
        emv = Emv.DONE;
        String authCode = code == null ? "" : new String(code, StandardCharsets.US_ASCII);
        boolean approved = authCode.equals("00") && !Boolean.parseBoolean(setting("cardDeclines", "false"));
        String decision = !approved ? "D" : txnType.equals("03") ? "C" : "A";
        int s = session;
        later(() -> {
            if (s != session) {
                return;
            }
            List<String> tags = new ArrayList<>();
            tags.add(hex("9F27", approved ? "40" : "00"));  // TC / AAC
            tags.add(hex("9F26", randomHex(8)));
            if (!authCode.isEmpty()) {
                tags.add(ascii("8A", authCode));
            }
            tags.add(hex("95", "0000000000"));
            tags.add(hex("9B", "E800"));
            tags.add(ascii("D1003", decision));             // last: the plug-in resets the parameters while handling it
            show(approved ? "Approved" : "Declined", "EMV");
            send(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION, PARAMETER_ID.P33_05_RES_STATUS, "00", PARAMETER_ID.P33_05_RES_EMV_TAG, tags);
            later(RBA_API::removeCard, 4 * DELAY);
        }, DELAY);
    }

    private static ERROR_ID fileWrite() {
        File file = new File(req(PARAMETER_ID.P62_REQ_OS_FILE_NAME));
        if (!file.isFile()) {
            trace("file write: no file " + file);
            return ERROR_ID.RESULT_ERROR;
        }
        String name = req(PARAMETER_ID.P62_REQ_FILE_NAME);
        files.put(baseName(name.isEmpty() ? file.getName() : name), file);
        trace("file write: " + file + " loaded");
        return ERROR_ID.RESULT_SUCCESS;
    }

    private static void setAmount(String cents) {
        if (cents.matches("\\d{1,12}")) {
            amount = cents;
            trace("amount " + cents);
        }
    }

    private static String amount12() {
        return "0".repeat(12 - amount.length()) + amount;
    }

    private static String cardData() {
        String track2 = card.track2();
        ksn = nextKsn();
        return ksn + ":" + card.maskedTrack2() + ":" + track2.length() / 2 + ":" + track2;
    }

    private static String nextKsn() {
        return String.format("FFFF9876543210E%05X", ++ksnCounter & 0xFFFFF);
    }

    private static String pinData() {
        return randomHex(8) + (ksn.isEmpty() ? nextKsn() : ksn);
    }

    private static void show(String text, String formName) {
        display = !text.isEmpty() ? text : !formName.isEmpty() ? formName : "(screen)";
        form = formName;
        trace("display: " + display);
    }

    // ---- parameters, messages, threads ----

    private static String req(PARAMETER_ID id) {
        List<String> values = requests.get(id);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static List<String> reqAll(PARAMETER_ID id) {
        return requests.getOrDefault(id, List.of());
    }

    private static void answer(PARAMETER_ID id, String value) {
        responses.put(id, new ArrayDeque<>(List.of(value)));
    }

    /** Sends a message of the terminal: its fields are set when it is delivered, then the handler gets it. */
    @SuppressWarnings("unchecked")
    private static void send(MESSAGE_ID msgID, Object... fields) {
        Map<PARAMETER_ID, ArrayDeque<String>> values = new EnumMap<>(PARAMETER_ID.class);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            Object value = fields[i + 1];
            values.put((PARAMETER_ID) fields[i], value instanceof List ? new ArrayDeque<>((List<String>) value) : new ArrayDeque<>(List.of((String) value)));
        }
        events.execute(() -> {
            EventHandlerInterface handler;
            synchronized (RBA_API.class) {
                responses.putAll(values);
                handler = messageHandler;
            }
            trace("sends " + msgID + (values.isEmpty() ? "" : " " + values));
            if (handler != null) {
                run(() -> handler.PinPadMessageCallBack(msgID));
            }
        });
    }

    private static void later(Runnable step, long millis) {
        clock.schedule(() -> {
            synchronized (RBA_API.class) {
                run(step);
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    private static void run(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void trace(String text) {
        if (Boolean.getBoolean("ingenico.trace")) {
            System.out.println("[RBA] " + text);
        }
    }

    // ---- settings and helpers ----

    private static String setting(String key, String defaultValue) {
        String value = System.getProperty("ingenico." + key);
        String path = System.getProperty("ingenico.card");
        if (value == null && path != null) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Path.of(path))) {
                properties.load(reader);
                value = properties.getProperty(key, properties.getProperty("ingenico." + key));
            } catch (IOException e) {
                System.err.println("[RBA] cannot read test card " + path + ": " + e);
            }
        }
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    private static String baseName(String name) {
        return name.substring(name.lastIndexOf('/') + 1).toLowerCase();
    }

    private static String fileText(File file) {
        try {
            return file == null ? "" : Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    private static String hex(String tag, String value) {
        return "T" + tag + ":" + value.length() / 2 + ":h" + value;
    }

    private static String ascii(String tag, String value) {
        return "T" + tag + ":" + value.length() + ":a" + value;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        ThreadLocalRandom.current().nextBytes(random);
        return toHex(random);
    }

    /** The test card, read again for every card the card holder presents. */
    private static final class Card {
        String pan;
        String expiry;
        String name;
        String entry;
        String cvm;

        static Card load() {
            Card card = new Card();
            card.pan = setting("pan", "4761739001010010").replaceAll("[\\s-]", "");
            card.expiry = setting("expiry", "2812");
            card.name = setting("name", "TEST CARD").replace(':', ' ');
            card.entry = choice("entry", "insert", "insert", "swipe", "keyed", "none");
            card.cvm = choice("cvm", "none", "signature", "pin", "none");
            if (!card.pan.matches("\\d{12,19}")) {
                System.err.println("[RBA] test card: pan must be 12 to 19 digits: " + card.pan + ", using the default");
                card.pan = "4761739001010010";
            }
            if (!card.expiry.matches("\\d\\d(0[1-9]|1[0-2])")) {
                System.err.println("[RBA] test card: expiry must be YYMM: " + card.expiry + ", using the default");
                card.expiry = "2812";
            }
            return card;
        }

        static String choice(String key, String defaultValue, String... allowed) {
            String value = setting(key, defaultValue).toLowerCase();
            if (!List.of(allowed).contains(value)) {
                System.err.println("[RBA] test card: " + key + " must be one of " + List.of(allowed) + ": " + value + ", using " + defaultValue);
                return defaultValue;
            }
            return value;
        }

        YearMonth yearMonth() {
            return YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)));
        }

        boolean expired() {
            return yearMonth().isBefore(YearMonth.now());
        }

        String lastDay() {
            return String.format("%02d", yearMonth().lengthOfMonth());
        }

        /** 201 = chip card, 101 = magnetic stripe only (else the plug-in asks to insert it), none when keyed. */
        String serviceCode() {
            return entry.equals("insert") ? "201" : entry.equals("swipe") ? "101" : "";
        }

        String track2() {
            String track2 = pan + "D" + expiry + serviceCode() + (entry.equals("keyed") ? "" : "0000000000");
            return track2.length() % 2 == 0 ? track2 : track2 + "F";
        }

        String maskedPan() {
            return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        }

        String maskedTrack2() {
            return maskedPan() + "=" + expiry + serviceCode();
        }

        String aid() {
            return pan.startsWith("4") ? "A0000000031010" : pan.startsWith("5") || pan.startsWith("2") ? "A0000000041010"
                    : pan.startsWith("34") || pan.startsWith("37") ? "A00000002501" : pan.startsWith("6") ? "A0000001523010" : "A0000000031010";
        }

        String label() {
            return pan.startsWith("4") ? "VISA CREDIT" : pan.startsWith("5") || pan.startsWith("2") ? "MASTERCARD"
                    : pan.startsWith("34") || pan.startsWith("37") ? "AMERICAN EXPRESS" : pan.startsWith("6") ? "DISCOVER" : "VISA CREDIT";
        }
    }
}
