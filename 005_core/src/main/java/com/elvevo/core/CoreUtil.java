package com.elvevo.core;

import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.Currency;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * CoreUtil is a class that helps with
 * Retrieving the track or emv based purchases
 * Also the card type based on the aid value passed from lib
 * Includes an inline method of converting original sale amount to new amount including tax and tips
 */
public class CoreUtil {

    private static final Logger log = Logger.getLogger( AdminLogger.class.getName() );
    private static final String AMEX = "AMEX";
    private static final String UNIONPAY = "UNIONPAY";
    private static final String DINERS = "DINERS";
    private static final String DISCOVER = "DISCOVER";
    private static final String JCB = "JCB";
    private static final String LASER = "LASER";
    private static final String MAESTRO = "MAESTRO";
    private static final String MASTERCARD = "MASTERCARD";
    private static final String SOLO = "SOLO";
    private static final String SWITCH = "SWITCH";
    private static final String VISA = "VISA";
    private static final String VISA_DEBIT = "VISA DEBIT";

    private static final Map<String, String> aidCardTypes;

    /**
     * Regional debit BIN ranges, read from payconfig.xml
     */
    public static String[] customBinRanges;
    static
    {
        Map<String, String> map = new HashMap<String, String>()
        {{
            put("A000000003", VISA);
            put("A000000098", VISA_DEBIT);
            put("A000000003101002", VISA_DEBIT);
            put("A000000004", MASTERCARD);
            put("A0000000050001", MAESTRO);
            put("A0000001570021", MAESTRO);
            put("A0000001570022", MAESTRO);
            put("A000000152", DISCOVER);
            put("A000000324", DISCOVER);
            put("A0000001574443", DINERS);
            put("A0000001884443", DINERS);
            put("A000000025", AMEX);
        }};
        aidCardTypes = Collections.unmodifiableMap(map);
    }

    /**
     * The information retrieved from the track data scanned on a card reader is used when taking a payment
     * The information is also retrieved on a referenced refund
     *
     * @param coreSale an object containing the following,amount,poRef,cardType,tip,tax,autoready,receipt,enableEmv,msrOnly
     * @return the parsed track data, amount,original reference e.g order_id,card_type,tip,tax,card reader information
     */
    public static CoreSaleTrack retrieveTrackFromCoreSale(CoreSale coreSale) {
        CoreSaleTrack coreSaleTrack = new CoreSaleTrack(coreSale.getAmount(),coreSale.getOrderId());
        parseFromCoreSale(coreSale,coreSaleTrack);
        return coreSaleTrack;
    }

    /**
     * The information retrieved from the EMV(chip card) on a reader is used when taking a payment
     * The information is also retrieved on a referenced refund
     *
     * @param coreSale the object containing the following,amount,poRef,cardType,tip,tax,autoready,receipt,enableEmv,msrOnly
     * @return the parsed card/chip data, amount,original reference e.g order_id,card_type,tip,tax,card reader information
     */
    public static CoreSaleEmv retrieveEmvFromCoreSale(CoreSale coreSale) {
        CoreSaleEmv coreSaleEmv = new CoreSaleEmv(coreSale.getAmount(),coreSale.getOrderId());
        parseFromCoreSale(coreSale,coreSaleEmv);
        return coreSaleEmv;
    }

    /**
     * The sale as a contactless card read in magnetic stripe mode
     *
     * @param coreSale the sale the card was read for
     * @return a copy of the sale to carry the track data
     */
    public static CoreSaleTrackContactless retrieveTrackContactlessFromCoreSale(CoreSale coreSale) {
        CoreSaleTrackContactless coreSaleTrackContactless = new CoreSaleTrackContactless(coreSale.getAmount(),coreSale.getOrderId());
        parseFromCoreSale(coreSale,coreSaleTrackContactless);
        return coreSaleTrackContactless;
    }

