/*
 * Converts between the REST layer's wire objects and the core model in both directions: terminal
 * configuration, transaction summaries and transaction responses are read into Core types, while
 * core sales, refunds, reversals and terminal setting changes are built into request objects. Each
 * entry point is a static overload of parse, so which one runs depends on the compile-time type of
 * the argument. The configuration path hands each sub-list to its own helper, and each helper
 * returns an empty list when its inner list is null. The sale path sets the base amount, adds tax,
 * then adds a tip computed on the taxed amount, then attaches a payment method chosen by the
 * sale's runtime subtype. No state is kept between calls.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreMerchantDetails;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSetting;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless holder of static converters; it is package-private, so only classes in this REST
 * package can call it.
 */
class ParserUtil {

    /**
     * Builds core settings by passing each sub-list to the matching parse overload. The
     * configuration and its taxes, tips, currencies, applications, certificates and EMV tag
     * wrappers must be non-null, since each is dereferenced without a check.
     */
    public static CoreSettings parse(TerminalConfiguration terminalConfiguration) {

        CoreSettings coreSettings = new CoreSettings();

        coreSettings.setTaxList(parse(terminalConfiguration.getTerminalTaxes()));
        coreSettings.setTipList(parse(terminalConfiguration.getTerminalTips()));
        // Only the first listed currency is kept; an empty currency list makes get(0) throw
        // IndexOutOfBoundsException.
        coreSettings.setCurrency(terminalConfiguration.getCurrencies().getCurrency().get(0));
        coreSettings.setFeatures(terminalConfiguration.getFeatures());
        coreSettings.setApplications(parse(terminalConfiguration.getApplications()));
        coreSettings.setCaCertificates(parse(terminalConfiguration.getCaCertificates()));
        coreSettings.setEmvTags(parse(terminalConfiguration.getEmvTags()));

        for (String device : "".split(","))
            if (device.equals(DeviceEnum.NOMAD.getPluginName())) {
                coreSettings.setEnableEmv(true);
                break;
            }

        // Merchant details are optional; when they are absent the settings keep whatever
        // CoreSettings holds by default.
        if (terminalConfiguration.getMerchantDetails() != null) {
            final String name = terminalConfiguration.getMerchantDetails().getName();
            final String city = terminalConfiguration.getMerchantDetails().getCity();
            final String country = terminalConfiguration.getMerchantDetails().getCountry();
            final String phone = terminalConfiguration.getMerchantDetails().getPhone();
            final String address1 = terminalConfiguration.getMerchantDetails().getAddress1();
            final String address2 = terminalConfiguration.getMerchantDetails().getAddress2();
            final String address3 = terminalConfiguration.getMerchantDetails().getAddress3();
            // The constructor's argument order differs from the getter order above: name and city,
            // then the three address lines, then country and phone.
            coreSettings.setMerchantDetails(new CoreMerchantDetails(name, city, address1, address2, address3, country, phone));
        }

        return coreSettings;
    }

    /**
     * Copies each EMV tag field for field into a new CoreEmvTag, keeping list order. A null inner
     * list gives an empty list rather than null, but emvTags itself must be non-null.
     */
    public static ArrayList<CoreEmvTag> parse(TerminalConfiguration.EmvTags emvTags) {

        ArrayList<CoreEmvTag> coreEmvTags = new ArrayList<>();
        com.elvevo.core.CoreEmvTag coreEmvTag;
        if (emvTags.getEmvTag() != null)
            for (EmvTag emvTag : emvTags.getEmvTag()) {
                coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                coreEmvTags.add(coreEmvTag);
            }
        return coreEmvTags;
    }

    /**
     * Follows the same pattern as the EMV tag copy: certificate, exponent and RID are copied per
     * entry, and a null inner list gives an empty result.
     */
    public static ArrayList<CoreCaCertificate> parse(TerminalConfiguration.CaCertificates certificates) {

        ArrayList<CoreCaCertificate> coreCaCertificates = new ArrayList<>();
        CoreCaCertificate coreCaCertificate;
        if (certificates.getCaCertificate() != null)
            for (CaCertificate caCertificate : certificates.getCaCertificate()) {
                coreCaCertificate = new CoreCaCertificate();
                coreCaCertificate.setCertificate(caCertificate.getCertificate());
                coreCaCertificate.setExponent(caCertificate.getExponent());
                coreCaCertificate.setRid(caCertificate.getRid());
                coreCaCertificates.add(coreCaCertificate);
            }
        return coreCaCertificates;
    }

