/*
 * Helpers that turn a client sale into the swiped or inserted sale object sent to a device, name a
 * card scheme from a chip AID or from the leading digits of a PAN, look up message and device
 * error constants by name, and convert between hex strings and BER-TLV. Every method is static,
 * and the only state they share is the read-only AID map and the logger. TLVParser decodes a hex
 * string into a tree of TLV records by recursing into constructed tags. convertToTLV goes the
 * other way and builds one hex string from the EMV tags of a sale response.
 */
package com.elvevo.core;

import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Parses the outcome of provider
 */
public class CoreUtil {
    private static final Logger log = Logger.getLogger(AdminLogger.class.getName());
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

    /**
     * Maps AID prefixes of different lengths to card names. Because several keys can be prefixes
     * of the same AID and HashMap iteration order is unspecified, cardTypeBasedOnAid must not
     * depend on which key it meets first.
     */
    private static final Map<String, String> aidCardTypes = Collections.unmodifiableMap(new HashMap<String, String>() {{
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
    }});

    /**
     * Function to retrieve the track information to perform a swiped sale
     *
     * @param coreSale object that holds the information from the client
     * @return CoreSaleTrack object to be sent to the device
     */
    public static CoreSaleTrack retrieveTrackFromCoreSale(CoreSale coreSale) {
        // Amount and order id go through the constructor; every other field is copied afterwards
        // by parseFromCoreSale.
        CoreSaleTrack coreSaleTrack = new CoreSaleTrack(coreSale.getAmount(), coreSale.getOrderId());
        parseFromCoreSale(coreSale, coreSaleTrack);

        return coreSaleTrack;
    }

    /**
     * Function to retrieve the track information to perform a inserted sale
     *
     * @param coreSale object that holds the information from the client
     * @return CoreSaleEmv object to be sent to the device
     */
    public static CoreSaleEmv retrieveEmvFromCoreSale(CoreSale coreSale) {
        // Built the same way as the track sale; only the target type differs, so both device paths
        // carry identical sale options.
        CoreSaleEmv coreSaleEmv = new CoreSaleEmv(coreSale.getAmount(), coreSale.getOrderId());
        parseFromCoreSale(coreSale, coreSaleEmv);

        return coreSaleEmv;
    }

    /**
     * Function parse information from client to the object send to the device
     *
     * @param from source CoreSale object
     * @param to   target CoreSale object
     */
    private static void parseFromCoreSale(CoreSale from, CoreSale to) {
        // Copies the client's options field by field onto the device object. Tax is passed through
        // addTax rather than a setter, so it goes into whatever tax the target already holds.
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
    }

    /**
     * Function used to identify the type of the chip card on base of the APPLICATION IDENTIFIER
     *
     * @param aid APPLICATION IDENTIFIER of the chip card
     * @return returns card type
     */
    public static String cardTypeBasedOnAid(String aid) {
        // VISA is also the result when no prefix matches, and when the AID is empty. A null AID
        // throws on toUpperCase.
        String cardType = VISA;
        for (Map.Entry<String, String> entry : aidCardTypes.entrySet()) {
            String aidPrefix = entry.getKey();
            String value = entry.getValue();
            if (aid.toUpperCase().startsWith(aidPrefix)) {
                // The Visa debit AID starts with the plain Visa prefix. This check gives
                // VISA_DEBIT whichever of the two keys the loop reaches first, so the result does
                // not depend on map order.
                if (value.equals(VISA) && aid.toUpperCase().startsWith("A000000003101002")) {
                    cardType = VISA_DEBIT;
                } else if (value.equals(MASTERCARD) && aid.toUpperCase().startsWith("A0000000043060")) {
                    cardType = MAESTRO;
                } else {
                    cardType = value;
                }
                // Stops at the first matching key, so at most one prefix decides the result.
                break;
            }
        }
        log.info("Card type is: " + cardType);
        return cardType;
    }

