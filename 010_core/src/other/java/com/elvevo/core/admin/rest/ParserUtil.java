/*
 * Converts between the app's core model objects and the SOAP service's request and response types,
 * using only static methods picked by overload on the argument type. Outgoing requests are built
 * from a core transaction plus a CoreTerminal, which supplies terminal id, type, secret and
 * currency. Incoming replies go the other way: TerminalConfiguration becomes CoreSettings,
 * TransactionResponse becomes a CoreResponse subtype, and secure card and batch replies become
 * their core forms. Building a sale runs in a fixed order: scaled amount, tax, then tip on the
 * tax-inclusive base, then one payment-method helper picked by the sale's runtime subtype, then
 * customer and secure-card extras. A few methods also change the objects passed in, as noted where
 * it happens.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.JsonObject;
import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreEmvSecureCard;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreKeyedSecureCard;
import com.elvevo.core.CoreMerchantDetails;
import com.elvevo.core.CoreOCRSecureCard;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSaleTrackContactless;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSetting;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTokenMethod;
import com.elvevo.core.CoreTrackSecureCard;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.enums.CoreCardEntryMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.SaleRequestType;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TerminalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares no fields, so its methods share no state and may be called in any order. Results depend
 * only on the arguments, plus the clock for generated order ids.
 */
class ParserUtil {

    /**
     * Parses a TerminalConfiguration class into a CoreSettings class
     */
    public static CoreSettings parse(TerminalConfiguration terminalConfiguration) {
        // Each nested list goes through the parse overload that matches its wrapper's static type.
        // Every wrapper except the revoked certificates is dereferenced directly, so those must be
        // non-null.
        CoreSettings coreSettings = new CoreSettings();
        coreSettings.setTaxList(parse(terminalConfiguration.getTerminalTaxes()));
        coreSettings.setTipList(parse(terminalConfiguration.getTerminalTips()));
        // Only the first currency entry is used; any further entries in the configuration are
        // ignored.
        coreSettings.setCurrency(terminalConfiguration.getCurrencies().getCurrency().get(0));
        coreSettings.setFeatures(terminalConfiguration.getFeatures());
        coreSettings.setApplications(parse(terminalConfiguration.getApplications()));
        coreSettings.setCaCertificates(parse(terminalConfiguration.getCaCertificates()));
        coreSettings.setEmvTags(parse(terminalConfiguration.getEmvTags()));
        // Revoked certificates use a separate method because that wrapper may be absent; a null
        // wrapper yields an empty list rather than an exception.
        coreSettings.setRevokedCaCertificates(parseRevokedCapks(terminalConfiguration.getRevokedCaCertificate()));
        // Merchant details are optional. When they are absent, setMerchantDetails is never called
        // and the settings keep whatever the CoreSettings constructor set.
        if (terminalConfiguration.getMerchantDetails() != null) {
            coreSettings.setMerchantDetails(new CoreMerchantDetails(terminalConfiguration.getMerchantDetails().getName(), terminalConfiguration.getMerchantDetails().getCity(), terminalConfiguration.getMerchantDetails().getAddress1(), terminalConfiguration.getMerchantDetails().getAddress2(), terminalConfiguration.getMerchantDetails().getAddress3(), terminalConfiguration.getMerchantDetails().getCountry(), terminalConfiguration.getMerchantDetails().getPhone()));
        }
        return coreSettings;
    }