    /**
     * The sale as a card keyed in on a reader
     *
     * @param coreSale the sale the card was read for
     * @return a copy of the sale to carry the encrypted card data
     */
    public static CoreSaleKeyed retrieveKeyedFromCoreSale(CoreSale coreSale) {
        CoreSaleKeyed coreSaleKeyed = new CoreSaleKeyed(coreSale.getAmount(),coreSale.getOrderId());
        parseFromCoreSale(coreSale,coreSaleKeyed);
        return coreSaleKeyed;
    }

    /**
     * @param hex hex digits, e.g. "3030"
     * @return the bytes they stand for
     */
    public static byte[] hexStringToByteArray(String hex) {
        return TLVParser.hexToByteArray(hex);
    }

    /**
     * @param hex hex digits of ASCII text, e.g. "3030"
     * @return the text, e.g. "00"
     */
    public static String fromHexString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    /**
     * @param ascii text, e.g. "00"
     * @return its hex digits, e.g. "3030"
     */
    public static String convertAsciiToHex(String ascii) {
        return TLVParser.toHexString(ascii.getBytes(StandardCharsets.ISO_8859_1)).toUpperCase();
    }

    /**
     * Appends one BER-TLV element to a hex TLV string
     *
     * @param tlv the TLV string so far
     * @param tag the tag in hex
     * @param value the value in hex
     * @return the TLV string with the element at its end
     */
    public static String appendTLV(String tlv, String tag, String value) {
        int length = value.length() / 2;
        String lengthHex = String.format(length < 0x80 ? "%02X" : length < 0x100 ? "81%02X" : "82%04X", length);
        return tlv + tag + lengthHex + value;
    }

    /**
     * Helper method to help parse the card information on the reader and transfer it to the CoreSale object
     *
     * @param from the object containing the following,amount,poRef,cardType,tip,tax,autoready,receipt,enableEmv,msrOnly
     * @param to the object containing the following,amount,poRef,cardType,tip,tax,autoready,receipt,enableEmv,msrOnly
     */
    private static void parseFromCoreSale(CoreSale from, CoreSale to) {
        to.setCardType(from.getCardType());
        to.setTip(from.getTip());
        to.addTax(from.getTax());
        to.setAutoReady(from.getAutoReady());
        to.setSignature(from.getSignature());
        to.setContactlessTransaction(from.getContactlessTransaction());
        to.setFallback(from.getFallback());
        to.setEnableEmv(from.getEnableEmv());
        to.setmsrOnly(from.getmsrOnly());
        to.setDeviceType(from.getDeviceType());
        to.setTerminalCategory(from.getTerminalCategory());
        to.setTransactionInputMethod(from.getTransactionInputMethod());
        to.setEmvType(from.getEmvType());
    }

    /**
     * From passed in string, parse the card type field on a card. ie. Visa
     *
     * @param aid AID value found on chip card
     * @return the card type, e.g. VISA, MASTERCARD etc.
     */
    public static String cardTypeBasedOnAid(String aid) {
        String cardType = VISA;
        for (Map.Entry<String, String> entry: aidCardTypes.entrySet()) {
            String aidPrefix = entry.getKey();
            String value = entry.getValue();

            if (aid.toUpperCase().startsWith(aidPrefix)) {
                if (value.equals(VISA) && aid.toUpperCase().startsWith("A000000003101002")) {
                    cardType = VISA_DEBIT;
                }
                else if (value.equals(MASTERCARD) && aid.toUpperCase().startsWith("A0000000043060")){
                    cardType = MAESTRO;
                }
                else {
                    cardType = value;
                }
                break;
            }
        }
        log.info("Card type is: "+cardType);
        return cardType;
    }

