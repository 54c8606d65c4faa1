/*
 * Converts between the core payment model (the Core* types) and the gateway request and response
 * objects of this REST package, in both directions. Inbound methods turn terminal configuration,
 * transaction summaries and reports, transaction responses, batch closes and secure card responses
 * into core objects. Outbound methods build sale, refund, reversal, balance inquiry, terminal
 * update and secure card requests from core objects plus the terminal's id, type, currency and
 * secret. Every method is static and keeps no state between calls, and the overloaded parse picks
 * its direction from the argument types. Building a sale follows a fixed order: amount, account,
 * EBT fields, tax and tip added into the amount, device, then one payment-method helper chosen by
 * the sale's subclass.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.JsonObject;
import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreAvailableBalance;
import com.elvevo.core.CoreBalanceInquiryEbt;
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
import com.elvevo.core.CoreReversalEbt;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEbt;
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
import com.elvevo.core.CoreTransactionReportSummary;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUnreferencedRefundEbt;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.enums.CommerceType;
import com.elvevo.core.common.enums.CoreCardEntryMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.InputMethod;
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
import java.util.Set;

/**
 * Holds only static conversion methods and no fields, so concurrent calls do not share data; it is
 * package-private, so only code in this package calls it directly.
 */
class ParserUtil {

    /**
     * Builds CoreSettings by delegating each configuration section to the matching parse overload
     * and copying features as they are. Every section getter except merchant details and revoked
     * certificates is dereferenced without a null check, so the configuration must carry those
     * sections, even if empty.
     */
    public static CoreSettings parse(TerminalConfiguration terminalConfiguration) {

        CoreSettings coreSettings = new CoreSettings();

        // Taxes and tips come back as CoreSetting lists, the same element type that
        // parseSettingsArray later reads when a terminal update is sent.
        coreSettings.setTaxList(parse(terminalConfiguration.getTerminalTaxes()));
        coreSettings.setTipList(parse(terminalConfiguration.getTerminalTips()));
        // Only the first configured currency is kept; an empty currency list throws
        // IndexOutOfBoundsException here.
        coreSettings.setCurrency(terminalConfiguration.getCurrencies().getCurrency().get(0));
        coreSettings.setFeatures(terminalConfiguration.getFeatures());
        coreSettings.setApplications(parse(terminalConfiguration.getApplications()));
        coreSettings.setCaCertificates(parse(terminalConfiguration.getCaCertificates()));
        coreSettings.setEmvTags(parse(terminalConfiguration.getEmvTags()));
        // Revoked certificates go through parseRevokedCapks, which accepts a null section, unlike
        // the other certificate section.
        coreSettings.setRevokedCaCertificates(parseRevokedCapks(terminalConfiguration.getRevokedCaCertificate()));
        if(terminalConfiguration.getMerchantDetails() != null) {
            String name = terminalConfiguration.getMerchantDetails().getName();
            String city = terminalConfiguration.getMerchantDetails().getCity();
            String country = terminalConfiguration.getMerchantDetails().getCountry();
            String phone = terminalConfiguration.getMerchantDetails().getPhone();
            String address1 = terminalConfiguration.getMerchantDetails().getAddress1();
            String address2 = terminalConfiguration.getMerchantDetails().getAddress2();
            String address3 = terminalConfiguration.getMerchantDetails().getAddress3();

            // The constructor takes the address lines between city and country, so the argument
            // order differs from the getter order above.
            coreSettings.setMerchantDetails(new CoreMerchantDetails(name,city,address1,address2,address3,country,phone));
        }

        return coreSettings;
    }

    /**
     * Copies each gateway EMV tag field by field. A null inner tag list gives an empty list, but
     * the section object itself must be non-null.
     */
    public static ArrayList<CoreEmvTag> parse(TerminalConfiguration.EmvTags emvTags) {
        ArrayList<CoreEmvTag> list = new ArrayList<>();

        if(emvTags.getEmvTag() != null) {
            for (EmvTag tag : emvTags.getEmvTag()) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();

                coreEmvTag.setDecimal(tag.getDecimal());
                coreEmvTag.setDescription(tag.getDescription());
                coreEmvTag.setHex(tag.getHex());
                coreEmvTag.setValue(tag.getValue());

                list.add(coreEmvTag);
            }
        }

