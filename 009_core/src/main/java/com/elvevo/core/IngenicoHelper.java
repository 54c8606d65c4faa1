/*
 * Drives a payment terminal through the static RBA_API interface of the RBA SDK. Each operation
 * stages request fields with SetParam, AddParam or AddTagParam, sends one message with
 * ProcessMessage, and reads reply fields with GetParam, so the order of calls inside each method
 * matters. The operations cover card-read prompts, EMV initiation and authorization replies, tip
 * and confirmation forms, configuration reads and writes, file and firmware downloads,
 * reconnection and the terminal date variable. Downloads, post-approval cleanup and reconnection
 * run on new Timer threads that call back into the same helpers. All results go out through the
 * terminal connector, and the polling and delayed-auth flags are read from the owning ingenico
 * object.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TipType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.elvevo.core.CoreUtil.addUpAllAmounts;
import static com.elvevo.core.common.enums.CoreDeviceError.CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED;
import static com.elvevo.core.common.enums.CoreDeviceError.DEVICE_CONNECTION_ERROR;
import static com.elvevo.core.common.enums.CoreMessage.AUTHORIZATION_CONFIRMATION;
import static com.elvevo.core.common.enums.CoreMessage.CARD_INSERT;
import static com.elvevo.core.common.enums.CoreMessage.CARD_SWIPE;
import static com.elvevo.core.common.enums.CoreMessage.INSERT_OR_SWIPE;
import static com.elvevo.core.common.enums.CoreMessage.INSERT_OR_SWIPE_OR_TAP_CARD;
import static com.elvevo.core.common.enums.CoreMessage.REMOVE_CARD;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_ERROR;
import static com.elvevo.core.common.enums.LogLevel.LEVEL_INFO;
import static com.elvevo.core.common.enums.TerminalCategory.ATTENDED_TERMINAL;

/**
 * Each instance is bound to one terminal connector and one owning ingenico object, and it keeps
 * only two pieces of state: the current input method and the reconnect attempt counter.
 */
class IngenicoHelper {

    private static final String LOG = "IngenicoHelper: ";
    /**
     * Counts tries for the task started by reconnect. Each reconnect call resets it to zero, so a
     * second call made while an earlier task still runs resets the same counter.
     */
    private int attempts = 0;
    /**
     * Receives every log line, user message, device error and transaction result. It also supplies
     * the currency, the settings and the mode.
     */
    private TerminalConnector terminal;
    /**
     * Chooses the prompt, form and enabled readers in cardReadRequest. setTerminalToOffline passes
     * it back unchanged when it re-arms the terminal.
     */
    private CoreTransactionInputMethod inputMethod;
    /**
     * The owner. It is read for the polling and delayed-auth flags, the current sale and the
     * initial amounts, and it is called back for quick chip and the transaction state.
     */
    private Ingenico ingenico;

