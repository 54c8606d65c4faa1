/*
 * Turns one queued Event into a gateway call and a reply event. dispatchEvent logs the type and
 * reads the CoreTerminal and the typed inputs from the event data by string key. It then picks the
 * branch for the type, calls the matching RestConnector method and relays the result through
 * terminalBase under a result event type. An offline sale is not sent; it is timestamped and
 * relayed as OFFLINE_TRANSACTION. Any exception becomes an error event: a CoreException supplies
 * its own event type, and anything else is relayed as ERROR_SETTINGS with ERROR_UNKNOWN. Types
 * with no branch are only logged.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

final class TransactionEventHandler extends EventDispatchBase {

    /**
     * Receives every result and error this handler relays; it is set once by the constructor.
     */
    private TerminalBase terminalBase;
    private static String logTag = "RestConnectorListener: ";

    TransactionEventHandler(TerminalBase terminalBase){
        this.terminalBase = terminalBase;
    }

    @Override
    final void dispatchEvent(Event event) {
        // Logged before any map reads, so even an event that later fails shows up with its type.
        AdminLogger.getInstance().log(logTag + event.getEnumType().name(), LogLevel.LEVEL_INFO);

        // Read for every type. A missing entry leaves it null, and the SALE branch then throws
        // NullPointerException at getOfflineMode, which the catch reports as ERROR_SETTINGS.
        CoreTerminal coreTerminal = (CoreTerminal) event.getEventData().get("coreTerminal");
        try {
            if (event.getEnumType().equals(EventTypeEnum.SALE)) {
                CoreSale sale = (CoreSale) event.getEventData().get("coreSale");
                if (coreTerminal.getOfflineMode()) {
                    // Offline, track sales and EMV quick chip sales pass, and the inner check also
                    // lets EMV sales with TAP input pass. A keyed sale fails both tests and gets
                    // ERROR_SALE with TERMINAL_OFFLINE_INPUT_METHOD_NOT_SUPPORTED, and nothing is
                    // stored.
                    if (!(sale instanceof CoreSaleTrack || (sale instanceof CoreSaleEmv && sale.getEmvType().equals(CoreEmvType.QUICK_CHIP)))) {
                        if (!(sale instanceof CoreSaleEmv && sale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {
                            HashMap<String, Object> eventData = new HashMap<>();
                            eventData.put("error", CoreError.TERMINAL_OFFLINE_INPUT_METHOD_NOT_SUPPORTED);
                            eventData.put("message", "Terminal offline. Input method not supported.");
                            terminalBase.relayEvent(EventTypeEnum.ERROR_SALE, eventData);
                            return;
                        }
                    }
                    if (sale.getSignature() != null) {
                        sale.getSignature().signatureText();
                    }
                    // Stamps the sale with local time in the default time zone, to the second and
                    // with no zone suffix.
                    String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
                    SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN);
                    Date date = new Date();
                    sale.setDateTime(dateFormat.format(date));

                    HashMap<String, Object> eventData = new HashMap<>();
                    // The sale travels with its terminal, so whatever handles OFFLINE_TRANSACTION
                    // has both.
                    eventData.put("offlineRequest", sale);
                    eventData.put("coreTerminal", coreTerminal);
                    terminalBase.relayEvent(EventTypeEnum.OFFLINE_TRANSACTION, eventData);
                } else {
                    // Online, the sale is sent first; if sending throws, both relays below are
                    // skipped.
                    CoreSaleResponse response = RestConnector.sendSale(sale, coreTerminal);
                    // A keyed sale without encrypted data finishes at once with
                    // TRANSACTION_FINISHED; every other sale goes on as SALE_RETRIEVED together
                    // with its terminal.
                    if (sale instanceof CoreSaleKeyed && ((CoreSaleKeyed) sale).getEncryptedData() == null) {
                        terminalBase.relayEventValue(EventTypeEnum.TRANSACTION_FINISHED, "response", response);
                        return;
                    }
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("response", response);
                    eventData.put("coreTerminal", event.getEventData().get("coreTerminal"));
                    terminalBase.relayEvent(EventTypeEnum.SALE_RETRIEVED, eventData);
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.REFUND)) {
                CoreRefundResponse response;
                // Unboxing cast: a missing or null flag throws NullPointerException and ends in
                // ERROR_SETTINGS.
                boolean unreferenced = (boolean) event.getEventData().get("unreferenced");
                if (unreferenced) {
                    CoreUnreferencedRefund refund = (CoreUnreferencedRefund) event.getEventData().get("refund");
                    response = RestConnector.requestUnreferencedRefund(refund, coreTerminal);
                    // An unreferenced refund with no card number ends as
                    // REFUND_TRANSACTION_FINISHED; one with a card number, like every referenced
                    // refund, is relayed as REFUND_RETRIEVED.
                    if (refund.getCardNumber() == null) {
                        terminalBase.relayEventValue(EventTypeEnum.REFUND_TRANSACTION_FINISHED, "response", response);
                        return;
                    }
                } else {
                    CoreRefund refund = (CoreRefund) event.getEventData().get("refund");
                    response = RestConnector.requestReferencedRefund(refund, coreTerminal);
                }
                terminalBase.relayEventValue(EventTypeEnum.REFUND_RETRIEVED, "response", response);
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.LOGIN_REQUIRED)) {
                String schema = (String) event.getEventData().get("schema");
                String url = RestConnector.login(schema, coreTerminal);
                // A null url relays nothing, so the caller gets no event; the list, settings and
                // update branches below behave the same way on null.
                if (url != null) {
                    terminalBase.relayEventValue(EventTypeEnum.LOGIN_URL_RETRIEVED, "url", url);
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.LIST_TRANSACTIONS)) {
                CoreTransactionFilter filter = (CoreTransactionFilter) event.getEventData().get("filter");
                // page may be null here; it is handed on unchanged.
                Integer page = (Integer) event.getEventData().get("page");
                ArrayList<?> transactions = RestConnector.requestTransactionList(filter, page, coreTerminal);
                if (transactions != null) {
                    terminalBase.relayEventValue(EventTypeEnum.TRANSACTIONS_RETRIEVED, "transactions", transactions);
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.RETRIEVE_SETTINGS)) {
                CoreSettings coreSettings = RestConnector.requestSettings(coreTerminal);
                if (coreSettings != null) {
                    terminalBase.relayEventValue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalConfiguration", coreSettings);
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION)) {
                CoreUpdate update = (CoreUpdate) event.getEventData().get("coreUpdate");
                CoreResponse updateResponse = RestConnector.updateTransaction(update, coreTerminal, event.getEventData());
                if (updateResponse != null) {
                    terminalBase.relayEventValue(EventTypeEnum.UPDATE_TRANSACTION_RETRIEVED, "updateResponse", updateResponse);
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.TERMINAL_UPDATE)) {
                CoreTerminalUpdate update = (CoreTerminalUpdate) event.getEventData().get("updateTerminal");
                boolean updated = RestConnector.updateTerminal(update, coreTerminal);
                // On success two SETTINGS_RETRIEVED events can go out: first one with only
                // terminalUpdateResponse set to true, then, if settings can be fetched, one with
                // the new configuration and terminalHasBeenUpdated. Listeners must tell them apart
                // by their keys, and a failed update relays nothing.
                if (updated) {
                    terminalBase.relayEventValue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalUpdateResponse", true);
                    CoreSettings coreSettings = RestConnector.requestSettings(coreTerminal);
                    if (coreSettings != null) {
                        HashMap<String, Object> eventData = new HashMap<>();
                        eventData.put("terminalConfiguration", coreSettings);
                        eventData.put("terminalHasBeenUpdated", true);
                        terminalBase.relayEvent(EventTypeEnum.SETTINGS_RETRIEVED, eventData);
                    }
                }
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL)) {
                CoreReversal reversalReq = (CoreReversal) event.getEventData().get("reversal");
                CoreResponse reversalRes = RestConnector.requestReversal(reversalReq, coreTerminal);
                terminalBase.relayEventValue(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, "reversal", reversalRes);
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.SECURE_CARD)) {
                String secureCardAction = (String) event.getEventData().get("action");
                CoreSecureCard coreSecureCard;
                // For "get" only the merchant reference is needed, so a fresh CoreSecureCard
                // carries it; any other action expects a full card under "coreSecureCard". A null
                // action throws here.
                if (secureCardAction.equals("get")) {
                    String merchantRef = (String) event.getEventData().get("merchantReference");
                    coreSecureCard = new CoreSecureCard();
                    coreSecureCard.setMerchantReference(merchantRef);
                } else {
                    coreSecureCard = (CoreSecureCard) event.getEventData().get("coreSecureCard");
                }
                CoreSecureCardResponse response = RestConnector.requestSecureCard(coreSecureCard, coreTerminal, secureCardAction);
                terminalBase.relayEventValue(EventTypeEnum.SECURECARD_RESPONSE, "secureCardResponse", response);
                return;
            } else if (event.getEnumType().equals(EventTypeEnum.CLOSE_TRANSACTION_BATCH)) {
                // Needs no input beyond the terminal; like the reversal, secure card and balance
                // inquiry branches, it relays the response even when it is null.
                CoreCloseBatchResponse response = RestConnector.closeTransactionsBatch(coreTerminal);
                terminalBase.relayEventValue(EventTypeEnum.CLOSE_TRANSACTION_BATCH_RESPONSE, "closeBatchResponse", response);
            } else if (event.getEnumType().equals(EventTypeEnum.BALANCE_INQUIRY)) {
                CoreBalanceInquiryEbt inquiry = (CoreBalanceInquiryEbt) event.getEventData().get("balanceInquiry");
                CoreResponse inquiryResponse = RestConnector.requestBalanceInquiry(inquiry, coreTerminal);
                terminalBase.relayEventValue(EventTypeEnum.BALANCE_INQUIRY_RETRIEVED, "balanceInquiryResponse", inquiryResponse);
            }
        } catch (Exception ce) {
            HashMap<String, Object> postEvent = new HashMap<>();
            if (ce instanceof CoreException) {
                CoreException excepcion = (CoreException) ce;
                // The exception's event type string must be an exact EventTypeEnum name; otherwise
                // valueOf throws IllegalArgumentException from inside the catch, and that
                // exception leaves dispatchEvent.
                EventTypeEnum datEventType = EventTypeEnum.valueOf(excepcion.getEventType());
                postEvent.put("error", excepcion.getError());
                postEvent.put("message", excepcion.getMessage() != null ? excepcion.getMessage() : ce.getMessage());
                terminalBase.relayEvent(datEventType, postEvent);
            } else {
                // Every other exception, including a ClassCastException or NullPointerException
                // from the map reads, is reported as ERROR_SETTINGS whatever type was dispatched.
                postEvent.put("error", CoreError.ERROR_UNKNOWN);
                postEvent.put("message", "ERROR_UNKNOWN");
                terminalBase.relayEvent(EventTypeEnum.ERROR_SETTINGS, postEvent);
            }
        }
    }
}