        return list;
    }

    /**
     * Maps each CA certificate's certificate, exponent and RID into a new core object; a null
     * inner list yields an empty result.
     */
    public static ArrayList<CoreCaCertificate> parse(TerminalConfiguration.CaCertificates caCertificates) {
        ArrayList<CoreCaCertificate> list = new ArrayList<>();

        if(caCertificates.getCaCertificate() != null) {
            for (CaCertificate certificate : caCertificates.getCaCertificate()) {
                CoreCaCertificate coreCaC = new CoreCaCertificate();

                coreCaC.setCertificate(certificate.getCertificate());
                coreCaC.setExponent(certificate.getExponent());
                coreCaC.setRid(certificate.getRid());

                list.add(coreCaC);
            }
        }

        return list;
    }

    /**
     * Same mapping as the CA certificate overload, but the null check is on the section object: a
     * null section returns an empty list, while a present section is iterated directly, so its
     * inner list must be non-null.
     */
    public static ArrayList<CoreCaCertificate> parseRevokedCapks(TerminalConfiguration.RevokedCaCertificates revokedCaCertificates) {
        ArrayList<CoreCaCertificate> list = new ArrayList<>();

        if(revokedCaCertificates != null) {
            for (CaCertificate certificate : revokedCaCertificates.getCaCertificate()) {
                CoreCaCertificate coreCaC = new CoreCaCertificate();

                coreCaC.setCertificate(certificate.getCertificate());
                coreCaC.setExponent(certificate.getExponent());
                coreCaC.setRid(certificate.getRid());

                list.add(coreCaC);
            }
        }

        return list;
    }

    /**
     * Copies match type, card, identifier and version for each application; a null inner list
     * yields an empty result.
     */
    public static ArrayList<CoreApplication> parse(TerminalConfiguration.Applications applications) {
        ArrayList<CoreApplication> list = new ArrayList<>();

        if(applications.getApplication() != null) {
            for (Application application : applications.getApplication()) {
                CoreApplication coreApplication = new CoreApplication();

                coreApplication.setApplicationMatchType(application.getApplicationMatchType());
                coreApplication.setCard(application.getCard());
                coreApplication.setIdentifier(application.getIdentifier());
                coreApplication.setVersion(application.getVersion());

                list.add(coreApplication);
            }
        }
        return list;
    }

    /**
     * Returns CoreTax objects typed as CoreSetting so they can share one settings list shape with
     * tips.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTaxes terminalTaxes) {
        ArrayList<CoreSetting> list = new ArrayList<>();

        if (terminalTaxes.getTerminalTax() != null) {
            for (TerminalTax tax : terminalTaxes.getTerminalTax()) {
                CoreTax coreTax = new CoreTax();

                coreTax.setName(tax.getName());
                coreTax.setPercentage(tax.getPercentage());
                coreTax.setUid(tax.getUid());
                list.add(coreTax);
            }
        }
        return list;
    }

    /**
     * Returns CoreTip objects as CoreSetting; uid and tip type are always copied, while percentage
     * and amount depend on what the configuration carries.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTips terminalTips) {
        ArrayList<CoreSetting> list = new ArrayList<>();

        if(terminalTips.getTerminalTip() != null) {
            for (TerminalTip terminalTip : terminalTips.getTerminalTip()) {
                CoreTip coreTip = new CoreTip();
                coreTip.setUid(terminalTip.getUid());
                // Percentage and amount are copied only when present, so a tip defined by fixed
                // amount leaves the core percentage untouched and vice versa.
                if (terminalTip.getPercentage() != null)
                    coreTip.setPercentage(terminalTip.getPercentage());
                if (terminalTip.getAmount() != null)
                    coreTip.setAmount(terminalTip.getAmount().getAmount());
                coreTip.setTipType(terminalTip.getTipType());
                list.add(coreTip);
            }
        }
        return list;
    }

    /**
     * Flattens gateway transaction summaries into core summaries; a null input list yields an
     * empty list rather than null.
     */
    public static ArrayList<CoreTransactionSummary> parse(ArrayList<TransactionSummary> transactionSummaryList) {
        ArrayList<CoreTransactionSummary> tempTransactionSummaryList = new ArrayList<>();

        if(transactionSummaryList != null) {
            for (TransactionSummary transactionSummary : transactionSummaryList) {
                CoreTransactionSummary coreTransactionSummary = new CoreTransactionSummary();

                coreTransactionSummary.setUniqueRef(transactionSummary.getUniqueRef());
                // The amount and keyed card objects are dereferenced for every summary, so each
                // summary must carry both; optional enum fields and the description fall back to
                // empty strings instead of null.
                coreTransactionSummary.setAmount(transactionSummary.getAmount().getAmount());
                coreTransactionSummary.setCurrency(transactionSummary.getAmount().getCurrency() != null
                        ? transactionSummary.getAmount().getCurrency().toString() : "");
                coreTransactionSummary.setCardHolderName(transactionSummary.getKeyedCard().getCardHolderName());
                coreTransactionSummary.setCardNumber(transactionSummary.getKeyedCard().getCardNumber());
                coreTransactionSummary.setCardType(transactionSummary.getKeyedCard().getCardType());
                coreTransactionSummary.setExpiryDate(transactionSummary.getKeyedCard().getExpiryDate());
                coreTransactionSummary.setOrderId(transactionSummary.getOrderId());
                // The transaction date is normalised through parseDate; a missing date becomes an
                // empty string.
                coreTransactionSummary.setTransactionDate(transactionSummary.getTransactionDate() != null
                        ? parseDate(transactionSummary.getTransactionDate()) : "");
                coreTransactionSummary.setTransactionState(transactionSummary.getTransactionState() != null
                        ? transactionSummary.getTransactionState().toString() : "");
                coreTransactionSummary.setTransactionStatus(transactionSummary.getTransactionStatus() != null
                        ? transactionSummary.getTransactionStatus().toString() : "");
                coreTransactionSummary.setTransactionType(transactionSummary.getTransactionType() != null
                        ? transactionSummary.getTransactionType().toString() : "");
                coreTransactionSummary.setCode(transactionSummary.getCode());
                coreTransactionSummary.setApprovalCode(transactionSummary.getApprovalCode());
                coreTransactionSummary.setDescription(transactionSummary.getDescription() != null
                        ? transactionSummary.getDescription() : "");

                tempTransactionSummaryList.add(coreTransactionSummary);
            }
        }
        return tempTransactionSummaryList;
    }

    /**
     * Builds a CoreTransactionReports from a gateway report; a null report gives an empty summary
     * list and leaves the header fields unset.
     */
    static CoreTransactionReports parse(TransactionReport transactionReport) {
        CoreTransactionReports coreTransactionReports = new CoreTransactionReports();

        ArrayList<CoreTransactionReportSummary> summary = new ArrayList<>();

        if(transactionReport != null) {
            // The card account summary list and its inner list are dereferenced without checks, so
            // a non-null report must contain both.
            for (CardAccountSummary cardAccountSummary : transactionReport.getCardAccountSummaryList().getCardAccountSummary()) {
                CoreTransactionReportSummary report = new CoreTransactionReportSummary();

                report.setAltPurchaseCount(cardAccountSummary.getAltPurchaseCount());
                report.setAltPurchaseTotal(cardAccountSummary.getAltPurchaseTotal());
                report.setCurrency(cardAccountSummary.getCurrency());
                report.setAltRefundCount(cardAccountSummary.getAltRefundCount());
                report.setAltRefundTotal(cardAccountSummary.getAltRefundTotal());
                report.setCardAccount(cardAccountSummary.getCardAccount());
                report.setPurchaseCount(cardAccountSummary.getPurchaseCount());
                report.setPurchaseReversalCount(cardAccountSummary.getPurchaseReversalCount());
                report.setPurchaseReversalTotal(cardAccountSummary.getPurchaseReversalTotal());
                report.setPurchaseTotal(cardAccountSummary.getPurchaseTotal());
                report.setRefundCount(cardAccountSummary.getRefundCount());
                report.setRefundReversalCount(cardAccountSummary.getRefundReversalCount());
                report.setRefundReversalTotal(cardAccountSummary.getRefundReversalTotal());
                report.setRefundTotal(cardAccountSummary.getRefundTotal());
                report.setSubTotal(cardAccountSummary.getSubTotal());
                report.setSubTotalCount(cardAccountSummary.getSubTotalCount());
                report.setWithdrawalCount(cardAccountSummary.getWithdrawalCount());
                report.setWithdrawalTotal(cardAccountSummary.getWithdrawalTotal());

                summary.add(report);
            }
        }

        // The summary list is always set, even when empty, so callers can iterate it without a
        // null check.
        coreTransactionReports.setTransactionSummary(summary);
        if (transactionReport != null) {
            coreTransactionReports.setBalanceInquiryCount(transactionReport.getBalanceInquiryCount());
            coreTransactionReports.setCriterionType(transactionReport.getCriterionType());
            coreTransactionReports.setCriterionValue(transactionReport.getCriterionValue());
            coreTransactionReports.setSettlementDate(transactionReport.getSettlementDate());
        }

        return coreTransactionReports;
    }

    /**
     * Normalises a timestamp by parsing and re-formatting it with the same pattern in English
     * locale and the default time zone.
     */
    private static String parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        String dateStr = "";

        try {
            // parse(String) reads from the start and ignores trailing characters, so a value such
            // as the pattern followed by ".123Z" comes back without the fraction and zone; the
            // default lenient parser also rolls out-of-range fields over instead of failing.
            c.setTime(sdf.parse(date));
            dateStr = sdf.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When parsing fails the exception is printed, dateStr stays empty and the original string
        // is returned unchanged.
        if (dateStr.isEmpty()) {
            return date;
        } else {
            return dateStr;
        }
    }

    /**
     * Convenience overload for ordinary transactions; the description is taken from the gateway
     * response rather than the adjustment text.
     */
    static CoreResponse parse(Object request ,TransactionResponse response) {
        return parse(request,response,false);
    }

    /***
     * Builds the CoreResponse subtype that matches the request object (Sale, Refund, Reversal, etc.).
     *
     * @param request the request object the response belongs to
     * @param response the gateway response
     * @param isAmountAdjustment - true when the amount adjustment API was used; the description then reports
     *                          whether the adjustment succeeded
     * @return CoreResponse - the populated response
     */
    static CoreResponse parse(Object request, TransactionResponse response, boolean isAmountAdjustment) {
        // Chooses the response subtype from the request's runtime type: Sale gives
        // CoreSaleResponse, Refund gives CoreRefundResponse, and Reversal, TransactionUpdate and
        // BalanceInquiry give a plain CoreResponse.
        CoreResponse coreResponse = null;

        if(request instanceof Sale) {
            coreResponse = new CoreSaleResponse();
        } else if (request instanceof Refund) {
            coreResponse = new CoreRefundResponse();
        } else if (request instanceof Reversal) {
            coreResponse = new CoreResponse();
        } else if (request instanceof TransactionUpdate || request instanceof BalanceInquiry) {
            coreResponse = new CoreResponse();
        }
        // The request must be one of the types above; assertions are usually disabled at run time,
        // so any other request reaches the next line with a null response and throws
        // NullPointerException.
        assert coreResponse != null;
        coreResponse.setApprovalCode(response.getApprovalCode());
        coreResponse.setAuthorizedAmount(response.getAuthorizedAmount());
        coreResponse.setCvvResponseCode(response.getCVVResponseCode());
        // Currency is stored as its string form and only when present, so a missing currency
        // leaves the field at its default.
        if(response.getCurrency() != null)
            coreResponse.setCurrency(response.getCurrency().toString());
        coreResponse.setUniqueRef(response.getUniqueRef());
        coreResponse.setAvsResponseCode(response.getAVSResponseCode());
        coreResponse.setDateTime(response.getDateTime());

        if(response.getSaleRequestType() != null)
            coreResponse.setSaleRequestType(response.getSaleRequestType());

        // For amount adjustments the gateway description is replaced: code "A" gives the success
        // text, and any other code, including null, gives the failure text.
        if(isAmountAdjustment) {
            if (response.getCode() != null && response.getCode().equals("A"))
                coreResponse.setDescription("Amount adjustment performed successfully.");
            else
                coreResponse.setDescription("Amount adjustment failed.");
        } else {
            coreResponse.setDescription(response.getDescription());
        }
        // The raw response code is copied in both cases, so callers can still inspect it after an
        // adjustment.
        coreResponse.setCode(response.getCode());

        // Card type, holder name, masked PAN and expiry come from the receipt fields; without
        // receipt fields these stay unset.
        if(response.getReceiptFields() != null) {
            coreResponse.setCardType(response.getReceiptFields().getCardType());
            coreResponse.setCardHolderName(response.getReceiptFields().getCardHolderName());
            coreResponse.setCardNumber(response.getReceiptFields().getMaskedPan());
            coreResponse.setExpiryDate(response.getReceiptFields().getExpiryDate());
        }

        // The order number is taken from the first additional field only; an empty field list or
        // any other exception is swallowed and the order number stays unset.
        if(response.getAdditionalFields() != null) {

            try {
                coreResponse.setOrderNumber(response.getAdditionalFields().getAdditionalField().get(0).getValue());
            } catch (Exception e) {
            }

        }
        coreResponse.setCardReferenceNumber(response.getSecureCardReference());
        coreResponse.setSecureCardMerchantRef(response.getSecureCardMerchantRef());
        coreResponse.setBankResponseCode(response.getBankResponseCode());

        // Balance entries are mapped only when both the list wrapper and its inner list are
        // present; otherwise no balance list is set at all.
        if(response.getAvailableBalanceList() != null) {
            if(response.getAvailableBalanceList().getAvaiableBalance() != null) {
                ArrayList<CoreAvailableBalance> coreAvailableBalances = new ArrayList<>();
                for(AvailableBalance availableBalance : response.getAvailableBalanceList().getAvaiableBalance()) {
                    CoreAvailableBalance coreAvailableBalance = new CoreAvailableBalance();
                    coreAvailableBalance.setBalanceAmount(availableBalance.getBalanceAmount());
                    coreAvailableBalance.setCardAccount(availableBalance.getCardAccount());
                    coreAvailableBalance.setCurrency(availableBalance.getCurrency());
                    coreAvailableBalances.add(coreAvailableBalance);
                }
                coreResponse.setBalanceAmount(coreAvailableBalances);
            }
        }

        // Sale responses also carry cash back, input method, receipt and response EMV tags and
        // tip; refund responses carry only EMV tags.
        if(coreResponse instanceof CoreSaleResponse) {

            CoreSaleResponse coreSaleResponse = (CoreSaleResponse)coreResponse;
            ArrayList<CoreEmvTag> list = new ArrayList<>();

            // The response EMV tag array is iterated below without a null check, so sale and
            // refund responses must supply it, even if empty.
            WNArray<EmvTag> emvTags = response.getEmvTags();
            coreSaleResponse.setCashBackAmount(response.getCashBackAmount());

            if(response.getReceiptFields() != null) {
                // Maps the receipt's numeric transaction type to an input method: 1 keyed, 2
                // swiped with signature, 3 chip, 4 swipe fallback, 5 contactless stripe, 6
                // contactless chip; any other value leaves the input method unset.
                switch(response.getReceiptFields().getTransactionType()) {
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
                    default:
                        break;
                }

                // Adds the receipt's 9F06 and 9F26 values ahead of the response tags, labelled for
                // receipt printing.
                try {
                    JsonObject emvTagsForReceipt = response.getReceiptFields().getEmvTags();
                    if (emvTagsForReceipt != null) {
                        CoreEmvTag aid = new CoreEmvTag();
                        aid.setDescription("RECEIPT AID");
                        aid.setHex("9F06");
                        // A missing key makes get return null and getAsString throw; the catch
                        // then stops the block, so if 9F06 is present and 9F26 is missing, only
                        // the AID entry is kept.
                        aid.setValue(emvTagsForReceipt.get("9F06").getAsString());
                        list.add(aid);

                        CoreEmvTag arqc = new CoreEmvTag();
                        arqc.setDescription("RECEIPT ARQC");
                        arqc.setHex("9F26");
                        arqc.setValue(emvTagsForReceipt.get("9F26").getAsString());
                        list.add(arqc);
                    }
                } catch (Exception e) {
                }
            }

            // Response tags are appended after the receipt entries, so the list order is receipt
            // AID, receipt ARQC, then the gateway tags in their order.
            for (EmvTag emvTag : emvTags) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();

                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                list.add(coreEmvTag);
            }
            coreSaleResponse.setEmvTags(list);

            // The null check uses the getter, but the values are then read straight from the
            // response's tip field.
            if(response.getTip() != null) {
                CoreTip t = new CoreTip();
                t.setTipType(response.tip.getTipType());
                t.setAmount(response.tip.getAmount());
                t.setPercentage(response.tip.getPercentage());
                coreSaleResponse.setTip(t);
            }

            return coreSaleResponse;
        } else if (coreResponse instanceof CoreRefundResponse) {
            CoreRefundResponse coreRefundResponse = (CoreRefundResponse)coreResponse;
            ArrayList<CoreEmvTag> list = new ArrayList<>();

            WNArray<EmvTag> emvTags = response.getEmvTags();

            for (EmvTag emvTag : emvTags) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();

                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());

                list.add(coreEmvTag);
            }
            coreRefundResponse.setEmvTags(list);

            return coreRefundResponse;
        }

        // Reversal, transaction update and balance inquiry requests return the base response
        // filled above.
        return coreResponse;
    }

    /**
     * Builds a referenced refund that points back to an earlier transaction by unique reference
     * and reason. Receipt details are always requested, and auto-ready is sent only when the core
     * refund sets it.
     */
    static Refund parse(CoreRefund coreRefund, CoreTerminal coreTerminal) {
        Refund refund = new Refund();

        refund.setReceiptDetailsRequired(true);

        if (coreRefund.getAutoReady() != null) {
            refund.setAutoReady(coreRefund.getAutoReady());
        }

        //Amount.
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        // The amount is rounded to the currency's exponent with half-even rounding; with exponent
        // 2, 10.005 becomes 10.00 and 10.015 becomes 10.02.
        amount.setAmount(coreRefund.getAmount().setScale(coreTerminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN));
        refund.setAmount(amount);

        //Account.
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());

        if (coreRefund.getOperator() != null) {
            account.setOperator(coreRefund.getOperator());
        }
        refund.setAccount(account);

        //Secret.
        refund.setSecret(coreTerminal.getSecret());

        //Refund method.
        RefundMethod refundMethod = new RefundMethod();
        // The refund method object is attached before its referenced part is filled in; the
        // referenced part is set into it at the end.
        refund.setRefundMethod(refundMethod);

        //Referenced Refund.
        RefundReferenced referenced = new RefundReferenced();
        referenced.setUniqueRef(coreRefund.getUniqueRef());
        referenced.setReason(coreRefund.getReason());
        refundMethod.setReferenced(referenced);

        return refund;
    }

    /**
     * Builds an unreferenced refund that carries its own card data instead of a prior transaction
     * reference. The card source is chosen by the branch chain below, and EBT refunds add
     * operator, device id and PIN data.
     */
    static Refund parse(CoreUnreferencedRefund coreRefund, CoreTerminal coreTerminal) {
        Refund refund = new Refund();

        refund.setReceiptDetailsRequired(true);

        if (coreRefund.getAutoReady() != null) {
            refund.setAutoReady(coreRefund.getAutoReady());
        }

        //Amount.
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(coreRefund.getAmount().setScale(coreTerminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN));
        refund.setAmount(amount);

        //Account.
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        // Operator and device id are sent only for EBT refunds; a non-EBT unreferenced refund
        // sends neither, even if an operator is set.
        if (coreRefund instanceof CoreUnreferencedRefundEbt) {
            account.setOperator(coreRefund.getOperator());
            account.setDeviceId(((CoreUnreferencedRefundEbt) coreRefund).getDeviceId());
        }
        refund.setAccount(account);

        //Secret.
        refund.setSecret(coreTerminal.getSecret());

        //Refund method.
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);

        //Unreferenced Refund.
        RefundUnreferenced unreferenced = new RefundUnreferenced();
        unreferenced.setReason(coreRefund.getReason());

        // A missing order id is replaced by one generated from the current time.
        if (coreRefund.getOrderId() != null) {
            unreferenced.setOrderId(coreRefund.getOrderId());
        } else {
            unreferenced.setOrderId(generateOrderId());
        }

        // Device information is sent only when a device type is given; the serial is added only
        // when non-empty.
        if(coreRefund.getDeviceType() != null){
            Device device = new Device();
            device.setType(coreRefund.getDeviceType());
            if(coreRefund.getSerial() != null && !coreRefund.getSerial().isEmpty())
                device.setSerialNumber(coreRefund.getSerial());
            refund.setDevice(device);
        }

        // The card source is picked by the first match: plain card number, encrypted PAN, TLV
        // string, encrypted track with no expiry, any expiry date, then an EBT voucher. For
        // example, encrypted track data together with an expiry date skips the track branch and is
        // sent as keyed-as-track data.
        if (coreRefund.getCardNumber() != null) {
            CardDetails cardDetails = new CardDetails();
            cardDetails.setExpiryDate(coreRefund.getExpiryDate());
            cardDetails.setCardHolderName(coreRefund.getCardHolderName());
            cardDetails.setCardType(coreRefund.getCardType());
            cardDetails.setCardNumber(coreRefund.getCardNumber());

            // EBT refunds add the DUKPT PIN block, its KSN and the card account to the card
            // details.
            if (coreRefund instanceof CoreUnreferencedRefundEbt) {
                CoreUnreferencedRefundEbt core = (CoreUnreferencedRefundEbt)coreRefund;
                PinDetails pinDetails = new PinDetails();
                DukptPinDetails dukptPinDetails = new DukptPinDetails();

                dukptPinDetails.setPin(core.getEncryptedPinBlock());
                dukptPinDetails.setPinKsn(core.getPinBlockKsn());
                pinDetails.setDukptPinDetails(dukptPinDetails);
                cardDetails.setPinDetails(pinDetails);
                cardDetails.setCardAccount(core.getCardAccount());
            }
            unreferenced.setCardDetails(cardDetails);

        } else if (coreRefund.getEncryptedPAN() != null) {
            if (coreRefund instanceof CoreUnreferencedRefundEbt) {
                CoreUnreferencedRefundEbt core = (CoreUnreferencedRefundEbt)coreRefund;
                KeyedEncrypted keyedEncrypted = new KeyedEncrypted();

                keyedEncrypted.setCardHolderName(core.getCardHolderName());
                keyedEncrypted.setPanEncrypted(core.getEncryptedPAN());
                keyedEncrypted.setKsn(core.getKsn());
                keyedEncrypted.setCardType(core.getCardType());
                keyedEncrypted.setPanMasked(core.getMaskedPAN());
                keyedEncrypted.setExpiryDate(core.getExpiryDate());

                PinDetails pinDetails = new PinDetails();
                DukptPinDetails dukptPinDetails = new DukptPinDetails();
                dukptPinDetails.setPin(core.getEncryptedPinBlock());
                dukptPinDetails.setPinKsn(core.getPinBlockKsn());
                pinDetails.setDukptPinDetails(dukptPinDetails);
                keyedEncrypted.setPinDetails(pinDetails);
                keyedEncrypted.setCardAccount(core.getCardAccount());

                unreferenced.setKeyedEncrypted(keyedEncrypted);
            }

        } else if (coreRefund.getTlvString() != null) {
            EmvTlv emvTlv = new EmvTlv();
            emvTlv.setTlv(coreRefund.getTlvString());
            emvTlv.setCardType(coreRefund.getCardType());
            // A first digit of zero is treated as not provided and is left out of the request.
            if (coreRefund.getFirstDigitOfPan() != 0) {
                emvTlv.setFirstDigitOfPan(coreRefund.getFirstDigitOfPan());
            }
            emvTlv.setKsn(coreRefund.getKsn());
            unreferenced.setEmvTlv(emvTlv);

        } else if (coreRefund.getEncryptedTrackData() != null && coreRefund.getExpiryDate() == null) {
            TrackData trackData = new TrackData();
            unreferenced.setTrack2(trackData);

            trackData.setKsn(coreRefund.getKsn().toUpperCase());
            trackData.setEncryptedData(coreRefund.getEncryptedTrackData());
            trackData.setCardType(coreRefund.getCardType());
            trackData.setCardHolderName(coreRefund.getCardHolderName());
            if (coreRefund.getFirstDigitOfPan() != 0) {
                trackData.setFirstDigitOfPan(coreRefund.getFirstDigitOfPan());
            }
            if (coreRefund instanceof CoreUnreferencedRefundEbt) {
                CoreUnreferencedRefundEbt core = (CoreUnreferencedRefundEbt)coreRefund;
                PinDetails pinDetails = new PinDetails();
                DukptPinDetails dukptPinDetails = new DukptPinDetails();
                dukptPinDetails.setPin(core.getEncryptedPinBlock());
                dukptPinDetails.setPinKsn(core.getPinBlockKsn());
                pinDetails.setDukptPinDetails(dukptPinDetails);
                trackData.setPinDetails(pinDetails);
                trackData.setCardAccount(core.getCardAccount());
            }
            unreferenced.setTrack2(trackData);

        } else if (coreRefund.getExpiryDate() != null) {
            KeyedAsTrackData keyedAsTrackData = new KeyedAsTrackData();
            keyedAsTrackData.setCardHolderName(coreRefund.getCardHolderName());
            keyedAsTrackData.setEncryptedData(coreRefund.getEncryptedTrackData());
            keyedAsTrackData.setKsn(coreRefund.getKsn());
            keyedAsTrackData.setCardType(coreRefund.getCardType());
            if (coreRefund.getFirstDigitOfPan() != 0) {
                keyedAsTrackData.setFirstDigitOfPan(String.valueOf(coreRefund.getFirstDigitOfPan()));
            }
            unreferenced.setKeyedAsTrack2(keyedAsTrackData);
        } else if (coreRefund instanceof CoreUnreferencedRefundEbt){
            CoreUnreferencedRefundEbt core = (CoreUnreferencedRefundEbt)coreRefund;
            Voucher voucher = new Voucher();
            voucher.setCardAccount(core.getVoucher().getCardAccount());
            voucher.setCardType(core.getVoucher().getCardType());
            voucher.setCardNumber(core.getVoucher().getCardNumber());
            voucher.setVoucherApprovalCode(core.getVoucher().getVoucherApprovalCode());
            voucher.setVoucherNumber(core.getVoucher().getVoucherNumber());
            refund.setCommerceType(CommerceType.NOT_APPLICABLE);
            unreferenced.setVoucher(voucher);
        }

        refundMethod.setUnreferenced(unreferenced);

        return refund;
    }

    /**
     * Builds a reversal from the core reversal's order id, unique reference, device type, reason
     * and TLV string, with receipt details requested. EBT reversals also carry operator and device
     * id on the account.
     */
    static Reversal parse(CoreReversal coreReversal, CoreTerminal coreTerminal) {
        Reversal reversal = new Reversal();

        reversal.setReceiptDetailsRequired(true);

        //Account.
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        if (coreReversal instanceof CoreReversalEbt) {
            CoreReversalEbt core = (CoreReversalEbt)coreReversal;
            account.setOperator(core.getOperator());
            account.setDeviceId(core.getDeviceId());
        }
        reversal.setAccount(account);

        //Secret.
        reversal.setSecret(coreTerminal.getSecret());

        reversal.setOrderId(coreReversal.getOrderId());
        reversal.setUniqueRef(coreReversal.getUniqueRef());
        reversal.setDeviceType(coreReversal.getDeviceType());
        reversal.setReason(coreReversal.getReason());
        reversal.setTlvString(coreReversal.getTlvString());

        return reversal;
    }

    /**
     * Fills the create, update and delete containers of a terminal update from the core update.
     * All three containers are always set, even when their source list is null and they stay
     * empty.
     */
    static void parse(TerminalUpdate terminalUpdate, CoreTerminalUpdate coreTerminalUpdate) {

        TerminalUpdate.SettingCreate createSettings = new TerminalUpdate.SettingCreate();
        TerminalUpdate.SettingUpdate updateSettings = new TerminalUpdate.SettingUpdate();
        TerminalUpdate.SettingDelete deleteSettings = new TerminalUpdate.SettingDelete();

        parseSettingsArray(createSettings, coreTerminalUpdate.getSettingCreate());
        parseSettingsArray(updateSettings, coreTerminalUpdate.getSettingUpdate());
        parseSettingsArray(deleteSettings, coreTerminalUpdate.getSettingDelete());

        terminalUpdate.setSettingCreate(createSettings);
        terminalUpdate.setSettingUpdate(updateSettings);
        terminalUpdate.setSettingDelete(deleteSettings);
    }


    /**
     * Turns core tax and tip settings into gateway entries for one container. The container's
     * runtime type decides the entry kind: create and update get full tax or tip objects, while
     * delete gets only uids.
     */
    private static void parseSettingsArray(Object object, ArrayList<CoreSetting> settings) {
        if (settings == null) {
            return;
        }
        for (CoreSetting setting : settings) {
            TaxOrTip taxOrTip = new TaxOrTip();
            TaxOrTipUid taxOrTipUid = new TaxOrTipUid();

            boolean isDelete = false;
            // Each entry is added to the container first and filled in afterwards, once the
            // setting's type is known.
            if (object instanceof TerminalUpdate.SettingCreate) {
                ((TerminalUpdate.SettingCreate) object).add(taxOrTip);
            } else if (object instanceof TerminalUpdate.SettingUpdate) {
                ((TerminalUpdate.SettingUpdate) object).add(taxOrTip);
            } else {
                ((TerminalUpdate.SettingDelete) object).add(taxOrTipUid);
                isDelete = true;
            }
            // A setting that is neither CoreTax nor CoreTip still leaves an empty entry in the
            // container.
            if (setting instanceof CoreTax) {
                CoreTax coreTax = (CoreTax) setting;
                if (!isDelete) {
                    TerminalTax tax = new TerminalTax();
                    tax.setPercentage(coreTax.getPercentage());
                    tax.setName(coreTax.getName());
                    if (coreTax.getUid() != null) {
                        tax.setUid(coreTax.getUid());
                    }
                    taxOrTip.setTax(tax);
                } else {
                    // Deletions send only the uid of the tax or tip; name, percentage and amount
                    // are not needed.
                    taxOrTipUid.setTax(coreTax.getUid());
                }
            } else if (setting instanceof CoreTip) {
                CoreTip coreTip = (CoreTip) setting;
                if (!isDelete) {
                    TerminalTip tip = new TerminalTip();
                    tip.setPercentage(coreTip.getPercentage());
                    // A fixed tip amount is wrapped in a new Amount with no currency set; the uid
                    // is sent only when known.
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
                    taxOrTipUid.setTip(coreTip.getUid());
                }
            }
        }
    }

    /**
     * Builds an EBT balance inquiry in the terminal's currency with receipt details requested. The
     * account always carries operator and device id, and the card read method comes from the first
     * available card source.
     */
    static BalanceInquiry parse(CoreBalanceInquiryEbt coreBalanceInquiryEbt, CoreTerminal coreTerminal) {
        BalanceInquiry balanceInquiryRequest = new BalanceInquiry();

//Currency.
        balanceInquiryRequest.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));

        balanceInquiryRequest.setReceiptDetailsRequired(true);

