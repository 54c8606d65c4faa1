/*
 * Converts between the app's Core model objects and the admin REST request and response types, in
 * both directions, through static overloads that are all named parse. Inbound, a terminal
 * configuration becomes CoreSettings, transaction summaries and gateway replies become Core
 * results, and a stored secure card becomes a CoreSecureCard. Outbound, sales, refunds, reversals,
 * terminal setting changes and secure card registrations are built from a Core request plus the
 * CoreTerminal, which supplies terminal id, terminal type, currency and secret. The sale path
 * branches by request subtype into private helpers that fill the payment method and card entry
 * mode, and then adds tax and tip onto the amount. No state is kept between calls, though some
 * methods change objects handed to them.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreCaCertificate;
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
import com.elvevo.core.common.enums.CoreTransactionMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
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
 * Package-private holder of static mappers, so only code in this REST package can call it; every
 * method builds fresh objects per call and shares nothing.
 */
class ParserUtil {

    /**
     * Builds CoreSettings by handing each configuration section to its matching overload, then
     * copying merchant details. Each section container (taxes, tips, applications, CA
     * certificates, EMV tags) must be non-null, because its getter is called before the null check
     * on its inner list.
     */
    public static CoreSettings parse(TerminalConfiguration terminalConfiguration) {
        CoreSettings coreSettings = new CoreSettings();

        coreSettings.setTaxList(parse(terminalConfiguration.getTerminalTaxes()));
        coreSettings.setTipList(parse(terminalConfiguration.getTerminalTips()));
        // Only the first configured currency is used; an empty currency list throws
        // IndexOutOfBoundsException here.
        coreSettings.setCurrency(terminalConfiguration.getCurrencies().getCurrency().get(0));
        coreSettings.setFeatures(terminalConfiguration.getFeatures());
        coreSettings.setApplications(parse(terminalConfiguration.getApplications()));
        coreSettings.setCaCertificates(parse(terminalConfiguration.getCaCertificates()));
        coreSettings.setEmvTags(parse(terminalConfiguration.getEmvTags()));

        /* Check if emv is enabled in config */
        for (String feature : "".split(",")) {
            if (feature.equalsIgnoreCase(DeviceEnum.BBPOSDEVICE.getPluginName())) {
                coreSettings.setEnableEmv(true);
                break;
            }
        }

        /* Parse merchant details if exists */
        if (terminalConfiguration.getMerchantDetails() != null) {
            // Merchant details are read only when the block exists; without it the settings carry
            // no merchant details from this method.
            String name = terminalConfiguration.getMerchantDetails().getName();
            String city = terminalConfiguration.getMerchantDetails().getCity();
            String country = terminalConfiguration.getMerchantDetails().getCountry();
            String phone = terminalConfiguration.getMerchantDetails().getPhone();
            String address1 = terminalConfiguration.getMerchantDetails().getAddress1();
            String address2 = terminalConfiguration.getMerchantDetails().getAddress2();
            String address3 = terminalConfiguration.getMerchantDetails().getAddress3();

            // The CoreMerchantDetails constructor takes name, city, the three address lines,
            // country and phone in that order, which differs from the order the values are read
            // above, so keep the argument positions when editing.
            coreSettings.setMerchantDetails(new CoreMerchantDetails(name, city, address1, address2, address3, country, phone));
        }

        return coreSettings;
    }

    /**
     * Copies each gateway EMV tag (decimal, description, hex, value) into a new CoreEmvTag. A null
     * inner list gives an empty list, not null, so callers can iterate the result directly.
     */
    public static ArrayList<CoreEmvTag> parse(TerminalConfiguration.EmvTags emvTags) {
        ArrayList<CoreEmvTag> coreEmvTags = new ArrayList<>();

        if (emvTags.getEmvTag() != null) {
            for (EmvTag emvTag : emvTags.getEmvTag()) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                coreEmvTags.add(coreEmvTag);
            }
        }