    /**
     * Copies match type, card, identifier and version for each application; a null inner list
     * gives an empty result.
     */
    public static ArrayList<CoreApplication> parse(TerminalConfiguration.Applications applications) {

        ArrayList<CoreApplication> coreApplications = new ArrayList<>();
        CoreApplication coreApplication;
        if (applications.getApplication() != null)
            for (Application application : applications.getApplication()) {
                coreApplication = new CoreApplication();
                coreApplication.setApplicationMatchType(application.getApplicationMatchType());
                coreApplication.setCard(application.getCard());
                coreApplication.setIdentifier(application.getIdentifier());
                coreApplication.setVersion(application.getVersion());
                coreApplications.add(coreApplication);
            }
        return coreApplications;
    }

    /**
     * Taxes are returned typed as the CoreSetting supertype so they can sit next to tips and later
     * be fed back through parseSettingsArray. The uid is copied as given, including null.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTaxes terminalTaxes) {

        ArrayList<CoreSetting> coreTaxes = new ArrayList<>();
        CoreTax coreTax;
        if (terminalTaxes.getTerminalTax() != null)
            for (TerminalTax tax : terminalTaxes.getTerminalTax()) {
                coreTax = new CoreTax();
                coreTax.setName(tax.getName());
                coreTax.setPercentage(tax.getPercentage());
                coreTax.setUid(tax.getUid());
                coreTaxes.add(coreTax);
            }
        return coreTaxes;
    }

    /**
     * Percentage and amount are copied only when present, so a tip defined by one of them leaves
     * the other at its CoreTip default. The amount is unwrapped from its Amount object to the bare
     * number.
     */
    public static ArrayList<CoreSetting> parse(TerminalConfiguration.TerminalTips terminalTips) {

        ArrayList<CoreSetting> coreTips = new ArrayList<>();
        CoreTip coreTip;
        if (terminalTips.getTerminalTip() != null)
            for (TerminalTip tip : terminalTips.getTerminalTip()) {
                coreTip = new CoreTip();
                coreTip.setUid(tip.getUid());
                if (tip.getPercentage() != null) {
                    coreTip.setPercentage(tip.getPercentage());
                }
                if (tip.getAmount() != null) {
                    coreTip.setAmount(tip.getAmount().getAmount());
                }
                coreTip.setTipType(tip.getTipType());
                coreTips.add(coreTip);
            }
        return coreTips;
    }

    /**
     * Flattens each summary's nested amount and keyed-card objects into one
     * CoreTransactionSummary. The list, each amount, keyed card, currency, state, status and type
     * must be non-null, since each is dereferenced or stringified without a check.
     */
    public static ArrayList<CoreTransactionSummary> parse(ArrayList<TransactionSummary> transactionSummaries) {

        ArrayList<CoreTransactionSummary> coreTransactionSummaries = new ArrayList<>();
        CoreTransactionSummary coreTransactionSummary;

        for (TransactionSummary transactionSummary : transactionSummaries) {
            coreTransactionSummary = new CoreTransactionSummary();
            coreTransactionSummary.setUniqueRef(transactionSummary.getUniqueRef());
            coreTransactionSummary.setAmount(transactionSummary.getAmount().getAmount());
            coreTransactionSummary.setCurrency(transactionSummary.getAmount().getCurrency().toString());
            coreTransactionSummary.setCardHolderName(transactionSummary.getKeyedCard().getCardHolderName());
            coreTransactionSummary.setCardNumber(transactionSummary.getKeyedCard().getCardNumber());
            coreTransactionSummary.setCardType(transactionSummary.getKeyedCard().getCardType());
            coreTransactionSummary.setExpiryDate(transactionSummary.getKeyedCard().getExpiryDate());
            coreTransactionSummary.setOrderId(transactionSummary.getOrderId());
            // The date is normalised through parseDate rather than copied, so any text after the
            // seconds field is dropped.
            coreTransactionSummary.setTransactionDate(parseDate(transactionSummary.getTransactionDate()));
            coreTransactionSummary.setTransactionState(transactionSummary.getTransactionState().toString());
            coreTransactionSummary.setTransactionStatus(transactionSummary.getTransactionStatus().toString());
            coreTransactionSummary.setTransactionType(transactionSummary.getTransactionType().toString());
            coreTransactionSummaries.add(coreTransactionSummary);
        }
        return coreTransactionSummaries;
    }