//Account.
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        account.setOperator(coreBalanceInquiryEbt.getOperator());
        account.setDeviceId(coreBalanceInquiryEbt.getDeviceId());
        // The terminal category is sent only when it is UNATTENDED_TERMINAL; any other category is
        // left off.
        if(TerminalCategory.UNATTENDED_TERMINAL.equals(coreBalanceInquiryEbt.getTerminalCategory())){
            account.setTerminalCategory(coreBalanceInquiryEbt.getTerminalCategory());
        }
        balanceInquiryRequest.setAccount(account);

//Secret.
        balanceInquiryRequest.setSecret(coreTerminal.getSecret());

        //Device.
        if(coreBalanceInquiryEbt.getDeviceType() != null){
            Device device = new Device();
            device.setType(coreBalanceInquiryEbt.getDeviceType());

            if(coreBalanceInquiryEbt.getSerial() != null && !coreBalanceInquiryEbt.getSerial().isEmpty())
                device.setSerialNumber(coreBalanceInquiryEbt.getSerial());
            balanceInquiryRequest.setDevice(device);
        }

//Card read method.
        CardReadMethod cardReadMethod = new CardReadMethod();

        // Card sources are tried in order: plain card number with spaces stripped, encrypted PAN,
        // then encrypted track data; each carries the DUKPT PIN block, PIN KSN and card account.
        if (coreBalanceInquiryEbt.getCardNumber() != null){
            KeyedCard keyedCard = new KeyedCard();

            keyedCard.setCardHolderName(coreBalanceInquiryEbt.getCardHolderName());
            if (coreBalanceInquiryEbt.getCardNumber() != null) {
                keyedCard.setCardNumber(coreBalanceInquiryEbt.getCardNumber().replace(" ", ""));
            }
            keyedCard.setCardType(coreBalanceInquiryEbt.getCardType());
            keyedCard.setExpiryDate(coreBalanceInquiryEbt.getExpiryDate());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreBalanceInquiryEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreBalanceInquiryEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            keyedCard.setPinDetails(pinDetails);
            keyedCard.setCardAccount(coreBalanceInquiryEbt.getCardAccount());
            cardReadMethod.setKeyedCard(keyedCard);
        } else if (coreBalanceInquiryEbt.getEncryptedPAN() != null){
            KeyedEncrypted keyedEncrypted = new KeyedEncrypted();

            keyedEncrypted.setCardHolderName(coreBalanceInquiryEbt.getCardHolderName());
            keyedEncrypted.setPanEncrypted(coreBalanceInquiryEbt.getEncryptedPAN());
            keyedEncrypted.setKsn(coreBalanceInquiryEbt.getKsn());
            keyedEncrypted.setCardType(coreBalanceInquiryEbt.getCardType());
            keyedEncrypted.setPanMasked(coreBalanceInquiryEbt.getMaskedPAN());
            keyedEncrypted.setExpiryDate(coreBalanceInquiryEbt.getExpiryDate());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreBalanceInquiryEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreBalanceInquiryEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            keyedEncrypted.setPinDetails(pinDetails);
            keyedEncrypted.setCardAccount(coreBalanceInquiryEbt.getCardAccount());
            cardReadMethod.setKeyedEncrypted(keyedEncrypted);
        } else if (coreBalanceInquiryEbt.getEncryptedTrackData() != null){
            TrackData trackData = new TrackData();

            // The KSN is upper-cased, so encrypted track data requires a non-null KSN.
            trackData.setKsn(coreBalanceInquiryEbt.getKsn().toUpperCase());
            trackData.setEncryptedData(coreBalanceInquiryEbt.getEncryptedTrackData());
            trackData.setCardType(coreBalanceInquiryEbt.getCardType());
            trackData.setCardHolderName(coreBalanceInquiryEbt.getCardHolderName());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreBalanceInquiryEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreBalanceInquiryEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            trackData.setPinDetails(pinDetails);
            trackData.setCardAccount(coreBalanceInquiryEbt.getCardAccount());
            cardReadMethod.setTrack2(trackData);
        }
        // The card read method is attached even when no source matched, in which case it is empty.
        balanceInquiryRequest.setCardReadMethod(cardReadMethod);

        return balanceInquiryRequest;
    }

    /**
     * Builds a gateway Sale from a core sale and terminal settings. It rounds the amount, fills
     * account, EBT, tax, tip, device and customer data, and hands the payment method to a helper
     * chosen by the sale subclass. Tax and tip are added into the sale amount, so the amount sent
     * is the total.
     */
    static Sale parse(CoreSale coreSale, CoreTerminal coreTerminal) {
        Sale sale = new Sale();
        Amount amount = new Amount();

//Amount.
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));

        // The base amount is rounded to the currency's exponent with half-even rounding; with
        // exponent 2, 12.345 becomes 12.34.
        amount.setAmount(coreSale.getAmount().setScale(coreTerminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN));

        sale.setReceiptDetailsRequired(true);