    /**
     * Function used to identify the type of the card on base of the BIN
     *
     * @param maskedPan used to identify card among cards types on base of the BIN
     * @return returns card type
     */
    public static String cardTypeBasedOnBin(String maskedPan) {
        // The PAN must have at least six characters, otherwise substring throws. Whenever slice is
        // reached, the first six must be digits, otherwise parseInt throws NumberFormatException.
        String firstSixDigits = maskedPan.substring(0, 6);
        if (firstSixDigits.startsWith("34") || firstSixDigits.startsWith("37")) {
            return AMEX;
        } else if (firstSixDigits.startsWith("6011")
                || firstSixDigits.startsWith("65")
                || slice(firstSixDigits, 6) >= 622126 && slice(firstSixDigits, 6) <= 622925
                || slice(firstSixDigits, 3) >= 644 && slice(firstSixDigits, 3) <= 649) {
            return DISCOVER;
        } else if (firstSixDigits.startsWith("4903")
                || firstSixDigits.startsWith("4905")
                || firstSixDigits.startsWith("4911")
                || firstSixDigits.startsWith("4936")
                || firstSixDigits.startsWith("564182")
                || firstSixDigits.startsWith("633110")
                || firstSixDigits.startsWith("6333")
                || firstSixDigits.startsWith("6759")) {
            return SWITCH;
        } else if (firstSixDigits.startsWith("6304")
                || firstSixDigits.startsWith("6706")
                || firstSixDigits.startsWith("6771")
                || firstSixDigits.startsWith("6709")) {
            return LASER;
        } else if (firstSixDigits.startsWith("6334")
                || firstSixDigits.startsWith("6767")) {
            return SOLO;
        } else if (slice(firstSixDigits, 4) >= 3528 && slice(firstSixDigits, 4) <= 3589) {
            return JCB;
        } else if (slice(firstSixDigits, 4) >= 2221 && slice(firstSixDigits, 4) <= 2720
                || slice(firstSixDigits, 2) >= 51 && slice(firstSixDigits, 2) <= 55) {
            return MASTERCARD;
        } else if (firstSixDigits.startsWith("2014")
                || firstSixDigits.startsWith("2149")
                || firstSixDigits.startsWith("309")
                || firstSixDigits.startsWith("36")
                || firstSixDigits.startsWith("38")
                || firstSixDigits.startsWith("39")
                || firstSixDigits.startsWith("54")
                || firstSixDigits.startsWith("55")
                || slice(firstSixDigits, 3) >= 300 && slice(firstSixDigits, 3) <= 305) {
            return DINERS;
        } else if (firstSixDigits.startsWith("50")
                || slice(firstSixDigits, 2) >= 56 && slice(firstSixDigits, 2) <= 69 && !firstSixDigits.startsWith("62")) {
            return MAESTRO;
        } else if (firstSixDigits.startsWith("62")) {
            return UNIONPAY;
        }
        // any other BIN falls back to VISA
        else {
            return VISA;
        }
    }

    /**
     * Reads the first index characters as a decimal number, e.g. slice("622500", 3) = 622.
     */
    private static int slice(String toSlice, int index) {
        return Integer.parseInt(toSlice.substring(0, index));
    }

    /**
     * Elementary function to check if event code of Message or ErrorCode exists into a given enum
     *
     * @param type Object that determines attributes that need to be checked in a ENUM
     * @param name used to check if exists in a ENUM
     * @return result if ENUM exists
     */
    public static Object checkIfEnumExists(Object type, String name) {

        // Only the runtime class of type is used, not its value. Names match case-insensitively.
        // Any other type, a null name or no match gives null.
        if (type instanceof CoreMessage) {

            for (CoreMessage message : CoreMessage.values()) {
                if (message.name().equalsIgnoreCase(name)) {
                    return message;
                }
            }
        } else if (type instanceof CoreDeviceError) {

            for (CoreDeviceError error : CoreDeviceError.values()) {
                if (error.name().equalsIgnoreCase(name)) {
                    return error;
                }
            }
        }
        return null;
    }

    /**
     * Parser for BER-TLV encoded data given as a hex string
     */
    public static class TLVParser {
        /**
         * Returns null when anything fails, such as a non-hex pair, or a tag, length or value
         * running past the end of the data. A null or empty string gives an empty list.
         */
        public static ArrayList<TLV> parse(String tlv) {
            ArrayList<TLV> tlvList;
            try {
                byte[] byteArray = hexToByteArray(tlv);
                tlvList = getTLVList(byteArray);
            } catch (Exception e) {
                return null;
            }
            return tlvList;
        }