    /**
     * Round-trips the text through one pattern: it parses, then formats with the same pattern.
     * DateFormat.parse reads from the start and may stop before the end, so trailing text such as
     * fractional seconds or a zone suffix is absent from the result.
     */
    private static String parseDate(String terminalDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        String str = "";
        try {
            cal.setTime(formatter.parse(terminalDate));
            str = formatter.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The empty check works as the failure flag. Only a ParseException leaves str empty, since
        // the stack trace is printed and the original text is then returned unchanged.
        if (str.isEmpty())
            str = terminalDate;
        return str;
    }

    /**
     * Chooses the response class by the runtime type of the original request: a Sale gives
     * CoreSaleResponse, a Refund gives CoreRefundResponse and a Reversal gives a plain
     * CoreResponse. Common result fields are copied first, receipt card fields only when present,
     * and only sale responses get an input method and an EMV tag list.
     */
    static CoreResponse parse(Object request, TransactionResponse transactionResponse) {

        CoreResponse coreTransactionResponse = null;

        if (request instanceof Sale)
            coreTransactionResponse = new CoreSaleResponse();
        else if (request instanceof Refund)
            coreTransactionResponse = new CoreRefundResponse();
        else if (request instanceof Reversal)
            coreTransactionResponse = new CoreResponse();

        // The assert throws AssertionError only when assertions are enabled. Otherwise a request
        // of any other type leaves the response null, and the next line throws
        // NullPointerException.
        assert coreTransactionResponse != null;
        coreTransactionResponse.setApprovalCode(transactionResponse.getApprovalCode());
        coreTransactionResponse.setAuthorizedAmount(transactionResponse.getAuthorizedAmount());
        coreTransactionResponse.setCvvResponseCode(transactionResponse.getCVVResponseCode());
        coreTransactionResponse.setCurrency(transactionResponse.getCurrency().toString());
        coreTransactionResponse.setUniqueRef(transactionResponse.getUniqueRef());
        coreTransactionResponse.setAvsResponseCode(transactionResponse.getAVSResponseCode());
        coreTransactionResponse.setDateTime(transactionResponse.getDateTime());
        coreTransactionResponse.setDescription(transactionResponse.getDescription());
        coreTransactionResponse.setCode(transactionResponse.getCode());

        // Card type, holder name, masked PAN and expiry come only from receipt fields; without
        // them those response fields stay unset.
        if (transactionResponse.getReceiptFields() != null) {
            coreTransactionResponse.setCardType(transactionResponse.getReceiptFields().getCardType());
            coreTransactionResponse.setCardHolderName(transactionResponse.getReceiptFields().getCardHolderName());
            coreTransactionResponse.setCardNumber(transactionResponse.getReceiptFields().getMaskedPan());
            coreTransactionResponse.setExpiryDate(transactionResponse.getReceiptFields().getExpiryDate());
        }

        if (coreTransactionResponse instanceof CoreSaleResponse) {
            CoreEmvTag coreEmvTag;
            ArrayList<CoreEmvTag> tags = new ArrayList<>();
            // The response tags are read before the receipt branch but iterated after it, so they
            // must be non-null for every sale response, even one without receipt fields.
            WNArray<EmvTag> emvTags = transactionResponse.getEmvTags();
            if (transactionResponse.getReceiptFields() != null) {
                // Maps the numeric receipt transaction type to an input method label: 1 gives
                // keyed, 2 gives swipeSig and 3 gives emvSig. Any other value, for example 0 or 4,
                // gives emvPin.
                switch (transactionResponse.getReceiptFields().getTransactionType()) {
                    case 1:
                        ((CoreSaleResponse) coreTransactionResponse).setInputMethod("keyed");
                        break;
                    case 2:
                        ((CoreSaleResponse) coreTransactionResponse).setInputMethod("swipeSig");
                        break;
                    case 3:
                        ((CoreSaleResponse) coreTransactionResponse).setInputMethod("emvSig");
                        break;
                    default:
                        ((CoreSaleResponse) coreTransactionResponse).setInputMethod("emvPin");
                        break;
                }
                try {
                    // When the receipt carries its own EMV tags, the 9F06 and 9F26 values go at
                    // the head of the list, labelled RECEIPT AID and RECEIPT ARQC, ahead of the
                    // response-body tags. JsonObject.get returns null for a missing key, so both
                    // keys are expected here.
                    JsonObject jsonObject = transactionResponse.getReceiptFields().getEmvTags();
                    if (jsonObject != null) {
                        coreEmvTag = new CoreEmvTag();
                        coreEmvTag.setDescription("RECEIPT AID");
                        coreEmvTag.setHex("9F06");
                        coreEmvTag.setValue(jsonObject.get("9F06").getAsString());
                        tags.add(coreEmvTag);
                        coreEmvTag = new CoreEmvTag();
                        coreEmvTag.setDescription("RECEIPT ARQC");
                        coreEmvTag.setHex("9F26");
                        coreEmvTag.setValue(jsonObject.get("9F26").getAsString());
                        tags.add(coreEmvTag);
                    }
                } catch (JsonIOException ignored) {
                }
            }
            // Response-body tags are appended after any receipt tags, keeping their original
            // order.
            for (EmvTag emvTag : emvTags) {
                coreEmvTag = new CoreEmvTag();
                coreEmvTag.setDecimal(emvTag.getDecimal());
                coreEmvTag.setDescription(emvTag.getDescription());
                coreEmvTag.setHex(emvTag.getHex());
                coreEmvTag.setValue(emvTag.getValue());
                tags.add(coreEmvTag);
            }
            ((CoreSaleResponse) coreTransactionResponse).setEmvTags(tags);
        }

        return coreTransactionResponse;
    }

    /**
     * Builds a referenced refund that points back at an earlier transaction by its unique
     * reference and reason. The amount's currency comes from the terminal, not the refund, and
     * receipt details are always requested.
     */
    static Refund parse(CoreRefund coreRefund, CoreTerminal coreTerminal) {

        Refund refund = new Refund();
        refund.setReceiptDetailsRequired(true);

        // Auto-ready and operator are copied only when set, so the request objects keep their own
        // defaults otherwise.
        if (coreRefund.getAutoReady() != null)
            refund.setAutoReady(coreRefund.getAutoReady());

        Amount amount = new Amount();
        // The terminal currency is mapped by constant name, so the request Currency enum must have
        // a constant with the same name; otherwise valueOf throws IllegalArgumentException.
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(coreRefund.getAmount());
        refund.setAmount(amount);

        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        if (coreRefund.getOperator() != null)
            account.setOperator(coreRefund.getOperator());
        refund.setAccount(account);

        refund.setSecret(coreTerminal.getSecret());

        // The refund method can hold a referenced or an unreferenced branch, and this overload
        // fills only the referenced one.
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);

        RefundReferenced refundReferenced = new RefundReferenced();
        refundReferenced.setUniqueRef(coreRefund.getUniqueRef());
        refundReferenced.setReason(coreRefund.getReason());
        refundMethod.setReferenced(refundReferenced);

        return refund;
    }