//OrderId
        if (coreSale.getOrderId() != null) {
            sale.setOrderId(coreSale.getOrderId());
        } else {
            sale.setOrderId(generateOrderId());
        }

//Transaction Type
        if (coreSale.getTransactionType() != null){
            sale.setTransactionType(coreSale.getTransactionType());
        }

        if (coreSale.getDateTime() != null){
            sale.setDateTime(coreSale.getDateTime());
        }

        // The debit account type is dereferenced here, so it must be non-null; NOTSPECIFIED leaves
        // the field out of the request.
        if(!coreSale.getDebitAccountType().equals(DebitAccountType.NOTSPECIFIED)){
            sale.setDebitAccountType(coreSale.getDebitAccountType());
        }

//Account.
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());

        // EBT fields must be set before the amount is attached, because cash back is written into
        // the same Amount object.
        setEBTFields(coreSale, sale, account, amount, coreTerminal);

        // The amount must be attached before addTax and addTip, which read and update
        // sale.getAmount().
        sale.setAmount(amount);

        // As with balance inquiries, only an unattended terminal category is sent.
        if(TerminalCategory.UNATTENDED_TERMINAL.equals(coreSale.getTerminalCategory())){
            account.setTerminalCategory(coreSale.getTerminalCategory());
        }

        sale.setAccount(account);