    public static String cardTypeBasedOnBin(String maskedPan) {
        String firstSixDigits = maskedPan.substring(0,6);
        if (firstSixDigits.startsWith("34") || firstSixDigits.startsWith("37")) {
            return AMEX;
        } else if (firstSixDigits.startsWith("6011") || firstSixDigits.startsWith("65") || (slice(firstSixDigits, 6) >= 622126 && slice(firstSixDigits, 6) <= 622925) || (slice(firstSixDigits, 3) >= 644 && slice(firstSixDigits, 3) <= 649)) {
            return DISCOVER;
        } else if (firstSixDigits.startsWith("4903") || firstSixDigits.startsWith("4905") || firstSixDigits.startsWith("4911") || firstSixDigits.startsWith("4936") || firstSixDigits.startsWith("564182") || firstSixDigits.startsWith("633110") || firstSixDigits.startsWith("6333") || firstSixDigits.startsWith("6759")) {
            return SWITCH;
        } else if (firstSixDigits.startsWith("6304") || firstSixDigits.startsWith("6706") || firstSixDigits.startsWith("6771") || firstSixDigits.startsWith("6709")) {
            return LASER;
        } else if (firstSixDigits.startsWith("6334") || firstSixDigits.startsWith("6767")) {
            return SOLO;
        } else if (slice(firstSixDigits, 4) >= 3528 && slice(firstSixDigits, 4) <= 3589) {
            return JCB;
        } else if ((slice(firstSixDigits, 4) >= 2221 && slice(firstSixDigits, 4) <= 2720) || (slice(firstSixDigits, 2) >= 51 && slice(firstSixDigits, 2) <= 55)) {
            return MASTERCARD;
        } else if (firstSixDigits.startsWith("2014") || firstSixDigits.startsWith("2149") || firstSixDigits.startsWith("309")
                || firstSixDigits.startsWith("36") || firstSixDigits.startsWith("38") || firstSixDigits.startsWith("39")
                || firstSixDigits.startsWith("54") || firstSixDigits.startsWith("55") || (slice(firstSixDigits, 3) >= 300 && slice(firstSixDigits, 3) <= 305)){
            return DINERS;
        } else if (firstSixDigits.startsWith("50") || (slice(firstSixDigits, 2) >= 56 && slice(firstSixDigits, 2) <= 69 && !firstSixDigits.startsWith("62"))) {
            return MAESTRO;
        }
        else if (firstSixDigits.startsWith("62")) {
            return UNIONPAY;
        }
        else {
            return VISA;
        }
    }

    private static int slice(String toSlice, int index) {
        return Integer.parseInt(toSlice.substring(0, index));
    }


    public static Object checkIfEnumExists(Object type, String str) {
        if (type instanceof CoreMessage) {
            for (CoreMessage coreMessage : CoreMessage.values()) {
                if (coreMessage.name().equalsIgnoreCase(str)) {
                    return coreMessage;
                }
            }
        } else if (type instanceof CoreDeviceError) {
            for (CoreDeviceError coreDeviceError : CoreDeviceError.values()) {
                if (coreDeviceError.name().equalsIgnoreCase(str)) {
                    return coreDeviceError;
                }
            }
        }
        return null;
    }

    public static class TLVParser {
        public static ArrayList<TLV> parse(String tlv) {
            try {
                return getTLVList(hexToByteArray(tlv));
            } catch (Exception ignored) {
                return null;
            }
        }

        private static ArrayList<TLV> getTLVList(byte[] data) {
            int index = 0;
            ArrayList<TLV> tlvList = new ArrayList<TLV>();

            byte[] tag;
            byte[] length;
            byte[] value;
            boolean isNested;

            while (index < data.length) {
                // Data object tag
                isNested = ((data[index] & 0x20) == 0x20);
                if ((data[index] & 0x1F) == 0x1F) {
                    int i = index + 1;
                    while ((data[i] & 0x80) == 0x80) {
                        ++i;
                    }

                    tag = new byte[(i - index) + 1];
                    System.arraycopy(data, index, tag, 0, tag.length);
                    index += tag.length;
                }
                else {
                    tag = new byte[1];
                    tag[0] = data[index++];
                    if (tag[0] == 0x00) {
                        // return ArrayList to avoid NPE
                        return tlvList;
                    }
                }

                // Data object length
                if ((data[index] & 0x80) == 0x80) {
                    length = new byte[(data[index] & 0x7F) + 1];
                    System.arraycopy(data, index, length, 0, length.length);
                    index += length.length;
                }
                else {
                    length = new byte[1];
                    length[0] = data[index++];
                }

                // Data object value
                int len = getLengthInt(length);
                value = new byte[len];
                System.arraycopy(data, index, value, 0, value.length);
                index += value.length;

                TLV tlv = new TLV();
                tlv.tag = toHexString(tag);
                tlv.length = toHexString(length);
                tlv.value = toHexString(value);
                tlv.isNested = isNested;
                if (isNested) {
                    tlv.tlvList = getTLVList(value);
                }
                tlvList.add(tlv);
            }

            return tlvList;
        }