    public CoreTransactionInputMethod getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(CoreTransactionInputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    /**
     * Returned by GetEncryptionType. DUKPT makes cardReadRequest use the 23-series card-read
     * parameters and message; ONGUARD makes it use the 87-series ones.
     */
    enum IngenicoEncryptionType {
        ONGUARD,
        DUKPT
    }

    /**
     * Pairs each account-data origin with the one-character code held in source.
     */
    enum IngenicoAcctDataOrigin {
        ELECTRONIC_TRACK1("H"),
        ELECTRONIC_TRACK2("D"),
        ELECTRONIC_BOTH("B"),
        CTLESS_TRACK1("h"),
        CTLESS_TRACK2("d"),
        CTLESS_TRACK3("C"),
        CTLESS_BOTH("b"),
        MANUAL_TRACK1("X"),
        MANUAL_TRACK2("T");

        private String source;

        IngenicoAcctDataOrigin(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * Stores the input method through setInputMethod. No device traffic happens until a method is
     * called.
     */
    public IngenicoHelper(TerminalConnector terminal, CoreTransactionInputMethod inputMethod, Ingenico ingenico) {
        this.terminal = terminal;
        setInputMethod(inputMethod);
        this.ingenico = ingenico;
    }

    /**
     * Builds and sends one card-read request. The amount suffix is added only when a current sale
     * exists, the sale asks to display its amount at start, and neither delayed auth nor polling
     * is on. With symbol "$", amount 12.5 and exponent 2, the prompt ends "$12.50". Otherwise the
     * prompt ends with a trailing space. Only the result of the final ProcessMessage is logged,
     * because each SetParam result is overwritten.
     */
    void cardReadRequest() {
        // Reads the configuration on every call, so each card read costs one extra configuration
        // round trip before the request itself.
        boolean dukpt = GetEncryptionType() == IngenicoEncryptionType.DUKPT;
        String amount = "";
        if (this.ingenico.coreSale != null && this.ingenico.coreSale.getDisplayAmountAtStart() != null &&
                this.ingenico.coreSale.getDisplayAmountAtStart() && !this.ingenico.isDelayedAuthEnabled() && !this.ingenico.isPollingEnabled()) {
            amount = terminal.getSettings().getCurrency().getSymbol() + this.ingenico.coreSale.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN).toString();
        }
        ERROR_ID result;
        // Swipe-only and swipe-or-keyed share the swipe-only prompt, the COD form and the
        // single-reader devices string.
        if (inputMethod == CoreTransactionInputMethod.SWIPE || inputMethod == CoreTransactionInputMethod.SWIPE_OR_KEYED) {
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_FORM_NAME : PARAMETER_ID.P87_REQ_FORM_NAME, "COD.K3Z");
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_PROMPT_INDEX : PARAMETER_ID.P87_REQ_PROMPT_INDEX, "Please swipe card " + amount);
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_ENABLE_DEVICES : PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "M");
        } else if (inputMethod == CoreTransactionInputMethod.TAP ||
                inputMethod == CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP ||
                inputMethod == CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED) {
            // Every method that includes tap uses the CCOD form and the MCS devices string.
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_FORM_NAME : PARAMETER_ID.P87_REQ_FORM_NAME, "CCOD.K3Z");
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_PROMPT_INDEX : PARAMETER_ID.P87_REQ_PROMPT_INDEX, "Please swipe/insert/tap card " + amount);
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_ENABLE_DEVICES : PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "MCS");
        } else {
            // Every other method falls into this branch. That includes INSERT, SWIPE_OR_INSERT,
            // SWIPE_OR_INSERT_OR_KEYED and a null method.
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_PROMPT_INDEX : PARAMETER_ID.P87_REQ_PROMPT_INDEX, "Please swipe or insert card " + amount);
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_FORM_NAME : PARAMETER_ID.P87_REQ_FORM_NAME, "COD.K3Z");
            result = RBA_API.SetParam(dukpt ? PARAMETER_ID.P23_REQ_ENABLE_DEVICES : PARAMETER_ID.P87_REQ_ENABLE_DEVICES, "MS");
        }
        result = RBA_API.ProcessMessage(dukpt ? MESSAGE_ID.M23_CARD_READ : MESSAGE_ID.M87_E2EE_CARD_READ);
        terminal.log(LOG + " cardReadRequest : " + result, LEVEL_INFO);
    }

    /**
     * Sends the 33.00 EMV initiation, then the 14 transaction type and the 13 amount. A null
     * refund means a sale whose amount is summed from coreSale. Otherwise the refund amount is
     * sent under the refund type.
     */
    void transactionInitiationOnDemand(CoreSale coreSale, Ingenico.TransactionFlow transactionFlow, CoreUnreferencedRefund refund) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_STATUS, "00");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_CURRENT_PACKET_NBR, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_PACKET_TYPE, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_RESEND_TIMER, "5000");
        // Only the quick-chip flow adds the suspend-step list, so the standard flow leaves it
        // unset.
        if (transactionFlow == Ingenico.TransactionFlow.QUICK_CHIP)
            Result = RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_SUSPEND_STEP_LIST, "U");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION);
        terminal.log(LOG + "ProcessMessage 33.00 " + Result, LEVEL_INFO);
        if (refund == null) {
            setTransactionType(true);
            setAmount(coreSale, "");
        } else {
            setTransactionType(false);
            // The refund is scaled by a fixed 100 and truncated. For example, 5.5 becomes "550"
            // and 0.007 becomes "0". setAmount then pads short values, so "0" goes out as "000".
            String amount = refund.getAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            setAmount(null, amount);
        }
    }

    /**
     * Opens numeric input on INPUT.K3Z with prompt 300 and accepts 1 to 12 digits. The entered
     * value comes back in the device's 21 reply, which this method does not read.
     */
    public void doCustomTip() {
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_DISPLAY_CHAR, "0");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MIN_INPUT_LENGTH, "01");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_MAX_INPUT_LENGTH, "12");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_PROMPT_INDEX, "300");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_FORMAT_SPECIFIER, "3");
        RBA_API.SetParam(PARAMETER_ID.P21_REQ_FORM_SPECIFIC_INDEX, "INPUT.K3Z");
        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M21_NUMERIC_INPUT);
        terminal.log(LOG + " doCustomTip M21_NUMERIC_INPUT: " + result, LEVEL_INFO);
    }

    /**
     * Builds the tip form: a header prompt, up to three preset buttons and an Other button. Map
     * key 3 fills button1, key 2 fills button2 and key 1 fills button3, so the highest key appears
     * first. A missing key leaves its button out. The first element uses SetParam and each later
     * element uses AddParam, so all elements build up into one 24 request.
     */
    public void doTip(HashMap<Integer, CoreTip> tipMap) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "Please Enter Tip");

        if (tipMap.containsKey(3)) {
            CoreTip tip = tipMap.get(3);
            String toDisplay = null;
            // A percentage tip shows its percentage followed by "%". Any other type shows its
            // amount followed by "$". Both are rounded half-even to the currency exponent, so 15
            // at exponent 2 shows "15.00%".
            if (tip.getTipType().equals(TipType.PERCENTAGE))
                toDisplay = tip.getPercentage().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "%";
            else
                toDisplay = tip.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "$";
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button1");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, toDisplay);
        }
        if (tipMap.containsKey(2)) {
            CoreTip tip = tipMap.get(2);
            String toDisplay = null;
            if (tip.getTipType().equals(TipType.PERCENTAGE))
                toDisplay = tip.getPercentage().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "%";
            else
                toDisplay = tip.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "$";
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button2");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, toDisplay);
        }
        if (tipMap.containsKey(1)) {
            CoreTip tip = tipMap.get(1);
            String toDisplay = null;
            if (tip.getTipType().equals(TipType.PERCENTAGE))
                toDisplay = tip.getPercentage().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "%";
            else
                toDisplay = tip.getAmount().setScale(terminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN) + "$";
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3");
            Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, toDisplay);
        }
        // Other is added whatever the map holds, so an empty map still gives a form with one
        // button.
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "Other");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        terminal.log(LOG + " doTip M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Asks a YES/NO question on the tips form, with YES on button3 and NO on button4.
     * displayAmountConfirmationForm2 uses the same layout with text from the caller.
     */
    public void askForTip() {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "Add Tip ?");

        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "YES");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "NO");

        Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        terminal.log(LOG + " askForTip M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Uses the same two-button layout as askForTip, with the prompt text supplied by the caller.
     */
    public void displayAmountConfirmationForm2(String message) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "tips.K3Z");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, message);

        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button3");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "YES");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "B");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "button4");
        Result = RBA_API.AddParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "NO");

        Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        terminal.log(LOG + " displayAmountConfirmationForm2 M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Answers a pending EMV authorization with a 33.04 decline. The offline path sends only tag
     * 8A. The online path sends tag 8A and tag 0x1011 with the same value.
     * CoreUtil.hexStringToByteArray turns each hex string into the tag's bytes.
     */
    public void declineTransactionEmv(boolean offlineDecline) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_STATUS, "00");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0");
        if (offlineDecline) {
            Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8a, CoreUtil.hexStringToByteArray("5A33"));
        } else {
            Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8a, CoreUtil.hexStringToByteArray("3035"));
            Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, CoreUtil.hexStringToByteArray("3035"));
        }
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
        terminal.log(LOG + "DeclineTransaction M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);
    }

    /**
     * Requests PIN entry with encryption configuration "*", key type "D" and prompt 14. The PIN
     * comes back in the device's 31 reply, which this method does not read.
     */
    public void pinEntryRequest() {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_ENCRYPTION_CONFIGURATION, "*");
        Result = RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_KEY_TYPE, "D");
        Result = RBA_API.SetParam(PARAMETER_ID.P31_REQ_PROMPT_INDEX_NUMBER, "14");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M31_PIN_ENTRY);
        terminal.log(LOG + "pinEntryRequest M31_PIN_ENTRY " + Result, LEVEL_INFO);
    }

    /**
     * Sends a raw 92 message string without staging any parameters. The raw reply is fetched and
     * then discarded, and only the send result is logged.
     */
    void disableLightColor() {
        ERROR_ID Result = RBA_API.SendCustomMessage("92.MSR:color=off", false);
        RBA_API.GetParam(PARAMETER_ID.RAW_PINPAD_RESPONSE_DATA);
        terminal.log(LOG + "disableLightColor RAW_PINPAD_RESPONSE_DATA " + Result, LEVEL_INFO);
    }

    /**
     * Queries the current form through a 11 status message and only logs its name.
     */
    void getFormName() {
        RBA_API.SetParam(PARAMETER_ID.P11_REQ_GET_CURRENT_FORM_NAME, "01");
        RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
        String formName = RBA_API.GetParam(PARAMETER_ID.P11_RES_CURRENT_FORM_NAME);
        terminal.log(LOG + "statusForm formName: " + formName, LEVEL_INFO);
    }

    /**
     * Shows the outcome on the device, notifies the connector, then hands cleanup to a timer. Code
     * "A" shows Approved and any other code shows Declined. A card that is still inserted adds ",
     * Remove Card". Both notifications are sent before the timer starts, so the connector hears
     * that the transaction finished while the card may still be in the reader.
     */
    void approveTransactionMsr(CoreSaleResponse saleResponse) {
        String message = "";
        if (iSCardInserted()) {
            message = ", Remove Card";
        }
        if (saleResponse.getCode().equals("A"))
            showMessageForm("Approved" + message);
        else
            showMessageForm("Declined" + message);
        terminal.sendUserMessages(AUTHORIZATION_CONFIRMATION);
        terminal.sendTransactionFinished(saleResponse);
        // After 2.5 s a timer thread loops while a card is inserted. Once per second it sends
        // REMOVE_CARD and a beep. Exceptions inside the loop are swallowed, so the loop keeps
        // going until removal.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                while (iSCardInserted()) {
                    try {
                        terminal.sendUserMessages(REMOVE_CARD);
                        beepOnDemand("0", "1");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
                // With polling on, resetDevice(false, ...) goes straight to setTerminalToOffline,
                // which arms a new card read. Without polling, the main-screen path runs with a
                // zero delay. Both paths end offline.
                if (ingenico.isPollingEnabled())
                    resetDevice(false, false, 0);
                else
                    resetDevice(true, false, 0);
                cancel();
            }
        }, 2500);

    }

    /**
     * Builds the 33.04 authorization reply from the host's EMV tags. The values of tags 8A, 91, 72
     * and 71 are each concatenated in list order, so a repeated tag is joined into one value. All
     * other tags are ignored.
     */
    public void approveTransactionEmv(List<CoreEmvTag> emvTags, String code, boolean sale, CoreTransactionInputMethod inputMethod) {
        StringBuilder authString = new StringBuilder();
        StringBuilder issuerString = new StringBuilder();
        StringBuilder issuerScripts72 = new StringBuilder();
        StringBuilder issuerScripts71 = new StringBuilder();
        boolean tagResponse = false;
        for (CoreEmvTag tag : emvTags) {
            String value = tag.getValue();
            switch (tag.getHex()) {
                case "8A":
                    tagResponse = true;
                    authString.append(value);
                    break;
                case "91":
                    issuerString.append(value);
                    break;
                case "72":
                    issuerScripts72.append(value);
                    break;
                case "71":
                    issuerScripts71.append(value);
                    break;
            }
        }
        // When the host sent no 8A tag, the value comes from code. "A" gives "3030" and "D" gives
        // "3035". Any other code leaves 8A empty.
        if (!tagResponse) {
            if (code.equals("A"))
                authString.append("3030");
            else if (code.equals("D"))
                authString.append("3035");
        }
        // A tapped card never receives issuer authentication data or scripts, because the three
        // builders are emptied here.
        if (inputMethod != null && inputMethod.equals(CoreTransactionInputMethod.TAP)) {
            issuerString = new StringBuilder();
            issuerScripts72 = new StringBuilder();
            issuerScripts71 = new StringBuilder();
        }
        terminal.log(LOG + " authString " + authString + " issuerString " + issuerString + " issuerScripts72 " + issuerScripts72 + " issuerScripts71 " + issuerScripts71, LEVEL_INFO);
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_STATUS, "00");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0");
        Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8a, CoreUtil.hexStringToByteArray(authString.toString()));
        // An 8A value of "3535" also carries tag 0x1011 with "3035".
        if (authString.toString().equals("3535"))
            Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, CoreUtil.hexStringToByteArray("3035"));
        // Because && binds tighter than ||, this reads as: 8A equals "3030", and either the mode
        // is not LIVE or this is a refund (sale is false). In that case only tag 0x1011 "3030" is
        // added and the issuer tags are skipped. For example, an approved refund in LIVE mode
        // skips them, while an approved sale in LIVE mode sends them.
        if (authString.toString().equals("3030") && !terminal.getMode().equals(CoreMode.LIVE) ||
                (!sale && authString.toString().equals("3030"))) {
            Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, CoreUtil.hexStringToByteArray("3030"));
        } else {
            // An empty builder adds nothing, so tags 91, 72 and 71 appear only when the host sent
            // them and the card was not tapped.
            if (issuerString.toString() != null && issuerString.toString().length() != 0)
                Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x91, CoreUtil.hexStringToByteArray(issuerString.toString()));
            if (issuerScripts72 != null && issuerScripts72.length() != 0)
                Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x72, CoreUtil.hexStringToByteArray(issuerScripts72.toString()));
            if (issuerScripts71 != null && issuerScripts71.length() != 0)
                Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x71, CoreUtil.hexStringToByteArray(issuerScripts71.toString()));
        }
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
        terminal.log(LOG + "M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);
    }

    /**
     * Chooses the flow from the sale's EMV type and sets the confirm-amount configuration to
     * match, except when polling is on. Quick chip turns confirm-amount off. With delayed auth it
     * also replaces the sale's amount in place with the delayed-auth initial amount. Every other
     * EMV type gives STANDARD with confirm-amount on.
     */
    public Ingenico.TransactionFlow setTransactionFlowSettings(CoreSale coreSale) {
        terminal.log(LOG + "SetTransactionFlowSettings ", LEVEL_INFO);
        if (coreSale.getEmvType().equals(CoreEmvType.QUICK_CHIP)) {
            if (!ingenico.isPollingEnabled())
                enableConfirmAmount(false);
            if (ingenico.isDelayedAuthEnabled())
                coreSale.setAmount(ingenico.getDelayedAuthInitialAmount());
            return Ingenico.TransactionFlow.QUICK_CHIP;
        } else {
            if (!ingenico.isPollingEnabled())
                enableConfirmAmount(true);
            return Ingenico.TransactionFlow.STANDARD;
        }
    }

    /**
     * Returns the first entry in the directory listing whose name ends in upper-case ".OGZ". It
     * returns null when the path is not a directory, cannot be listed, or holds no match.
     * listFiles gives no ordering guarantee, so with several matching files any one of them may be
     * picked.
     */
    private File getDeviceOgzPath(File file) {
        File filePath = null;
        if (file.isDirectory()) {
            File[] allFiles = file.listFiles();
            File firmwareFile = null;
            if (allFiles != null) {
                for (File f : allFiles) {
                    if (f.getName().endsWith(".OGZ")) {
                        firmwareFile = f;
                        break;
                    }
                }
                filePath = firmwareFile;
            }
        }
        return filePath;
    }

    /**
     * Finds one firmware file and queues it for download. A null path searches
     * loadPackage/rba/<device name> relative to the working directory. A directory path is
     * searched the same way, and a file path is used as given. The chosen file must end in ".OGZ".
     * A rejected file or any exception reports FIRMWARE_FILE_NOT_VALID.
     */
    void loadFirmware(String absolutePath) {
        try {
            // The version is read only for the log line, yet every call still sends a 07 message
            // to fetch it.
            String rbaVersion = getRBAVersion();
            terminal.log(LOG + "loadFirmware " + rbaVersion, LEVEL_INFO);
            File file = null;
            if (absolutePath == null) {
                absolutePath = "loadPackage" + File.separator + "rba";
                String deviceType = getDeviceType();
                file = new File(absolutePath + File.separator + deviceType);
                file = getDeviceOgzPath(file);
            } else {
                file = new File(absolutePath);
                if (file.isDirectory()) {
                    file = getDeviceOgzPath(file);
                }
            }
            if (file == null || !file.getName().endsWith(".OGZ")) {
                terminal.log(LOG + " FIRMWARE_FILE_NOT_VALID ", LEVEL_ERROR);
                terminal.sendDeviceError(CoreDeviceError.FIRMWARE_FILE_NOT_VALID);
                return;
            }
            // Firmware is sent with unpack flag "0", fast-download "1" and no reboot afterwards.
            // The write runs later on a timer thread, so this method returns before anything is
            // transferred.
            fileWriteRequest("0", "1", new ArrayList<>(Arrays.asList(file)), false);

        } catch (Exception e) {
            terminal.log(LOG + "loadFirmware " + e.getMessage(), LEVEL_ERROR);
            terminal.sendDeviceError(CoreDeviceError.FIRMWARE_FILE_NOT_VALID);
        }
    }

    /**
     * Collects the files to load, checks every name, and queues them all as one download. The
     * files come from loadPackage/<directoryType>/<device name>, or from the given directory, or
     * the given single file. An empty set, any name with an unlisted extension, or an exception
     * aborts the whole batch and reports the error chosen by sendError.
     */
    void loadFile(String absolutePath, String directoryType) {
        try {
            terminal.log(LOG + "loadFile", LEVEL_INFO);
            List<File> allFiles = new ArrayList<>();
            if (absolutePath == null) {
                String deviceType = getDeviceType();
                File file = new File("loadPackage" + File.separator + directoryType + File.separator + deviceType);
                if (file.exists() && file.isDirectory())
                    allFiles = Arrays.asList(file.listFiles());

            } else {
                File file = new File(absolutePath);
                if (file.exists() && file.isDirectory()) {
                    allFiles = Arrays.asList(file.listFiles());
                } else if (file.exists()) {
                    allFiles.add(file);
                }
            }

            if (allFiles.isEmpty()) {
                terminal.log(LOG + " CONFIGURATION_FILE_NOT_VALID ", LEVEL_ERROR);
                sendError(directoryType);
                return;
            }

            for (File file : allFiles) {
                // Extensions are compared upper-cased, so "logo.jpg" passes. A subdirectory in the
                // listing fails the check unless its name ends in a listed extension, and that
                // failure stops the whole batch.
                if (file != null && !(file.getName().toUpperCase().endsWith(".XML") ||
                        file.getName().toUpperCase().endsWith(".PGZ") ||
                        file.getName().toUpperCase().endsWith(".PGN") ||
                        file.getName().toUpperCase().endsWith(".TXT") ||
                        file.getName().toUpperCase().endsWith(".K3Z") ||
                        file.getName().toUpperCase().endsWith(".JPG") ||
                        file.getName().toUpperCase().endsWith(".LGN") ||
                        file.getName().toUpperCase().endsWith(".DGN") ||
                        file.getName().toUpperCase().endsWith(".TGZ") ||
                        file.getName().toUpperCase().endsWith(".KGN") ||
                        file.getName().toUpperCase().endsWith(".RKI")
                )) {
                    terminal.log(LOG + " CONFIGURATION_FILE_NOT_VALID " + file.getName(), LEVEL_ERROR);
                    sendError(directoryType);
                    return;
                }
            }
            boolean restartDevice = true;
            // A single .K3Z file loads without a reboot. Every other batch reboots after the
            // download, including a batch of several .K3Z files.
            if (allFiles.size() == 1 && allFiles.get(0).getName().toUpperCase().endsWith(".K3Z"))
                restartDevice = false;
            // Unlike firmware, these files go out with unpack "1" and fast-download "0".
            fileWriteRequest("1", "0", allFiles, restartDevice);
        } catch (Exception e) {
            terminal.log(LOG + "loadFile " + e.getMessage(), LEVEL_ERROR);
            sendError(directoryType);
        }
    }


    /**
     * Maps directoryType to an error, ignoring case. "configuration" and "rki" each get their own
     * error, and every other value gets the asset error.
     */
    private void sendError(String directoryType) {
        if (directoryType.equalsIgnoreCase("configuration")) {
            terminal.sendDeviceError(CoreDeviceError.CONFIGURATION_FILE_NOT_VALID);
        } else if (directoryType.equalsIgnoreCase("rki")) {
            terminal.sendDeviceError(CoreDeviceError.RKI_FILE_NOT_VALID);
        } else {
            terminal.sendDeviceError(CoreDeviceError.ASSET_FILE_NOT_VALID);
        }
    }

    /**
     * Runs the download on a new timer thread 100 ms later, so the caller returns at once. One 62
     * message is sent per file, and each file's parameters are set again. result keeps the first
     * failure: success, failure, success ends as failure. An empty list leaves result null, which
     * reports the loading error.
     */
    private void fileWriteRequest(String downloadFile, String speed, List<File> filesToLoad, boolean restart) {
        terminal.log(LOG + "Sending File Write (62) Message", LEVEL_INFO);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                showMessageForm("Downloading. Please wait...");
                ERROR_ID result = null;
                for (File file : filesToLoad) {
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_ENCODING_FORMAT, "8");
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_UNPACK_FLAG, downloadFile);
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_FAST_DOWNLOAD, speed);
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_OS_FILE_NAME, file.getAbsolutePath());
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_FILE_NAME, file.getName());
                    RBA_API.SetParam(PARAMETER_ID.P62_REQ_LAST_MESSAGE_TIMEOUT_SEC, "240");
                    // The log level is raised to info around each write and set to trace
                    // afterwards, whatever level was in force before.
                    RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_INFO);
                    ERROR_ID fileResult = RBA_API.ProcessMessage(MESSAGE_ID.FILE_WRITE);
                    if (result == null || result == ERROR_ID.RESULT_SUCCESS)
                        result = fileResult;
                    RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_TRACE);
                }
                if (result == ERROR_ID.RESULT_SUCCESS) {
                    terminal.log(LOG + "Successfully loaded file = " + result, LEVEL_INFO);
                    showMessageForm("Finished");
                    terminal.sendUserMessages(CoreMessage.FILE_LOADED_SUCCESSFULLY);
                } else {
                    showMessageForm("Error occurred");
                    terminal.sendDeviceError(CoreDeviceError.ERROR_OCCURRED_DURING_LOADING);
                    terminal.log(LOG + "Failed to Send File Write (62) with Error = " + result, LEVEL_INFO);
                }
                // Five seconds after reporting the outcome, the terminal returns to idle through
                // resetDevice(false, ...). It then reboots if requested, whether or not the
                // download succeeded.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        resetDevice(false, false, 0);
                        if (restart)
                            manualReboot();
                    }
                }, 5000);
            }
        }, 100);
    }


    /**
     * Sends a 97 reboot and reports only whether that message was accepted. A true result does not
     * wait for the device to come back.
     */
    public Boolean manualReboot() {
        terminal.log(LOG + "manualReboot ", LEVEL_INFO);
        ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M97_REBOOT);
        if (result == ERROR_ID.RESULT_SUCCESS) {
            terminal.log(LOG + "Successfully Sent manualReboot ", LEVEL_INFO);
            return true;
        } else {
            terminal.log(LOG + "Failed to Send manualReboot ", LEVEL_INFO);
            return false;
        }
    }

    /**
     * Starts a timer that first runs after 30 s and then repeats every reconnectionInterval ms.
     * Each run counts one attempt and stops at once if the SDK already reports CONNECTED;
     * otherwise it calls Reconnect. A successful Reconnect also stops the timer. With
     * reconnectionAttempts at 3 and no success, runs one and two retry and run three sends
     * DEVICE_CONNECTION_ERROR and stops. A limit of zero or less gives the error on the first run.
     */
    void reconnect(int reconnectionAttempts, int reconnectionInterval) {
        terminal.log("Device not connected, will attempt to connect in 30 seconds", LEVEL_INFO);
        attempts = 0;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                attempts++;
                if (RBA_API.GetConnectionStatus().equals(RBA_API.ConnectionStatus.CONNECTED)) {
                    terminal.log("Already connected", LEVEL_INFO);
                    cancel();
                    return;
                }
                ERROR_ID result1 = RBA_API.Reconnect();
                terminal.log("Reconnecting...", LEVEL_INFO);
                terminal.sendUserMessages(CoreMessage.RECONNECTING);
                if (attempts >= reconnectionAttempts) {
                    terminal.sendDeviceError(DEVICE_CONNECTION_ERROR);
                    terminal.log("Reconnecting to the device failed", LEVEL_INFO);
                    cancel();
                    return;
                }
                if (result1 == ERROR_ID.RESULT_SUCCESS) {
                    terminal.log("Reconnecting: success", LEVEL_INFO);
                    cancel();
                } else {
                    terminal.log("Reconnecting: device not available", LEVEL_INFO);
                }
            }
        }, 30000, reconnectionInterval);
    }


    /**
     * Sends a fixed 33.04 authorization reply carrying no host data. Unless delayed auth is on,
     * the owner is then told to go online through sendQuickChipOnline, so that host request
     * follows the device reply.
     */
    public void doQuickChip() {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_STATUS, "00");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0");
        Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x8a, CoreUtil.hexStringToByteArray("5A33"));
        Result = RBA_API.AddTagParam(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE, 0x1011, CoreUtil.hexStringToByteArray("5A33"));
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
        terminal.log(LOG + "DoQuickChip M33_04_EMV_AUTHORIZATION_RESPONSE " + Result, LEVEL_INFO);
        if (!ingenico.isDelayedAuthEnabled())
            ingenico.sendQuickChipOnline();
    }


    /**
     * A sale sends type "01" and anything else sends "03". transactionInitiationOnDemand passes
     * false for refunds.
     */
    public void setTransactionType(boolean sale) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P14_REQ_TXN_TYPE, sale ? "01" : "03");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M14_SET_TXN_TYPE);
        terminal.log(LOG + "SetTransactionType M14_SET_TXN_TYPE. " + Result, LEVEL_INFO);
    }

    /**
     * A non-null sale replaces the amount argument with the addUpAllAmounts total, scaled by 100
     * and truncated, so a total of 12.34 becomes "1234". Values shorter than three digits are
     * left-padded: "5" becomes "005" and "42" becomes "042". Longer values go out unchanged.
     */
    public void setAmount(CoreSale coreSale, String amount) {
        if (coreSale != null) {
            amount = new BigDecimal(addUpAllAmounts(coreSale, terminal.getCurrency())).multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
        }
        if (amount.length() == 1) {
            amount = "00" + amount;
        } else if (amount.length() == 2) {
            amount = "0" + amount;
        }
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
        terminal.log(LOG + " SetAmount M13_AMOUNT " + Result, LEVEL_INFO);
    }

    /**
     * Derives the amount the same way as setAmount, but without padding. The payment type is "I"
     * only when variable 000404 reads exactly "I". A null or any other value sends "B".
     */
    public void selectPaymentType(CoreSale coreSale, String amount) {
        if (coreSale != null) {
            amount = new BigDecimal(addUpAllAmounts(coreSale, terminal.getCurrency())).multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
        }
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P04_REQ_FORCE_PAYMENT_TYPE, "0");
        String paymentType = getVariable_29("000404");
        Result = RBA_API.SetParam(PARAMETER_ID.P04_REQ_PAYMENT_TYPE, paymentType != null && paymentType.equals("I") ? paymentType : "B");
        Result = RBA_API.SetParam(PARAMETER_ID.P04_REQ_AMOUNT, amount);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M04_SET_PAYMENT_TYPE);
        terminal.log(LOG + " SelectPaymentType M04_SET_PAYMENT_TYPE " + Result, LEVEL_INFO);
    }

    /**
     * Replies to a 19 BIN lookup with payment type "9" and echoes back the caller's counter and
     * account number.
     */
    public void paymentTypeBinLookup(String counter, String accountNumber) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P19_RES_PAYMENT_TYPE_SELECTED, "9");
        Result = RBA_API.SetParam(PARAMETER_ID.P19_RES_COUNTER, counter);
        Result = RBA_API.SetParam(PARAMETER_ID.P19_RES_ACCOUNT_NUMBER, accountNumber);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M19_BIN_LOOKUP);
        terminal.log(LOG + " PaymentTypeBinLookup M19_BIN_LOOKUP " + Result, LEVEL_INFO);
    }

    /**
     * Every call sends its own 08 health request. supportsSignature, getTerminalType,
     * deviceTypeRequest, loadFile, loadFirmware and setConfiguration each make their own round
     * trip through it.
     */
    public String getDeviceType() {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M08_HEALTH_STAT);
        terminal.log(LOG + " GetDeviceType M08_HEALTH_STAT " + Result, LEVEL_INFO);
        return RBA_API.GetParam(PARAMETER_ID.P08_RES_DEVICE_NAME);
    }

    /**
     * Sends a 07 unit-data message and returns the application version from the reply.
     */
    public String getRBAVersion() {
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M07_UNIT_DATA);
        terminal.log(LOG + " getRBAVersion M07_UNIT_DATA " + Result, LEVEL_INFO);
        return RBA_API.GetParam(PARAMETER_ID.P07_RES_APPLICATION_VERSION);
    }

    /**
     * Sends the sale type, then the amount from the sale, then the card read. Unlike
     * transactionInitiationOnDemand, it sends no 33.00 initiation.
     */
    void onDemandTransaction(CoreSale coreSale) {
        setTransactionType(true);
        setAmount(coreSale, "");
        cardReadRequest();
    }

    /**
     * Puts the terminal offline and, when polling is on, arms it for the next card straight away.
     * That path blocks the calling thread for 1.5 s. It then sends the polling initial amount
     * scaled by 100 (2.5 gives "250", without setAmount's padding), marks the owner
     * IN_TRANSACTION, and issues a card read.
     */
    private void setTerminalToOffline(boolean pollingEnabled) {
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
        terminal.log(LOG + " SetTerminalToOffline M00_OFFLINE " + Result, LEVEL_INFO);
        if (pollingEnabled) {
            if (ingenico.isDelayedAuthEnabled())
                enableConfirmAmount(false);
            // Re-applies the stored input method and sends the user prompt, but does not
            // reconfigure the device.
            setSupportedInputMethods(getInputMethod(), true, false);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            String amount = ingenico.getPollingInitialAmount().multiply(BigDecimal.TEN.pow(2)).toBigInteger().toString();
            Result = RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
            Result = RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
            ingenico.setTransactionState(Plugin.TransactionState.IN_TRANSACTION);
            cardReadRequest();
            terminal.log(LOG + " SetTerminalToOffline polling enabled M13_AMOUNT " + Result, LEVEL_INFO);
        }
    }

    /**
     * Upper-cases the reported name so the prefix tests match whatever case the device uses.
     */
    public boolean supportsSignature() {
        String deviceType = getDeviceType().toUpperCase();
        // if it is iSC250 Series (includes iSC250) or if it is iSC350 Series (includes iSC350) or if it is an iSC480 Series
        return deviceType.startsWith("ISC250") || deviceType.startsWith("ISC350") || deviceType.startsWith("ISC480");
    }

    /**
     * Only a name starting with IUC285 counts as unattended. Any other name, including an empty
     * one, counts as attended.
     */
    public TerminalCategory getTerminalType() {
        String deviceType = getDeviceType().toUpperCase();
        if (deviceType.startsWith("IUC285"))
            return TerminalCategory.UNATTENDED_TERMINAL;
        else
            return TerminalCategory.ATTENDED_TERMINAL;
    }

    /**
     * Applies the same prefix test as getTerminalType and returns one of two fixed identifiers.
     */
    public String deviceTypeRequest() {
        String deviceType = getDeviceType().toUpperCase();
        if (deviceType.startsWith("IUC285"))
            return "INGENICO_RBA_UNATTENDED";
        else
            return "INGENICO_IPP350";
    }

    /**
     * Four swipe, insert and tap combinations are always listed. The three keyed combinations are
     * added only for attended terminals. The contactless flag is read without sending a new
     * request and is only logged, so it does not change the list.
     */
    public ArrayList<CoreTransactionInputMethod> getSupportedInputMethods() {
        String supported = RBA_API.GetParam(PARAMETER_ID.P07_RES_CLESS_INTERFACE_IS_SUPPORTED);
        terminal.log(LOG + " Is supported: " + supported, LEVEL_INFO);
        ArrayList<CoreTransactionInputMethod> inputMethods = new ArrayList<>();
        inputMethods.add(CoreTransactionInputMethod.SWIPE);
        inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
        inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        inputMethods.add(CoreTransactionInputMethod.TAP);
        TerminalCategory terminalType = getTerminalType();
        if (terminalType.equals(ATTENDED_TERMINAL)) {
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_KEYED);
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_KEYED);
            inputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED);
        }
        return inputMethods;
    }

    /**
     * Collects identity and feature flags as strings. Each feature flag compares a configuration
     * value or variable with a fixed expected value. An exception stops collection and returns
     * only the keys already filled, so callers may get a partial map.
     */
    HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();
        try {
            deviceInfo.put("deviceType", getDeviceType());
            ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");
            Result = RBA_API.ProcessMessage(MESSAGE_ID.M08_HEALTH_STAT);
            deviceInfo.put("hardwareSerialNumber", RBA_API.GetParam(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER));
            deviceInfo.put("serialNumber", RBA_API.GetParam(PARAMETER_ID.P08_RES_SERIAL_NUMBER));
            deviceInfo.put("rbaVersion", RBA_API.GetParam(PARAMETER_ID.P08_RES_APP_VERSION));
            deviceInfo.put("tapEnabled", readConfiguration("0008", "0001").equals("9") ? "true" : "false");
            deviceInfo.put("emvEnabled", readConfiguration("0019", "0001").equals("1") ? "true" : "false");
            deviceInfo.put("dukptEncryptionEnabled", readConfiguration("0091", "0001").equals("11") ? "true" : "false");
            String index = getVariable_29("000810");
            // slot4KeyPresent is a substring test on the data of variable 000810.
            deviceInfo.put("slot4KeyPresent", index.contains("KSN_4") ? "true" : "false");
            deviceInfo.put("prompt300Valid", readCustomPrompt());
            deviceInfo.put("tipsFormValid", isTipsFormAvailable());
        } catch (Exception e) {
            terminal.log(e.getMessage(), LEVEL_ERROR);
        }
        return deviceInfo;
    }

    /**
     * Asks the device to find /HOST/tips.K3Z, and a result of "0" gives "true". A null result
     * throws inside the try and falls through to "false".
     */
    private String isTipsFormAvailable() {
        RBA_API.SetParam(PARAMETER_ID.P63_REQ_FILE_NAME, "/HOST/tips.K3Z");
        RBA_API.ProcessMessage(MESSAGE_ID.M63_FIND_FILE);
        try {
            String data = RBA_API.GetParam(PARAMETER_ID.P63_RES_RESULT);
            terminal.log("isTipsFormAvailable data: " + data, LEVEL_INFO);
            return data.equals("0") ? "true" : "false";
        } catch (Exception e) {
        }
        return "false";
    }

    /**
     * Retrieves CUSTPROMPT.XML and gives "true" when its data contains the exact, case-sensitive
     * text "Please enter tip". getDeviceInfo stores this under prompt300Valid, the same prompt
     * index that doCustomTip uses.
     */
    private String readCustomPrompt() {
        RBA_API.SetParam(PARAMETER_ID.P65_REQ_RECORD_TYPE, "1");
        RBA_API.SetParam(PARAMETER_ID.P65_REQ_DATA_TYPE, "0");
        RBA_API.SetParam(PARAMETER_ID.P65_REQ_FILE_NAME, "/F_SECURITY_APP/CUSTPROMPT.XML");
        RBA_API.ProcessMessage(MESSAGE_ID.M65_RETRIVE_FILE);
        try {
            String data = RBA_API.GetParam(PARAMETER_ID.P65_RES_DATA);
            terminal.log("readCustomPrompt data: " + data, LEVEL_INFO);
            return data.contains("Please enter tip") ? "true" : "false";
        } catch (Exception e) {
        }
        return "false";
    }

    /**
     * Writes only when the stored value differs. This avoids a write, and the offline message that
     * comes before it, when the setting already matches.
     */
    private void toggleEMVMode(boolean isEnabled) {
        String value = isEnabled ? "1" : "0";
        if (!readConfiguration("0019", "0001").equals(value))
            writeConfiguration("0019", "0001", value);
    }

    /**
     * Gives two indexes of group 0008 the same value. Each index is read and written on its own.
     */
    private void toggleCtlessMode(boolean isEnabled) {
        String value = isEnabled ? "9" : "0";
        if (!readConfiguration("0008", "0001").equals(value))
            writeConfiguration("0008", "0001", value);
        if (!readConfiguration("0008", "0003").equals(value))
            writeConfiguration("0008", "0003", value);
    }

    /**
     * Applies the same read-compare-write pattern to a single index of group 0007.
     */
    private void toggleManualEntryMode(boolean isEnabled) {
        String value = isEnabled ? "1" : "0";
        if (!readConfiguration("0007", "0029").equals(value))
            writeConfiguration("0007", "0029", value);
    }

    /**
     * Checks the method against getSupportedInputMethods. When configureDevice is set, it aligns
     * the EMV, contactless, manual-entry and confirm-amount settings with the method. When
     * sendBackMessage is set, it tells the user which card action to take. An unlisted method
     * returns false with CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED; otherwise it returns true.
     * With configureDevice false, nothing is written and the only device traffic is the 08 query
     * made during the check.
     */
    public boolean setSupportedInputMethods(CoreTransactionInputMethod inputMethod, boolean sendBackMessage, boolean configureDevice) {
        setInputMethod(inputMethod);
        ArrayList<CoreTransactionInputMethod> supportedInputMethods = getSupportedInputMethods();
        if (!supportedInputMethods.contains(inputMethod)) {
            terminal.sendDeviceError(CORE_TRANSACTION_INPUT_METHOD_NOT_SUPPORTED);
            return false;
        }
        switch (inputMethod) {
            // Every tap variant enables contactless and EMV, and manual entry is turned on only
            // for the keyed variant. Confirm-amount is enabled only when delayed auth is off;
            // otherwise it is left as it was.
            case TAP:
            case SWIPE_OR_INSERT_OR_TAP_OR_KEYED:
            case SWIPE_OR_INSERT_OR_TAP:
                if (configureDevice) {
                    toggleCtlessMode(true);
                    toggleEMVMode(true);
                    if (inputMethod == CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP_OR_KEYED)
                        toggleManualEntryMode(true);
                    else
                        toggleManualEntryMode(false);
                    if (!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods SWIPE_OR_INSERT_OR_TAP", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(INSERT_OR_SWIPE_OR_TAP_CARD);
                break;
            case SWIPE_OR_INSERT:
                if (configureDevice) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);
                    if (!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods INSERT_OR_SWIPE", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(INSERT_OR_SWIPE);
                break;
            // Swipe turns every optional reader off and always disables confirm-amount, even
            // without delayed auth.
            case SWIPE:
                if (configureDevice) {
                    toggleEMVMode(false);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods SWIPE", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(CARD_SWIPE);
                break;
            case INSERT:
                if (configureDevice) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(false);
                    if (!ingenico.isDelayedAuthEnabled())
                        enableConfirmAmount(true);
                }
                terminal.log("SetSupportedInputMethods INSERT", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(CARD_INSERT);
                break;
            // Both keyed variants without tap enable manual entry, disable confirm-amount and send
            // CARD_SWIPE as the user prompt.
            case SWIPE_OR_KEYED:
                if (configureDevice) {
                    toggleEMVMode(false);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(true);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods MANUAL_PAN_ENTRY", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(CARD_SWIPE);
                break;
            case SWIPE_OR_INSERT_OR_KEYED:
                if (configureDevice) {
                    toggleEMVMode(true);
                    toggleCtlessMode(false);
                    toggleManualEntryMode(true);
                    enableConfirmAmount(false);
                }
                terminal.log("SetSupportedInputMethods MANUAL_PAN_ENTRY", LEVEL_INFO);
                if (sendBackMessage)
                    terminal.sendUserMessages(CARD_SWIPE);
                break;
        }
        return true;
    }

    /**
     * Every write sends an 00 offline message first and then the 60 write. The result is logged
     * but not returned, so callers cannot detect a failed write.
     */
    public void writeConfiguration(String Group, String Index, String data) {
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
        Result = RBA_API.SetParam(PARAMETER_ID.P60_REQ_GROUP_NUM, Group);
        Result = RBA_API.SetParam(PARAMETER_ID.P60_REQ_INDEX_NUM, Index);
        Result = RBA_API.SetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, data);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M60_CONFIGURATION_WRITE);
        terminal.log(LOG + " writeConfiguration M60_CONFIGURATION_WRITE " + Result
                + " Group#: " + Group + ", Index#: " + Index + ", Data: " + data, LEVEL_INFO);
    }

    /**
     * Sends a 61 read and returns the data field. Group and Index are overwritten with the values
     * echoed in the reply, and only the log line uses them.
     */
    public String readConfiguration(String Group, String Index) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, Group);
        Result = RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, Index);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M61_CONFIGURATION_READ);

        Group = RBA_API.GetParam(PARAMETER_ID.P61_RES_GROUP_NUM);
        Index = RBA_API.GetParam(PARAMETER_ID.P61_RES_INDEX_NUM);
        String Data = RBA_API.GetParam(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER);
        terminal.log(LOG + " readConfiguration Group#: " + Group
                + ", Index#: " + Index + ", Data: " + Data, LEVEL_INFO);
        return Data;
    }

    /**
     * Makes sure two configuration records hold one of two fixed strings. For each record, the
     * enabled and disabled strings differ in a single field. The stored value is upper-cased and
     * compared with exact spacing, so any spacing difference on the device triggers a rewrite.
     */
    public void enableConfirmAmount(boolean enable) {
        if (enable) {
            if (!readConfiguration("0011", "0002").toUpperCase().equals(
                    "1 0 4  0   0     0 1 1 1 1      0 131 0 1 0 D 1 1 C8E 1"))
                writeConfiguration("0011", "0002", "1 0 4  0   0     0 1 1 1 1      0 131 0 1 0 D 1 1 C8E 1");
            if (!readConfiguration("0011", "0009").toUpperCase().equals(
                    "1 0 4  0   0     0 1 1 1 0      0   0 0 1 0 D 1 1 C02 1"))
                writeConfiguration("0011", "0009", "1 0 4  0   0     0 1 1 1 0      0   0 0 1 0 D 1 1 C02 1");
        } else {
            if (!readConfiguration("0011", "0002").toUpperCase().equals(
                    "1 0 4  0   0     0 1 1 0 1      0 131 0 1 0 D 1 1 C8E 1"))
                writeConfiguration("0011", "0002", "1 0 4  0   0     0 1 1 0 1      0 131 0 1 0 D 1 1 C8E 1");
            if (!readConfiguration("0011", "0009").toUpperCase().equals(
                    "1 0 4  0   0     0 1 1 0 0      0   0 0 1 0 D 1 1 C02 1"))
                writeConfiguration("0011", "0009", "1 0 4  0   0     0 1 1 0 0      0   0 0 1 0 D 1 1 C02 1");
        }
    }

    /**
     * Brings a fixed set of configuration values into line, writing only those that differ, then
     * syncs the device date through setInitialDate. Group 0019 index 0003 depends on the device:
     * names starting with IUC285 get "1" and all others get "2". This also sets 0019/0001 to "1",
     * the value toggleEMVMode(true) writes, whatever input method was configured before.
     */
    public void setConfiguration() {

        if (!readConfiguration("0005", "0002").equals("2"))
            writeConfiguration("0005", "0002", "2");
        if (!readConfiguration("0099", "0001").equals("1"))
            writeConfiguration("0099", "0001", "1");
        if (!readConfiguration("0007", "0022").equals("1"))
            writeConfiguration("0007", "0022", "1");
        if (!readConfiguration("0007", "0023").equals("2"))
            writeConfiguration("0007", "0023", "2");
        if (!readConfiguration("0019", "0001").equals("1"))
            writeConfiguration("0019", "0001", "1");
        if (!readConfiguration("0019", "0002").equals("1"))
            writeConfiguration("0019", "0002", "1");
        if (!readConfiguration("0007", "0003").equals("1"))
            writeConfiguration("0007", "0003", "1");
        if (!readConfiguration("0007", "0002").equals("1"))
            writeConfiguration("0007", "0002", "1");
        if (!readConfiguration("0013", "0014").equals("1"))
            writeConfiguration("0013", "0014", "1");
        if (!readConfiguration("0007", "0028").equals("1"))
            writeConfiguration("0007", "0028", "1");
        if (getDeviceType().toUpperCase().startsWith("IUC285")) {
            if (!readConfiguration("0019", "0003").equals("1"))
                writeConfiguration("0019", "0003", "1");
        } else {
            if (!readConfiguration("0019", "0003").equals("2"))
                writeConfiguration("0019", "0003", "2");
        }
        if (!readConfiguration("0022", "0001").equals("1"))
            writeConfiguration("0022", "0001", "1");
        if (!readConfiguration("0022", "0002").equals("1"))
            writeConfiguration("0022", "0002", "1");
        if (!readConfiguration("0022", "0003").equals("0"))
            writeConfiguration("0022", "0003", "0");
        if (!readConfiguration("0022", "0004").equals("0"))
            writeConfiguration("0022", "0004", "0");
        if (!readConfiguration("0022", "0005").equals("0"))
            writeConfiguration("0022", "0005", "0");
        if (!readConfiguration("0022", "0006").equals("0"))
            writeConfiguration("0022", "0006", "0");
        if (!readConfiguration("0022", "0007").equals("0"))
            writeConfiguration("0022", "0007", "0");
        if (!readConfiguration("0022", "0008").equals("0"))
            writeConfiguration("0022", "0008", "0");
        setInitialDate();
    }

    /**
     * A stored value of exactly "11" means DUKPT, and any other value means ONGUARD. getDeviceInfo
     * uses the same test for dukptEncryptionEnabled.
     */
    public IngenicoEncryptionType GetEncryptionType() {

        String encryptionType = readConfiguration("0091", "0001");
        if (encryptionType.equals("11"))
            return IngenicoEncryptionType.DUKPT;
        return IngenicoEncryptionType.ONGUARD;
    }

    /**
     * Sends a 29 get-variable message. The status and echoed id are fetched but discarded, so a
     * failed read shows only in the returned data.
     */
    public String getVariable_29(String varID) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, varID);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
        RBA_API.GetParam(PARAMETER_ID.P29_RES_STATUS);
        RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_ID);
        String value = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
        terminal.log(LOG + " GetVariable_29 value#: " + value, LEVEL_INFO);
        return value;
    }

    /**
     * Writes four fixed values to variable 000202 in turn. Exceptions are swallowed, so this
     * fallback never throws.
     */
    private void setDefaultDates() {
        try {
            setVariable_28("000202", "020816");
            setVariable_28("000202", "010717");
            setVariable_28("000202", "010618");
            setVariable_28("000202", "010419");
        } catch (Exception e) {
        }
    }

    /**
     * Parses the date as MMddyy, adds 11 months and formats it back, so "020816" becomes "010817".
     * An unparsable string is returned unchanged.
     */
    private String incrementDate(String date) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy");
            Date dateAsObj = dateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateAsObj);
            cal.add(Calendar.MONTH, 11);
            Date dateAfterMonths = cal.getTime();
            return dateFormat.format(dateAfterMonths);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Steps variable 000202 forward from its stored date towards today, then writes today's date.
     * It makes one incrementDate write per year of difference and re-reads the variable after each
     * write. A null stored value counts as "020816", so with a current year of 19 three steps run.
     * A stored year at or after the current one skips the loop. A final status of "3" or any
     * exception falls back to setDefaultDates, and the exception path skips setCurrentDate.
     */
    void setInitialDate() {
        try {
            String date = getVariable_29("000202");
            String currentDate = new SimpleDateFormat("MMddyy").format(new Date());
            if (date != null && currentDate.equals(date))
                return;
            if (date == null)
                date = "020816";
            int terminalYearNum = Integer.parseInt((date.substring(date.length() - 2)));
            int currentYearNum = Integer.parseInt(currentDate.substring(currentDate.length() - 2));
            int difference = currentYearNum - terminalYearNum;
            String status = "";
            for (int i = 1; i <= difference; i++) {
                status = setVariable_28("000202", incrementDate(date));
                date = getVariable_29("000202");
            }
            if (status.equals("3"))
                setDefaultDates();
            setCurrentDate();
        } catch (Exception e) {
            setDefaultDates();
        }
    }

    /**
     * Writes today's MMddyy date only when the stored value differs. Errors are swallowed.
     */
    void setCurrentDate() {
        try {
            String date = getVariable_29("000202");
            String currentDate = new SimpleDateFormat("MMddyy").format(new Date());
            if (date != null && currentDate.equals(date))
                return;
            setVariable_28("000202", currentDate);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a 28 set-variable message with response type "1" and returns the device's status
     * string, which setInitialDate checks.
     */
    String setVariable_28(String varID, String varData) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P28_REQ_RESPONSE_TYPE, "1");
        Result = RBA_API.SetParam(PARAMETER_ID.P28_REQ_VARIABLE_ID, varID);
        Result = RBA_API.SetParam(PARAMETER_ID.P28_REQ_VARIABLE_DATA, varData);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M28_SET_VARIABLE);
        String status = RBA_API.GetParam(PARAMETER_ID.P28_RES_STATUS);
        terminal.log(LOG + " setVariable_28 " + status, LEVEL_INFO);
        return status;
    }

    /**
     * Sends the same 08 request as getDeviceType and returns the manufacturing serial number
     * field.
     */
    public String getSerialNumber() {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P08_REQ_REQUEST_TYPE, "0");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M08_HEALTH_STAT);
        terminal.log(LOG + " GetSerialNumber M08_HEALTH_STAT: " + Result, LEVEL_INFO);
        return RBA_API.GetParam(PARAMETER_ID.P08_RES_MANUFACTURING_SERIAL_NUMBER);
    }

    /**
     * Shows text on line one of MSG.K3Z with no buttons. This is the form used for download
     * progress and approval results.
     */
    public void showMessageForm(String message) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "MSG.K3Z");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, message);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        terminal.log(LOG + " ShowMessageForm M24_FORM_ENTRY: " + Result, LEVEL_INFO);
    }

    /**
     * Shows the message on amtv.K3Z. When the application version reads "2302", it waits 1 s and
     * re-sends the 24 message naming only the form. Every call sends a 07 message for that version
     * check.
     */
    public void displayAmountConfirmationForm(String message) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "amtv.K3Z");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TYPE_OF_ELEMENT, "T");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
        Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, message);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        terminal.log(LOG + " DisplayAmountConfirmationForm M24_FORM_ENTRY: " + Result, LEVEL_INFO);
        if (getRBAVersion().equals("2302")) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Result = RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "amtv.K3Z");
            Result = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
        }
    }

    /**
     * Blocks the calling thread, checking the card status every 500 ms until no card is reported
     * inserted. With polling on, timeout is not used. Otherwise mainScreen waits timeout ms first.
     */
    private void mainScreenAfterCardRemoved(int timeout) {
        while (iSCardInserted()) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        if (ingenico.isPollingEnabled())
            setTerminalToOffline(true);
        else
            mainScreen(timeout);
    }

    /**
     * Blocks for timeout ms, then goes offline. The polling flag decides whether a new card read
     * is armed.
     */
    private void mainScreen(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }
        terminal.log(LOG + " MainScreen M00_OFFLINE: ", LEVEL_INFO);
        setTerminalToOffline(ingenico.isPollingEnabled());
    }

    /**
     * Sends a 10 hard reset and only logs the result.
     */
    public void reset() {
        ERROR_ID Result = RBA_API.ProcessMessage(MESSAGE_ID.M10_HARD_RESET);
        terminal.log(LOG + " Reset M10_HARD_RESET: " + Result, LEVEL_INFO);
    }

    /**
     * Builds tag, hex length and value, and puts the new element in front of tlvString, so
     * repeated calls produce elements in reverse call order. length is the caller's byte count and
     * is not checked against value. For example, tag "9F02" with length 6 gives "9F0206" followed
     * by value. Length 200 gives lower-case hex "c8" with the prefix, so tag, then "81c8", then
     * value.
     */
    public String appendTLV(String tlvString, String tag, int length, String value) {
        StringBuilder tlvElement = new StringBuilder(Integer.toHexString(length));
        if (tlvElement.length() < 2)
            tlvElement.insert(0, '0');
        // lengths of 128 and above use the long form "81" prefix
        if (length >= 128) {
            tlvElement.insert(0, '1');
            tlvElement.insert(0, '8');
        }
        tlvElement.insert(0, tag);
        tlvElement.append(value);
        tlvElement.append(tlvString);
        return tlvElement.toString();
    }

    /**
     * Tries four public hosts on port 80 in turn and stops at the first one that connects. The
     * result is logged through AdminLogger, not through the terminal connector. An IOException
     * from any probe ends the check with false.
     */
    public boolean checkForInternetConnection() {
        try {
            boolean isInternetAvailable = isHostAvailable("google.com") ||
                    isHostAvailable("amazon.com") || isHostAvailable("facebook.com") || isHostAvailable("apple.com");
            AdminLogger.getInstance().log("Is internet available  " + isInternetAvailable, LEVEL_INFO);
            return isInternetAvailable;
        } catch (IOException e) {
            AdminLogger.getInstance().log("Is internet available  " + false, LEVEL_ERROR);
        }
        return false;
    }

    /**
     * Opens a TCP connection with a 3 s timeout and closes it at once through try-with-resources.
     * An unknown host returns false. Timeouts and refused connections are thrown to the caller.
     */
    public static boolean isHostAvailable(String hostName) throws IOException {
        try (Socket socket = new Socket()) {
            int port = 80;
            InetSocketAddress socketAddress = new InetSocketAddress(hostName, port);
            socket.connect(socketAddress, 3000);

            return true;
        } catch (UnknownHostException unknownHost) {
            return false;
        }
    }

    /**
     * Gives true only when the SDK reports CONNECTED. Any other status is logged and gives false.
     */
    public boolean getConnectionStatus() {
        if (RBA_API.GetConnectionStatus() != RBA_API.ConnectionStatus.CONNECTED) {
            AdminLogger.getInstance().log("*** Device is Not Connected ***", LEVEL_INFO);
            return false;
        }
        return true;
    }

    /**
     * Passes tone and time to the 51 beep message as given. approveTransactionMsr uses "0" and
     * "1".
     */
    void beepOnDemand(String tone, String time) {
        ERROR_ID Result = RBA_API.SetParam(PARAMETER_ID.P51_REQ_TONE, tone);
        Result = RBA_API.SetParam(PARAMETER_ID.P51_REQ_TIME, time);
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M51_BEEP);
        terminal.log(LOG + " beepOnDemand M51_BEEP " + Result, LEVEL_INFO);
    }

    /**
     * Writes the level only when it differs from the stored one.
     */
    void setBeepVolume(String level) {
        if (!readConfiguration("0007", "0014").equals(level))
            writeConfiguration("0007", "0014", level);
    }

    /**
     * Clears every staged SDK parameter before sending 33.01. Calling it between another request's
     * SetParam calls and its ProcessMessage would drop that request's parameters. Returns the
     * chip-card field of the reply.
     */
    private String getCardStatus() {
        ERROR_ID Result = RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
        Result = RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_STATUS, "00");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_EMVH_CURRENT_PACKET_NBR, "0");
        Result = RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_EMVH_PACKET_TYPE, "0");
        Result = RBA_API.ProcessMessage(MESSAGE_ID.M33_01_EMV_STATUS);
        String cardStatus = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F1_CHIP_CARD);
        return cardStatus;
    }

    public boolean iSCardRemoved() {
        return getCardStatus().toUpperCase().equals("R");
    }

    public boolean iSCardInserted() {
        return getCardStatus().toUpperCase().equals("I");
    }

    /**
     * Every path ends in setTerminalToOffline. waitForCardRemoval takes priority and blocks until
     * the card is removed. showMainScreen alone sleeps timeout ms first. With both false, the
     * terminal goes offline at once and timeout is ignored.
     */
    void resetDevice(boolean showMainScreen, boolean waitForCardRemoval, int timeout) {
        if (showMainScreen || waitForCardRemoval) {
            if (waitForCardRemoval) {
                mainScreenAfterCardRemoved(timeout);
            } else
                mainScreen(timeout);
        } else
            setTerminalToOffline(ingenico.isPollingEnabled());
    }

    /**
     * Gives true only for a CoreSaleEmv in the STANDARD flow. A quick-chip EMV sale or a sale that
     * is not EMV gives false.
     */
    boolean isEmvStandardTransaction(CoreSale coreSale, Ingenico.TransactionFlow transactionFlow) {
        return coreSale instanceof CoreSaleEmv && transactionFlow == Ingenico.TransactionFlow.STANDARD;
    }

    /**
     * Gives true for an EMV sale whose input method is TAP. A null method gives false.
     */
    boolean isEmvContactlessTransaction(CoreSale coreSale) {
        if (coreSale instanceof CoreSaleEmv && coreSale.getTransactionInputMethod() != null &&
                coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP)) {
            return true;
        }
        return false;
    }

    /**
     * Prompts card removal only for a standard-flow EMV sale entered by INSERT. Tapped, swiped and
     * quick-chip sales send nothing.
     */
    void sendRemoveCard(CoreSale coreSale, Ingenico.TransactionFlow transactionFlow) {
        if (transactionFlow == Ingenico.TransactionFlow.STANDARD && coreSale instanceof CoreSaleEmv &&
                coreSale.getTransactionInputMethod() != null &&
                coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.INSERT)) {
            terminal.sendUserMessages(REMOVE_CARD);
        }
    }
}