//Secret.
        sale.setSecret(coreTerminal.getSecret());

//Downgrade.
        if (coreSale.getDownGradeType() != null) {
            sale.setDownGradeType(coreSale.getDownGradeType());
        }
//AutoReady.
        if (coreSale.getAutoReady() != null) {
            sale.setAutoReady(coreSale.getAutoReady());
        }

//Tax.
        BigDecimal totalForTip = coreSale.getAmount();
        if (coreSale.getTax() != null) {
            Tax tax = new Tax();
            tax.setName(coreSale.getTax().getName());
            tax.setPercentage(coreSale.getTax().getPercentage());
            tax.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            // Tax is calculated from the unrounded base amount. If calcTax returns 1.00 for an
            // amount of 10.00, totalForTip becomes 11.00 and addTax raises the sale amount to
            // 11.00.
            tax.setAmount(BigDecimal.valueOf(CoreUtil.calcTax(coreSale.getTax().getPercentage(), coreSale.getAmount(), coreTerminal.getCurrency())));
            totalForTip = BigDecimal.valueOf(totalForTip.doubleValue() + CoreUtil.calcTax(coreSale.getTax().getPercentage(), coreSale.getAmount(), coreTerminal.getCurrency()));
            addTax(sale, tax);
        }

//Tip.
        if (coreSale.getTip() != null) {
            Tip tip = new Tip();
            if (coreSale.getTip().getPercentage() != null) {
                tip.setPercentage(coreSale.getTip().getPercentage());
                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(totalForTip, coreSale.getTip().getPercentage(), coreSale.getTip().getTipType().toString(), coreTerminal.getCurrency())));
            }
            // When both percentage and fixed amount are present, the fixed amount's calculation
            // overwrites the percentage result, while the percentage is still sent.
            if (coreSale.getTip().getAmount() != null) {
                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(totalForTip, coreSale.getTip().getAmount(), coreSale.getTip().getTipType().toString(), coreTerminal.getCurrency())));
            }
            tip.setTipType(coreSale.getTip().getTipType());
            tip.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            addTip(sale, tip);
        }

//Device
        if (coreSale.getDeviceType() != null) {
            Device device = new Device();
            device.setType(coreSale.getDeviceType());

            if (coreSale.getSerial() != null && !coreSale.getSerial().isEmpty()) {
                device.setSerialNumber(coreSale.getSerial());
            }
            sale.setDevice(device);
        }

//Contactless track data.
        if (coreSale instanceof CoreSaleTrackContactless) {
            doTrackContactless(coreSale, sale);

//Swiped track data.
        } else if (coreSale instanceof CoreSaleTrack) {
            doTrackData(coreSale, sale);

//CoreSale EMV.
        } else if (coreSale instanceof CoreSaleEmv) {
            doEmv(coreSale, sale);

//Manually entered CoreSale event.
        } else if (coreSale instanceof CoreSaleKeyed) {
            doKeyed(coreSale, sale);
        } else if (coreSale instanceof CoreAndroidWallet) {
            doAndroidPay(coreSale, sale);
        } else if (coreSale instanceof CoreSaleEbt) {
            doEbt(coreSale, sale);
        }