        private static int getLengthInt(byte[] data) {
            int nbytes;
            if ((data[0] & 0x80) == 0x80) {
                nbytes = data[0] & 0x7F;
                int len = 0;
                for (int i = 1; i < nbytes + 1; i++) {
                    len = len << 8;
                    len = len | (data[i] & 0xFF);
                }

                return len;
            }
            else {
                return data[0] & 0xFF;
            }
        }

        private static byte[] hexToByteArray(String s) {
            if (s == null) {
                s = "";
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (int i = 0; i < s.length() - 1; i += 2) {
                String data = s.substring(i, i + 2);
                bout.write(Integer.parseInt(data, 16));
            }
            return bout.toByteArray();
        }

        private static String toHexString(byte[] b) {
            String result = "";
            for (byte aB : b) {
                result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
            }
            return result;
        }

        public static class TLV {

            public String tag;
            public String length;
            public String value;
            public boolean isNested;
            public List<TLV> tlvList;
        }
    }

    /**
     * @param bytes the bytes
     * @return their hex digits, upper case
     */
    public static String toHexString(byte[] bytes) {
        return TLVParser.toHexString(bytes).toUpperCase();
    }

    /**
     * @param bytes the bytes
     * @param length how many of the first bytes to take
     * @return their hex digits, upper case
     */
    public static String toHexString(byte[] bytes, int length) {
        return toHexString(java.util.Arrays.copyOf(bytes, length));
    }

    /**
     * @param hex hex digits of ASCII text, e.g. "3030"
     * @return the text, e.g. "00"
     */
    public static String convertHexStringToAscii(String hex) {
        return fromHexString(hex);
    }

    /**
     * @param hex hex digits, e.g. "0300"
     * @return the bytes they stand for
     */
    public static byte[] stringToBytes(String hex) {
        return hexStringToByteArray(hex);
    }