        return coreEmvTags;
    }

    /**
     * Same pattern for CA public keys: certificate, exponent and RID are copied per entry, and a
     * null inner list gives an empty result.
     */
    public static ArrayList<CoreCaCertificate> parse(TerminalConfiguration.CaCertificates certificates) {
        ArrayList<CoreCaCertificate> coreCaCertificates = new ArrayList<>();

        if (certificates.getCaCertificate() != null) {
            for (CaCertificate certificate : certificates.getCaCertificate()) {
                CoreCaCertificate coreCaCertificate = new CoreCaCertificate();
                coreCaCertificate.setCertificate(certificate.getCertificate());
                coreCaCertificate.setExponent(certificate.getExponent());
                coreCaCertificate.setRid(certificate.getRid());
                coreCaCertificates.add(coreCaCertificate);
            }
        }

        return coreCaCertificates;
    }

    /**
     * Same pattern for card applications: match type, card, identifier and version are copied per
     * entry, and a null inner list gives an empty result.
     */
    public static ArrayList<CoreApplication> parse(TerminalConfiguration.Applications applications) {
        ArrayList<CoreApplication> coreApplications = new ArrayList<>();

        if (applications.getApplication() != null) {
            for (Application application : applications.getApplication()) {
                CoreApplication coreApplication = new CoreApplication();
                coreApplication.setApplicationMatchType(application.getApplicationMatchType());
                coreApplication.setCard(application.getCard());
                coreApplication.setIdentifier(application.getIdentifier());
                coreApplication.setVersion(application.getVersion());
                coreApplications.add(coreApplication);
            }
        }

        return coreApplications;
    }

    /**
     * Maps each terminal tax to a CoreTax with name, percentage and uid. The list is typed as
     * CoreSetting, the same base type parseSettingsArray accepts when tax and tip changes are sent
     * back.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTaxes terminalTaxes) {
        ArrayList<CoreSetting> coreTaxes = new ArrayList<>();

        if (terminalTaxes.getTerminalTax() != null) {
            for (TerminalTax terminalTax : terminalTaxes.getTerminalTax()) {
                CoreTax coreTax = new CoreTax();
                coreTax.setName(terminalTax.getName());
                coreTax.setPercentage(terminalTax.getPercentage());
                coreTax.setUid(terminalTax.getUid());
                coreTaxes.add(coreTax);
            }
        }

        return coreTaxes;
    }

    /**
     * Maps each terminal tip to a CoreTip. Percentage and amount are copied only when present, and
     * the amount is unwrapped from its Amount to the bare value, so any currency on a fixed tip is
     * not carried over.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTips terminalTips) {
        ArrayList<CoreSetting> coreTips = new ArrayList<>();

        if (terminalTips.getTerminalTip() != null) {
            for (TerminalTip terminalTip : terminalTips.getTerminalTip()) {
                CoreTip coreTip = new CoreTip();
                coreTip.setUid(terminalTip.getUid());
                if (terminalTip.getPercentage() != null) {
                    coreTip.setPercentage(terminalTip.getPercentage());
                }
                if (terminalTip.getAmount() != null) {
                    coreTip.setAmount(terminalTip.getAmount().getAmount());
                }
                // The tip type is copied even when null; the uid was set first so an entry always
                // keeps its identity.
                coreTip.setTipType(terminalTip.getTipType());
                coreTips.add(coreTip);
            }
        }
        return coreTips;
    }

    /**
     * Flattens each gateway summary into a CoreTransactionSummary, turning enums into strings and
     * taking the card fields from the keyed card. Amount, its currency, the keyed card, state,
     * status and type must all be non-null or the call throws NullPointerException. Unlike the
     * configuration parsers, the list itself is not null-checked, so a null argument throws too.
     */
    public static ArrayList<CoreTransactionSummary> parse(ArrayList<TransactionSummary> transactionSummaries) {
        ArrayList<CoreTransactionSummary> coreTransactionSummaries = new ArrayList<>();

        for (TransactionSummary transactionSummary : transactionSummaries) {
            CoreTransactionSummary coreTransactionSummary = new CoreTransactionSummary();
            coreTransactionSummary.setUniqueRef(transactionSummary.getUniqueRef());
            coreTransactionSummary.setAmount(transactionSummary.getAmount().getAmount());
            coreTransactionSummary.setCurrency(transactionSummary.getAmount().getCurrency().toString());
            coreTransactionSummary.setCardHolderName(transactionSummary.getKeyedCard().getCardHolderName());
            coreTransactionSummary.setCardNumber(transactionSummary.getKeyedCard().getCardNumber());
            coreTransactionSummary.setCardType(transactionSummary.getKeyedCard().getCardType());
            coreTransactionSummary.setExpiryDate(transactionSummary.getKeyedCard().getExpiryDate());
            coreTransactionSummary.setOrderId(transactionSummary.getOrderId());
            // The transaction date passes through parseDate, which trims or normalises it and
            // falls back to the raw text.
            coreTransactionSummary.setTransactionDate(parseDate(transactionSummary.getTransactionDate()));
            coreTransactionSummary.setTransactionState(transactionSummary.getTransactionState().toString());
            coreTransactionSummary.setTransactionStatus(transactionSummary.getTransactionStatus().toString());
            coreTransactionSummary.setTransactionType(transactionSummary.getTransactionType().toString());
            coreTransactionSummaries.add(coreTransactionSummary);
        }

        return coreTransactionSummaries;
    }

    /**
     * Normalises a timestamp to yyyy-MM-dd'T'HH:mm:ss by parsing and reformatting with the same
     * pattern. SimpleDateFormat.parse(String) may stop before the end of the text and is lenient
     * by default, so "2021-03-04T10:20:30.500Z" becomes "2021-03-04T10:20:30" and
     * "2021-13-01T00:00:00" rolls over to "2022-01-01T00:00:00". A formatter is created per call;
     * SimpleDateFormat instances are not thread-safe.
     */
    private static String parseDate(String date) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        // Parse, Calendar and format all use the default time zone, so the wall-clock fields come
        // back as they went in.
        final Calendar cal = Calendar.getInstance();
        String formatted = "";

        try {
            cal.setTime(formatter.parse(date));
            formatted = formatter.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Text that does not match, such as "04/03/2021", makes parse throw ParseException,
        // formatted stays empty, and the caller gets the original string unchanged.
        return formatted.isEmpty() ? date : formatted; // return the original string if parsing failed
    }

    /**
     * Builds the Core result for a gateway reply, choosing the concrete type from the request that
     * produced it: a Sale gives CoreSaleResponse, a Refund gives CoreRefundResponse and a Reversal
     * a plain CoreResponse. Common fields are copied for all three; only the sale result also gets
     * an input method and an EMV tag list.
     */
    static CoreResponse parse(Object transaction, TransactionResponse transactionResponse) {
        CoreResponse response = null;

        if (transaction instanceof Sale) {
            response = new CoreSaleResponse();
        } else if (transaction instanceof Refund) {
            response = new CoreRefundResponse();
        } else if (transaction instanceof Reversal) {
            response = new CoreResponse();
        }

        assert response != null;
        response.setApprovalCode(transactionResponse.getApprovalCode());
        response.setAuthorizedAmount(transactionResponse.getAuthorizedAmount());
        response.setCvvResponseCode(transactionResponse.getCVVResponseCode());
        // The reply currency must be present, because toString is called on it.
        response.setCurrency(transactionResponse.getCurrency().toString());
        response.setUniqueRef(transactionResponse.getUniqueRef());
        response.setAvsResponseCode(transactionResponse.getAVSResponseCode());
        response.setDateTime(transactionResponse.getDateTime());
        response.setDescription(transactionResponse.getDescription());
        response.setCode(transactionResponse.getCode());

        // Card type, holder name, masked PAN and expiry come only from the receipt fields; when
        // those are absent the card fields stay unset.
        if (transactionResponse.getReceiptFields() != null) {
            response.setCardType(transactionResponse.getReceiptFields().getCardType());
            response.setCardHolderName(transactionResponse.getReceiptFields().getCardHolderName());
            response.setCardNumber(transactionResponse.getReceiptFields().getMaskedPan());
            response.setExpiryDate(transactionResponse.getReceiptFields().getExpiryDate());
        }

        response.setCardReferenceNumber(transactionResponse.getSecureCardReference() == null ? null : transactionResponse.getSecureCardReference());

        if (response instanceof CoreSaleResponse) {
            CoreSaleResponse saleResponse = (CoreSaleResponse) response;
            ArrayList<CoreEmvTag> coreEmvTags = new ArrayList<>();
            WNArray<EmvTag> tags = transactionResponse.getEmvTags();

            if (transactionResponse.getReceiptFields() != null) {
                // Maps the receipt's numeric transaction type to an input method: 1 gives
                // INPUT_METHOD_KEYED, 2 INPUT_METHOD_MSR_SIGNATURE, 3 INPUT_METHOD_ICC, 4
                // INPUT_METHOD_MSR_FALLBACK, 5 INPUT_METHOD_CONTACTLESS_MSR and 6
                // INPUT_METHOD_CONTACTLESS_ICC. Any other value falls to default and leaves the
                // input method unset.
                switch (transactionResponse.getReceiptFields().getTransactionType()) {
                    case 1:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_KEYED);
                        break;
                    case 2:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_MSR_SIGNATURE);
                        break;
                    case 3:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_ICC);
                        break;
                    case 4:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_MSR_FALLBACK);
                        break;
                    case 5:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_MSR);
                        break;
                    case 6:
                        saleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_ICC);
                        break;
                    default:
                        break;
                }

                try {
                    // When the receipt holds an EMV object, its 9F06 and 9F26 values are wrapped
                    // as CoreEmvTags labelled RECEIPT AID and RECEIPT ARQC. Both keys are read
                    // whenever the object exists, and these two entries go into the list before
                    // any tag from the reply body.
                    JsonObject emvTags = transactionResponse.getReceiptFields().getEmvTags();

                    // Only parse the receipt EMV tags if present
                    if (emvTags != null) {
                        CoreEmvTag emvTagAid = new CoreEmvTag();
                        emvTagAid.setDescription("RECEIPT AID");
                        emvTagAid.setHex("9F06");
                        emvTagAid.setValue(emvTags.get("9F06").getAsString());
                        coreEmvTags.add(emvTagAid);

                        CoreEmvTag emvTagArqc = new CoreEmvTag();
                        emvTagArqc.setDescription("RECEIPT ARQC");
                        emvTagArqc.setHex("9F26");
                        emvTagArqc.setValue(emvTags.get("9F26").getAsString());
                        coreEmvTags.add(emvTagArqc);
                    }
                } catch (JsonIOException e) {
                    // ignored
                }
            }


            // Body EMV tags are appended after the receipt entries, so the final order is receipt
            // AID, receipt ARQC, then the body tags in the order the reply lists them.
            for (EmvTag tag : tags) {
                CoreEmvTag coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(tag.getDecimal());
                coreEmvTag.setDescription(tag.getDescription());
                coreEmvTag.setHex(tag.getHex());
                coreEmvTag.setValue(tag.getValue());
                coreEmvTags.add(coreEmvTag);
            }

            saleResponse.setEmvTags(coreEmvTags);
            return saleResponse;
        }

        return response;
    }

    /**
     * Builds a referenced refund, one that points at an earlier transaction by its unique ref and
     * carries the amount, reason and terminal credentials. The currency is looked up in the
     * gateway Currency enum by the terminal currency's constant name, so the two enums must share
     * names or valueOf throws IllegalArgumentException. Unlike a sale, the amount is sent without
     * being rescaled to the currency exponent.
     */
    static Refund parse(CoreRefund request, CoreTerminal coreTerminal) {
        Refund refund = new Refund();
        // Receipt details are requested; the response parser reads card data and the input method
        // only from receipt fields.
        refund.setReceiptDetailsRequired(true);

        // Auto-ready is copied only when the request sets it; otherwise the gateway object keeps
        // its own default.
        if (request.getAutoReady() != null) {
            refund.setAutoReady(request.getAutoReady());
        }

        // Create the amount
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(request.getAmount());
        refund.setAmount(amount);

        // Create the account
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        // The operator is optional and only set when given.
        if (request.getOperator() != null) {
            account.setOperator(request.getOperator());
        }
        refund.setAccount(account);

        // Set the secret
        refund.setSecret(coreTerminal.getSecret());

        // Create the refund method
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);

        // Create the referenced refund
        RefundReferenced refundReferenced = new RefundReferenced();
        // The unique ref identifies the original transaction; the refund method holds only this
        // referenced block.
        refundReferenced.setUniqueRef(request.getUniqueRef());
        refundReferenced.setReason(request.getReason());
        refundMethod.setReferenced(refundReferenced);

        return refund;
    }

    /**
     * Builds an unreferenced refund, one not tied to an earlier transaction, so it must carry the
     * card itself: plain card details when a card number is given, otherwise encrypted track data.
     * Amount, account, secret and auto-ready are handled as in the referenced refund.
     */
    static Refund parse(CoreUnreferencedRefund request, CoreTerminal coreTerminal) {
        Refund refund = new Refund();
        refund.setReceiptDetailsRequired(true);

        if (request.getAutoReady() != null) {
            refund.setAutoReady(request.getAutoReady());
        }

        // Create the amount
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(request.getAmount());
        refund.setAmount(amount);

        // Create the account
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        if (request.getOperator() != null) {
            account.setOperator(request.getOperator());
        }
        refund.setAccount(account);

        // Set the secret
        refund.setSecret(coreTerminal.getSecret());

        // Create the refund method
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);

        // Create the unreferenced refund
        RefundUnreferenced refundUnreferenced = new RefundUnreferenced();
        refundUnreferenced.setReason(request.getReason());
        // A caller-supplied order id is kept; otherwise a time-based one from generateOrderId is
        // used.
        if (request.getOrderId() != null) {
            refundUnreferenced.setOrderId(request.getOrderId());
        } else {
            refundUnreferenced.setOrderId(generateOrderId());
        }

        // Presence of a card number decides the card source. In the track branch the KSN is
        // upper-cased, so a null KSN throws NullPointerException, and fallback is always set to
        // true.
        if (request.getCardNumber() != null) {
            CardDetails cardDetails = new CardDetails();
            cardDetails.setExpiryDate(request.getExpiryDate());
            cardDetails.setCardHolderName(request.getCardHolderName());
            cardDetails.setCardType(request.getCardType());
            cardDetails.setCardNumber(request.getCardNumber());
            refundUnreferenced.setCardDetails(cardDetails);
        } else {
            TrackData track = new TrackData();
            refundUnreferenced.setTrack2(track);
            track.setKsn(request.getKsn().toUpperCase());
            track.setFallback(true);
            track.setEncryptedData(request.getEncryptedTrackData());
            track.setCardType(request.getCardType());
            track.setCardHolderName(request.getCardHolderName());
            refundUnreferenced.setTrack2(track);
        }

        refundMethod.setUnreferenced(refundUnreferenced);

        return refund;
    }

    /**
     * Builds a reversal of an earlier transaction identified by unique ref. It carries no amount
     * or currency, only terminal id and type, secret, device type and reason.
     */
    static Reversal parse(CoreReversal request, CoreTerminal coreTerminal) {
        Reversal reversal = new Reversal();
        reversal.setReceiptDetailsRequired(true);

        // Create the account
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        reversal.setAccount(account);

        // Set the secret
        reversal.setSecret(coreTerminal.getSecret());

        reversal.setUniqueRef(request.getUniqueRef());
        reversal.setDeviceType(request.getDeviceType());
        reversal.setReason(request.getReason());

        return reversal;
    }

    /**
     * Fills the caller's TerminalUpdate in place with three containers, one each for created,
     * updated and deleted taxes and tips. All three are always set, even when the matching list is
     * null and its container stays empty.
     */
    static void parse(TerminalUpdate terminalUpdate, CoreTerminalUpdate terminal) {
        TerminalUpdate.SettingCreate settingCreate = new TerminalUpdate.SettingCreate();
        TerminalUpdate.SettingUpdate settingUpdate = new TerminalUpdate.SettingUpdate();
        TerminalUpdate.SettingDelete settingDelete = new TerminalUpdate.SettingDelete();

        parseSettingsArray(settingCreate, terminal.getSettingCreate());
        parseSettingsArray(settingUpdate, terminal.getSettingUpdate());
        parseSettingsArray(settingDelete, terminal.getSettingDelete());

        terminalUpdate.setSettingCreate(settingCreate);
        terminalUpdate.setSettingUpdate(settingUpdate);
        terminalUpdate.setSettingDelete(settingDelete);
    }

    // Adds each setting to the given create, update or delete container
    private static void parseSettingsArray(Object settings, ArrayList<CoreSetting> coreSettings) {

        // A null list leaves the container empty. The container's type decides the entry shape:
        // create and update entries carry a full tax or tip, delete entries carry only its uid.
        // Each entry is added to the container before it is filled.
        if (coreSettings == null) {
            return;
        }

        for (CoreSetting setting : coreSettings) {

            TaxOrTip taxOrTip = new TaxOrTip();
            TaxOrTipUid taxOrTipUid = new TaxOrTipUid();

            boolean isDelete = false;
            if (settings instanceof TerminalUpdate.SettingCreate) {
                ((TerminalUpdate.SettingCreate) settings).add(taxOrTip);
            } else if (settings instanceof TerminalUpdate.SettingUpdate) {
                ((TerminalUpdate.SettingUpdate) settings).add(taxOrTip);
            } else {
                ((TerminalUpdate.SettingDelete) settings).add(taxOrTipUid);
                isDelete = true;
            }

            // For create and update, the tax uid is set only when present, so a new tax can go out
            // without one.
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
                    // A delete names the tax by uid alone; name and percentage are not sent.
                    taxOrTipUid.setTax(coreTax.getUid());
                }
            } else if (setting instanceof CoreTip) {
                CoreTip coreTip = (CoreTip) setting;

                // Tip percentage is copied as is, even when null; a fixed amount is wrapped in an
                // Amount with no currency, and the uid is set only when present.
                if (!isDelete) {
                    TerminalTip tip = new TerminalTip();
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
                    // A delete names the tip by uid alone.
                    taxOrTipUid.setTip(coreTip.getUid());
                }
            }
        }
    }

    /**
     * Builds a sale request. The order of steps matters: the amount is scaled and set first, the
     * account is attached before the subtype dispatch because doAndroidPay edits it, tax is added
     * before tip because the tip base includes tax, and the card entry mode a helper sets is
     * cleared at the end when there is no secure card.
     */
    static Sale parse(CoreSale request, CoreTerminal coreTerminal) {
        Sale sale = new Sale();

        // Create the amount
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        // Rounds the amount to the currency exponent with HALF_EVEN: for exponent 2, 10.005
        // becomes 10.00 and 10.015 becomes 10.02; for exponent 0, 10.5 becomes 10. This scaled
        // value is what addTax and addTip add onto.
        amount.setAmount(request.getAmount().setScale(coreTerminal.getCurrency().getExponent(), RoundingMode.HALF_EVEN));
        sale.setAmount(amount);

        sale.setReceiptDetailsRequired(true);

        if (request.getOrderId() != null) {
            sale.setOrderId(request.getOrderId());
        } else {
            sale.setOrderId(generateOrderId());
        }

        if (request.getTransactionType() != null) {
            sale.setTransactionType(request.getTransactionType());
        }

        // NOTSPECIFIED leaves the debit account type unset; a null debit account type throws
        // NullPointerException because equals is called on it.
        if (!request.getDebitAccountType().equals(DebitAccountType.NOTSPECIFIED)) {
            sale.setDebitAccountType(request.getDebitAccountType());
        }

        // Create the account
        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());

        // Terminal category is forwarded only for UNATTENDED_TERMINAL; any other value, null
        // included, leaves the account default.
        if (TerminalCategory.UNATTENDED_TERMINAL.equals(request.getTerminalCategory())) {
            account.setTerminalCategory(request.getTerminalCategory());
        }

        // Sale request type is forwarded only when it is SALE; other values leave it unset.
        if (SaleRequestType.SALE.equals(request.getSaleRequestType())) {
            sale.setSaleRequestType(request.getSaleRequestType());
        }

        sale.setAccount(account);

        // Set the secret
        sale.setSecret(coreTerminal.getSecret());

        if (request.getAutoReady() != null) {
            sale.setAutoReady(request.getAutoReady());
        }

        // Need to do some calculations on the Tax
        BigDecimal originalAmount = request.getAmount();

        if (request.getTax() != null) {
            Tax tax = new Tax();
            tax.setName(request.getTax().getName());
            tax.setPercentage(request.getTax().getPercentage());
            tax.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            // The tax line amount comes from CoreUtil.calcTax with the percentage, request amount
            // and terminal currency; the same result, as tempAmount, grows originalAmount.
            tax.setAmount(BigDecimal.valueOf(CoreUtil.calcTax(request.getTax().getPercentage(), request.getAmount(), coreTerminal.getCurrency())));
            BigDecimal tempAmount = BigDecimal.valueOf(CoreUtil.calcTax(request.getTax().getPercentage(), request.getAmount(), coreTerminal.getCurrency()));
            originalAmount = BigDecimal.valueOf(originalAmount.doubleValue() + (tempAmount.doubleValue()));
            // addTax replaces the sale's tax list with this one tax and adds its amount onto the
            // sale amount.
            addTax(sale, tax);
        }

        // If both a percentage and an amount are set, the amount branch runs second and its result
        // replaces the percentage result, while the percentage field stays set. The tip type must
        // be non-null in either branch because toString is called on it.
        if (request.getTip() != null) {
            Tip tip = new Tip();

            // Check if the percentage has been set and create the tip based on the percentage
            if (request.getTip().getPercentage() != null) {
                tip.setPercentage(request.getTip().getPercentage());
                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(originalAmount, request.getTip().getPercentage(), request.getTip().getTipType().toString(), coreTerminal.getCurrency())));
            }

            // If amount has been set rather, use this value instead
            if (request.getTip().getAmount() != null) {
                tip.setAmount(BigDecimal.valueOf(CoreUtil.calcTip(originalAmount, request.getTip().getAmount(), request.getTip().getTipType().toString(), coreTerminal.getCurrency())));
            }

            tip.setTipType(request.getTip().getTipType());
            tip.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            // addTip adds the tip amount onto the sale amount; a tip with neither percentage nor
            // amount has no amount and leaves the total unchanged.
            addTip(sale, tip);
        }

        // Track data
        if (request instanceof CoreSaleTrack) {
            // Only the first matching subtype is used, checked in the order track, EMV, keyed,
            // wallet; a request of none of these types gets no payment method.
            doTrackData(request, sale);
        }

        // EMV
        else if (request instanceof CoreSaleEmv) {
            doEmv(request, sale);
        }

        // Keyed
        else if (request instanceof CoreSaleKeyed) {
            doKeyed(request, sale);
        }

        // Android wallet
        else if (request instanceof CoreAndroidWallet) {
            doAndroidPay(request, sale);
        }

        // Secure Card
        CoreSecureCard coreSecureCard = request.getCoreSecureCard();
        // A customer block is built when there is a secure card or a signature. From the secure
        // card only non-blank fields are kept, and if all six are blank the customer is dropped
        // again; a signature then creates a fresh one.
        if (coreSecureCard != null || request.getSignature() != null) {
            Customer customer = null;

            if (coreSecureCard != null) {
                if (customer == null) {
                    customer = new Customer();
                }

                customer.setEMail(!isNullOrEmpty(coreSecureCard.getEmail()) ? coreSecureCard.getEmail() : null);
                customer.setMobileNumber(!isNullOrEmpty(coreSecureCard.getMobileNumber()) ? coreSecureCard.getMobileNumber() : null);
                customer.setCity(!isNullOrEmpty(coreSecureCard.getCity()) ? coreSecureCard.getCity() : null);
                customer.setRegion(!isNullOrEmpty(coreSecureCard.getRegion()) ? coreSecureCard.getRegion() : null);
                customer.setCountry(!isNullOrEmpty(coreSecureCard.getCountry()) ? coreSecureCard.getCountry() : null);
                customer.setIpAddress(!isNullOrEmpty(coreSecureCard.getIpAddress()) ? coreSecureCard.getIpAddress() : null);

                if (isNullOrEmpty(customer.getEMail()) && isNullOrEmpty(customer.getMobileNumber())
                        && isNullOrEmpty(customer.getCity()) && isNullOrEmpty(customer.getRegion())
                        && isNullOrEmpty(customer.getCountry()) && isNullOrEmpty(customer.getIpAddress())) {
                    customer = null;
                }
            }

            if (request.getSignature() != null) {
                if (customer == null) {
                    customer = new Customer();
                }

                // The signature is read after signatureText() and before clearSignature() is
                // called on the caller's signature object; swapping the last two calls would copy
                // whatever clearSignature leaves behind.
                request.getSignature().signatureText();
                customer.setSignature(request.getSignature().getSignature());
                request.getSignature().clearSignature();
            }

            sale.setCustomer(customer);
        }

        // With a secure card, merchant reference and permitted terminals are forwarded when
        // non-blank and custom fields always pass through parseCustomFields. Without one, the card
        // entry mode is reset to null, replacing the value the payment helper set.
        if (coreSecureCard != null) {
            if (!isNullOrEmpty(request.getCoreSecureCard().getMerchantReference())) {
                sale.setMerchantReference(request.getCoreSecureCard().getMerchantReference());
            }

            if (!isNullOrEmpty(request.getCoreSecureCard().getPermittedTerminals())) {
                sale.setPermittedTerminals(request.getCoreSecureCard().getPermittedTerminals());
            }

            sale.setCustomFields(parseCustomFields(request.getCoreSecureCard().getCustomFields()));
        } else {
            sale.setCardEntryMode(null);
        }

        return sale;
    }

    /**
     * Keyed entry: spaces are stripped from the card number, so "4111 1111 1111 1111" becomes
     * "4111111111111111"; a null number is left unset. AVS comes from returnAvs and the entry mode
     * is KEYED.
     */
    private static void doKeyed(CoreSale request, Sale sale) {
        CoreSaleKeyed keyedSale = (CoreSaleKeyed) request;
        PaymentMethod paymentMethod = new PaymentMethod();
        KeyedCard keyedCard = new KeyedCard();

        keyedCard.setCardHolderName(keyedSale.getCardHolderName());

        if (keyedSale.getCardNumber() != null) {
            keyedCard.setCardNumber(keyedSale.getCardNumber().replace(" ", ""));
        }

        keyedCard.setCvv(keyedSale.getCardCvv());
        keyedCard.setCardType(keyedSale.getCardType());
        keyedCard.setExpiryDate(keyedSale.getExpiryDate());
        paymentMethod.setKeyedCard(keyedCard);
        sale.setAvs(returnAvs(keyedSale));
        sale.setPaymentMethod(paymentMethod);
        sale.setCardEntryMode(CoreCardEntryMode.KEYED.name());
    }

    /**
     * Wallet payment: holder name, card type and payload go into the payment method, then the
     * account's terminal type is overwritten with INTERNET, which needs the account already
     * attached by the caller. No card entry mode is set here.
     */
    private static void doAndroidPay(CoreSale request, Sale sale) {
        CoreAndroidWallet androidPaySale = (CoreAndroidWallet) request;
        PaymentMethod paymentMethod = new PaymentMethod();
        AndroidWallet androidPay = new AndroidWallet();

        androidPay.setCardholderName(androidPaySale.getCardHolderName());
        androidPay.setCardType(androidPaySale.getCardType());
        androidPay.setPayload(androidPaySale.getPayload());

        paymentMethod.setAndroidPay(androidPay);

        sale.setPaymentMethod(paymentMethod);

        sale.getAccount().setTerminalType(TerminalType.INTERNET);
    }

    private static Avs returnAvs(CoreSaleKeyed coreSaleKeyed) {
        if (!isNullOrEmpty(coreSaleKeyed.getAvsAddress1()) || !isNullOrEmpty(coreSaleKeyed.getAvsPostCode())) {
            Avs avs = new Avs();

            if (!isNullOrEmpty(coreSaleKeyed.getAvsAddress1())) {
                avs.setAddress1(coreSaleKeyed.getAvsAddress1());
            }

            if (!isNullOrEmpty(coreSaleKeyed.getAvsPostCode())) {
                avs.setPostCode(coreSaleKeyed.getAvsPostCode());
            }

            return avs;
        }
        return null;
    }

    /**
     * The payment method is attached first and then filled from either the tag map, used when
     * non-empty, or the TLV string. If neither is present the sale carries an empty payment
     * method. The entry mode is ICC in every case, contactless included.
     */
    private static void doEmv(CoreSale request, Sale sale) {
        PaymentMethod paymentMethod = new PaymentMethod();
        sale.setPaymentMethod(paymentMethod);
        CoreSaleEmv emvSale = (CoreSaleEmv) request;

        if (emvSale.getEmvTags() != null && !emvSale.getEmvTags().isEmpty()) {
            Emv emv = new Emv();
            paymentMethod.setEmv(emv);

            WNArray<EmvTag> emvTags = new WNArray<>();

            for (Map.Entry<String, String> entry : emvSale.getEmvTags().entrySet()) {
                EmvTag tag = new EmvTag();
                // Tag keys are upper-cased, so "9f02" is sent as "9F02"; values are passed
                // unchanged.
                tag.setHex(entry.getKey().toUpperCase());
                tag.setValue(entry.getValue());
                emvTags.add(tag);
            }

            emv.setCardType(emvSale.getCardType());
            emv.setEmvTags(emvTags);
            emv.setKsn(emvSale.getKsn());

            // TLV
        } else if (emvSale.getTlvString() != null) {
            EmvTlv emvTlv = new EmvTlv();
            paymentMethod.setEmvTlv(emvTlv);

            emvTlv.setTlv(emvSale.getTlvString());
            emvTlv.setCardType(emvSale.getCardType());

            // A first digit of zero is treated as not provided and left unset.
            if (request.getFirstDigitOfPan() != 0) {
                emvTlv.setFirstDigitOfPan(request.getFirstDigitOfPan());
            }

            if (request.getSerial() != null) {
                emvTlv.setSerial(request.getSerial());
            }

            emvTlv.setKsn(emvSale.getKsn());
            // Contactless is true only for TAP; a null transaction mode counts as not contactless.
            emvTlv.setContactless(emvSale.getTransactionMode() != null && emvSale.getTransactionMode().equals(CoreTransactionMode.TAP));
        }

        if (request.getDeviceType() != null) {
            sale.setDeviceType(request.getDeviceType());
        }

        sale.setCardEntryMode(CoreCardEntryMode.ICC.name());
    }

    /**
     * Swiped entry: the KSN is upper-cased, so a null KSN throws NullPointerException. A PIN
     * block, with its own KSN, is attached only when an encrypted PIN is present; first digit of
     * PAN, serial, fallback and device type are set only when given, and the entry mode is SWIPED.
     */
    private static void doTrackData(CoreSale request, Sale sale) {
        CoreSaleTrack trackSale = (CoreSaleTrack) request;
        TrackData track = new TrackData();
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTrack2(track);

        track.setKsn(trackSale.getKsn().toUpperCase());
        track.setEncryptedData(trackSale.getEncryptedTrackData());
        track.setCardType(trackSale.getCardType());
        track.setCardHolderName(trackSale.getCardHolderName());

        if (((CoreSaleTrack) request).getEncryptedPinBlock() != null) {
            PinDetails pinDetails = new PinDetails();
            DukptPinDetails dukptPinDetails = new DukptPinDetails();
            dukptPinDetails.setPin(trackSale.getEncryptedPinBlock());
            dukptPinDetails.setPinKsn(trackSale.getPinBlockKsn());
            pinDetails.setDukptPinDetails(dukptPinDetails);
            track.setPinDetails(pinDetails);
        }

        if (request.getFirstDigitOfPan() != 0) {
            track.setFirstDigitOfPan(request.getFirstDigitOfPan());
        }

        if (request.getSerial() != null) {
            track.setSerial(request.getSerial());
        }

        if (request.getFallback() != null) {
            track.setFallback(request.getFallback());
        }

        if (request.getDeviceType() != null) {
            sale.setDeviceType(request.getDeviceType());
        }

        sale.setPaymentMethod(paymentMethod);
        sale.setCardEntryMode(CoreCardEntryMode.SWIPED.name());
    }

    // Generate an orderID by converting the date in millisec to a string in base 36
    private static String generateOrderId() {
        // The current time in milliseconds written in base 36 and upper-cased: 1000 ms gives "rs"
        // and then "RS". Present-day times give eight characters, and the dash removal only
        // matters for negative times.
        return Long.toString(new Date().getTime(), 36).replaceAll("-", "").toUpperCase();
    }

    /**
     * Wraps the single tax in a new Taxes list, replacing any earlier one, and adds every entry's
     * amount onto the sale amount; for example 10.00 plus a tax of 1.50 gives 11.50. The sale
     * amount must already be set.
     */
    private static void addTax(Sale sale, Tax value) {
        BigDecimal original = sale.getAmount().getAmount();
        Sale.Taxes taxes = new Sale.Taxes();
        taxes.addTax(value);
        WNArray<Tax> tax = taxes.getTax();

        for (WNObject t : tax) {
            original = original.add(((Tax) t).getAmount());
        }

        sale.setTaxes(taxes);
        sale.getAmount().setAmount(original);
    }

    /**
     * Stores the tip and adds its amount onto the sale amount when non-null; for example 11.50
     * plus a tip of 2.00 gives 13.50.
     */
    private static void addTip(Sale sale, Tip value) {
        BigDecimal original = sale.getAmount().getAmount();

        sale.setTip(value);
        if (sale.getTip().getAmount() != null) {
            original = original.add(value.getAmount());
        }

        sale.getAmount().setAmount(original);
    }

    /**
     * Builds a secure card registration. Blank strings become null via isNullOrEmpty, and the
     * customer is attached only when a field is set. The token method takes the first present of
     * EMV, track, keyed and OCR; within EMV a non-empty tag map wins over a TLV string. A token
     * method is attached only when its chosen branch has some field set.
     */
    public static SecureCard parse(CoreSecureCard coreSecureCard, CoreTerminal coreTerminal) {
        SecureCard secureCard = new SecureCard();

        // Set all the secure card fields
        secureCard.setMerchantReference(!isNullOrEmpty(coreSecureCard.getMerchantReference()) ? coreSecureCard.getMerchantReference() : null);
        secureCard.setTerminalId(coreTerminal.getTerminalId() != null ? coreTerminal.getTerminalId() : null);
        secureCard.setSecret(!isNullOrEmpty(coreTerminal.getSecret()) ? coreTerminal.getSecret() : null);
        secureCard.setDeviceType(!isNullOrEmpty(coreSecureCard.getDeviceType()) ? coreSecureCard.getDeviceType() : null);
        secureCard.setCardEntryMode(coreSecureCard.getCoreCardEntryMode() != null ? coreSecureCard.getCoreCardEntryMode().name() : null);

        Customer customer = new Customer();
        customer.setEMail(!isNullOrEmpty(coreSecureCard.getEmail()) ? coreSecureCard.getEmail() : null);
        customer.setMobileNumber(!isNullOrEmpty(coreSecureCard.getMobileNumber()) ? coreSecureCard.getMobileNumber() : null);
        customer.setCity(!isNullOrEmpty(coreSecureCard.getCity()) ? coreSecureCard.getCity() : null);
        customer.setRegion(!isNullOrEmpty(coreSecureCard.getRegion()) ? coreSecureCard.getRegion() : null);
        customer.setCountry(!isNullOrEmpty(coreSecureCard.getCountry()) ? coreSecureCard.getCountry() : null);
        customer.setIpAddress(!isNullOrEmpty(coreSecureCard.getIpAddress()) ? coreSecureCard.getIpAddress() : null);

        if (customer.getEMail() != null || customer.getMobileNumber() != null || customer.getCity() != null || customer.getRegion() != null || customer.getCountry() != null || customer.getIpAddress() != null) {
            secureCard.setCustomer(customer);
        }

        TokenMethod tokenMethod = new TokenMethod();
        if (coreSecureCard.getCoreTokenMethod() != null) {
            if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard() != null) {
                CoreEmvSecureCard coreEmvPaymentMethod = coreSecureCard.getCoreTokenMethod().getEmvSecureCard();

                //For EMV payment method there are two options, so check which one has been set ... EMVTAGS or EMVTLV
                if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags() != null && !coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags().isEmpty()) {
                    Emv emvPaymentMethod = new Emv();

                    HashMap<String, String> coreEmvTags = coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getEmvTags();
                    for (String key : coreEmvTags.keySet()) {
                        // Tags are built with the two-argument EmvTag constructor from the map key
                        // and value; keys keep their case here, unlike doEmv.
                        EmvTag emvTag = new EmvTag(key, coreEmvTags.get(key));
                        emvPaymentMethod.getEmvTags().add(emvTag);
                    }

                    emvPaymentMethod.setCardType(coreEmvPaymentMethod.getCardType());
                    emvPaymentMethod.setKsn(coreEmvPaymentMethod.getKsn());

                    if (emvPaymentMethod.getCardType() != null || emvPaymentMethod.getKsn() != null || emvPaymentMethod.getEmvTags() != null && !emvPaymentMethod.getEmvTags().isEmpty()) {
                        tokenMethod.setEmv(emvPaymentMethod);
                        secureCard.setTokenMethod(tokenMethod);
                    }

                } else if (coreSecureCard.getCoreTokenMethod().getEmvSecureCard().getTlvString() != null) {
                    EmvTlv emvTlv = new EmvTlv();
                    emvTlv.setTlv(coreEmvPaymentMethod.getTlvString());
                    emvTlv.setKsn(coreEmvPaymentMethod.getKsn());
                    emvTlv.setCardType(coreEmvPaymentMethod.getCardType());

                    if (emvTlv.getTlv() != null || emvTlv.getKsn() != null || emvTlv.getKsn() != null || emvTlv.getCardType() != null) {
                        tokenMethod.setEmvTlv(emvTlv);
                        secureCard.setTokenMethod(tokenMethod);
                    }
                }

            } else if (coreSecureCard.getCoreTokenMethod().getTrackSecureCard() != null) {
                // Track fields are copied as given, the KSN without upper-casing, and the token is
                // attached when any of the four fields is set.
                CoreTrackSecureCard coreTrackSecureCard = coreSecureCard.getCoreTokenMethod().getTrackSecureCard();
                TrackData trackPaymentMethod = new TrackData();

                trackPaymentMethod.setKsn(coreTrackSecureCard.getKsn());
                trackPaymentMethod.setEncryptedData(coreTrackSecureCard.getEncryptedTrackData());
                trackPaymentMethod.setCardType(coreTrackSecureCard.getCardType());
                trackPaymentMethod.setCardHolderName(coreTrackSecureCard.getCardHolderName());

                if (trackPaymentMethod.getKsn() != null || trackPaymentMethod.getEncryptedData() != null || trackPaymentMethod.getCardType() != null || trackPaymentMethod.getCardHolderName() != null) {
                    tokenMethod.setTrack2(trackPaymentMethod);
                    secureCard.setTokenMethod(tokenMethod);
                }

            } else if (coreSecureCard.getCoreTokenMethod().getKeyedSecureCard() != null) {
                CoreKeyedSecureCard coreKeyedPaymentMethod = coreSecureCard.getCoreTokenMethod().getKeyedSecureCard();
                KeyedSecureCard keyedCard = new KeyedSecureCard();

                keyedCard.setCardType(coreKeyedPaymentMethod.getCardType() != null ? coreKeyedPaymentMethod.getCardType() : null);
                keyedCard.setCardNumber(coreKeyedPaymentMethod.getCardNumber() != null ? coreKeyedPaymentMethod.getCardNumber() : null);
                keyedCard.setExpiryDate(coreKeyedPaymentMethod.getExpiryDate() != null ? coreKeyedPaymentMethod.getExpiryDate() : null);
                keyedCard.setCardHolderName(coreKeyedPaymentMethod.getCardHolderName() != null ? coreKeyedPaymentMethod.getCardHolderName() : null);
                keyedCard.setCvv(coreKeyedPaymentMethod.getCvv() != null ? coreKeyedPaymentMethod.getCvv() : null);

                // The keyed token is attached when the card type or expiry date is present.
                if (keyedCard.getCardType() != null || keyedCard.getCardType() != null || keyedCard.getExpiryDate() != null || keyedCard.getCardType() != null) {
                    tokenMethod.setKeyedSecureCard(keyedCard);
                    secureCard.setTokenMethod(tokenMethod);
                }

            } else if (coreSecureCard.getCoreTokenMethod().getOcrSecureCard() != null) {
                CoreOCRSecureCard coreOCRPaymentMethod = coreSecureCard.getCoreTokenMethod().getOcrSecureCard();
                // OCR details are sent as a KeyedSecureCard with no CVV; the reverse parse tells
                // OCR apart only by a card entry mode of OCR.
                KeyedSecureCard ocr = new KeyedSecureCard();

                ocr.setCardType(coreOCRPaymentMethod.getCardType() != null ? coreOCRPaymentMethod.getCardType() : null);
                ocr.setCardNumber(coreOCRPaymentMethod.getCardNumber() != null ? coreOCRPaymentMethod.getCardNumber() : null);
                ocr.setExpiryDate(coreOCRPaymentMethod.getExpiryDate() != null ? coreOCRPaymentMethod.getExpiryDate() : null);
                ocr.setCardHolderName(coreOCRPaymentMethod.getCardHolderName() != null ? coreOCRPaymentMethod.getCardHolderName() : null);

                if (ocr.getCardType() != null || ocr.getCardType() != null || ocr.getExpiryDate() != null || ocr.getCardType() != null) {
                    tokenMethod.setKeyedSecureCard(ocr);
                    secureCard.setTokenMethod(tokenMethod);
                }
            } else {
                // When the token method object holds none of the four kinds, the caller's
                // CoreSecureCard has its token method cleared.
                coreSecureCard.setCoreTokenMethod(null);
            }
        }

        secureCard.setPermittedTerminals(!isNullOrEmpty(coreSecureCard.getPermittedTerminals()) ? coreSecureCard.getPermittedTerminals() : null);
        secureCard.setCustomFields(parseCustomFields(coreSecureCard.getCustomFields()));
        secureCard.setCardReference(!isNullOrEmpty(coreSecureCard.getCardReference()) ? coreSecureCard.getCardReference() : null);

        return secureCard;
    }

    /**
     * Maps a stored secure card back to a CoreSecureCard. Blank references and device type become
     * null, and the card entry mode is rebuilt with valueOf, so a name CoreCardEntryMode lacks
     * throws IllegalArgumentException. Customer fields are copied as they are, without blank
     * filtering.
     */
    public static CoreSecureCard parse(SecureCard secureCard) {
        CoreSecureCard coreSecureCard = new CoreSecureCard();
        coreSecureCard.setCardReference(!isNullOrEmpty(secureCard.getCardReference()) ? secureCard.getCardReference() : null);
        coreSecureCard.setMerchantReference(!isNullOrEmpty(secureCard.getMerchantReference()) ? secureCard.getMerchantReference() : null);
        coreSecureCard.setPermittedTerminals(!isNullOrEmpty(secureCard.getPermittedTerminals()) ? secureCard.getPermittedTerminals() : null);
        coreSecureCard.setDeviceType(!isNullOrEmpty(secureCard.getDeviceType()) ? secureCard.getDeviceType() : null);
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
            CoreTokenMethod tokenMethod = new CoreTokenMethod();
            if (secureCard.getTokenMethod().getEmv() != null) {
                CoreEmvSecureCard coreEmvSecureCard = new CoreEmvSecureCard();
                Emv emv = secureCard.getTokenMethod().getEmv();
                // EMV tags take priority; the TLV is examined only when an EMV object exists but
                // has no tags, and if neither applies an empty CoreEmvSecureCard is still
                // attached. In the tag map a repeated hex keeps the last value.
                if (emv.getEmvTags() != null && !emv.getEmvTags().isEmpty()) {
                    HashMap<String, String> tags = new HashMap<String, String>();
                    for (EmvTag tag : emv.getEmvTags()) {
                        tags.put(tag.getHex(), tag.getValue());
                    }
                    coreEmvSecureCard.setEmvTags(tags);
                    coreEmvSecureCard.setCardType(emv.getCardType());
                    coreEmvSecureCard.setKsn(emv.getKsn());

                } else if (secureCard.getTokenMethod().getEmvTlv() != null) {
                    EmvTlv emvTlv = secureCard.getTokenMethod().getEmvTlv();
                    coreEmvSecureCard.setTlvString(emvTlv.getTlv());
                    coreEmvSecureCard.setCardType(emvTlv.getCardType());
                    coreEmvSecureCard.setKsn(emvTlv.getKsn());
                }

                tokenMethod.setEmvSecureCard(coreEmvSecureCard);
            } else if (secureCard.getTokenMethod().getTrack2() != null) {
                TrackData trackData = secureCard.getTokenMethod().getTrack2();
                CoreTrackSecureCard coreTrackSecureCard = new CoreTrackSecureCard();
                coreTrackSecureCard.setKsn(trackData.getKsn());
                coreTrackSecureCard.setEncryptedTrackData(trackData.getEncryptedData());
                coreTrackSecureCard.setCardType(trackData.getCardType());
                coreTrackSecureCard.setCardHolderName(trackData.getCardHolderName());
                tokenMethod.setTrackSecureCard(coreTrackSecureCard);
            } else if (secureCard.getTokenMethod().getKeyedSecureCard() != null) {
                KeyedSecureCard keyed = secureCard.getTokenMethod().getKeyedSecureCard();
                // A keyed token is rebuilt as OCR only when the card entry mode is OCR; any other
                // mode, null included, gives a keyed card.
                if (CoreCardEntryMode.OCR.name().equals(secureCard.getCardEntryMode())) {
                    CoreOCRSecureCard coreOCRSecureCard = new CoreOCRSecureCard();
                    coreOCRSecureCard.setCardHolderName(keyed.getCardHolderName());
                    coreOCRSecureCard.setCardType(keyed.getCardType());
                    coreOCRSecureCard.setCardNumber(keyed.getCardNumber());
                    coreOCRSecureCard.setExpiryDate(keyed.getExpiryDate());
                    tokenMethod.setOcrSecureCard(coreOCRSecureCard);
                } else {
                    CoreKeyedSecureCard coreKeyedSecureCard = new CoreKeyedSecureCard();
                    coreKeyedSecureCard.setCardHolderName(keyed.getCardHolderName());
                    coreKeyedSecureCard.setCardType(keyed.getCardType());
                    coreKeyedSecureCard.setCardNumber(keyed.getCardNumber());
                    coreKeyedSecureCard.setExpiryDate(keyed.getExpiryDate());
                    tokenMethod.setKeyedSecureCard(coreKeyedSecureCard);
                }
            }
            coreSecureCard.setCoreTokenMethod(tokenMethod);
        }

        // Custom fields are copied as name and value pairs; the inner list must be non-null once
        // the container exists.
        if (secureCard.getCustomFields() != null) {
            List<CoreSecureCard.CoreCustomField> listOfCustomFields = new ArrayList<>();
            for (CustomField field : secureCard.getCustomFields().getCustomField()) {
                CoreSecureCard.CoreCustomField customField = new CoreSecureCard.CoreCustomField(field.getName(), field.getValue());
                listOfCustomFields.add(customField);
            }
            coreSecureCard.setCustomFields(listOfCustomFields);
        }
        return coreSecureCard;
    }

    /**
     * Wraps the card reference and description, and maps the nested secure card only when the
     * reply includes one.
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
     * A null list returns null, so no custom fields element is sent; an empty list returns an
     * empty container. Each entry becomes a new CustomField with the same name and value, in list
     * order.
     */
    private static SecureCard.CustomFields parseCustomFields(List<CoreSecureCard.CoreCustomField> customFieldList) {

        SecureCard.CustomFields customFields = new SecureCard.CustomFields();

        CustomField cf = null;

        if (customFieldList != null) {

            for (CoreSecureCard.CoreCustomField customField : customFieldList) {

                cf = new CustomField();
                cf.setName(customField.getName());
                cf.setValue(customField.getValue());
                customFields.customField.add(cf);
            }

            return customFields;

        } else {
            return null;
        }
    }

    /**
     * Whitespace-only text counts as empty: "  " gives true, while " a " gives false.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }
}