//Secure Card options.
        CoreSecureCard coreSecureCard = coreSale.getCoreSecureCard();
        if (coreSecureCard != null || coreSale.getSignature() != null){

            Customer customer = null;

            if (coreSecureCard != null) {

                customer = new Customer();
                customer.setEMail(!CoreUtil.isNullOrEmpty(coreSecureCard.getEmail()) ? coreSecureCard.getEmail() : null);
                customer.setMobileNumber(!CoreUtil.isNullOrEmpty(coreSecureCard.getMobileNumber()) ? coreSecureCard.getMobileNumber() : null);
                customer.setCity(!CoreUtil.isNullOrEmpty(coreSecureCard.getCity()) ? coreSecureCard.getCity() : null);
                customer.setRegion(!CoreUtil.isNullOrEmpty(coreSecureCard.getRegion()) ? coreSecureCard.getRegion() : null);
                customer.setCountry(!CoreUtil.isNullOrEmpty(coreSecureCard.getCountry()) ? coreSecureCard.getCountry() : null);
                customer.setIpAddress(!CoreUtil.isNullOrEmpty(coreSecureCard.getIpAddress()) ? coreSecureCard.getIpAddress() : null);

                // If every customer field is empty the customer is dropped, unless a signature
                // below creates a new one.
                if (CoreUtil.isNullOrEmpty(customer.getEMail()) &&
                        CoreUtil.isNullOrEmpty(customer.getMobileNumber()) &&
                        CoreUtil.isNullOrEmpty(customer.getCity()) &&
                        CoreUtil.isNullOrEmpty(customer.getRegion()) &&
                        CoreUtil.isNullOrEmpty(customer.getCountry()) &&
                        CoreUtil.isNullOrEmpty(customer.getIpAddress())) {
                    customer = null;
                }
            }

            // signatureText() is called before the signature is read, and clearSignature() after
            // it has been copied into the customer.
            if (coreSale.getSignature() != null){
                if (customer == null){
                    customer = new Customer();
                }

                coreSale.getSignature().signatureText();
                customer.setSignature(coreSale.getSignature().getSignature());
                coreSale.getSignature().clearSignature();
            }

            sale.setCustomer(customer);
        }

        // For tokenising sales the merchant reference and permitted terminals are sent only when
        // non-empty; custom fields come from parseCustomFields, which returns null for a null
        // list.
        if ( coreSecureCard != null ){
            if ( !CoreUtil.isNullOrEmpty(coreSale.getCoreSecureCard().getMerchantReference()) ){
                sale.setMerchantReference(coreSale.getCoreSecureCard().getMerchantReference());
            }

            if ( !CoreUtil.isNullOrEmpty(coreSale.getCoreSecureCard().getPermittedTerminals()) ){
                sale.setPermittedTerminals(coreSale.getCoreSecureCard().getPermittedTerminals());
            }

            sale.setCustomFields(parseCustomFields(coreSale.getCoreSecureCard().getCustomFields()));
        }

        return sale;
    }

    /**
     * Builds the EBT payment method from the first available source: plain card number, encrypted
     * PAN, encrypted track, otherwise voucher. Every card source carries the DUKPT PIN block, PIN
     * KSN and card account.
     */
    private static void doEbt(CoreSale coreSale, Sale sale) {
        CoreSaleEbt coreSaleEbt = (CoreSaleEbt)coreSale;
        PaymentMethod paymentMethod = new PaymentMethod();

        if (coreSaleEbt.getCardNumber() != null){
            KeyedCard keyedCard = new KeyedCard();

            keyedCard.setCardHolderName(coreSaleEbt.getCardHolderName());
            if (coreSaleEbt.getCardNumber() != null) {
                keyedCard.setCardNumber(coreSaleEbt.getCardNumber().replace(" ", ""));
            }
            keyedCard.setCardType(coreSaleEbt.getCardType());
            keyedCard.setExpiryDate(coreSaleEbt.getExpiryDate());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreSaleEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreSaleEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            keyedCard.setPinDetails(pinDetails);
            keyedCard.setCardAccount(coreSaleEbt.getCardAccount());
            paymentMethod.setKeyedCard(keyedCard);
        } else if (coreSaleEbt.getEncryptedPAN() != null){
            KeyedEncrypted keyedEncrypted = new KeyedEncrypted();

            keyedEncrypted.setCardHolderName(coreSaleEbt.getCardHolderName());
            keyedEncrypted.setPanEncrypted(coreSaleEbt.getEncryptedPAN());
            keyedEncrypted.setKsn(coreSaleEbt.getKsn());
            keyedEncrypted.setCardType(coreSaleEbt.getCardType());
            keyedEncrypted.setPanMasked(coreSaleEbt.getMaskedPAN());
            keyedEncrypted.setExpiryDate(coreSaleEbt.getExpiryDate());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreSaleEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreSaleEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            keyedEncrypted.setPinDetails(pinDetails);
            keyedEncrypted.setCardAccount(coreSaleEbt.getCardAccount());
            paymentMethod.setKeyedEncrypted(keyedEncrypted);
        } else if (coreSaleEbt.getEncryptedTrackData() != null){
            TrackData trackData = new TrackData();

            // The KSN is upper-cased, so encrypted track data requires a non-null KSN.
            trackData.setKsn(coreSaleEbt.getKsn().toUpperCase());
            trackData.setEncryptedData(coreSaleEbt.getEncryptedTrackData());
            trackData.setCardType(coreSaleEbt.getCardType());
            trackData.setCardHolderName(coreSaleEbt.getCardHolderName());

            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();

            dukptPinDetails.setPin(coreSaleEbt.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreSaleEbt.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            trackData.setPinDetails(pinDetails);
            trackData.setCardAccount(coreSaleEbt.getCardAccount());

            // The fallback flag is sent when set, and the reason only when the flag is true; the
            // flag is unboxed, so a reason needs a non-null flag.
            if (coreSale.getFallback() != null) {
                trackData.setFallback(coreSale.getFallback());
            }
            if (coreSale.getFallbackReason() != null && coreSale.getFallback()) {
                trackData.setFallbackReason(coreSale.getFallbackReason());
            }
            paymentMethod.setTrack2(trackData);
        } else  {
            Voucher voucher = new Voucher();
            voucher.setCardAccount(coreSaleEbt.getVoucher().getCardAccount());
            voucher.setCardType(coreSaleEbt.getVoucher().getCardType());
            voucher.setCardNumber(coreSaleEbt.getVoucher().getCardNumber());
            voucher.setVoucherApprovalCode(coreSaleEbt.getVoucher().getVoucherApprovalCode());
            voucher.setVoucherNumber(coreSaleEbt.getVoucher().getVoucherNumber());
            paymentMethod.setVoucher(voucher);
        }
        sale.setPaymentMethod(paymentMethod);
    }

    /**
     * Copies EBT-only data: sale request type, operator, device id and cash back. Cash back is
     * rounded like the base amount and written into the shared Amount object; non-EBT sales are
     * left unchanged.
     */
    private static void setEBTFields(CoreSale coreSale, Sale sale, Account account, Amount amount, CoreTerminal coreTerminal) {
        if (coreSale instanceof CoreSaleEbt) {
            CoreSaleEbt core = (CoreSaleEbt) coreSale;
            sale.setSaleRequestType(core.getSaleRequestType());
            account.setOperator(core.getOperator());
            account.setDeviceId(core.getDeviceId());

            if (core.getCashBackAmount() != null) {
                amount.setCashBackAmount(core.getCashBackAmount().setScale(coreTerminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN));
            }
        }
    }

    /**
     * Copies batch time, time zone and offset from a closed batch; other batch fields are not
     * mapped.
     */
    static CoreCloseBatchResponse parse(CloseBatchResponse closeBatchResponse) {
        CoreCloseBatchResponse response = new CoreCloseBatchResponse();

        response.setBatchTime(closeBatchResponse.getBatchTime());
        response.setTimeZone(closeBatchResponse.getTimeZone());
        response.setTimeZoneOffset(closeBatchResponse.getTimeZoneOffset());

        return response;
    }

    /**
     * Builds the keyed payment method. Encrypted data with a KSN becomes KeyedEncrypted when a
     * masked PAN exists, otherwise keyed-as-track data; without both, the card is sent in the
     * clear with CVV. AVS data and the KEYED entry mode are always set.
     */
    private static void doKeyed(CoreSale coreSale, Sale sale) {
        CoreSaleKeyed coreSaleKeyed = (CoreSaleKeyed) coreSale;
        PaymentMethod paymentMethod = new PaymentMethod();

        // Both the encrypted data and the KSN are required for the encrypted forms; either one
        // missing falls through to the plain keyed card.
        if (coreSaleKeyed.getEncryptedData() != null && coreSaleKeyed.getKsn() != null){

            if (coreSaleKeyed.getMaskedPAN() != null){
                KeyedEncrypted keyedEncrypted = new KeyedEncrypted();

                keyedEncrypted.setCardHolderName(coreSaleKeyed.getCardHolderName());
                keyedEncrypted.setCardType(coreSaleKeyed.getCardType());
                keyedEncrypted.setPanEncrypted(coreSaleKeyed.getEncryptedData());
                keyedEncrypted.setKsn(coreSaleKeyed.getKsn());
                keyedEncrypted.setPanMasked(coreSaleKeyed.getMaskedPAN());
                keyedEncrypted.setExpiryDate(coreSaleKeyed.getExpiryDate());
                paymentMethod.setKeyedEncrypted(keyedEncrypted);

            } else {
                KeyedAsTrackData keyedAsTrackData = new KeyedAsTrackData();

                keyedAsTrackData.setCardHolderName(coreSaleKeyed.getCardHolderName());
                keyedAsTrackData.setEncryptedData(coreSaleKeyed.getEncryptedData());
                keyedAsTrackData.setKsn(coreSaleKeyed.getKsn());
                keyedAsTrackData.setCardType(coreSaleKeyed.getCardType());
                if (coreSale.getFirstDigitOfPan() != 0) {
                    keyedAsTrackData.setFirstDigitOfPan(String.valueOf(coreSale.getFirstDigitOfPan()));
                }
                paymentMethod.setKeyedAsTrack2(keyedAsTrackData);
            }

        } else {
            KeyedCard keyedCard = new KeyedCard();
            keyedCard.setCardHolderName(coreSaleKeyed.getCardHolderName());
            if (coreSaleKeyed.getCardNumber() != null) {
                // Spaces are removed from the card number, so "1234 5678" is sent as "12345678".
                keyedCard.setCardNumber(coreSaleKeyed.getCardNumber().replace(" ", ""));
            }
            keyedCard.setCvv(coreSaleKeyed.getCardCvv());
            keyedCard.setCardType(coreSaleKeyed.getCardType());
            keyedCard.setExpiryDate(coreSaleKeyed.getExpiryDate());
            paymentMethod.setKeyedCard(keyedCard);
        }


        // returnAvs may return null, in which case no AVS block is sent.
        sale.setAvs(returnAvs(coreSaleKeyed));
        sale.setPaymentMethod(paymentMethod);
        sale.setCardEntryMode(CoreCardEntryMode.KEYED.name());
    }

    /**
     * Wraps the wallet payload with holder name and card type, and sets the terminal type to
     * INTERNET. That overrides the terminal's own type, and it relies on the account being
     * attached earlier.
     */
    private static void doAndroidPay(CoreSale coreSale, Sale sale) {
        CoreAndroidWallet coreAndroidWallet = (CoreAndroidWallet) coreSale;
        PaymentMethod paymentMethod = new PaymentMethod();

        AndroidWallet androidWallet = new AndroidWallet();
        androidWallet.setCardholderName(coreAndroidWallet.getCardHolderName());
        androidWallet.setCardType(coreAndroidWallet.getCardType());
        androidWallet.setPayload(coreAndroidWallet.getPayload());
        paymentMethod.setAndroidPay(androidWallet);

        sale.setPaymentMethod(paymentMethod);
        sale.getAccount().setTerminalType(TerminalType.INTERNET);
    }

    /**
     * Returns null when both address line and post code are empty; otherwise it sets only the
     * non-empty fields.
     */
    private static Avs returnAvs(CoreSaleKeyed coreSaleKeyed) {
        if (CoreUtil.isNullOrEmpty(coreSaleKeyed.getAvsAddress1()) && CoreUtil.isNullOrEmpty(coreSaleKeyed.getAvsPostCode())){
            return null;
        }
        Avs avs = new Avs();

        if (!CoreUtil.isNullOrEmpty(coreSaleKeyed.getAvsAddress1()))
            avs.setAddress1(coreSaleKeyed.getAvsAddress1());
        if (!CoreUtil.isNullOrEmpty(coreSaleKeyed.getAvsPostCode()))
            avs.setPostCode(coreSaleKeyed.getAvsPostCode());

        return avs;
    }

    /**
     * Builds the chip payment method from either a raw TLV string or a tag map. The entry mode is
     * contactless chip when the input method is TAP and contact chip otherwise.
     */
    private static void doEmv(CoreSale coreSale, Sale sale) {
        PaymentMethod paymentMethod = new PaymentMethod();
        sale.setPaymentMethod(paymentMethod);
        CoreSaleEmv coreSaleEmv = (CoreSaleEmv) coreSale;
        boolean isContactless = false;

        if (coreSaleEmv.getTransactionInputMethod() != null) {
            if (coreSaleEmv.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))
                isContactless = true;
        }

        // TLV is used only when the tag map is null or empty; a non-empty tag map always wins,
        // even if a TLV string is present.
        if ((coreSaleEmv.getEmvTags() == null || coreSaleEmv.getEmvTags().isEmpty()) && coreSaleEmv.getTlvString() != null) {
            EmvTlv emvTlv = new EmvTlv();
            paymentMethod.setEmvTlv(emvTlv);

            emvTlv.setTlv(coreSaleEmv.getTlvString());
            emvTlv.setCardType(coreSaleEmv.getCardType());
            if (coreSale.getFirstDigitOfPan() != 0) {
                emvTlv.setFirstDigitOfPan(coreSale.getFirstDigitOfPan());
            }
            emvTlv.setKsn(coreSaleEmv.getKsn());
            emvTlv.setContactless(isContactless);
        } else if (coreSaleEmv.getEmvTags() != null && !coreSaleEmv.getEmvTags().isEmpty()){
            Emv emv = new Emv();
            paymentMethod.setEmv(emv);

            // Each map entry becomes a tag with its key upper-cased, so "ab12" is sent as "AB12";
            // tag order follows the map's iteration order.
            WNArray<EmvTag> evmTags = new WNArray<>();

            Set<Map.Entry<String, String>> emvTags = coreSaleEmv.getEmvTags().entrySet();
            for (Map.Entry<String, String> single : emvTags) {
                EmvTag emvTag = new EmvTag();
                emvTag.setHex(single.getKey().toUpperCase());
                emvTag.setValue(single.getValue());
                evmTags.add(emvTag);
            }
            emv.setCardType(coreSaleEmv.getCardType());
            emv.setEmvTags(evmTags);
            emv.setKsn(coreSaleEmv.getKsn());
        }

        // The entry mode is set even when neither TLV nor tags exist, leaving an empty payment
        // method attached.
        sale.setCardEntryMode((isContactless ? CoreCardEntryMode.CONTACTLESS_ICC.name() : CoreCardEntryMode.ICC.name()));
    }

    /**
     * Contactless stripe data reuses the swiped track mapping and adds the extra tags, then marks
     * the entry mode as CONTACTLESS_MSR.
     */
    private static void doTrackContactless(CoreSale coreSale, Sale sale) {
        CoreSaleTrackContactless coreSaleTrackContactless = (CoreSaleTrackContactless) coreSale;
        TrackDataContactless trackDataContactless = new TrackDataContactless();
        setTrack(coreSaleTrackContactless, trackDataContactless);
        trackDataContactless.setAdditionalTags(coreSaleTrackContactless.getAdditionalTags());

        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTrack2Contactless(trackDataContactless);
        sale.setPaymentMethod(paymentMethod);

        sale.setCardEntryMode(CoreCardEntryMode.CONTACTLESS_MSR.name());
    }

    /**
     * Swiped sales map their track data through setTrack and are marked with the SWIPED entry
     * mode.
     */
    private static void doTrackData(CoreSale coreSale, Sale sale) {
        CoreSaleTrack coreSaleTrack = (CoreSaleTrack) coreSale;
        TrackData trackData = new TrackData();
        setTrack(coreSaleTrack, trackData);

        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTrack2(trackData);
        sale.setPaymentMethod(paymentMethod);

        sale.setCardEntryMode(CoreCardEntryMode.SWIPED.name());
    }

    /**
     * Fills shared track fields for swiped and contactless stripe sales. The KSN is upper-cased,
     * so it must be non-null.
     */
    private static void setTrack(CoreSale coreSale, TrackData trackData) {
        CoreSaleTrack coreSaleTrack = (CoreSaleTrack) coreSale;

        trackData.setKsn(coreSaleTrack.getKsn().toUpperCase());
        trackData.setEncryptedData(coreSaleTrack.getEncryptedTrackData());
        trackData.setCardType(coreSaleTrack.getCardType());
        trackData.setCardHolderName(coreSaleTrack.getCardHolderName());

        // PIN details are added only when an encrypted PIN block exists; its KSN is copied as
        // given.
        if (coreSaleTrack.getEncryptedPinBlock() != null) {
            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();
            dukptPinDetails.setPin(coreSaleTrack.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(coreSaleTrack.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);

            trackData.setPinDetails(pinDetails);
        }

        if (coreSale.getFirstDigitOfPan() != 0) {
            trackData.setFirstDigitOfPan(coreSale.getFirstDigitOfPan());
        }
        if (coreSale.getFallback() != null) {
            trackData.setFallback(coreSale.getFallback());
        }
        // The reason is sent only with a true fallback flag; the flag is unboxed, so it must be
        // non-null whenever a reason is given.
        if (coreSale.getFallbackReason() != null && coreSale.getFallback()) {
            trackData.setFallbackReason(coreSale.getFallbackReason());
        }
    }

    /**
     * Encodes the current time in milliseconds in base 36 and upper-cases it; 1000 ms, for
     * example, gives "RS". Two calls in the same millisecond give the same id.
     */
    private static String generateOrderId() {
        return Long.toString(new Date().getTime(), 36).replaceAll("-", "").toUpperCase();
    }

    /**
     * Wraps the single tax in a new Taxes list and adds every tax amount to the sale amount, so
     * the sale amount becomes the base plus tax.
     */
    private static void addTax(Sale sale, Tax tax) {

        BigDecimal amount = sale.getAmount().getAmount();
        Sale.Taxes taxes = new Sale.Taxes();
        taxes.addTax(tax);
        for (WNObject e : taxes.getTax()) {
            amount = amount.add(((Tax) e).getAmount());
        }

        sale.setTaxes(taxes);
        sale.getAmount().setAmount(amount);
    }

    /**
     * Attaches the tip and adds its amount to the sale amount when the amount is set; a tip with
     * no amount leaves the total unchanged.
     */
    private static void addTip(Sale sale, Tip tip) {

        BigDecimal amount = sale.getAmount().getAmount();

        sale.setTip(tip);
        if (sale.getTip().getAmount() != null) {
            amount = amount.add(tip.getAmount());
        }

        sale.getAmount().setAmount(amount);
    }

    /**
     * Builds a secure card (token) request from core card data and terminal settings. Empty
     * strings become null, and customer and token method are attached only when at least one of
     * their fields has a value.
     */
    public static SecureCard parse(CoreSecureCard coreSecureCard, CoreTerminal coreTerminal) {

        SecureCard secureCard = new SecureCard();

        secureCard.setMerchantReference(!CoreUtil.isNullOrEmpty(coreSecureCard.getMerchantReference()) ? coreSecureCard.getMerchantReference() : null);
        secureCard.setTerminalId(coreTerminal.getTerminalId() != null ? coreTerminal.getTerminalId() : null);
        secureCard.setSecret(!CoreUtil.isNullOrEmpty(coreTerminal.getSecret()) ? coreTerminal.getSecret() : null);

        if(!CoreUtil.isNullOrEmpty(coreSecureCard.getDeviceType())){

            Device device = new Device();
            device.setType(coreSecureCard.getDeviceType());

            if(!CoreUtil.isNullOrEmpty(coreSecureCard.getSerial())){
                device.setSerialNumber(coreSecureCard.getSerial());
            }
            secureCard.setDevice(device);
        }

        // The entry mode is sent as the enum name, which the reverse parse reads back with
        // valueOf.
        secureCard.setCardEntryMode(coreSecureCard.getCoreCardEntryMode() != null ? coreSecureCard.getCoreCardEntryMode().name() : null);

        Customer customer = new Customer();
        customer.setEMail(!CoreUtil.isNullOrEmpty(coreSecureCard.getEmail()) ?  coreSecureCard.getEmail() : null);
        customer.setMobileNumber(!CoreUtil.isNullOrEmpty(coreSecureCard.getMobileNumber()) ? coreSecureCard.getMobileNumber() : null);
        customer.setCity(!CoreUtil.isNullOrEmpty(coreSecureCard.getCity()) ? coreSecureCard.getCity() : null);
        customer.setRegion(!CoreUtil.isNullOrEmpty(coreSecureCard.getRegion()) ? coreSecureCard.getRegion() : null);
        customer.setCountry(!CoreUtil.isNullOrEmpty(coreSecureCard.getCountry()) ? coreSecureCard.getCountry() : null);
        customer.setIpAddress(!CoreUtil.isNullOrEmpty(coreSecureCard.getIpAddress()) ? coreSecureCard.getIpAddress() : null);

        // The customer is attached only when at least one field survived the empty-to-null
        // conversion.
        if ( customer.getEMail() != null || customer.getMobileNumber() != null || customer.getCity() != null || customer.getRegion() != null || customer.getCountry() != null || customer.getIpAddress() != null ) {
            secureCard.setCustomer(customer);
        }


        TokenMethod tokenMethod = new TokenMethod();

        // Only one token source is used, in order: EMV, track, keyed, then OCR.
        if (coreSecureCard.getCoreTokenMethod() != null) {

            if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard() != null) {
                CoreEmvSecureCard coreEmvSecureCard = coreSecureCard.getCoreTokenMethod().getEmvSecureCard();

                // Within EMV, a non-empty tag map wins over the TLV string; with neither, no token
                // method is attached.
                if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags() != null && !coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags().isEmpty()) {

                    Emv emv = new Emv();
                    HashMap<String, String> emvTags = coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags();
                    for (String key : emvTags.keySet())  {
                        EmvTag emvTag = new EmvTag(key, emvTags.get(key));
                        emv.getEmvTags().add(emvTag);
                    }

                    emv.setCardType(coreEmvSecureCard.getCardType());
                    emv.setKsn(coreEmvSecureCard.getKsn());

                    if ( emv.getCardType() != null || emv.getKsn() != null || (emv.getEmvTags() != null && !emv.getEmvTags().isEmpty())) {
                        tokenMethod.setEmv(emv);
                        secureCard.setTokenMethod(tokenMethod);
                    }
                } else if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getTlvString() != null) {

                    EmvTlv emvTlv = new EmvTlv();
                    emvTlv.setTlv(coreEmvSecureCard.getTlvString());
                    emvTlv.setKsn(coreEmvSecureCard.getKsn());
                    emvTlv.setCardType(coreEmvSecureCard.getCardType());

                    if ( emvTlv.getTlv() != null || emvTlv.getKsn() != null || emvTlv.getKsn() != null || emvTlv.getCardType() != null) {
                        tokenMethod.setEmvTlv(emvTlv);
                        secureCard.setTokenMethod(tokenMethod);
                    }
                }
            } else if (coreSecureCard.getCoreTokenMethod().getTrackSecureCard() != null) {

                // Track data is copied as given, with no KSN upper-casing, and attached only if
                // any of its four fields is set.
                CoreTrackSecureCard trackSecureCard = coreSecureCard.getCoreTokenMethod().getTrackSecureCard();
                TrackData trackData = new TrackData();

                trackData.setKsn(trackSecureCard.getKsn());
                trackData.setEncryptedData(trackSecureCard.getEncryptedTrackData());
                trackData.setCardType(trackSecureCard.getCardType());
                trackData.setCardHolderName(trackSecureCard.getCardHolderName());

                if (trackData.getKsn() != null || trackData.getEncryptedData() != null || trackData.getCardType() != null || trackData.getCardHolderName() != null) {
                    tokenMethod.setTrack2(trackData);
                    secureCard.setTokenMethod(tokenMethod);
                }
            } else if (coreSecureCard.getCoreTokenMethod().getKeyedSecureCard() != null) {

                // Keyed card data is attached when type, number, expiry or holder name is present;
                // CVV is copied but does not count toward that check.
                CoreKeyedSecureCard coreKeyedSecureCard = coreSecureCard.getCoreTokenMethod().getKeyedSecureCard();
                KeyedSecureCard keyedSecureCard = new KeyedSecureCard();

                keyedSecureCard.setCardType(coreKeyedSecureCard.getCardType() != null ? coreKeyedSecureCard.getCardType() : null);
                keyedSecureCard.setCardNumber(coreKeyedSecureCard.getCardNumber() != null ? coreKeyedSecureCard.getCardNumber() : null );
                keyedSecureCard.setExpiryDate(coreKeyedSecureCard.getExpiryDate() != null ? coreKeyedSecureCard.getExpiryDate() : null);
                keyedSecureCard.setCardHolderName(coreKeyedSecureCard.getCardHolderName() != null ? coreKeyedSecureCard.getCardHolderName() : null);
                keyedSecureCard.setCvv(coreKeyedSecureCard.getCvv() != null ? coreKeyedSecureCard.getCvv() : null);

                if (keyedSecureCard.getCardType() != null || keyedSecureCard.getCardNumber() != null || keyedSecureCard.getExpiryDate() != null || keyedSecureCard.getCardHolderName() != null) {
                    tokenMethod.setKeyedSecureCard(keyedSecureCard);
                    secureCard.setTokenMethod(tokenMethod);
                }
            } else if (coreSecureCard.getCoreTokenMethod().getOcrSecureCard() != null) {

                // OCR card data goes into the same KeyedSecureCard shape; only the entry mode
                // tells the two apart when the card is read back.
                CoreOCRSecureCard coreOcrSecureCard = coreSecureCard.getCoreTokenMethod().getOcrSecureCard();
                KeyedSecureCard keyedSecureCard = new KeyedSecureCard();

                keyedSecureCard.setCardType(coreOcrSecureCard.getCardType() != null ? coreOcrSecureCard.getCardType() : null);
                keyedSecureCard.setCardNumber(coreOcrSecureCard.getCardNumber() != null ? coreOcrSecureCard.getCardNumber() : null );
                keyedSecureCard.setExpiryDate(coreOcrSecureCard.getExpiryDate() != null ? coreOcrSecureCard.getExpiryDate() : null);
                keyedSecureCard.setCardHolderName(coreOcrSecureCard.getCardHolderName() != null ? coreOcrSecureCard.getCardHolderName() : null);

                if (keyedSecureCard.getCardType() != null || keyedSecureCard.getCardNumber() != null || keyedSecureCard.getExpiryDate() != null || keyedSecureCard.getCardHolderName() != null) {
                    tokenMethod.setKeyedSecureCard(keyedSecureCard);
                    secureCard.setTokenMethod(tokenMethod);
                }

            } else {
                // A token method with no recognised card source is cleared on the caller's core
                // object, not only left out of the request.
                coreSecureCard.setCoreTokenMethod(null);
            }
        }

        // Permitted terminals and card reference become null when empty; custom fields stay null
        // when the core list is null.
        secureCard.setPermittedTerminals(!CoreUtil.isNullOrEmpty(coreSecureCard.getPermittedTerminals()) ? coreSecureCard.getPermittedTerminals() : null);

        secureCard.setCustomFields(parseCustomFields(coreSecureCard.getCustomFields()));

        secureCard.setCardReference(!CoreUtil.isNullOrEmpty(coreSecureCard.getCardReference()) ? coreSecureCard.getCardReference() : null);

        return secureCard;
    }

    /**
     * Rebuilds a CoreSecureCard from a gateway secure card, mapping device, entry mode, customer,
     * token method and custom fields back.
     */
    public static CoreSecureCard parse(SecureCard secureCard) {
        CoreSecureCard coreSecureCard = new CoreSecureCard();

        coreSecureCard.setCardReference(!CoreUtil.isNullOrEmpty(secureCard.getCardReference()) ? secureCard.getCardReference() : null);
        coreSecureCard.setMerchantReference(!CoreUtil.isNullOrEmpty(secureCard.getMerchantReference()) ? secureCard.getMerchantReference() : null);
        coreSecureCard.setPermittedTerminals(!CoreUtil.isNullOrEmpty(secureCard.getPermittedTerminals()) ? secureCard.getPermittedTerminals() : null );

        if(secureCard.getDevice() != null){

            Device device = secureCard.getDevice();
            coreSecureCard.setDeviceType(device.getType());

            if(!CoreUtil.isNullOrEmpty(device.getSerialNumber())){
                coreSecureCard.setSerial(device.getSerialNumber());
            }
        }

        // valueOf throws IllegalArgumentException if the gateway returns an entry mode name that
        // CoreCardEntryMode does not define.
        coreSecureCard.setCoreCardEntryMode(secureCard.getCardEntryMode() != null ? CoreCardEntryMode.valueOf(secureCard.getCardEntryMode()) : null);

        if (secureCard.getCustomer() != null) {
            Customer customer = secureCard.getCustomer();
            coreSecureCard.setCity(customer.getCity());
            coreSecureCard.setEmail(customer.getEMail());
            coreSecureCard.setRegion(customer.getRegion());
            coreSecureCard.setCountry(customer.getCountry());
            coreSecureCard.setIpAddress(customer.getIpAddress());
            coreSecureCard.setMobileNumber(customer.getMobileNumber());
        }

        if (secureCard.getTokenMethod() != null) {
            CoreTokenMethod coreTokenMethod = new CoreTokenMethod();

            // An EMV token always yields a CoreEmvSecureCard, which stays empty if neither tags
            // nor TLV are present.
            if (secureCard.getTokenMethod().getEmv() != null) {
                CoreEmvSecureCard emvSecureCard = new CoreEmvSecureCard();

                if (secureCard.getTokenMethod().getEmv().getEmvTags() != null && !secureCard.getTokenMethod().getEmv().getEmvTags().isEmpty()) {
                    Emv emv = secureCard.getTokenMethod().getEmv();
                    HashMap<String, String> map = new HashMap<>();

                    WNArray<EmvTag> emvTags = emv.getEmvTags();

                    // Tags are keyed by hex, so a repeated hex keeps only the last value.
                    for (EmvTag emvTag : emvTags) {
                        map.put(emvTag.getHex(), emvTag.getValue());
                    }
                    emvSecureCard.setEmvTags(map);
                    emvSecureCard.setCardType(emv.getCardType());
                    emvSecureCard.setKsn(emv.getKsn());
                } else if (secureCard.getTokenMethod().getEmvTlv() != null) {
                    EmvTlv emvTlv = secureCard.getTokenMethod().getEmvTlv();

                    emvSecureCard.setTlvString(emvTlv.getTlv());
                    emvSecureCard.setCardType(emvTlv.getCardType());
                    emvSecureCard.setKsn(emvTlv.getKsn());
                }
                coreTokenMethod.setEmvSecureCard(emvSecureCard);
            } else if (secureCard.getTokenMethod().getTrack2() != null) {
                TrackData trackData = secureCard.getTokenMethod().getTrack2();
                CoreTrackSecureCard trackSecureCard = new CoreTrackSecureCard();

                trackSecureCard.setKsn(trackData.getKsn());
                trackSecureCard.setEncryptedTrackData(trackData.getEncryptedData());
                trackSecureCard.setCardType(trackData.getCardType());
                trackSecureCard.setCardHolderName(trackData.getCardHolderName());

                coreTokenMethod.setTrackSecureCard(trackSecureCard);
            } else if (secureCard.getTokenMethod().getKeyedSecureCard() != null) {
                KeyedSecureCard keyedSecureCard = secureCard.getTokenMethod().getKeyedSecureCard();

                // The entry mode is carried as the enum name.
                if(CoreCardEntryMode.OCR.name().equals(secureCard.getCardEntryMode())){
                    CoreOCRSecureCard cardSecureCard = new CoreOCRSecureCard();

                    cardSecureCard.setCardHolderName(keyedSecureCard.getCardHolderName());
                    cardSecureCard.setCardType(keyedSecureCard.getCardType());
                    cardSecureCard.setCardNumber(keyedSecureCard.getCardNumber());
                    cardSecureCard.setExpiryDate(keyedSecureCard.getExpiryDate());

                    coreTokenMethod.setOcrSecureCard(cardSecureCard);
                }else {

                    CoreKeyedSecureCard cardSecureCard = new CoreKeyedSecureCard();

                    cardSecureCard.setCardHolderName(keyedSecureCard.getCardHolderName());
                    cardSecureCard.setCardType(keyedSecureCard.getCardType());
                    cardSecureCard.setCardNumber(keyedSecureCard.getCardNumber());
                    cardSecureCard.setExpiryDate(keyedSecureCard.getExpiryDate());

                    coreTokenMethod.setKeyedSecureCard(cardSecureCard);
                }



            }
            coreSecureCard.setCoreTokenMethod(coreTokenMethod);
        }

        // Custom fields are mapped by name and value in order; a null container leaves the core
        // list unset.
        if ( secureCard.getCustomFields() != null ) {
            List<CoreSecureCard.CoreCustomField> customFields = new ArrayList<>();
            for ( CustomField field : secureCard.getCustomFields().getCustomField() ) {
                CoreSecureCard.CoreCustomField coreCustomField = new CoreSecureCard.CoreCustomField(field.getName(), field.getValue());
                customFields.add(coreCustomField);
            }
            coreSecureCard.setCustomFields(customFields);
        }

        return coreSecureCard;
    }

    /**
     * Copies card reference and description, and converts the embedded secure card only when one
     * is returned.
     */
    public static CoreSecureCardResponse parse(SecureCardResponse secureCardResponse) {
        CoreSecureCardResponse coreSecureCardResponse = new CoreSecureCardResponse();

        coreSecureCardResponse.setSecureCardReference(secureCardResponse.getCardReference());
        coreSecureCardResponse.setSecureCardDescription(secureCardResponse.getDescription());
        if (secureCardResponse.getSecureCard() != null) {
            coreSecureCardResponse.setCoreSecureCard(parse(secureCardResponse.getSecureCard()));
        }

        return coreSecureCardResponse;
    }

    /**
     * Returns null for a null list and an empty container for an empty list, so callers can tell
     * "not given" from "none".
     */
    private static SecureCard.CustomFields parseCustomFields(List<CoreSecureCard.CoreCustomField> coreCustomFields) {
        SecureCard.CustomFields fields = null;
        if ( coreCustomFields != null ) {
            fields = new SecureCard.CustomFields();
            for (CoreSecureCard.CoreCustomField coreCustomField : coreCustomFields) {
                CustomField field = new CustomField();
                field.setName(coreCustomField.getName());
                field.setValue(coreCustomField.getValue());
                fields.customField.add(field);
            }
        }
        return fields;
    }

}