    /**
     * @param value a byte
     * @param bit the bit, 0 for the lowest
     * @return true if the bit is set
     */
    public static boolean isBitSet(byte value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    /**
     * @param first the first bytes
     * @param second the bytes to put after them
     * @return both in one array
     */
    public static byte[] add2ByteArrays(byte[] first, byte[] second) {
        byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Wraps a text at word boundaries for a display of fixed-width lines: each line but the last is
     * padded with spaces to the width
     *
     * @param text the text
     * @param width the characters of one display line
     * @return the wrapped text
     */
    public static String wordWrap(String text, int width) {
        StringBuilder wrapped = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                wrapped.append(String.format("%-" + width + "s", line));
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        return wrapped.append(line).toString();
    }

    /**
     * The contact EMV application data a card reader loads for an application of the terminal's settings
     *
     * @param aid the application identifier (hex)
     * @param version the application version number (hex), or null
     * @return the application's TLV data: AID (9F06) and version (9F09)
     */
    public static String tlvFromApplicationID(String aid, String version) {
        String tlv = appendTLV("", "9F06", aid);
        return version == null || version.isEmpty() ? tlv : appendTLV(tlv, "9F09", version);
    }

    /**
     * The contactless application data a card reader loads for an application of the terminal's settings
     *
     * @param aid the application identifier (hex)
     * @return the application's TLV data: configuration group 0 (FFE4), AID (9F06), partial selection (FFE1)
     */
    public static String contactlessTlvFromApplicationID(String aid) {
        return appendTLV(appendTLV(appendTLV("", "FFE4", "00"), "9F06", aid), "FFE1", "01");
    }

    //EMV Conversion
    /**
     * Converts String based send response to TLV formatted string.
     *
     * @param coreSaleResponse the object containing the following, coreEmvTag containing hex and description values,code,message
     * @return TLV converted value.
     */
    public static String convertToTLV(CoreSaleResponse coreSaleResponse) {
        StringBuilder tlvString = new StringBuilder();
        ArrayList<String> tagLists = new ArrayList<String>();
        for (CoreEmvTag tag : coreSaleResponse.getEmvTagListArray()) {
            if (!tag.getDescription().startsWith("RECEIPT")) {
                String value = tag.getValue();
                int length = value.length();
                length = length / 2;
                String hexLength = Integer.toString(length, 16);
                if (length <= 15) {
                    hexLength = "0" + hexLength;
                }
                tagLists.add(tag.getHex());
                StringBuilder tagString = new StringBuilder();
                tagString.append(hexLength.toUpperCase(Locale.ENGLISH));
                tagString.append(value.toUpperCase(Locale.ENGLISH));
                tagString.insert(0, tag.getHex());
                tlvString.append(tagString.toString());
            }
        }
        if (tagLists.contains("8A") || tagLists.contains("91")) {
            return tlvString.toString();
        } else if (coreSaleResponse.getCode().equals("A")) {
            return "8A023030" + tlvString;
        } else if (coreSaleResponse.getCode().equals("D")) {
            return "8A023035" + tlvString;
        } else {
            return tlvString.toString();
        }
    }

    /**
     * Internal function to add up all amounts
     *
     * @param coreSale the object containing the following,amount,poRef,cardtype,tip,tax,autoready,receipt,enableEmv,msrOnly
     * @return total amounts
     */
    public static String addUpAllAmounts(CoreSale coreSale){
        return addUpAllAmounts(coreSale, 2);
    }

    /**
     * The total of the sale, rounded to the minor units of the currency
     *
     * @param coreSale the sale with its amount, tip and tax
     * @param currency the currency of the sale
     * @return total amounts
     */
    public static String addUpAllAmounts(CoreSale coreSale, Currency currency){
        return addUpAllAmounts(coreSale, currency.getExponent());
    }

    /**
     * The total of the sale, rounded to the given number of decimals
     */
    private static String addUpAllAmounts(CoreSale coreSale, int exponent){
        try{
            BigDecimal originalAmount = coreSale.getAmount();
            if(coreSale.getTax()!=null) {
                originalAmount = BigDecimal.valueOf(originalAmount.doubleValue() + calcTax(coreSale.getTax().getPercentage(), coreSale.getAmount(), exponent));
            }
            if(coreSale.getTip()!=null){
                if(coreSale.getTip().getPercentage() != null){
                    originalAmount = BigDecimal.valueOf(originalAmount.doubleValue() + calcTip(originalAmount,coreSale.getTip().getPercentage(),coreSale.getTip().getTipType().toString(), exponent));
                }
                if(coreSale.getTip().getAmount() != null) {
                    originalAmount = BigDecimal.valueOf(originalAmount.doubleValue() + calcTip(originalAmount, coreSale.getTip().getAmount(), coreSale.getTip().getTipType().toString(), exponent));
                }
            }
            return originalAmount.setScale(exponent, RoundingMode.HALF_EVEN).toString();
        }catch (Exception e){
            return coreSale.getAmount().setScale(exponent, RoundingMode.HALF_EVEN).toString();
        }
    }

    /**
     * Internal function to calculate total tax percentage
     *
     * @param percent percent of the tax, e.g 20%
     * @param amount total purchase amount
     * @return Tax cost
     */
    public static double calcTax(BigDecimal percent, BigDecimal amount){
        //Percentage multiply by amount divide by 100
        return percent.multiply(amount).divide(new BigDecimal((double)100),2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }

    /**
     * Internal function to calculate total tip percentage
     *
     * @param originalAmount The original amount of the purchase
     * @param tipNumber The original value on the return of tip percentage or if a flat tip amount
     * @param tipType Either percentage of flat amount
     * @return Calculated tip cost
     */
    public static double calcTip(BigDecimal originalAmount,BigDecimal tipNumber, String tipType){
        Double tipAmount;
        if(tipType.equals("FIXED_AMOUNT")){
            tipAmount = tipNumber.doubleValue();
        }else{
            tipAmount = tipNumber.multiply(originalAmount).divide(new BigDecimal((double)100),2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
        }
        return tipAmount;
    }

    /**
     * Internal function to calculate the tax, rounded to the currency's minor units
     *
     * @param percent percent of the tax, e.g 20%
     * @param amount total purchase amount
     * @param currency the currency of the amount
     * @return Tax cost
     */
    public static double calcTax(BigDecimal percent, BigDecimal amount, Currency currency){
        return calcTax(percent, amount, currency.getExponent());
    }

    private static double calcTax(BigDecimal percent, BigDecimal amount, int exponent){
        return percent.multiply(amount).divide(BigDecimal.valueOf(100), exponent, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Internal function to calculate the tip, rounded to the currency's minor units
     *
     * @param originalAmount The original amount of the purchase
     * @param tipNumber The tip percentage or the flat tip amount
     * @param tipType Either percentage of flat amount
     * @param currency the currency of the amount
     * @return Calculated tip cost
     */
    public static double calcTip(BigDecimal originalAmount, BigDecimal tipNumber, String tipType, Currency currency){
        return calcTip(originalAmount, tipNumber, tipType, currency.getExponent());
    }

    private static double calcTip(BigDecimal originalAmount, BigDecimal tipNumber, String tipType, int exponent){
        if(tipType.equals("FIXED_AMOUNT")){
            return tipNumber.doubleValue();
        }
        return tipNumber.multiply(originalAmount).divide(BigDecimal.valueOf(100), exponent, RoundingMode.HALF_EVEN).doubleValue();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Masks a card number: '#' keeps the digit at that position, '*' hides it
     *
     * @param cardNumber the card number
     * @param mask the mask, e.g. "####********####"
     * @return the masked card number
     */
    public static String maskCardNumber(String cardNumber, String mask) {
        int index = 0;
        StringBuilder maskedNumber = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                if (cardNumber.length() - 1 >= i) {
                    maskedNumber.append(cardNumber.charAt(index));
                }
                index++;
            } else if (c == '*') {
                maskedNumber.append(c);
                index++;
            }
        }
        return maskedNumber.toString();
    }

    /**
     * Appends a query parameter to the url and, if given, its value to the colon-joined hash string
     *
     * @param url the url to append to
     * @param hashString the hash string, or null
     * @param name the parameter name
     * @param value the parameter value
     */
    public static void appendParam(StringBuilder url, StringBuilder hashString, String name, String value) {
        if (!url.toString().contains("?")) {
            url.append("?");
        } else {
            url.append("&");
        }
        if (hashString != null) {
            hashString.append(":").append(value);
        }
        url.append(name).append("=").append(value);
    }

    /**
     * @param value the text to digest
     * @return the lowercase hex SHA-256 digest of the text's UTF-8 bytes
     */
    public static String generateSha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks that every field of the sale that is not marked {@link Optional} is set
     *
     * @param sale the sale to check
     * @return the findings
     */
    public static Validator validateFields(CoreSale sale) {
        for (Field field : CoreSale.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Optional.class)) {
                continue;
            }
            try {
                field.setAccessible(true);
                if (field.get(sale) == null) {
                    return new Validator(CoreError.VALIDATION_ERROR, field.getName());
                }
            } catch (IllegalAccessException e) {
                return new Validator(CoreError.VALIDATION_ERROR, field.getName());
            }
        }
        return new Validator(null, null);
    }

    /**
     * Findings of {@link #validateFields(CoreSale)}
     */
    public static class Validator {
        private final CoreError errorType;
        private final String missingField;

        Validator(CoreError errorType, String missingField) {
            this.errorType = errorType;
            this.missingField = missingField;
        }

        public boolean isError() {
            return errorType != null;
        }

        public CoreError getErrorType() {
            return errorType;
        }

        public String getMissingField() {
            return missingField;
        }
    }
}