    /**
     * Builds a refund with no original transaction, so the card must be supplied directly. The
     * receipt flag, auto-ready, amount, account and secret are built the same way as in the
     * referenced overload; only the unreferenced branch below differs.
     */
    static Refund parse(CoreUnreferencedRefund coreRefund, CoreTerminal coreTerminal) {

        Refund refund = new Refund();
        refund.setReceiptDetailsRequired(true);

        if (coreRefund.getAutoReady() != null)
            refund.setAutoReady(coreRefund.getAutoReady());

        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        amount.setAmount(coreRefund.getAmount());
        refund.setAmount(amount);

        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        if (coreRefund.getOperator() != null)
            account.setOperator(coreRefund.getOperator());
        refund.setAccount(account);

        refund.setSecret(coreTerminal.getSecret());

        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);

        RefundUnreferenced refundUnreferenced = new RefundUnreferenced();
        refundUnreferenced.setReason(coreRefund.getReason());

        // A missing order id is replaced by a time-based one from generateOrderId, so every
        // unreferenced refund carries one.
        if (coreRefund.getOrderId() != null)
            refundUnreferenced.setOrderId(coreRefund.getOrderId());
        else
            refundUnreferenced.setOrderId(generateOrderId());

        // A card number selects keyed card details. Without one, the card is read from encrypted
        // track 2 data, and the KSN must then be non-null because it is upper-cased.
        if (coreRefund.getCardNumber() != null) {
            CardDetails cardDetails = new CardDetails();
            cardDetails.setExpiryDate(coreRefund.getExpiryDate());
            cardDetails.setCardHolderName(coreRefund.getCardHolderName());
            cardDetails.setCardType(coreRefund.getCardType());
            cardDetails.setCardNumber(coreRefund.getCardNumber());
            refundUnreferenced.setCardDetails(cardDetails);
        }
        else {
            TrackData track = new TrackData();
            refundUnreferenced.setTrack2(track);
            track.setKsn(coreRefund.getKsn().toUpperCase());
            // On this path the track data is always flagged as fallback, unlike a track sale,
            // where the flag is copied from the request only when set.
            track.setFallback(true);
            track.setEncryptedData(coreRefund.getEncryptedTrackData());
            track.setCardType(coreRefund.getCardType());
            track.setCardHolderName(coreRefund.getCardHolderName());
            refundUnreferenced.setTrack2(track);
        }
        refundMethod.setUnreferenced(refundUnreferenced);