    /**
     * The wrapper must be non-null, but a null inner list is allowed and yields an empty list.
     * Each tag's decimal, description, hex and value are copied one to one, in the server's order.
     */
    public static ArrayList<CoreEmvTag> parse(TerminalConfiguration.EmvTags emvTags) {
        ArrayList<CoreEmvTag> emvTagArrayList = new ArrayList<>();
        if (emvTags.getEmvTag() != null) {
            for (EmvTag tags : emvTags.getEmvTag()) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(tags.getDecimal());
                coreEmvTag.setDescription(tags.getDescription());
                coreEmvTag.setHex(tags.getHex());
                coreEmvTag.setValue(tags.getValue());
                emvTagArrayList.add(coreEmvTag);
            }
        }
        return emvTagArrayList;
    }

    /**
     * Same contract as the EMV tag overload: non-null wrapper, optional inner list, and each entry
     * becomes one CoreCaCertificate carrying certificate, exponent and RID.
     */
    public static ArrayList<CoreCaCertificate> parse(TerminalConfiguration.CaCertificates caCertificates) {
        ArrayList<CoreCaCertificate> coreCaCertificateArrayList = new ArrayList<>();
        if (caCertificates.getCaCertificate() != null) {
            for (CaCertificate caCertificate : caCertificates.getCaCertificate()) {
                CoreCaCertificate coreCaCertificate = new CoreCaCertificate();
                coreCaCertificate.setCertificate(caCertificate.getCertificate());
                coreCaCertificate.setExponent(caCertificate.getExponent());
                coreCaCertificate.setRid(caCertificate.getRid());
                coreCaCertificateArrayList.add(coreCaCertificate);
            }
        }
        return coreCaCertificateArrayList;
    }

    /**
     * Unlike the other list parsers, a null wrapper is accepted and gives an empty list. The inner
     * list is iterated without a check, so whenever the wrapper is present its list must be
     * non-null.
     */
    public static ArrayList<CoreCaCertificate> parseRevokedCapks(TerminalConfiguration.RevokedCaCertificates revokedCaCertificates) {
        ArrayList<CoreCaCertificate> coreCaCertificateArrayList = new ArrayList<>();
        if (revokedCaCertificates != null) {
            for (CaCertificate caCertificate : revokedCaCertificates.getCaCertificate()) {
                CoreCaCertificate coreCaCertificate = new CoreCaCertificate();
                coreCaCertificate.setCertificate(caCertificate.getCertificate());
                coreCaCertificate.setExponent(caCertificate.getExponent());
                coreCaCertificate.setRid(caCertificate.getRid());
                coreCaCertificateArrayList.add(coreCaCertificate);
            }
        }
        return coreCaCertificateArrayList;
    }

    /**
     * Maps each server application entry to a CoreApplication with match type, card, identifier
     * and version. A null inner list gives an empty list.
     */
    public static ArrayList<CoreApplication> parse(TerminalConfiguration.Applications applications) {
        ArrayList<CoreApplication> applicationArrayList = new ArrayList<>();
        if (applications.getApplication() != null) {
            for (Application application : applications.getApplication()) {
                CoreApplication coreApplication = new CoreApplication();
                coreApplication.setApplicationMatchType(application.getApplicationMatchType());
                coreApplication.setCard(application.getCard());
                coreApplication.setIdentifier(application.getIdentifier());
                coreApplication.setVersion(application.getVersion());
                applicationArrayList.add(coreApplication);
            }
        }
        return applicationArrayList;
    }

    /**
     * Parses a wsdl TerminalTax to core taxes
     *
     * @param terminalTaxes
     * @return A list of terminal taxes
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTaxes terminalTaxes) {
        CoreTax coreTax;
        // Typed as CoreSetting rather than CoreTax so that taxes and tips can sit in the same kind
        // of list that parseSettingsArray later walks.
        ArrayList<CoreSetting> coreTaxArrayList = new ArrayList<>();
        if (terminalTaxes.getTerminalTax() != null) {
            for (TerminalTax tax : terminalTaxes.getTerminalTax()) {
                coreTax = new CoreTax();
                coreTax.setName(tax.getName());
                coreTax.setPercentage(tax.getPercentage());
                coreTax.setUid(tax.getUid());
                coreTaxArrayList.add(coreTax);
            }
        }
        return coreTaxArrayList;
    }

    /**
     * Parses a wsdl TerminalTip to core tips
     *
     * @param terminalTips
     * @return A list of terminal tips
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTips terminalTips) {
        // Both the percentage and the amount are copied only when present, so a tip can carry
        // either, both or neither. The uid and tip type are always copied, even when null.
        CoreTip coreTip;
        ArrayList<CoreSetting> coreTipArrayList = new ArrayList<>();
        if (terminalTips.getTerminalTip() != null) {
            for (TerminalTip tip : terminalTips.getTerminalTip()) {
                coreTip = new CoreTip();
                coreTip.setUid(tip.getUid());
                if (tip.getPercentage() != null) {
                    coreTip.setPercentage(tip.getPercentage());
                }
                if (tip.getAmount() != null) {
                    // Only the numeric part of the server's Amount is kept; its currency is
                    // dropped, because CoreTip stores a bare amount.
                    coreTip.setAmount(tip.getAmount().getAmount());
                }
                coreTip.setTipType(tip.getTipType());
                coreTipArrayList.add(coreTip);
            }
        }
        return coreTipArrayList;
    }

    /**
     * Parse SOAP Transaction Summary array into Core Transaction Summary array
     *
     * @param transactionSummary ArrayList of transaction SOAP transaction summaries
     * @return ArrayList of core transaction summaries
     */
    public static ArrayList<CoreTransactionSummary> parse(ArrayList<TransactionSummary> transactionSummary) {
        // A null input list gives an empty result instead of null, so callers can iterate it
        // without a check.
        ArrayList<CoreTransactionSummary> arrayList = new ArrayList<>();

        if (transactionSummary != null) {
            for (TransactionSummary summary : transactionSummary) {
                CoreTransactionSummary coreTransactionSummary = new CoreTransactionSummary();
                coreTransactionSummary.setUniqueRef(summary.getUniqueRef());
                // The amount and keyed-card sub-objects are dereferenced without checks, so every
                // summary must carry both; a missing one throws NullPointerException and aborts
                // the whole list.
                coreTransactionSummary.setAmount(summary.getAmount().getAmount());
                // Optional enum-like fields are turned into strings, with an empty string standing
                // in for a missing value, so these fields are never null on the core side.
                coreTransactionSummary.setCurrency(summary.getAmount().getCurrency() != null ? summary.getAmount().getCurrency().toString() : "");
                coreTransactionSummary.setCardHolderName(summary.getKeyedCard().getCardHolderName());
                coreTransactionSummary.setCardNumber(summary.getKeyedCard().getCardNumber());
                coreTransactionSummary.setCardType(summary.getKeyedCard().getCardType());
                coreTransactionSummary.setExpiryDate(summary.getKeyedCard().getExpiryDate());
                coreTransactionSummary.setOrderId(summary.getOrderId());
                // The date is normalised through parseDate. If the server sends no date, the field
                // is an empty string.
                coreTransactionSummary.setTransactionDate(summary.getTransactionDate() != null ? parseDate(summary.getTransactionDate()) : "");
                coreTransactionSummary.setTransactionState(summary.getTransactionState() != null ? summary.getTransactionState().toString() : "");
                coreTransactionSummary.setTransactionStatus(summary.getTransactionStatus() != null ? summary.getTransactionStatus().toString() : "");
                coreTransactionSummary.setTransactionType(summary.getTransactionType() != null ? summary.getTransactionType().toString() : "");
                coreTransactionSummary.setCode(summary.getCode());
                coreTransactionSummary.setApprovalCode(summary.getApprovalCode());
                // The description gets the same empty-string default. Code and approval code are
                // copied as they are, nulls included.
                coreTransactionSummary.setDescription(summary.getDescription() != null ? summary.getDescription() : "");
                arrayList.add(coreTransactionSummary);
            }
        }
        return arrayList;
    }

    /**
     * Parses and re-formats with the same pattern to normalise the text. parse(String) reads from
     * the start and ignores trailing text, so any fractional seconds or zone suffix after the
     * seconds are dropped. Lenient parsing rolls out-of-range fields forward, so an hour of 25
     * moves into the next day. The Calendar round trip leaves the instant unchanged.
     */
    private static String parseDate(String dateString) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        // Stays empty when parsing fails, which the check below uses to fall back to the caller's
        // text.
        String response = "";
        try {
            cal.setTime(inputFormat.parse(dateString));
            response = inputFormat.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a ParseException the input comes back exactly as given, so a bad date never turns
        // into an empty string or an exception for the caller.
        if (response.isEmpty()) {
            return dateString;
        }
        return response;
    }

    /**
     * parse a TransactionResponse into a CoreResponse object
     *
     * @param mObject             the transaction object
     * @param transactionResponse the response
     * @return CoreResponse object
     */
    static CoreResponse parse(Object mObject, TransactionResponse transactionResponse) {
        // Passes false, so the server's own description is kept rather than replaced by the
        // amount-adjustment messages.
        return parse(mObject, transactionResponse, false);
    }

    /**
     * parse a TransactionResponse into a CoreResponse object
     *
     * @param mObject                    the transaction object
     * @param transactionResponse        the response
     * @param amountAdjustmentUnreferred whether the response belongs to an amount adjustment
     * @return CoreResponse object
     */
    static CoreResponse parse(Object mObject, TransactionResponse transactionResponse, boolean amountAdjustmentUnreferred) {
        // The response subtype follows the request's runtime type: a Sale gets a CoreSaleResponse,
        // a Refund gets a CoreRefundResponse, and a Reversal or TransactionUpdate gets a plain
        // CoreResponse.
        CoreResponse coreResponse = null;

        // CoreSale Parsing
        if (mObject instanceof Sale) {
            coreResponse = new CoreSaleResponse();

            // CoreRefund Parsing
        } else if (mObject instanceof Refund) {

            coreResponse = new CoreRefundResponse();

            // CoreReversal Parsing
        } else if (mObject instanceof Reversal) {

            coreResponse = new CoreResponse();
            // CoreTransactionUpdate Parsing
        } else if (mObject instanceof TransactionUpdate) {

            coreResponse = new CoreResponse();
        }

        // For any other request type coreResponse is still null. With assertions disabled, which
        // is the JVM default, the next line then throws NullPointerException.
        assert coreResponse != null;
        coreResponse.setApprovalCode(transactionResponse.getApprovalCode());
        coreResponse.setAuthorizedAmount(transactionResponse.getAuthorizedAmount());
        coreResponse.setCvvResponseCode(transactionResponse.getCVVResponseCode());
        // The currency is set only when present, so an absent one leaves the CoreResponse default
        // instead of the text "null".
        if (transactionResponse.getCurrency() != null) {
            coreResponse.setCurrency(transactionResponse.getCurrency().toString());
        }
        coreResponse.setUniqueRef(transactionResponse.getUniqueRef());
        coreResponse.setAvsResponseCode(transactionResponse.getAVSResponseCode());
        coreResponse.setDateTime(transactionResponse.getDateTime());
        // For amount adjustments the server description is replaced with fixed text. Code "A"
        // gives the success message; any other code, or a null code, gives the failure message.
        // The raw code is still stored just below in both cases.
        if (amountAdjustmentUnreferred) {
            if (transactionResponse.getCode() != null && transactionResponse.getCode().equals("A")) {
                coreResponse.setDescription("Amount adjustment performed successfully.");
            } else {
                coreResponse.setDescription("Amount adjustment failed.");
            }
        } else {
            coreResponse.setDescription(transactionResponse.getDescription());
        }
        coreResponse.setCode(transactionResponse.getCode());

        // Receipt fields are optional. Card type, holder name, masked PAN and expiry are filled
        // only when the server returns them.
        if (transactionResponse.getReceiptFields() != null) {
            coreResponse.setCardType(transactionResponse.getReceiptFields().getCardType());
            coreResponse.setCardHolderName(transactionResponse.getReceiptFields().getCardHolderName());
            coreResponse.setCardNumber(transactionResponse.getReceiptFields().getMaskedPan());
            coreResponse.setExpiryDate(transactionResponse.getReceiptFields().getExpiryDate());
        }

        // The order number is taken from the first additional field only. Any exception, such as
        // an empty list or a null inner list, is swallowed and leaves the order number unset.
        if (transactionResponse.getAdditionalFields() != null) {
            try {
                coreResponse.setOrderNumber(transactionResponse.getAdditionalFields().getAdditionalField().get(0).getValue());
            } catch (Exception e) {
                // ignore
            }
        }
        // The secure card reference, its merchant reference and the bank response code are copied
        // for every response type.
        coreResponse.setCardReferenceNumber(transactionResponse.getSecureCardReference());
        coreResponse.setSecureCardMerchantRef(transactionResponse.getSecureCardMerchantRef());
        coreResponse.setBankResponseCode(transactionResponse.getBankResponseCode());
        // CoreSale Response Parsing
        if (coreResponse instanceof CoreSaleResponse) {

            // Sale responses also get an input method and an EMV tag list built from both the
            // receipt fields and the response.
            CoreSaleResponse coreSaleResponse = (CoreSaleResponse) coreResponse;
            ArrayList<CoreEmvTag> emvTagArrayList = new ArrayList<>();
            // This array is iterated below with no null check, so every sale response must carry
            // an EMV tag array, even if it is empty.
            WNArray<EmvTag> emvTagWNArray = transactionResponse.getEmvTags();

            if (transactionResponse.getReceiptFields() != null) {

                // Maps the receipt's numeric transaction type to an InputMethod. Values 1 to 6 map
                // in order from keyed through contactless ICC. Any other value leaves the input
                // method unset.
                switch (transactionResponse.getReceiptFields().getTransactionType()) {
                    case 1:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_KEYED);
                        break;
                    case 2:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_MSR_SIGNATURE);
                        break;
                    case 3:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_ICC);
                        break;
                    case 4:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_MSR_FALLBACK);
                        break;
                    case 5:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_MSR);
                        break;
                    case 6:
                        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_ICC);
                        break;
                }

                try {
                    // The two receipt tags are added before the server's tag array, so the list
                    // starts with receipt AID, then receipt ARQC, then the response tags.
                    JsonObject emvTags = transactionResponse.getReceiptFields().getEmvTags();
                    if (emvTags != null) {
                        CoreEmvTag coreEmvTag;
                        coreEmvTag = new CoreEmvTag();
                        coreEmvTag.setDescription("RECEIPT AID");
                        coreEmvTag.setHex("9F06");
                        // get returns null for a missing key, and getAsString then throws. The
                        // catch below swallows it, so a missing 9F06 adds neither receipt tag,
                        // while a missing 9F26 keeps the AID entry already added.
                        coreEmvTag.setValue(emvTags.get("9F06").getAsString());
                        emvTagArrayList.add(coreEmvTag);

                        coreEmvTag = new CoreEmvTag();
                        coreEmvTag.setDescription("RECEIPT ARQC");
                        coreEmvTag.setHex("9F26");
                        coreEmvTag.setValue(emvTags.get("9F26").getAsString());
                        emvTagArrayList.add(coreEmvTag);
                    }
                } catch (Exception ex) {
                    // ignore for now
                }
            }

            // Each server tag is copied field for field after any receipt tags. The order of the
            // server array is kept.
            for (EmvTag emvTag : emvTagWNArray) {
                CoreEmvTag coreEmvTag;
                coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                emvTagArrayList.add(coreEmvTag);
            }

            // The assembled list replaces whatever tag list the response held, so the response
            // carries exactly the receipt tags followed by the server tags.
            coreSaleResponse.setEmvTags(emvTagArrayList);
            return coreSaleResponse;
            // CoreRefund Response Parsing
        } else if (coreResponse instanceof CoreRefundResponse) {
            // Refund responses take only the server's EMV tags. Receipt-derived tags and the input
            // method are not set for them, and the tag array must be non-null here too.
            CoreRefundResponse coreRefundResponse = (CoreRefundResponse) coreResponse;
            ArrayList<CoreEmvTag> emvTagArrayList = new ArrayList<>();

            for (EmvTag emvTag : transactionResponse.getEmvTags()) {
                CoreEmvTag coreEmvTag;
                coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                emvTagArrayList.add(coreEmvTag);
            }
            coreRefundResponse.setEmvTags(emvTagArrayList);
            return coreRefundResponse;
        }

        // Only reached for reversals and transaction updates, which carry just the common fields
        // filled above.
        return coreResponse;
    }

    /**
     * parse a coreRefund to the SOAP refund object
     *
     * @param coreRefund   the core refund object
     * @param coreTerminal the terminal object
     * @return the refund object
     */
    static Refund parse(CoreRefund coreRefund, CoreTerminal coreTerminal) {

        // Receipt details are always requested for refunds, the same as for sales and reversals.
        Refund refund = new Refund();
        refund.setReceiptDetailsRequired(true);
        if (coreRefund.getAutoReady() != null) {
            // Auto-ready is copied only when set, so a null keeps the Refund default.
            refund.setAutoReady(coreRefund.getAutoReady());
        }
        // Set the Amount details
        Amount amount = new Amount();
        // The currency is matched by enum name. The terminal's currency name must also exist in
        // Currency, or valueOf throws IllegalArgumentException.
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        // The refund amount is passed as given, without the scaling to the currency exponent that
        // sale amounts get.
        amount.setAmount(coreRefund.getAmount());
        refund.setAmount(amount);
        // Set Account details
        Account refundAccount = new Account();
        refundAccount.setTerminalId(coreTerminal.getTerminalId());
        refundAccount.setTerminalType(coreTerminal.getTerminalType());
        // The operator is optional and only set when present.
        if (coreRefund.getOperator() != null) {
            refundAccount.setOperator(coreRefund.getOperator());
        }
        refund.setAccount(refundAccount);
        // The terminal secret travels with every refund request. Terminal id and type come from
        // the same CoreTerminal.
        refund.setSecret(coreTerminal.getSecret());

        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);
        RefundReferenced refundReferenced = new RefundReferenced();
        // A referenced refund names the original transaction by its unique reference and carries a
        // free-text reason.
        refundReferenced.setUniqueRef(coreRefund.getUniqueRef());
        refundReferenced.setReason(coreRefund.getReason());
        refundMethod.setReferenced(refundReferenced);

        return refund;
    }

    /**
     * parse a coreUnreferencedRefund to SOAP unreferenced refund object
     *
     * @param coreUnreferencedRefund the core unreferenced refund object
     * @param coreTerminal           the terminal object
     * @return the refund object
     */
    static Refund parse(CoreUnreferencedRefund coreUnreferencedRefund, CoreTerminal coreTerminal) {

        // Starts the same way as a referenced refund: receipt details requested, optional
        // auto-ready, amount in the terminal's currency, and account plus secret from the
        // terminal.
        Refund refund = new Refund();
        refund.setReceiptDetailsRequired(true);
        if (coreUnreferencedRefund.getAutoReady() != null) {
            refund.setAutoReady(coreUnreferencedRefund.getAutoReady());
        }
        // Set the Amount details
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(coreUnreferencedRefund.getAmount());
        refund.setAmount(amount);
        // Set Account
        Account refundAccount = new Account();
        refundAccount.setTerminalId(coreTerminal.getTerminalId());
        refundAccount.setTerminalType(coreTerminal.getTerminalType());
        if (coreUnreferencedRefund.getOperator() != null) {
            refundAccount.setOperator(coreUnreferencedRefund.getOperator());
        }
        refund.setAccount(refundAccount);
        refund.setSecret(coreTerminal.getSecret());
        // Set refundMethod
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);
        // RefundMethod Unreferenced Object
        RefundUnreferenced refundUnreferenced = new RefundUnreferenced();
        // The reason is always copied, null included; the order id and card data below are
        // conditional.
        refundUnreferenced.setReason(coreUnreferencedRefund.getReason());

        // When no order id is given, a time-based one is generated so the request always carries
        // one.
        if (coreUnreferencedRefund.getOrderId() != null) {
            refundUnreferenced.setOrderId(coreUnreferencedRefund.getOrderId());
        } else {
            refundUnreferenced.setOrderId(generateOrderId());
        }

        // A device block is sent only when a device type is known. The serial is added only when
        // it is non-empty, so an empty string is never sent.
        if (coreUnreferencedRefund.getDeviceType() != null) {
            Device refundDevice = new Device();
            refundDevice.setType(coreUnreferencedRefund.getDeviceType());

            if (coreUnreferencedRefund.getSerial() != null && !coreUnreferencedRefund.getSerial().isEmpty()) {
                refundDevice.setSerialNumber(coreUnreferencedRefund.getSerial());
            }
            refund.setDevice(refundDevice);
        }
        // Check the Unreferenced Refund Object
        if (coreUnreferencedRefund.getCardNumber() != null) {
            // The card source is chosen by priority: plain card number, then TLV string, then
            // encrypted track data without expiry, then any expiry date. For example, encrypted
            // data with an expiry goes the keyed-as-track way, and the same data without an expiry
            // goes the swiped-track way. When none applies, no card data is attached.
            CardDetails cardDetails = new CardDetails();
            cardDetails.setExpiryDate(coreUnreferencedRefund.getExpiryDate());
            cardDetails.setCardHolderName(coreUnreferencedRefund.getCardHolderName());
            cardDetails.setCardType(coreUnreferencedRefund.getCardType());
            cardDetails.setCardNumber(coreUnreferencedRefund.getCardNumber());
            refundUnreferenced.setCardDetails(cardDetails);
        } else if (coreUnreferencedRefund.getTlvString() != null) {
            EmvTlv refundEmv = new EmvTlv();
            // The TLV is sent with card type and KSN. The first PAN digit is optional, as below.
            refundEmv.setTlv(coreUnreferencedRefund.getTlvString());
            refundEmv.setCardType(coreUnreferencedRefund.getCardType());

            // A first digit of 0 stands for "not supplied", so it is left out of the request.
            if (coreUnreferencedRefund.getFirstDigitOfPan() != 0) {
                refundEmv.setFirstDigitOfPan(coreUnreferencedRefund.getFirstDigitOfPan());
            }
            refundEmv.setKsn(coreUnreferencedRefund.getKsn());
            refundUnreferenced.setEmvTlv(refundEmv);
        } else if (coreUnreferencedRefund.getEncryptedTrackData() != null && coreUnreferencedRefund.getExpiryDate() == null) {
            // Encrypted track data is always marked as fallback here. The KSN is upper-cased and
            // so must be non-null in this branch.
            TrackData trackData = new TrackData();
            refundUnreferenced.setTrack2(trackData);
            trackData.setKsn(coreUnreferencedRefund.getKsn().toUpperCase());
            trackData.setFallback(true);
            trackData.setEncryptedData(coreUnreferencedRefund.getEncryptedTrackData());
            trackData.setCardType(coreUnreferencedRefund.getCardType());
            trackData.setCardHolderName(coreUnreferencedRefund.getCardHolderName());
            if (coreUnreferencedRefund.getFirstDigitOfPan() != 0) {
                trackData.setFirstDigitOfPan(coreUnreferencedRefund.getFirstDigitOfPan());
            }
            refundUnreferenced.setTrack2(trackData);
        } else if (coreUnreferencedRefund.getExpiryDate() != null) {
            // Keyed-as-track carries the KSN as given, not upper-cased, and the first PAN digit as
            // a string rather than a number.
            KeyedAsTrackData keyedAsTrackData = new KeyedAsTrackData();
            keyedAsTrackData.setCardHolderName(coreUnreferencedRefund.getCardHolderName());
            keyedAsTrackData.setEncryptedData(coreUnreferencedRefund.getEncryptedTrackData());
            keyedAsTrackData.setKsn(coreUnreferencedRefund.getKsn());
            keyedAsTrackData.setCardType(coreUnreferencedRefund.getCardType());
            if (coreUnreferencedRefund.getFirstDigitOfPan() != 0) {
                keyedAsTrackData.setFirstDigitOfPan(String.valueOf(coreUnreferencedRefund.getFirstDigitOfPan()));
            }
            refundUnreferenced.setKeyedAsTrack2(keyedAsTrackData);
        }
        // The unreferenced block, with whatever card data was chosen above, is attached last to
        // the refund method.
        refundMethod.setUnreferenced(refundUnreferenced);
        return refund;
    }

    /**
     * parse the CoreReversal object to a SOAP Reversal object
     *
     * @param coreReversal the core reversal object
     * @param coreTerminal the terminal object
     * @return SOAP reversal object
     */
    static Reversal parse(CoreReversal coreReversal, CoreTerminal coreTerminal) {

        // Set CoreReversal Object Values
        Reversal reversal = new Reversal();
        // A reversal carries only the account, secret, unique reference of the transaction to
        // reverse, device type, reason and optional TLV string; it has no amount.
        reversal.setReceiptDetailsRequired(true);
        // Set account details
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        reversal.setAccount(account);

        reversal.setSecret(coreTerminal.getSecret());
        // The unique reference identifies the transaction being reversed; the rest are copied as
        // they are, nulls included.
        reversal.setUniqueRef(coreReversal.getUniqueRef());
        reversal.setDeviceType(coreReversal.getDeviceType());
        reversal.setReason(coreReversal.getReason());
        reversal.setTlvString(coreReversal.getTlvString());

        return reversal;
    }

    /**
     * Parses the core terminal update to a terminal update
     *
     * @param update The terminal update that needs to be updated
     * @param coreTerminalUpdate The core terminal update that holds the update values
     */
    static void parse(TerminalUpdate update, CoreTerminalUpdate coreTerminalUpdate) {
        // All three containers are always created and attached to the update. A null core list
        // leaves its container empty rather than absent.
        TerminalUpdate.SettingCreate terminalSettingsCreate = new TerminalUpdate.SettingCreate();
        TerminalUpdate.SettingUpdate terminalSettingsUpdate = new TerminalUpdate.SettingUpdate();
        TerminalUpdate.SettingDelete terminalSettingsDelete = new TerminalUpdate.SettingDelete();

        // Parse Create, Update, and Delete arrayLists
        parseSettingsArray(terminalSettingsCreate, coreTerminalUpdate.getSettingCreate());
        // The container's runtime type tells parseSettingsArray whether to build full entries or
        // uid-only entries, so each list must go to its matching container.
        parseSettingsArray(terminalSettingsUpdate, coreTerminalUpdate.getSettingUpdate());
        parseSettingsArray(terminalSettingsDelete, coreTerminalUpdate.getSettingDelete());

        // Set them to the given terminal settings
        update.setSettingCreate(terminalSettingsCreate);
        // Setting these replaces any create, update or delete containers the TerminalUpdate held
        // before.
        update.setSettingUpdate(terminalSettingsUpdate);
        update.setSettingDelete(terminalSettingsDelete);
    }

    /**
     * The container is passed as Object and chosen by instanceof. Anything that is neither a
     * create nor an update container is cast to SettingDelete, so any other type throws
     * ClassCastException.
     */
    private static void parseSettingsArray(Object updateObject, ArrayList<CoreSetting> coreSettings) {
        // A null list adds nothing and leaves the container empty, as prepared by the caller.
        if (coreSettings == null) {
            return;
        }

        // The entry is added to its container first and filled afterwards. A setting that is
        // neither CoreTax nor CoreTip still adds an entry, left empty.
        for (CoreSetting setting : coreSettings) {
            TaxOrTip taxOrTip = new TaxOrTip();
            TaxOrTipUid taxOrTipUid = new TaxOrTipUid();
            // Delete entries name a setting only by uid, so the full tax or tip object is built
            // only for create and update.
            boolean isUid = false;

            if (updateObject instanceof TerminalUpdate.SettingCreate) {
                ((TerminalUpdate.SettingCreate) updateObject).add(taxOrTip);
            } else if (updateObject instanceof TerminalUpdate.SettingUpdate) {
                ((TerminalUpdate.SettingUpdate) updateObject).add(taxOrTip);
            } else {
                ((TerminalUpdate.SettingDelete) updateObject).add(taxOrTipUid);
                isUid = true;
            }

            if (setting instanceof CoreTax) {
                CoreTax coreTax = (CoreTax) setting;
                if (!isUid) {
                    TerminalTax tax = new TerminalTax();
                    tax.setPercentage(coreTax.getPercentage());
                    tax.setName(coreTax.getName());
                    // The uid is optional: a new setting may not have one yet, while an update
                    // needs it to find the existing setting.
                    if (coreTax.getUid() != null) {
                        tax.setUid(coreTax.getUid());
                    }
                    taxOrTip.setTax(tax);
                } else {
                    taxOrTipUid.setTax(coreTax.getUid());
                }
            } else if (setting instanceof CoreTip) {
                CoreTip coreTip = (CoreTip) setting;
                if (!isUid) {
                    TerminalTip tip = new TerminalTip();
                    // The percentage is copied even when null, while the amount gets its own
                    // Amount wrapper only when present; the wrapper carries no currency.
                    tip.setPercentage(coreTip.getPercentage());
                    if (coreTip.getAmount() != null) {
                        Amount tipAmount = new Amount();
                        tipAmount.setAmount(coreTip.getAmount());
                        tip.setAmount(tipAmount);
                    }
                    tip.setTipType(coreTip.getTipType());
                    if (coreTip.getUid() != null) {
                        tip.setUid(coreTip.getUid());
                    }
                    taxOrTip.setTip(tip);
                } else {
                    // For deletes only the tip's uid is sent, the same as for taxes above.
                    taxOrTipUid.setTip(coreTip.getUid());
                }
            }
        }
    }

    /**
     * parses a CoreSale object into a Sale object
     *
     * @param cSale     the CoreSale object
     * @param cTerminal the CoreTerminal object
     * @return the Sale object
     */
    static Sale parse(CoreSale cSale, CoreTerminal cTerminal) {
        // Holds the tax-inclusive base that the tip percentage is computed on; it is filled only
        // after the request amount is set.
        BigDecimal saleAmount;

        // Create a new Sale object to hold the new values
        Sale sale = new Sale();

        // Set the Amount object values
        Amount amount = new Amount();
        // The currency is matched by enum name, so it must exist in both the terminal's currency
        // type and Currency.
        amount.setCurrency(Currency.valueOf(cTerminal.getCurrency().name()));
        // The amount is scaled to the currency's minor-unit exponent with banker's rounding. With
        // exponent 2, 10.125 becomes 10.12 and 10.135 becomes 10.14.
        amount.setAmount(cSale.getAmount().setScale(cTerminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN));
        sale.setAmount(amount);
        // Receipt details are always requested, so the server's response carries the receipt
        // fields that parse(Object, TransactionResponse) reads.
        sale.setReceiptDetailsRequired(true);

        //Set the third party reference/order ID if available
        if (cSale.getOrderId() != null) {
            // The caller's order id is used when given; otherwise generateOrderId supplies a
            // time-based one.
            sale.setOrderId(cSale.getOrderId());
        } else {
            // set the order ID to the default
            sale.setOrderId(generateOrderId());
        }
        // Transaction type and date-time are optional and set only when present.
        if (cSale.getTransactionType() != null) {
            sale.setTransactionType(cSale.getTransactionType());
        }

        if (cSale.getDateTime() != null) {
            sale.setDateTime(cSale.getDateTime());
        }

        // NOTSPECIFIED is not sent. getDebitAccountType must not return null, because equals is
        // called on it.
        if (!cSale.getDebitAccountType().equals(DebitAccountType.NOTSPECIFIED)) {
            sale.setDebitAccountType(cSale.getDebitAccountType());
        }

        // Set the Account object values
        Account account = new Account();
        account.setTerminalId(cTerminal.getTerminalId());
        account.setTerminalType(cTerminal.getTerminalType());
        // The terminal category is sent only for unattended terminals. Calling equals on the
        // constant also covers a null category.
        if (TerminalCategory.UNATTENDED_TERMINAL.equals(cSale.getTerminalCategory())) {
            account.setTerminalCategory(cSale.getTerminalCategory());
        }
        // The sale request type is only sent when it is SALE; any other value is dropped.
        if (SaleRequestType.SALE.equals(cSale.getSaleRequestType())) {
            sale.setSaleRequestType(cSale.getSaleRequestType());
        }
        sale.setAccount(account);
        // The terminal secret travels with the sale, in the same way as for refunds and reversals.
        sale.setSecret(cTerminal.getSecret());

        // Check cSale.Downgrade - if so, set downgrade flag
        if (cSale.getDownGradeType() != null) {
            // The downgrade type and auto-ready flag are copied only when set.
            sale.setDownGradeType(cSale.getDownGradeType());
        }
        // Check cSale.auto ready flag
        if (cSale.getAutoReady() != null) {
            sale.setAutoReady(cSale.getAutoReady());
        }

        // Declare new blank tax object
        Tax tax;
        // Starts from the unscaled core amount, not the scaled request amount, so the tip base can
        // differ slightly from the request total.
        saleAmount = cSale.getAmount();

        if (cSale.getTax() != null) {
            tax = new Tax();
            tax.setName(cSale.getTax().getName());
            tax.setPercentage(cSale.getTax().getPercentage());
            tax.setCurrency(Currency.valueOf(cTerminal.getCurrency().name()));
            // The tax amount is worked out by CoreUtil.calcTax from the tax percentage, the core
            // amount and the terminal currency, with its result wrapped as a BigDecimal.
            tax.setAmount(BigDecimal.valueOf(CoreUtil.calcTax(cSale.getTax().getPercentage(), cSale.getAmount(), cTerminal.getCurrency())));
            // Update the total sale amount
            saleAmount = BigDecimal.valueOf(saleAmount.doubleValue() + CoreUtil.calcTax(cSale.getTax().getPercentage(), cSale.getAmount(), cTerminal.getCurrency()));
            // addTax adds the tax to the request amount, so the amount sent is already
            // tax-inclusive before any tip is added.
            addTax(sale, tax);
        }

        // Declare a new blank tip object
        Tip tip;
        if (cSale.getTip() != null) {
            tip = new Tip();

            // A percentage tip is computed on the tax-inclusive base. When both percentage and
            // amount are given, the amount-based result below overwrites this one. The tip type
            // must be non-null, since toString is called on it.
            if (cSale.getTip().getPercentage() != null) {
                tip.setPercentage(cSale.getTip().getPercentage());
                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(saleAmount, cSale.getTip().getPercentage(), cSale.getTip().getTipType().toString(), cTerminal.getCurrency())));
            }
            if (cSale.getTip().getAmount() != null) {

                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(saleAmount, cSale.getTip().getAmount(), cSale.getTip().getTipType().toString(), cTerminal.getCurrency())));
            }

            tip.setTipType(cSale.getTip().getTipType());
            tip.setCurrency(Currency.valueOf(cTerminal.getCurrency().name()));
            // addTip adds the tip to the request total. The order matters: adding the tip before
            // the tax would change the base the percentage uses.
            addTip(sale, tip);
        }

        // The device block, with an optional non-empty serial, is built in the same way as for
        // unreferenced refunds.
        if (cSale.getDeviceType() != null) {
            Device cardreader = new Device();
            cardreader.setType(cSale.getDeviceType());
            if (cSale.getSerial() != null && !cSale.getSerial().isEmpty()) {
                cardreader.setSerialNumber(cSale.getSerial());
            }
            sale.setDevice(cardreader);
        }

        // determine payment type
        if (cSale instanceof CoreSaleTrackContactless) {
            // Contactless is tested before plain track. setTrack casts its argument to
            // CoreSaleTrack, so a contactless sale that is also a CoreSaleTrack would otherwise
            // take the swiped branch. A sale matching no branch is sent with no payment method.
            doTrackContactless(cSale, sale);
        } else if (cSale instanceof CoreSaleTrack) {
            doTrackData(cSale, sale);
        } else if (cSale instanceof CoreSaleEmv) {
            doEmv(cSale, sale);
        } else if (cSale instanceof CoreSaleKeyed) {
            doKeyed(cSale, sale);
        } else if (cSale instanceof CoreAndroidWallet) {
            doAndroidPay(cSale, sale);
        }

        // A Customer block is built when there is secure-card data or a signature. Empty strings
        // are mapped to null so that they count as absent.
        CoreSecureCard cSecureCard = cSale.getCoreSecureCard();
        if (cSecureCard != null || cSale.getSignature() != null) {
            Customer customer = null;
            if (cSecureCard != null) {
                customer = new Customer();
                customer.setEMail(!CoreUtil.isNullOrEmpty(cSecureCard.getEmail()) ? cSecureCard.getEmail() : null);
                customer.setMobileNumber(!CoreUtil.isNullOrEmpty(cSecureCard.getMobileNumber()) ? cSecureCard.getMobileNumber() : null);
                customer.setCity(!CoreUtil.isNullOrEmpty(cSecureCard.getCity()) ? cSecureCard.getCity() : null);
                customer.setRegion(!CoreUtil.isNullOrEmpty(cSecureCard.getRegion()) ? cSecureCard.getRegion() : null);
                customer.setCountry(!CoreUtil.isNullOrEmpty(cSecureCard.getCountry()) ? cSecureCard.getCountry() : null);
                customer.setIpAddress(!CoreUtil.isNullOrEmpty(cSecureCard.getIpAddress()) ? cSecureCard.getIpAddress() : null);

                // If every customer field ends up empty, the customer is dropped, so the secure
                // card alone does not add an empty Customer block.
                if ((CoreUtil.isNullOrEmpty(customer.getEMail())) &&
                        (CoreUtil.isNullOrEmpty(customer.getMobileNumber())) &&
                        (CoreUtil.isNullOrEmpty(customer.getCity())) &&
                        (CoreUtil.isNullOrEmpty(customer.getRegion())) &&
                        (CoreUtil.isNullOrEmpty(customer.getCountry())) &&
                        (CoreUtil.isNullOrEmpty(customer.getIpAddress())))
                    customer = null;
            }

            // A signature alone still creates a Customer, holding only the signature.
            if (cSale.getSignature() != null) {
                if (customer == null) {
                    customer = new Customer();
                }
                // signatureText is called before the signature is read, and clearSignature after
                // it has been copied into the request.
                cSale.getSignature().signatureText();
                customer.setSignature(cSale.getSignature().getSignature());
                cSale.getSignature().clearSignature();
            }
            // This may set a null customer when the secure card had no customer fields and there
            // was no signature.
            sale.setCustomer(customer);
        }
        // Merchant reference and permitted terminals are sent only when non-empty. Custom fields
        // come through parseCustomFields, which returns null for a null list.
        if (cSecureCard != null) {
            if (!CoreUtil.isNullOrEmpty(cSale.getCoreSecureCard().getMerchantReference())) {
                sale.setMerchantReference(cSale.getCoreSecureCard().getMerchantReference());
            }
            if (!CoreUtil.isNullOrEmpty(cSale.getCoreSecureCard().getPermittedTerminals())) {
                sale.setPermittedTerminals(cSale.getCoreSecureCard().getPermittedTerminals());
            }

            sale.setCustomFields(parseCustomFields(cSale.getCoreSecureCard().getCustomFields()));
        }
        return sale;
    }

    /**
     * parse the close batch response object
     *
     * @param wsdlCloseBatchResponse the SOAP close batch response
     * @return the CoreCloseBatchResponse object
     */
    static CoreCloseBatchResponse parse(CloseBatchResponse wsdlCloseBatchResponse) {

        // Create a new core response object
        CoreCloseBatchResponse response = new CoreCloseBatchResponse();
        // Only the batch time, time zone and offset are carried over; nothing else in the
        // close-batch reply is read.
        response.setBatchTime(wsdlCloseBatchResponse.getBatchTime());
        response.setTimeZone(wsdlCloseBatchResponse.getTimeZone());
        response.setTimeZoneOffset(wsdlCloseBatchResponse.getTimeZoneOffset());
        return response;
    }

    /**
     * parse the card data and add keyed card to the SOAP sale
     *
     * @param cSale the CoreSale object
     * @param sale   the SOAP sale object
     */
    private static void doKeyed(CoreSale cSale, Sale sale) {
        // Three shapes are possible. Encrypted data with a KSN and a masked PAN gives
        // KeyedEncrypted. Encrypted data with a KSN but no masked PAN gives keyed-as-track.
        // Anything else gives a plain KeyedCard.
        CoreSaleKeyed cSaleKeyed = (CoreSaleKeyed) cSale;
        // PaymentMethod Object
        PaymentMethod paymentMethod = new PaymentMethod();
        // Keyed
        if (cSaleKeyed.getEncryptedData() != null && cSaleKeyed.getKsn() != null) {
            if (cSaleKeyed.getMaskedPAN() != null) {
                KeyedEncrypted keyedEncrypted = new KeyedEncrypted();
                keyedEncrypted.setCardHolderName(cSaleKeyed.getCardHolderName());
                keyedEncrypted.setCardType(cSaleKeyed.getCardType());
                keyedEncrypted.setPanEncrypted(cSaleKeyed.getEncryptedData());
                keyedEncrypted.setKsn(cSaleKeyed.getKsn());
                keyedEncrypted.setPanMasked(cSaleKeyed.getMaskedPAN());
                keyedEncrypted.setExpiryDate(cSaleKeyed.getExpiryDate());
                paymentMethod.setKeyedEncrypted(keyedEncrypted);
            } else {
                KeyedAsTrackData keyedAsTrackData = new KeyedAsTrackData();
                keyedAsTrackData.setCardHolderName(cSaleKeyed.getCardHolderName());
                keyedAsTrackData.setEncryptedData(cSaleKeyed.getEncryptedData());
                keyedAsTrackData.setKsn(cSaleKeyed.getKsn());
                keyedAsTrackData.setCardType(cSaleKeyed.getCardType());
                // A first digit of 0 means none was supplied, so it is omitted; otherwise it is
                // sent as a string.
                if (cSale.getFirstDigitOfPan() != 0) {
                    keyedAsTrackData.setFirstDigitOfPan(String.valueOf(cSale.getFirstDigitOfPan()));
                }
                paymentMethod.setKeyedAsTrack2(keyedAsTrackData);
            }
        } else {
            KeyedCard keyedCard = new KeyedCard();
            keyedCard.setCardHolderName(cSaleKeyed.getCardHolderName());
            if (cSaleKeyed.getCardNumber() != null) {
                // Spaces are stripped from the typed number, so "1234 5678" is sent as "12345678".
                // A null number leaves the field unset.
                keyedCard.setCardNumber(cSaleKeyed.getCardNumber().replace(" ", ""));
            }
            keyedCard.setCvv(cSaleKeyed.getCardCvv());
            keyedCard.setCardType(cSaleKeyed.getCardType());
            keyedCard.setExpiryDate(cSaleKeyed.getExpiryDate());
            paymentMethod.setKeyedCard(keyedCard);
        }

        // Check if keyed object has avs
        sale.setAvs(returnAvs(cSaleKeyed));
        sale.setPaymentMethod(paymentMethod);
        // Set the cardEntryMethod Field
        sale.setCardEntryMode(CoreCardEntryMode.KEYED.name());
    }

    /**
     * parse the card data and add android wallet to the SOAP sale
     *
     * @param cSale   the CoreSale object
     * @param wsdlSale the SOAP sale object
     */
    private static void doAndroidPay(CoreSale cSale, Sale wsdlSale) {
        // Card holder name, card type and wallet payload are sent in an AndroidWallet payment
        // method.
        CoreAndroidWallet cAndroidWallet = (CoreAndroidWallet) cSale;
        // AndroidPaySale
        PaymentMethod paymentMethod = new PaymentMethod();
        AndroidWallet androidPay = new AndroidWallet();
        androidPay.setCardholderName(cAndroidWallet.getCardHolderName());
        androidPay.setCardType(cAndroidWallet.getCardType());
        androidPay.setPayload(cAndroidWallet.getPayload());

        paymentMethod.setAndroidPay(androidPay);

        wsdlSale.setPaymentMethod(paymentMethod);
        // Overrides the terminal type chosen in parse with INTERNET. This relies on parse having
        // attached the Account before dispatching here.
        wsdlSale.getAccount().setTerminalType(TerminalType.INTERNET);

    }

    /**
     * parse AVS object
     *
     * @param cSaleKeyed core sale keyed object
     * @return AVS object
     */
    private static Avs returnAvs(CoreSaleKeyed cSaleKeyed) {
        // Returns an Avs only when the address line or the post code is non-empty. Each of the two
        // is set only when it has a value, so empty strings are never sent.
        if (!CoreUtil.isNullOrEmpty(cSaleKeyed.getAvsAddress1()) || !CoreUtil.isNullOrEmpty(cSaleKeyed.getAvsPostCode())) {
            Avs avs = new Avs();
            if (!CoreUtil.isNullOrEmpty(cSaleKeyed.getAvsAddress1())) {
                avs.setAddress1(cSaleKeyed.getAvsAddress1());
            }
            if (!CoreUtil.isNullOrEmpty(cSaleKeyed.getAvsPostCode())) {
                avs.setPostCode(cSaleKeyed.getAvsPostCode());
            }
            return avs;
        }
        return null;
    }

    /**
     * parse the card data and add emv data to the SOAP sale
     *
     * @param cSale   the CoreSale object
     * @param wsdlSale the SOAP sale object
     */
    private static void doEmv(CoreSale cSale, Sale wsdlSale) {
        CoreSaleEmv cSaleEmv = (CoreSaleEmv) cSale;
        // The contactless flag is true only for TAP; a null input method counts as contact ICC.
        boolean contactless = (cSaleEmv.getTransactionInputMethod() != null && cSaleEmv.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP));
        // PaymentMethod Object
        PaymentMethod paymentMethod = new PaymentMethod();
        // set the payment method to the payment method object
        wsdlSale.setPaymentMethod(paymentMethod);

        // A non-empty tag map takes priority over a TLV string. With neither, the empty
        // PaymentMethod is still attached and the entry mode is still set.
        if (cSaleEmv.getEmvTags() != null && !cSaleEmv.getEmvTags().isEmpty()) {
            // Emv Object
            Emv emv = new Emv();
            paymentMethod.setEmv(emv);

            // WSDLEmv tags array
            WNArray<EmvTag> emvTagWNArray = new WNArray<>();
            // Loop though the map and add them to wsdlEmvTags
            for (Map.Entry<String, String> emvTag : cSaleEmv.getEmvTags().entrySet()) {
                EmvTag tag = new EmvTag();
                // Tag keys are upper-cased, so "9f26" and "9F26" reach the server in the same
                // form. Values are sent unchanged.
                tag.setHex(emvTag.getKey().toUpperCase());
                tag.setValue(emvTag.getValue());
                emvTagWNArray.add(tag);
            }
            // set the values
            emv.setCardType(cSaleEmv.getCardType());
            emv.setEmvTags(emvTagWNArray);
            emv.setKsn(cSaleEmv.getKsn());
            // if tlv string add it to the emvTlv object
        } else if (cSaleEmv.getTlvString() != null) {
            // create emvTlv object
            EmvTlv emvTlv = new EmvTlv();
            // set the paymentMethods emvTlv to the above emvTlv field
            paymentMethod.setEmvTlv(emvTlv);
            // Only the TLV shape carries the contactless flag; the tag-map shape conveys contact
            // or contactless through the entry mode alone.
            emvTlv.setTlv(cSaleEmv.getTlvString());
            emvTlv.setCardType(cSaleEmv.getCardType());
            // The first PAN digit is sent only when non-zero.
            if (cSale.getFirstDigitOfPan() != 0) {
                emvTlv.setFirstDigitOfPan(cSale.getFirstDigitOfPan());
            }

            emvTlv.setKsn(cSaleEmv.getKsn());
            emvTlv.setContactless(contactless);
        }
        // set the card entry method
        wsdlSale.setCardEntryMode((contactless ? CoreCardEntryMode.CONTACTLESS_ICC : CoreCardEntryMode.ICC).name());
    }

    /**
     * parse the card data and add contactless tracks to the SOAP sale
     *
     * @param cSale the CoreSale object
     * @param wsdlSale  the SOAP sale object
     */
    private static void doTrackContactless(CoreSale cSale, Sale wsdlSale) {
        // Shares the track fields with swiped sales through setTrack, then adds the
        // contactless-only additional tags.
        CoreSaleTrackContactless cSaleTrackContactless = (CoreSaleTrackContactless) cSale;
        // TrackData Object
        TrackDataContactless trackDataContactless = new TrackDataContactless();
        // Set the track Details
        setTrack(cSaleTrackContactless, trackDataContactless);
        // The additional tags are copied as given from the contactless sale.
        trackDataContactless.setAdditionalTags(cSaleTrackContactless.getAdditionalTags());
        // PaymentMethod Object
        PaymentMethod paymentMethod = new PaymentMethod();
        // set the contactless to the track2contactless
        paymentMethod.setTrack2Contactless(trackDataContactless);
        // Set the PaymentMethod object to the Sale object
        wsdlSale.setPaymentMethod(paymentMethod);
        // set the card entry method
        wsdlSale.setCardEntryMode(CoreCardEntryMode.CONTACTLESS_MSR.name());
    }

    /**
     * parse the card data and add track data to the SOAP sale
     *
     * @param cSale   the CoreSale object
     * @param wsdlSale the SOAP sale object
     */
    private static void doTrackData(CoreSale cSale, Sale wsdlSale) {
        // Track fields, including the optional PIN block and fallback details, are filled by
        // setTrack; the entry mode is SWIPED.
        CoreSaleTrack cSaleTrack = (CoreSaleTrack) cSale;
        // TrackData Object
        TrackData trackData = new TrackData();
        // Set the track Details
        setTrack(cSaleTrack, trackData);
        // PaymentMethod Object
        PaymentMethod paymentMethod = new PaymentMethod();
        // Track2 Object
        paymentMethod.setTrack2(trackData);
        // Set the PaymentMethod object to the Sale object
        wsdlSale.setPaymentMethod(paymentMethod);
        // set the card entry method
        wsdlSale.setCardEntryMode(CoreCardEntryMode.SWIPED.name());
    }

    /**
     * The argument is cast to CoreSaleTrack, so callers must pass a track-based sale. The KSN is
     * upper-cased and so must be non-null.
     */
    private static void setTrack(CoreSale cSale, TrackData trackData) {
        CoreSaleTrack cSaleTrackData = (CoreSaleTrack) cSale;
        trackData.setKsn(cSaleTrackData.getKsn().toUpperCase());
        trackData.setEncryptedData(cSaleTrackData.getEncryptedTrackData());
        trackData.setCardType(cSaleTrackData.getCardType());
        trackData.setCardHolderName(cSaleTrackData.getCardHolderName());

        // A PIN block is attached only when encrypted PIN data exists; its own KSN is sent
        // unchanged, without upper-casing.
        if (((CoreSaleTrack) cSale).getEncryptedPinBlock() != null) {
            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();
            dukptPinDetails.setPin(cSaleTrackData.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(cSaleTrackData.getPinBlockKsn());

            pinDetails.setDukptPinDetails(dukptPinDetails);
            trackData.setPinDetails(pinDetails);
        }

        // A first digit of 0 means none was supplied, and it is left out.
        if (cSale.getFirstDigitOfPan() != 0) {
            trackData.setFirstDigitOfPan(cSale.getFirstDigitOfPan());
        }

        // The fallback flag is copied only when set, so a null keeps the TrackData default.
        if (cSale.getFallback() != null) {
            trackData.setFallback(cSale.getFallback());
        }

        // The reason is sent only when the flag is true. The flag is unboxed here, so a reason
        // with a null flag throws NullPointerException.
        if (cSale.getFallbackReason() != null && cSale.getFallback()) {
            trackData.setFallbackReason(cSale.getFallbackReason());
        }
    }

    /**
     * The current time in milliseconds is written in base 36 and upper-cased; 1,000,000 ms, for
     * example, becomes "LFLS". Two calls in the same millisecond give the same id.
     */
    private static String generateOrderId() {
        Date date = new Date();
        // The minus sign could only come from a negative time. Upper-casing keeps the letters
        // consistent.
        return Long.toString(date.getTime(), 36).replaceAll("-", "").toUpperCase();
    }

    /**
     * Starts from the request amount already set and scaled in parse, and adds each tax in the new
     * list.
     */
    private static void addTax(Sale sale, Tax tax) {
        // Get the total value of the sale
        BigDecimal saleAmount = sale.getAmount().getAmount();
        // A fresh Taxes holding just this one tax replaces any earlier list, so the loop adds
        // exactly one amount. For example, 10.00 plus a 2.00 tax gives 12.00.
        Sale.Taxes taxes = new Sale.Taxes();
        taxes.addTax(tax);
        WNArray<Tax> arr = taxes.getTax();

        for (WNObject t : arr) {
            Tax temp;
            temp = (Tax) t;
            // The tax amount must be non-null, or BigDecimal.add throws NullPointerException.
            saleAmount = saleAmount.add(temp.getAmount());
        }
        sale.setTaxes(taxes);
        sale.getAmount().setAmount(saleAmount);
    }

    /**
     * Adds the tip to the request total that addTax may already have raised.
     */
    private static void addTip(Sale sale, Tip tip) {
        // Get the total value of the sale
        BigDecimal saleAmount = sale.getAmount().getAmount();
        sale.setTip(tip);
        // A tip with neither a percentage nor an amount has no amount, and the total stays
        // unchanged.
        if (sale.getTip().getAmount() != null) {
            saleAmount = saleAmount.add(tip.getAmount());
        }
        sale.getAmount().setAmount(saleAmount);
    }

    /**
     * Parse CoreSecureCard - to SecureCard
     *
     * @param coreSecureCard - object to parse
     * @param coreTerminal - terminal object
     * @return WSDL SecureCard
     */
    public static SecureCard parse(CoreSecureCard coreSecureCard, CoreTerminal coreTerminal) {
        // New SecureCard object
        SecureCard secureCard = new SecureCard();

        // Empty strings are sent as null, so the server sees absent fields rather than blanks. The
        // same rule applies to the secret, permitted terminals and card reference.
        secureCard.setMerchantReference(!CoreUtil.isNullOrEmpty(coreSecureCard.getMerchantReference()) ? coreSecureCard.getMerchantReference() : null);
        // Set the terminalId
        secureCard.setTerminalId((coreTerminal.getTerminalId() != null) ? coreTerminal.getTerminalId() : null);
        // Set the secret key
        secureCard.setSecret(!CoreUtil.isNullOrEmpty(coreTerminal.getSecret()) ? coreTerminal.getSecret() : null);
        // Set the device type (if available)
        if (!CoreUtil.isNullOrEmpty(coreSecureCard.getDeviceType())) {
            // The device block is sent only with a non-empty device type; the serial is added only
            // when non-empty.
            Device device = new Device();
            device.setType(coreSecureCard.getDeviceType());

            if (!CoreUtil.isNullOrEmpty(coreSecureCard.getSerial())) {
                device.setSerialNumber(coreSecureCard.getSerial());
            }
            secureCard.setDevice(device);
        }
        // Set the CardEntryMode (if available)
        secureCard.setCardEntryMode((coreSecureCard.getCoreCardEntryMode() != null) ? coreSecureCard.getCoreCardEntryMode().name() : null);

        // Set the customer
        Customer customer = new Customer();
        // Set the parameters (if available)
        customer.setEMail((!CoreUtil.isNullOrEmpty(coreSecureCard.getEmail())) ? coreSecureCard.getEmail() : null);
        // Customer fields use the same empty-to-null mapping as the merchant reference above.
        customer.setMobileNumber((!CoreUtil.isNullOrEmpty(coreSecureCard.getMobileNumber())) ? coreSecureCard.getMobileNumber() : null);
        customer.setCity((!CoreUtil.isNullOrEmpty(coreSecureCard.getCity())) ? coreSecureCard.getCity() : null);
        customer.setRegion((!CoreUtil.isNullOrEmpty(coreSecureCard.getRegion())) ? coreSecureCard.getRegion() : null);
        customer.setCountry((!CoreUtil.isNullOrEmpty(coreSecureCard.getCountry())) ? coreSecureCard.getCountry() : null);
        customer.setIpAddress((!CoreUtil.isNullOrEmpty(coreSecureCard.getIpAddress())) ? coreSecureCard.getIpAddress() : null);
        // If any one of the parameters is not null, then set the customer to the secureCard
        if (customer.getEMail() != null || customer.getMobileNumber() != null || customer.getCity() != null || customer.getRegion() != null || customer.getCountry() != null || customer.getIpAddress() != null) {
            secureCard.setCustomer(customer);
        }

        // If coreTokenMethod is provided
        TokenMethod tokenMethod = new TokenMethod();

        // The token source is chosen in order: EMV, track, keyed, then OCR. When a token method
        // exists but none of these is filled, the input object's token method is cleared to null,
        // which changes the caller's CoreSecureCard.
        if (coreSecureCard.getCoreTokenMethod() != null) {
            // If an EMV Secure card is provided
            if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard() != null) {
                // Within EMV, a non-empty tag map takes priority over a TLV string.
                CoreEmvSecureCard emvSecureCard = coreSecureCard.getCoreTokenMethod().getEmvSecureCard();
                // If there are EMV Tags
                if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags() != null && !coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags().isEmpty()) {
                    // Create a new Emv object
                    Emv emv = new Emv();
                    // Loop through the map and add them to wsdlEmvTags
                    Map<String, String> tags = coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags();
                    // One EmvTag is built per map key, in the map's iteration order.
                    for (String hex : tags.keySet()) {
                        // Create a new EmvTag
                        EmvTag emvTag = new EmvTag(hex, tags.get(hex));
                        // Add them to the wsdlEmvTags
                        emv.getEmvTags().add(emvTag);
                    }

                    // Add any additional data (if available)
                    emv.setCardType(emvSecureCard.getCardType());
                    // Card type and KSN are copied as given. The token method is attached to the
                    // secure card only when something was filled.
                    emv.setKsn(emvSecureCard.getKsn());
                    // Add the Emv to the TokenMethod object
                    if (!(emv.getCardType() == null && emv.getKsn() == null && (emv.getEmvTags() == null || emv.getEmvTags().isEmpty()))) {
                        tokenMethod.setEmv(emv);
                        // Add the tokenMethod to the secureCard
                        secureCard.setTokenMethod(tokenMethod);
                    }
                } else if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getTlvString() != null) {
                    // Create a new EmvTlv object
                    EmvTlv emvTlv = new EmvTlv();
                    // Set the TLV String
                    emvTlv.setTlv(emvSecureCard.getTlvString());
                    // Add any additional data (if available)
                    emvTlv.setKsn(emvSecureCard.getKsn());
                    // The TLV, KSN and card type are copied from the EMV secure card into the
                    // EmvTlv.
                    emvTlv.setCardType(emvSecureCard.getCardType());
                    // Add the EmvTlv to the TokenMethod object
                    if (!(emvTlv.getTlv() == null && emvTlv.getKsn() == null && emvTlv.getKsn() == null && emvTlv.getCardType() == null)) {
                        tokenMethod.setEmvTlv(emvTlv);
                        // Add the tokenMethod to the secureCard
                        secureCard.setTokenMethod(tokenMethod);
                    }
                }
                // If the card data is TrackSecureCard
            } else if (coreSecureCard.getCoreTokenMethod().getTrackSecureCard() != null) {
                // Get the CoreTrackSecureCard object
                CoreTrackSecureCard trackSecureCard = coreSecureCard.getCoreTokenMethod().getTrackSecureCard();
                // Create a new TrackData object
                TrackData trackData = new TrackData();
                // Add the needed data
                trackData.setKsn(trackSecureCard.getKsn());
                // Track data is copied without upper-casing the KSN, unlike the sale path in
                // setTrack.
                trackData.setEncryptedData(trackSecureCard.getEncryptedTrackData());
                // Add any additional data (if available)
                trackData.setCardType(trackSecureCard.getCardType());
                trackData.setCardHolderName(trackSecureCard.getCardHolderName());
                // Set the trackData into the TokenMethod
                if (!(trackData.getKsn() == null && trackData.getEncryptedData() == null && trackData.getCardType() == null && trackData.getCardHolderName() == null)) {
                    tokenMethod.setTrack2(trackData);
                    // Add the tokenMethod to the secureCard
                    secureCard.setTokenMethod(tokenMethod);
                }
                // If the card data is coreKeyedSecureCard
            } else if (coreSecureCard.getCoreTokenMethod().getKeyedSecureCard() != null) {
                // Get the coreKeyedSecureCard object
                CoreKeyedSecureCard keyedSecureCard = coreSecureCard.getCoreTokenMethod().getKeyedSecureCard();
                // Create a KeyedSecureCard object
                KeyedSecureCard secureCardKeyed = new KeyedSecureCard();
                // Add the data from coreKeyedSecureCard to KeyedSecureCard
                secureCardKeyed.setCardType((keyedSecureCard.getCardType() != null) ? keyedSecureCard.getCardType() : null);
                // The null-or-value conditions copy each field unchanged, nulls included.
                secureCardKeyed.setCardNumber((keyedSecureCard.getCardNumber() != null) ? keyedSecureCard.getCardNumber() : null);
                secureCardKeyed.setExpiryDate((keyedSecureCard.getExpiryDate() != null) ? keyedSecureCard.getExpiryDate() : null);
                secureCardKeyed.setCardHolderName((keyedSecureCard.getCardHolderName() != null) ? keyedSecureCard.getCardHolderName() : null);
                secureCardKeyed.setCvv((keyedSecureCard.getCvv() != null) ? keyedSecureCard.getCvv() : null);
                // Add the keyedSecureCard to the TokenMethod object
                if (!(secureCardKeyed.getCardType() == null && secureCardKeyed.getCardType() == null && secureCardKeyed.getExpiryDate() == null && secureCardKeyed.getCardType() == null)) {
                    tokenMethod.setKeyedSecureCard(secureCardKeyed);
                    // Add the tokenMethod to the secureCard
                    secureCard.setTokenMethod(tokenMethod);
                }
            } else if (coreSecureCard.getCoreTokenMethod().getOcrSecureCard() != null) {
                // Get the CoreOCRSecureCard object
                CoreOCRSecureCard ocrSecureCard = coreSecureCard.getCoreTokenMethod().getOcrSecureCard();
                // Create a KeyedSecureCard object
                KeyedSecureCard secureCardKeyed = new KeyedSecureCard();
                // Add the data from CoreOCRSecureCard to KeyedSecureCard
                secureCardKeyed.setCardType((ocrSecureCard.getCardType() != null) ? ocrSecureCard.getCardType() : null);
                // OCR cards are sent as a KeyedSecureCard without a CVV; they differ from keyed
                // cards only in the core model and in the card entry mode.
                secureCardKeyed.setCardNumber((ocrSecureCard.getCardNumber() != null) ? ocrSecureCard.getCardNumber() : null);
                secureCardKeyed.setExpiryDate((ocrSecureCard.getExpiryDate() != null) ? ocrSecureCard.getExpiryDate() : null);
                secureCardKeyed.setCardHolderName((ocrSecureCard.getCardHolderName() != null) ? ocrSecureCard.getCardHolderName() : null);
                // Add the keyedSecureCard to the TokenMethod object
                if (!(secureCardKeyed.getCardType() == null && secureCardKeyed.getCardType() == null && secureCardKeyed.getExpiryDate() == null && secureCardKeyed.getCardType() == null)) {
                    tokenMethod.setKeyedSecureCard(secureCardKeyed);
                    // Add the tokenMethod to the secureCard
                    secureCard.setTokenMethod(tokenMethod);
                }
            } else {
                // Set the core token method to null
                coreSecureCard.setCoreTokenMethod(null);
            }
        }

        // Permitted terminals are sent only when non-empty. Custom fields come through
        // parseCustomFields, which gives null for a null list.
        secureCard.setPermittedTerminals(!CoreUtil.isNullOrEmpty(coreSecureCard.getPermittedTerminals()) ? coreSecureCard.getPermittedTerminals() : null);
        secureCard.setCustomFields(parseCustomFields(coreSecureCard.getCustomFields()));

        // Set the secure card reference
        secureCard.setCardReference(!CoreUtil.isNullOrEmpty(coreSecureCard.getCardReference()) ? coreSecureCard.getCardReference() : null);

        // Return the new secure card object
        return secureCard;
    }

    /**
     * Parse SecureCard - to CoreSecureCard
     *
     * @param secureCardTerminal - object to parse
     * @return coreSecuraCard object
     */
    public static CoreSecureCard parse(SecureCard secureCardTerminal) {
        // New SecureCard object
        CoreSecureCard coreSecureCard = new CoreSecureCard();
        // set the cardReference if available
        coreSecureCard.setCardReference(!CoreUtil.isNullOrEmpty(secureCardTerminal.getCardReference()) ? secureCardTerminal.getCardReference() : null);
        // Empty strings from the server become null on the core object, the same rule used when
        // building a SecureCard.
        coreSecureCard.setMerchantReference(!CoreUtil.isNullOrEmpty(secureCardTerminal.getMerchantReference()) ? secureCardTerminal.getMerchantReference() : null);
        coreSecureCard.setPermittedTerminals(!CoreUtil.isNullOrEmpty(secureCardTerminal.getPermittedTerminals()) ? secureCardTerminal.getPermittedTerminals() : null);

        // If the device is available set the device type and ID number
        if (!CoreUtil.isNullOrEmpty(coreSecureCard.getDeviceType())) {
            // The device type and serial are read from the new core object built above, and the
            // Device is written onto the server object.
            Device device = new Device();
            device.setType(coreSecureCard.getDeviceType());

            if (!CoreUtil.isNullOrEmpty(coreSecureCard.getSerial())) {
                device.setSerialNumber(coreSecureCard.getSerial());
            }
            secureCardTerminal.setDevice(device);
        }

        // Set the card entry mode
        coreSecureCard.setCoreCardEntryMode((secureCardTerminal.getCardEntryMode() != null) ? CoreCardEntryMode.valueOf(secureCardTerminal.getCardEntryMode()) : null);

        // Check if the customer object is available
        if (secureCardTerminal.getCustomer() != null) {
            // Customer fields are copied directly, with no empty-to-null mapping.
            Customer customer = secureCardTerminal.getCustomer();
            coreSecureCard.setCity(customer.getCity());
            coreSecureCard.setEmail(customer.getEMail());
            coreSecureCard.setRegion(customer.getRegion());
            coreSecureCard.setCountry(customer.getCountry());
            coreSecureCard.setIpAddress(customer.getIpAddress());
            coreSecureCard.setMobileNumber(customer.getMobileNumber());
        }

        // Check if any card data is available
        if (secureCardTerminal.getTokenMethod() != null) {
            // The token method is filled from the first server shape present: EMV, then track,
            // then keyed.
            CoreTokenMethod coreTokenMethod = new CoreTokenMethod();

            // Check if Emv secure card is available
            if (secureCardTerminal.getTokenMethod().getEmv() != null) {
                // create a new core emvSecureCard
                CoreEmvSecureCard coreEmvSecureCard = new CoreEmvSecureCard();
                // check if emv object is available
                Emv emv;
                // if available get the object
                if ((emv = secureCardTerminal.getTokenMethod().getEmv()).getEmvTags() != null && !emv.getEmvTags().isEmpty()) {
                    // Add the emv tags when available
                    HashMap<String, String> emvTags = new HashMap<>();
                    // Tags are keyed by hex, so a repeated hex keeps the value of its last
                    // occurrence.
                    for (EmvTag e : emv.getEmvTags()) {
                        emvTags.put(e.getHex(), e.getValue());
                    }
                    coreEmvSecureCard.setEmvTags(emvTags);
                    // add any other data that might have come back (if available)
                    coreEmvSecureCard.setCardType(emv.getCardType());
                    coreEmvSecureCard.setKsn(emv.getKsn());
                } else if (secureCardTerminal.getTokenMethod().getEmvTlv() != null) {
                    // If the tlv string is available, get the object
                    EmvTlv emvTlv = secureCardTerminal.getTokenMethod().getEmvTlv();
                    // Set the tlv string
                    coreEmvSecureCard.setTlvString(emvTlv.getTlv());
                    // Add any other data that might have come back (if available)
                    coreEmvSecureCard.setCardType(emvTlv.getCardType());
                    // The TLV string, card type and KSN are copied into the core EMV secure card.
                    coreEmvSecureCard.setKsn(emvTlv.getKsn());
                }
                // set the coreEmvSecureCard into the coreTokenMethod object
                coreTokenMethod.setEmvSecureCard(coreEmvSecureCard);

            } else if (secureCardTerminal.getTokenMethod().getTrack2() != null) {
                // get the TrackData object
                TrackData trackData = secureCardTerminal.getTokenMethod().getTrack2();
                // Create a new CoreTrackSecureCard object
                CoreTrackSecureCard coreTrackSecureCard = new CoreTrackSecureCard();
                // Add the required data into the CoreTrackSecureCard object
                coreTrackSecureCard.setKsn(trackData.getKsn());
                // Only KSN, encrypted data, card type and holder name are copied; other TrackData
                // fields are not carried over.
                coreTrackSecureCard.setEncryptedTrackData(trackData.getEncryptedData());
                // Add the available, non required data
                coreTrackSecureCard.setCardType(trackData.getCardType());
                coreTrackSecureCard.setCardHolderName(trackData.getCardHolderName());
                // set the coreTrackSecureCard into the tokenMethod object
                coreTokenMethod.setTrackSecureCard(coreTrackSecureCard);
                // check if the keyedSecureCard is available
            } else if (secureCardTerminal.getTokenMethod().getKeyedSecureCard() != null) {
                // The server uses one keyed shape for both keyed and OCR cards; the card entry
                // mode "OCR" decides which core type is built.
                KeyedSecureCard keyedSecureCard = secureCardTerminal.getTokenMethod().getKeyedSecureCard();

                // check if it is an ocrCard
                if (CoreCardEntryMode.OCR.name().equals(secureCardTerminal.getCardEntryMode())) {

                    CoreOCRSecureCard coreOCRSecureCard = new CoreOCRSecureCard();
                    // Add required data to ocrSecureCard
                    coreOCRSecureCard.setCardHolderName(keyedSecureCard.getCardHolderName());
                    // No CVV is copied for either shape, since the core copy is built from the
                    // server's KeyedSecureCard fields listed here.
                    coreOCRSecureCard.setCardType(keyedSecureCard.getCardType());
                    coreOCRSecureCard.setCardNumber(keyedSecureCard.getCardNumber());
                    coreOCRSecureCard.setExpiryDate(keyedSecureCard.getExpiryDate());

                    // set the coreOCRSecureCard into the coreTokenMethod object
                    coreTokenMethod.setOcrSecureCard(coreOCRSecureCard);

                } else {
                    // Create a new CoreKeyedSecureCard object
                    CoreKeyedSecureCard coreKeyedSecureCard = new CoreKeyedSecureCard();
                    // Add required data to keyedSecureCard
                    coreKeyedSecureCard.setCardHolderName(keyedSecureCard.getCardHolderName());
                    coreKeyedSecureCard.setCardType(keyedSecureCard.getCardType());
                    coreKeyedSecureCard.setCardNumber(keyedSecureCard.getCardNumber());
                    coreKeyedSecureCard.setExpiryDate(keyedSecureCard.getExpiryDate());
                    // set the coreKeyedSecureCard into the coreTokenMethod object
                    coreTokenMethod.setKeyedSecureCard(coreKeyedSecureCard);
                }
            }
            // set the coreTokenMethod into the coreSecureCard
            coreSecureCard.setCoreTokenMethod(coreTokenMethod);
        }

        // Check if the CustomFields object is available
        if (secureCardTerminal.getCustomFields() != null) {

            // Create a new arrayList<CustomField
            List<CoreSecureCard.CoreCustomField> coreCustomFields = new ArrayList<>();
            // The inner list is iterated directly, so it must be non-null whenever the
            // CustomFields wrapper is present.
            CoreSecureCard.CoreCustomField coreCustomField;
            // populate the custom fields
            for (CustomField cf : secureCardTerminal.getCustomFields().getCustomField()) {
                // Each field keeps its name and value in server order; duplicate names are kept as
                // separate entries.
                coreCustomField = new CoreSecureCard.CoreCustomField(cf.getName(), cf.getValue());
                coreCustomFields.add(coreCustomField);
            }
            coreSecureCard.setCustomFields(coreCustomFields);
        }

        // Return the new secure card object
        return coreSecureCard;
    }

    /**
     * Parses a SOAP secure card response to the Core secureCardResponse
     *
     * @param response - response object to parse
     * @return parsed response object
     */
    public static CoreSecureCardResponse parse(SecureCardResponse response) {
        // The card reference and description are always copied; the nested secure card is
        // converted only when present.
        CoreSecureCardResponse coreSecureCardResponse = new CoreSecureCardResponse();
        coreSecureCardResponse.setSecureCardReference(response.getCardReference());
        coreSecureCardResponse.setSecureCardDescription(response.getDescription());

        if (response.getSecureCard() != null) {
            // The full SecureCard conversion above is reused, so all of its rules on empty values,
            // entry mode and token shape apply here.
            coreSecureCardResponse.setCoreSecureCard(parse(response.getSecureCard()));
        }
        return coreSecureCardResponse;
    }

    /**
     * Parse the custom fields
     *
     * @param coreCustomFields list of CoreCustomFields
     * @return customFields object
     */
    private static SecureCard.CustomFields parseCustomFields(List<CoreSecureCard.CoreCustomField> coreCustomFields) {
        // Create a new customField
        SecureCard.CustomFields customFields = new SecureCard.CustomFields();
        // populate the custom field in the secureCard
        if (coreCustomFields != null) {
            // A null list gives null, so the request omits custom fields; an empty list gives an
            // empty CustomFields container.
            for (CoreSecureCard.CoreCustomField cf : coreCustomFields) {
                CustomField customField = new CustomField();
                customField.setName(cf.getName());
                customField.setValue(cf.getValue());
                // Entries are appended straight to the container's customField list in the
                // caller's order.
                customFields.customField.add(customField);
            }
            return customFields;
        } else {
            return null;
        }
    }

}
