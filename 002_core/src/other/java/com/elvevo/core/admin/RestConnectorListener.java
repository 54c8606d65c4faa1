/*
 * Turns queued requests into RestConnector calls and posts the results back to the terminal's
 * queue. handle reads the terminal and the request objects from the event's data map under fixed
 * keys. It makes one REST call per event type, or two for a terminal update, and sends a result
 * event whose type and key depend on the request. Event types not listed here are only logged.
 * Exceptions thrown inside the dispatch, including wrong casts and missing map entries, become an
 * ERROR_PERM event instead of escaping.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;

import java.util.ArrayList;
import java.util.HashMap;

class RestConnectorListener extends EventListener {
    private TerminalBase terminalBase;
    private static String LOG_NAME = "RestConnectorListener: ";

    RestConnectorListener(TerminalBase terminalBase) {
        this.terminalBase = terminalBase;
    }

    @Override
    void handle(Event event) {
        AdminLogger.getInstance().log(LOG_NAME + event.getEnumType().name());

        // Read before the try, so a value of the wrong type under coreTerminal throws out of
        // handle instead of becoming ERROR_PERM; a missing entry just passes null on.
        CoreTerminal coreTerminal = (CoreTerminal) event.getEventData().get("coreTerminal");

        try {
            if (event.getEnumType().equals(EventTypeEnum.SALE)) {
                CoreSale coreSale = (CoreSale) event.getEventData().get("coreSale");
                CoreSaleResponse coreSaleResponse = RestConnector.sendSale(coreSale, coreTerminal);

                // Keyed sales and delayed-auth sales end here with TRANSACTION_FINISHED; other
                // sales go on as SALE_RETRIEVED and carry the terminal along for the next step.
                if (coreSale instanceof CoreSaleKeyed || coreSale.isDelayedAuthEnabled()) {
                    terminalBase.sendToQueue(EventTypeEnum.TRANSACTION_FINISHED, "response", coreSaleResponse);
                } else {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("response", coreSaleResponse);
                    data.put("coreTerminal", event.getEventData().get("coreTerminal"));
                    terminalBase.sendToQueue(EventTypeEnum.SALE_RETRIEVED, data);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.REFUND)) {
                CoreRefundResponse response;
                // Unboxing a missing unreferenced entry throws NullPointerException, which is
                // reported as ERROR_UNKNOWN.
                boolean unreferenced = (boolean) event.getEventData().get("unreferenced");
                if (unreferenced) {
                    CoreUnreferencedRefund coreUnreferencedRefund = (CoreUnreferencedRefund) event.getEventData().get("refund");
                    response = RestConnector.requestUnreferencedRefund(coreUnreferencedRefund, coreTerminal);
                } else {
                    CoreRefund coreRefund = (CoreRefund) event.getEventData().get("refund");
                    response = RestConnector.requestReferencedRefund(coreRefund, coreTerminal);
                }
                // The response is posted whatever it is, including null.
                terminalBase.sendToQueue(EventTypeEnum.REFUND_RETRIEVED, "response", response);
            } else if (event.getEnumType().equals(EventTypeEnum.LOGIN_REQUIRED)) {
                String schema = (String) event.getEventData().get("schema");
                String url = RestConnector.login(schema, coreTerminal);
                // A null URL sends no event; the transaction list and settings branches below
                // follow the same rule.
                if (url != null) {
                    terminalBase.sendToQueue(EventTypeEnum.LOGIN_URL_RETRIEVED, "url", url);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.LIST_TRANSACTIONS)) {
                CoreTransactionFilter filter = (CoreTransactionFilter)event.getEventData().get("filter");
                // page must be stored as an Integer: another type fails the cast and null fails
                // unboxing, and both end as ERROR_UNKNOWN.
                int page = (int)event.getEventData().get("page");
                ArrayList<CoreTransactionSummary> list = RestConnector.requestTransactionList(filter, page, coreTerminal);
                if (list != null) {
                    terminalBase.sendToQueue(EventTypeEnum.TRANSACTIONS_RETRIEVED, "transactions", list);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.RETRIEVE_SETTINGS)) {
                CoreSettings coreSettings = RestConnector.requestSettings(coreTerminal);
                if (coreSettings != null) {
                    terminalBase.sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalConfiguration", coreSettings);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION)) {
                CoreUpdate coreUpdate = (CoreUpdate) event.getEventData().get("coreUpdate");
                // The whole event data map is passed along with the update; a false result sends
                // nothing.
                boolean updated = RestConnector.updateTransaction(coreUpdate, coreTerminal, event.getEventData());

                if (updated) {
                    terminalBase.sendToQueue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.TRANSATION_UPDATE_SUCCESSFUL);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.TERMINAL_UPDATE)) {
                CoreTerminalUpdate coreTerminalUpdate = (CoreTerminalUpdate) event.getEventData().get("updateTerminal");
                boolean updated = RestConnector.updateTerminal(coreTerminalUpdate, coreTerminal);

                if (updated) {
                    // A successful update posts two SETTINGS_RETRIEVED events. The first carries
                    // the terminalUpdateResponse flag, and the second, sent only if the settings
                    // can be fetched again, carries the fresh configuration marked
                    // terminalHasBeenUpdated.
                    terminalBase.sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalUpdateResponse", true);
                    CoreSettings coreSettings = RestConnector.requestSettings(coreTerminal);
                    if (coreSettings != null) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("terminalConfiguration", coreSettings);
                        data.put("terminalHasBeenUpdated", true);
                        terminalBase.sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, data);
                    }
                }
            } else if (event.getEnumType().equals(EventTypeEnum.TRANSACTION_REVERSAL)) {
                CoreReversal reversal = (CoreReversal) event.getEventData().get("reversal");
                CoreResponse response = RestConnector.requestReversal(reversal, coreTerminal);
                terminalBase.sendToQueue(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED, "reversal", response);
            } else if (event.getEnumType().equals(EventTypeEnum.SECURE_CARD)) {
                String action = (String)event.getEventData().get("action");
                CoreSecureCard coreSecureCard;
                // For get, only the merchant reference is sent, wrapped in a new CoreSecureCard;
                // any other action uses the supplied card. A null action throws and ends as
                // ERROR_UNKNOWN.
                if(action.equals("get")) {
                    String merchantReference = (String)event.getEventData().get("merchantReference");
                    coreSecureCard = new CoreSecureCard();
                    coreSecureCard.setMerchantReference(merchantReference);
                } else {
                    coreSecureCard = (CoreSecureCard) event.getEventData().get("coreSecureCard");
                }
                CoreSecureCardResponse response = RestConnector.requestSecureCard(coreSecureCard, coreTerminal, action);
                terminalBase.sendToQueue(EventTypeEnum.SECURECARD_RESPONSE, "secureCardResponse", response);
            }
        } catch(Exception error){
            HashMap<String, Object> data = new HashMap<>();
            // A CoreException keeps its own error code and message; any other exception, such as a
            // ClassCastException, becomes ERROR_UNKNOWN with that constant's name as the message.
            if (error instanceof CoreException) {
                data.put("error", ((CoreException) error).getError());
                data.put("message", error.getMessage());
            } else {
                data.put("error", CoreError.ERROR_UNKNOWN);
                data.put("message", CoreError.ERROR_UNKNOWN.name());
            }
            terminalBase.sendToQueue(EventTypeEnum.ERROR_PERM, data);
        }
    }
}