        private static ArrayList<TLV> getTLVList(byte[] data) {
            int index = 0;
            ArrayList<TLV> tlvList = new ArrayList<>();
            while (index < data.length) {
                // Bit 0x20 of the first tag byte marks a constructed tag, whose value is parsed
                // again as a nested TLV list.
                boolean isNested = (data[index] & 0x20) == 32;
                byte[] tag;
                // Low five bits all set means a multi-byte tag: following bytes belong to the tag
                // while their 0x80 bit is set. For example, 9F 02 forms the two-byte tag 9F02.
                if ((data[index] & 0x1F) == 0x1F) {
                    int lastByte = index + 1;
                    while ((data[lastByte] & 0x80) == 0x80) {
                        lastByte++;
                    }
                    tag = new byte[lastByte - index + 1];
                    System.arraycopy(data, index, tag, 0, tag.length);
                    index += tag.length;
                } else {
                    tag = new byte[1];
                    tag[0] = data[index];
                    index++;
                    // A single zero byte is treated as the end of the data, and the records
                    // collected so far are returned.
                    if (tag[0] == 0) {
                        return tlvList;
                    }
                }

                byte[] length;
                // Long form: the low seven bits count the length bytes that follow. For example,
                // 82 01 00 copies three bytes, and getLengthInt turns them into 256.
                if ((data[index] & 0x80) == 0x80) {
                    int n = (data[index] & 0x7F) + 1;
                    length = new byte[n];
                    System.arraycopy(data, index, length, 0, length.length);
                    index += length.length;
                } else {
                    length = new byte[1];
                    length[0] = data[index];
                    index++;
                }
                int n = getLengthInt(length);
                byte[] value = new byte[n];
                System.arraycopy(data, index, value, 0, value.length);

                index += value.length;

                TLV tlv = new TLV();
                tlv.tag = toHexString(tag);
                // Holds the raw length bytes as hex, not the decimal byte count.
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
            // Short form: the byte itself is the length, 0 to 127. Long form folds the following
            // bytes big-endian into an int.
            if ((data[0] & 0x80) == 0x80) {
                int n = data[0] & 0x7F;
                int length = 0;
                for (int i = 1; i < n + 1; i++) {
                    length = length << 8;
                    length = length | (data[i] & 0xFF);
                }
                return length;
            } else {
                return data[0] & 0xFF;
            }
        }

        private static byte[] hexToByteArray(String s) {
            if (s == null) {
                s = "";
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Reads two characters per byte; with an odd length, the last character is ignored.
            for (int i = 0; i < s.length() - 1; i += 2) {
                String data = s.substring(i, (i + 2));
                bout.write(Integer.parseInt(data, 16));
            }
            return bout.toByteArray();
        }

        private static String toHexString(byte[] b) {
            String result = "";
            for (byte byteValue : b) {
                // Adding 0x100 and dropping the first character always yields two lowercase
                // digits. For example, 0x0A becomes "10a" and then "0a".
                result += Integer.toString((byteValue & 0xff) + 0x100, 16).substring(1);
            }
            return result;
        }

        /**
         * tag, length and value hold lowercase hex. tlvList is set only when isNested is true and
         * stays null otherwise.
         */
        public static class TLV {
            public String tag;
            public String length;
            public String value;
            public boolean isNested;
            public List<TLV> tlvList;
        }
    }

    public static String convertToTLV(CoreSaleResponse coreSaleResponse) {

        StringBuilder tlvString = new StringBuilder();
        boolean tagResponse = false;
        for (CoreEmvTag tag : coreSaleResponse.getEmvTagListArray()) {
            // Tags whose description starts with RECEIPT are left out of the output.
            if (!tag.getDescription().startsWith("RECEIPT")) {
                String value = tag.getValue();
                int length = value.length();
                // The value is hex, so two characters make one byte; the byte count is then
                // written in hex.
                length = length / 2;
                String hexLength = Integer.toString(length, 16);
                // Pads one-digit lengths to two digits. For example, tag 9F02 with value
                // 000000001000 gives length 6, "06", and then 9F0206000000001000.
                if (length <= 15) {
                    hexLength = "0" + hexLength;
                }
                if (tag.getHex().equals("8A")) {
                    tagResponse = true;
                }
                StringBuilder tagString = new StringBuilder();
                tagString.append(hexLength.toUpperCase(Locale.ENGLISH));
                tagString.append(value.toUpperCase(Locale.ENGLISH));
                // The tag hex goes in front of the already appended length and value. Only the
                // length and value are upper-cased.
                tagString.insert(0, tag.getHex());
                tlvString.append(tagString.toString());
            }
        }
        // Tag 8A is added only when the response has none of its own and its code equals "A"; in
        // every other case the tags are returned unchanged.
        if (tagResponse) {
            return tlvString.toString();
        } else {
            if (coreSaleResponse.getCode().equals("A")) {
                return "8A023030" + tlvString;//tag 8A with response code "00"
            } else {
                return tlvString.toString();
            }
        }
    }
}