        return refund;
    }


    /**
     * Builds a reversal of an earlier transaction identified by its unique reference. Unlike the
     * refunds it carries no amount and no operator: the account holds only terminal id and type,
     * and the device type is copied as given, including null.
     */
    static Reversal parse(CoreReversal coreReversal, CoreTerminal coreTerminal) {

        Reversal refund = new Reversal();
        refund.setReceiptDetailsRequired(true);

        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        refund.setAccount(account);

        refund.setSecret(coreTerminal.getSecret());
        refund.setUniqueRef(coreReversal.getUniqueRef());
        refund.setDeviceType(coreReversal.getDeviceType());


        return refund;
    }
    /**
     * Fills an existing TerminalUpdate in place with three containers for create, update and
     * delete. All three are always set, and a null core list leaves its container empty rather
     * than absent.
     */
    static void parse(TerminalUpdate terminalUpdate, CoreTerminalUpdate coreTerminalUpdate) {

        TerminalUpdate.SettingCreate settingCreate = new TerminalUpdate.SettingCreate();
        TerminalUpdate.SettingUpdate settingUpdate = new TerminalUpdate.SettingUpdate();
        TerminalUpdate.SettingDelete settingDelete = new TerminalUpdate.SettingDelete();
        parseSettingsArray(settingCreate, coreTerminalUpdate.getSettingCreate());
        parseSettingsArray(settingUpdate, coreTerminalUpdate.getSettingUpdate());
        parseSettingsArray(settingDelete, coreTerminalUpdate.getSettingDelete());
        terminalUpdate.setSettingCreate(settingCreate);
        terminalUpdate.setSettingUpdate(settingUpdate);
        terminalUpdate.setSettingDelete(settingDelete);
    }

    /**
     * Turns core settings into entries of the given container, and the container's runtime type
     * decides the entry shape. Create and update containers get a full TaxOrTip; anything else is
     * cast to the delete container and gets only a TaxOrTipUid, so any other type throws
     * ClassCastException.
     */
    private static void parseSettingsArray(Object settings, ArrayList<CoreSetting> coreSettings) {

        if (coreSettings == null)
            return;
        TerminalTax terminalTax;
        TerminalTip terminalTip;
        for (CoreSetting coreSetting : coreSettings) {
            // Both holders are created on every pass, but only one is added below. The added entry
            // is filled after it is appended, which works because the container holds the same
            // reference.
            TaxOrTip taxOrTip = new TaxOrTip();
            TaxOrTipUid taxOrTipUid = new TaxOrTipUid();
            // create and update carry the full setting, delete only its uid
            boolean isCreateOrUpdate = true;
            if (settings instanceof TerminalUpdate.SettingCreate)
                ((TerminalUpdate.SettingCreate) settings).add(taxOrTip);
            else if (settings instanceof TerminalUpdate.SettingUpdate)
                ((TerminalUpdate.SettingUpdate) settings).add(taxOrTip);
            else {
                isCreateOrUpdate = false;
                ((TerminalUpdate.SettingDelete) settings).add(taxOrTipUid);
            }
            // A setting that is neither a tax nor a tip still leaves an empty entry in the
            // container.
            if (coreSetting instanceof CoreTax) {
                CoreTax coreTax = (CoreTax) coreSetting;
                if (!isCreateOrUpdate) {
                    taxOrTipUid.setTax(coreTax.getUid());
                } else {
                    terminalTax = new TerminalTax();
                    terminalTax.setPercentage(coreTax.getPercentage());
                    terminalTax.setName(coreTax.getName());
                    // A null uid is left unset, so the uid is sent only when the core setting has
                    // one.
                    if (coreTax.getUid() != null)
                        terminalTax.setUid(coreTax.getUid());
                    taxOrTip.setTax(terminalTax);
                }
            } else if (coreSetting instanceof CoreTip) {
                CoreTip coreTip = (CoreTip) coreSetting;
                if (!isCreateOrUpdate) {
                    taxOrTipUid.setTip(coreTip.getUid());
                } else {
                    terminalTip = new TerminalTip();
                    terminalTip.setPercentage(coreTip.getPercentage());
                    // A tip amount is wrapped in a new Amount that has no currency. The percentage
                    // is copied as given, even when null.
                    if (coreTip.getAmount() != null) {
                        Amount tipAmount = new Amount();
                        tipAmount.setAmount(coreTip.getAmount());
                        terminalTip.setAmount(tipAmount);
                    }
                    terminalTip.setTipType(coreTip.getTipType());
                    if (coreTip.getUid() != null)
                        terminalTip.setUid(coreTip.getUid());
                    taxOrTip.setTip(terminalTip);
                }
            }
        }
    }

    /**
     * Builds a sale request in a fixed order: base amount, then tax added to it, then a tip
     * computed from the taxed amount, so the final amount is base plus tax plus tip. For example,
     * a base of 20.00 with a 10 percent tax and a 15 percent tip gives tax 2.00, a taxed amount of
     * 22.00, a tip of 3.30 and a final amount of 25.30.
     */
    static Sale parse(CoreSale coreSale, CoreTerminal coreTerminal) {


        Sale sale = new Sale();

        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
        // setScale(2) with no rounding mode pads a value such as 10.5 to 10.50 but throws
        // ArithmeticException for a value like 10.555 that would need rounding.
        amount.setAmount(coreSale.getAmount().setScale(2));
        sale.setAmount(amount);
        sale.setReceiptDetailsRequired(true);

        if (coreSale.getOrderId() != null)
            sale.setOrderId(coreSale.getOrderId());
        else
            sale.setOrderId(generateOrderId());

        if (coreSale.getTransactionType() != null)
            sale.setTransactionType(coreSale.getTransactionType());

        Account account = new Account();
        account.setTerminalId(coreTerminal.getTerminalId());
        account.setTerminalType(coreTerminal.getTerminalType());
        sale.setAccount(account);

        sale.setSecret(coreTerminal.getSecret());

        if (coreSale.getAutoReady() != null)
            sale.setAutoReady(coreSale.getAutoReady());

        // Starts from the unscaled request amount, not the scaled amount stored on the sale; the
        // result becomes the base for a percentage tip.
        BigDecimal amountWithTax = coreSale.getAmount();
        if (coreSale.getTax() != null) {
            Tax tax = new Tax();
            tax.setName(coreSale.getTax().getName());
            tax.setPercentage(coreSale.getTax().getPercentage());
            tax.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            tax.setAmount(BigDecimal.valueOf(calcTax(coreSale.getTax().getPercentage(), coreSale.getAmount())));
            // The tax is computed again rather than read from the Tax object, and the sum passes
            // through double. For example, 20.00 plus 2.0 becomes 22.0, with a different scale
            // from the BigDecimal total that addTax writes.
            amountWithTax = BigDecimal.valueOf(amountWithTax.doubleValue() + calcTax(coreSale.getTax().getPercentage(), coreSale.getAmount()));
            addTax(sale, tax);
        }

        if (coreSale.getTip() != null) {
            Tip tip = new Tip();
            // When both a percentage and an amount are set, the amount branch runs second and its
            // result replaces the percentage-based tip. The tip type must be non-null because it
            // is stringified.
            if (coreSale.getTip().getPercentage() != null) {
                tip.setPercentage(coreSale.getTip().getPercentage());
                tip.setAmount(BigDecimal.valueOf(calcTip(amountWithTax, coreSale.getTip().getPercentage(), coreSale.getTip().getTipType().toString())));
            }
            if (coreSale.getTip().getAmount() != null) {
                tip.setAmount(BigDecimal.valueOf(calcTip(amountWithTax, coreSale.getTip().getAmount(), coreSale.getTip().getTipType().toString())));
            }
            tip.setTipType(coreSale.getTip().getTipType());
            tip.setCurrency(Currency.valueOf(coreTerminal.getCurrency().name()));
            addTip(sale, tip);
        }

        // The first matching subtype decides the payment method, and a sale of none of these three
        // subtypes gets no payment method.
        if (coreSale instanceof CoreSaleTrack) {
            doTrackData(coreSale, sale);
        }
        else if (coreSale instanceof CoreSaleEmv) {
            doEmv(coreSale, sale);
        }
        else if (coreSale instanceof CoreSaleKeyed) {
            doKeyed(coreSale, sale);
        }
        // signatureText() is called before the signature value is copied into a new Customer, and
        // clearSignature() is called on the source after the copy.
        if (coreSale.getSignature() != null) {
            coreSale.getSignature().signatureText();
            Customer customer = new Customer();
            sale.setCustomer(customer);
            customer.setSignature(coreSale.getSignature().getSignature());
            coreSale.getSignature().clearSignature();

        }
        return sale;
    }

    /**
     * Copies the keyed card fields, including CVV, into a new payment method that replaces any
     * payment method already on the sale.
     */
    private static void doKeyed(CoreSale coreSale, Sale sale) {
        CoreSaleKeyed coreSaleKeyed = (CoreSaleKeyed) coreSale;
        PaymentMethod paymentMethod = new PaymentMethod();
        KeyedCard keyedCard = new KeyedCard();
        keyedCard.setCardHolderName(coreSaleKeyed.getCardHolderName());
        keyedCard.setCardNumber(coreSaleKeyed.getCardNumber());
        keyedCard.setCvv(coreSaleKeyed.getCardCvv());
        keyedCard.setCardType(coreSaleKeyed.getCardType());
        keyedCard.setExpiryDate(coreSaleKeyed.getExpiryDate());
        paymentMethod.setKeyedCard(keyedCard);
        sale.setPaymentMethod(paymentMethod);
    }

    /**
     * Prefers the tag map: when it has at least one entry, each key becomes an upper-cased hex tag
     * with its value, sent along with card type and KSN, and map iteration order decides tag
     * order. Otherwise a non-null TLV string is sent as one block. With neither, the sale still
     * gets an empty payment method.
     */
    private static void doEmv(CoreSale coreSale, Sale sale) {
        PaymentMethod paymentMethod = new PaymentMethod();
        sale.setPaymentMethod(paymentMethod);
        CoreSaleEmv coreSaleEmv = (CoreSaleEmv) coreSale;
        if (coreSaleEmv.getEmvTags() != null && !coreSaleEmv.getEmvTags().isEmpty()) {
            Emv emv = new Emv();
            paymentMethod.setEmv(emv);
            WNArray<EmvTag> emvTags = new WNArray<>();
            for (Map.Entry<String, String> entry : coreSaleEmv.getEmvTags().entrySet()) {
                EmvTag tag = new EmvTag();
                tag.setHex(entry.getKey().toUpperCase());
                tag.setValue(entry.getValue());
                emvTags.add(tag);
            }
            emv.setCardType(coreSaleEmv.getCardType());
            emv.setEmvTags(emvTags);
            emv.setKsn(coreSaleEmv.getKsn());
        } else if (coreSaleEmv.getTlvString() != null) {
            EmvTlv emvTlv = new EmvTlv();
            paymentMethod.setEmvTlv(emvTlv);
            emvTlv.setTlv(coreSaleEmv.getTlvString());
            emvTlv.setCardType(coreSaleEmv.getCardType());
            emvTlv.setKsn(coreSaleEmv.getKsn());
        }
        if (coreSale.getDeviceType() != null)
            sale.setDeviceType(coreSale.getDeviceType());
    }

    /**
     * Builds encrypted track 2 payment data. The KSN is required because it is upper-cased, and
     * fallback and device type are copied only when set.
     */
    private static void doTrackData(CoreSale coreSale, Sale sale) {

        CoreSaleTrack coreSaleTrack = (CoreSaleTrack) coreSale;
        TrackData track = new TrackData();
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTrack2(track);
        track.setKsn(coreSaleTrack.getKsn().toUpperCase());
        track.setEncryptedData(coreSaleTrack.getEncryptedTrackData());
        track.setCardType(coreSaleTrack.getCardType());
        track.setCardHolderName(coreSaleTrack.getCardHolderName());
        if (coreSale.getFallback() != null)
            track.setFallback(coreSale.getFallback());
        if (coreSale.getDeviceType() != null)
            sale.setDeviceType(coreSale.getDeviceType());
        sale.setPaymentMethod(paymentMethod);
    }

    // Base-36 string of the current time, truncated to int, without sign
    private static String generateOrderId() {
        // Renders the millisecond clock in radix 36 and upper-cases it; removing "-" matters only
        // for a negative time.
        return Long.toString(new Date().getTime(), 36).replaceAll("-", "").toUpperCase();
    }


    /**
     * Wraps the single tax in a fresh Taxes list, which replaces any taxes already on the sale,
     * then adds each tax amount in that list to the sale amount in place. The sale amount must
     * already be set.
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
     * Replaces any tip on the sale and adds its amount to the sale total; a tip without an amount
     * leaves the total unchanged.
     */
    private static void addTip(Sale sale, Tip value) {
        BigDecimal original = sale.getAmount().getAmount();
        sale.setTip(value);
        if (sale.getTip().getAmount() != null)
            original = original.add(value.getAmount());
        sale.getAmount().setAmount(original);
    }

    /**
     * Computes percent times value over 100, rounded half-even to two decimals. For example, 8.25
     * percent of 19.99 is 164.9175 over 100, which is 1.649175 and rounds to 1.65.
     */
    private static double calcTax(BigDecimal percent, BigDecimal val) {
        return percent.multiply(val).divide(new BigDecimal(100.0), 2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }

    /**
     * A FIXED_AMOUNT tip is returned as is. Any other type is treated as a percentage of the taxed
     * amount, rounded half-even to two decimals, so 15 on 22.00 gives 3.30.
     */
    private static double calcTip(BigDecimal amountWithTax, BigDecimal tipNumber, String tipType) {
        Double val;
        if (tipType.equals("FIXED_AMOUNT")) {
            val = tipNumber.doubleValue();
        } else
            val = tipNumber.multiply(amountWithTax).divide(new BigDecimal(100.0), 2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        return val;
    }

}
