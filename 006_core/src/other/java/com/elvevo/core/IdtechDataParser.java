/*
 * Turns the tag data a card reader reports for a transaction into hex tag maps, then into one TLV
 * string and a signature decision on a sale object. groupTags takes either EMV transaction data or
 * MSR data and runs the raw TLV bytes through Common.processTLV. It unpacks a few container tags
 * and returns up to three maps keyed encrypted, unencrypted and masked, each mapping an upper-case
 * hex tag to a hex value. iterateEmvTlv consumes that result, renames some tags, adds defaults for
 * tags the reader did not send, and pushes the KSN, track data, card type, cardholder name and TLV
 * string into the CoreSale. setData supplies the device number, serial number and kernel version
 * that iterateEmvTlv reads, so it has to run first; until then those fields stay 0 and null.
 */
package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.LogLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class IdtechDataParser {

    /**
     * Prefix for the C2 log lines written by iterateEmvTlv.
     */
    private static String LOG = "IdtechDataParser";
    /**
     * Receives the per-tag log lines from groupTags and the card-not-supported error from
     * iterateEmvTlv.
     */
    private TerminalConnector terminal;

    /**
     * Compared with 15 and 19 in iterateEmvTlv, both to decide when an unencrypted tag 57 becomes
     * C2 and to choose how the signature flag is derived.
     */
    private int primaryDevice;
    /**
     * Sent as ASCII hex under tag DF78; a null or empty value sends 0000 instead.
     */
    private String deviceSerialNumber;
    /**
     * Sent as ASCII hex under tag DF79; a null or empty value sends 0000 instead.
     */
    private String deviceKernelVersion;

    IdtechDataParser(TerminalConnector terminal) {
        this.terminal = terminal;
    }

    /**
     * Stores the device values that iterateEmvTlv reads later; nothing else in this class changes
     * them.
     */
    void setData(int primaryDevice, String deviceSerialNumber, String deviceKernelVersion) {
        this.primaryDevice = primaryDevice;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceKernelVersion = deviceKernelVersion;
    }

    /**
     * TLV parsing helpers
     */
    static class Common {

        /**
         * Splits a TLV byte stream into unencrypted, masked and encrypted tags.
         *
         * @param tlv TLV bytes
         * @return map with the keys "unencrypted", "masked" and "encrypted", each holding tag to hex value
         */
        static Map<String, Map<String, String>> processTLV(byte[] tlv) {
            // The result holds all three keys on every path, including null or empty input, so
            // callers can call get on any of them without checking first.
            Map<String, Map<String, String>> mapPerType = new HashMap<>();
            Map<String, String> unencryptedTagMap = new HashMap<String, String>();
            Map<String, String> maskedTagMap = new HashMap<String, String>();
            Map<String, String> encryptedTagMap = new HashMap<String, String>();
            boolean isMasked;

            if (tlv == null || tlv.length == 0) {
                mapPerType.put("unencrypted", unencryptedTagMap);
                mapPerType.put("masked", maskedTagMap);
                mapPerType.put("encrypted", encryptedTagMap);
                return mapPerType;
            }

            byte[] tag;
            int tagCount = 0;
            byte[] value;
            int valueCount = 0;
            int i = 0;
            int n;
            int tagLenVal;
            boolean isEncrypted;
            int len = tlv.length;

            // The tag buffer is fixed at 50 bytes, and the multi-octet tag loop stops at that
            // length. The value buffer starts at 2000 bytes and is replaced by a larger one when a
            // stated length exceeds it.
            tag = new byte[50];
            value = new byte[2000];
            tagCount = 0;
            valueCount = 0;

            // searches for tlvs
            while (i < len) {
                // reads tag, skipping padding zeros
                while (i < len && tlv[i] == 0) i++;
                // Zeros running to the end of the input finish the scan without producing another
                // tag.
                if (i > len - 1) break;

                // When the low five bits are all set, the tag continues over further bytes. For
                // example, 9F 37 reads 9F, then 37, and stops because 37 has bit 7 clear, giving
                // 9F37. DF EE 12 takes three bytes, because EE has bit 7 set. FF E0 stops after
                // two bytes because tagLookup reports it complete.
                if ((tlv[i] & 0x1f) == 0x1f) { // more than one octet
                    tag[tagCount++] = tlv[i++];
                    // The loop also stops at the end of the input or when the tag buffer is full;
                    // a tag cut off by the end of input is then dropped by the check below.
                    do {
                        if (i < len) tag[tagCount++] = tlv[i++];
                    } while ((tlv[i - 1] & 0x80) == 0x80 && !tagLookup(tag, tagCount) && i < len && tagCount < tag.length);
                }
                else {
                    if (i < len) tag[tagCount++] = tlv[i++]; // one octet
                }
                // A tag with no length byte after it ends the scan and is not stored.
                if (i >= len) break;

                // reads tag descriptor
                n = tlv[i];
                // Both flags are taken from the first length byte before it is decoded. Both tests
                // need bit 7, so a short one-octet length is never masked or encrypted. For
                // example, 0xA1 is masked (bits 7 and 5), 0xC1 is encrypted (bits 7 and 6), and
                // 0xE1 passes both tests but is filed as masked, because masked is checked first.
                isMasked = (n & 0xA0) == 0xA0;
                isEncrypted = (n & 0xC0) == 0xC0;

                // reads tag length
                if ((tlv[i] & 0x80) != 0x80) { // one octet
                    tagLenVal = tlv[i++];
                } else {
                    // The low two bits give how many length octets follow. For example, 82 01 2C
                    // gives 256 * 1 + 44 = 300. If those octets run past the end of the input, the
                    // length becomes 0 and i stays on the descriptor byte.
                    n = tlv[i] & 0x03; // nr of octets
                    switch (n) {
                        case 1: // two octets
                            if (i + 1 < tlv.length) {
                                tagLenVal = tlv[i + 1] & 0xFF;
                                i += 2;
                            } else tagLenVal = 0;
                            break;
                        case 2: // three octets
                            if (i + 2 < tlv.length) {
                                tagLenVal = 256 * (tlv[i + 1] & 0xFF) + (tlv[i + 2] & 0xFF);
                                i += 3;
                            } else tagLenVal = 0;
                            break;
                        case 3:// four octets
                            if (i + 3 < tlv.length) {
                                tagLenVal = 65536 * (tlv[i + 1] & 0xFF) + 256 * (tlv[i + 2] & 0xFF) + (tlv[i + 3] & 0xFF);
                                i += 4;
                            } else tagLenVal = 0;
                            break;
                        default: // bad TLV (over four)
                            // When the low two bits are zero, the descriptor byte itself, read as
                            // a signed byte, becomes the length, and only that byte is consumed.
                            tagLenVal = tlv[i];
                            i++;
                            break;
                    }
                }

                String aTag, aValue;
                byte[] array = new byte[tagCount];
                for (int j = 0; j < tagCount; ++j) array[j] = tag[j];
                // The tag bytes become an upper-case hex key, which is the form all later checks
                // compare against, such as 9F37 or the E prefix.
                aTag = CoreUtil.toHexString(array).toUpperCase();

                // 9F37 is never filed as encrypted, whatever its descriptor says; a masked flag on
                // it still applies.
                if (aTag.equals("9F37")) {
                    isEncrypted = false;
                }

                // Values of tags whose hex starts with E are not copied, and their content is not
                // skipped, so the next pass reads the tags nested inside them as if they were top
                // level. The same happens when the stated length runs past the end of the input:
                // the bytes after the length are then read as the next tag.
                if (!aTag.startsWith("E") && i + tagLenVal - 1 < len) {
                    if (tagLenVal > value.length) value = new byte[tagLenVal];
                    for (int j = 0; j < tagLenVal; j++) value[valueCount++] = tlv[i++];
                    if (aTag.length() > 0) {
                        array = new byte[valueCount];
                        for (int k = 0; k < valueCount; ++k) array[k] = value[k];

                        aValue = "";
                        // For a repeated tag, the earlier value is kept only when the new one is
                        // empty; any non-empty repeat replaces it, so the last non-empty value
                        // wins.
                        if (isMasked) {
                            if (!maskedTagMap.containsKey(aTag)) {
                                maskedTagMap.put(aTag, CoreUtil.toHexString(array));
                            } else {
                                if (tagLenVal > 0) {
                                    maskedTagMap.remove(aTag);
                                    maskedTagMap.put(aTag, CoreUtil.toHexString(array));
                                }
                            }
                        } else if (isEncrypted) {
                            if (!encryptedTagMap.containsKey(aTag)) {
                                encryptedTagMap.put(aTag, CoreUtil.toHexString(array));
                            } else {
                                if (tagLenVal > 0) {
                                    encryptedTagMap.remove(aTag);
                                    encryptedTagMap.put(aTag, CoreUtil.toHexString(array));
                                }
                            }
                        } else {
                            if (!unencryptedTagMap.containsKey(aTag)) {
                                unencryptedTagMap.put(aTag, CoreUtil.toHexString(array));
                            } else {
                                if (tagLenVal > 0) {
                                    unencryptedTagMap.remove(aTag);
                                    unencryptedTagMap.put(aTag, CoreUtil.toHexString(array));
                                }
                            }
                        }
                    }
                }

                // resets the counters for the next tag
                tagCount = 0;
                // Both counters go back to zero so that the shared tag and value buffers are
                // filled from the start for the next tag.
                valueCount = 0;
            }

            mapPerType.put("unencrypted", unencryptedTagMap);
            mapPerType.put("masked", maskedTagMap);
            mapPerType.put("encrypted", encryptedTagMap);

            return mapPerType;
        }

        /**
         * Checks whether a two-byte tag starting with FF is already complete.
         *
         * @param tag tag bytes read so far
         * @param len number of tag bytes read
         * @return true if no further tag bytes follow
         */
        private static boolean tagLookup(byte[] tag, int len) {
            // Only two-byte tags starting with FF can end early. FF followed by E0 to EA or by F0
            // to FF counts as complete; every other tag keeps reading while bit 7 is set. The
            // range checks compare signed bytes, which is why both ends of each range are cast.
            if (len != 2) return false;
            if (tag[0] != (byte)0xFF) return false;
            else if (tag[1] >= (byte)0xE0 && tag[1] <= (byte)0xEA) return true;
            else if (tag[1] >= (byte)0xF0 && tag[1] <= (byte)0xFF) return true;
            else return false;
        }
    }

    /**
     *
     * @param in list of bytes
     * @return byte array
     */
    public static byte[] toByteArray(List<Byte> in) {
        // Unboxes each element in list order; a null element throws NullPointerException.
        int n = in.size();
        byte[] ret = new byte[n];
        for (int i = 0; i < n; i += 1) {
            ret[i] = in.get(i);
        }
        return ret;
    }

    /**
     * With emvData present, the three EMV byte arrays are each parsed separately; otherwise the
     * MSR tag arrays are read, so msrData must be non-null on that path. A group is put into the
     * result only when it ends up non-empty, so callers have to check with containsKey.
     */
    Map<String, Map<String, String>> groupTags(IDTechSDK.Controller.IDTTransactionData emvData, IDTechSDK.Controller.IDTMSRData msrData) {
        Map<String, Map<String, String>> response = new HashMap<String, Map<String, String>>();

        Map<String, String> encrytedTags = new HashMap<String, String>();
        Map<String, String> maskedTags = new HashMap<String, String>();
        Map<String, String> unencrytedTags = new HashMap<String, String>();

        if (emvData != null) {

            encrytedTags = Common.processTLV(emvData.emv_encryptedTags).get("unencrypted");
            maskedTags = Common.processTLV(emvData.emv_maskedTags).get("unencrypted");
            unencrytedTags = Common.processTLV(emvData.emv_unencryptedTags).get("unencrypted");

        }
        else {

            if (msrData.encryptedTagCount != 0) {

                for (IDTechSDK.Controller.IDTTag item : msrData.encryptedTagArray) {
                    if (item.tagLen != 0) {
                        // Tag and value hex strings are cut to tagLen and valueLen bytes (two hex
                        // characters per byte), dropping any bytes beyond the stated lengths;
                        // entries with tagLen 0 are skipped.
                        String _tagName = CoreUtil.toHexString(item.Tag).substring(0, item.tagLen * 2).toUpperCase();
                        String _tagValue = CoreUtil.toHexString(item.value).substring(0, item.valueLen * 2).toUpperCase();

                        encrytedTags.put(_tagName, _tagValue);
                    }
                }

            }
            if (msrData.unencryptedTagCount != 0) {

                for (IDTechSDK.Controller.IDTTag item : msrData.unencryptedTagArray) {
                    if (item.tagLen != 0) {
                        String _tagName = CoreUtil.toHexString(item.Tag).substring(0, item.tagLen * 2).toUpperCase();
                        String _tagValue = CoreUtil.toHexString(item.value).substring(0, item.valueLen * 2).toUpperCase();
                        unencrytedTags.put(_tagName, _tagValue);
                    }
                }

            }
            if (msrData.maskedTagCount != 0) {

                for (IDTechSDK.Controller.IDTTag item : msrData.maskedTagArray) {
                    if (item.tagLen != 0) {
                        String _tagName = CoreUtil.toHexString(item.Tag).substring(0, item.tagLen * 2).toUpperCase();
                        String _tagValue = CoreUtil.toHexString(item.value).substring(0, item.valueLen * 2).toUpperCase();
                        maskedTags.put(_tagName, _tagValue);
                    }
                }

            }

        }

        Map<String, String> encrytedTagsFormatted = new HashMap<String, String>();
        Map<String, String> maskedTagsFormatted = new HashMap<String, String>();
        Map<String, String> unencrytedTagsFormatted = new HashMap<String, String>();

        // Copies the encrypted tags with empty values dropped and keys and values upper-cased.
        Iterator it = encrytedTags.entrySet().iterator();
        Map.Entry<String, String> pair;

        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = pair.getKey();
            String value = pair.getValue();
            if (value != null && value.length() > 0) {
                encrytedTagsFormatted.put(key.toUpperCase(), value.toUpperCase());
            }
        }

        it = unencrytedTags.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = pair.getKey();
            String value = pair.getValue();
            if (value != null && value.length() > 0) {
                // These two container tags are parsed again as TLV, and their children are spread
                // over all three output maps according to their own flags. A child is added only
                // if its key is not already present, whereas plain unencrypted tags stored
                // afterwards overwrite existing keys.
                if (key.equalsIgnoreCase("FF8105") || key.equalsIgnoreCase("FF8106")) {
                    byte[] bytes = CoreUtil.hexStringToByteArray(pair.getValue());
                    Map<String, Map<String, String>> tlvMap = Common.processTLV(bytes);

                    if (tlvMap.containsKey("masked")) {
                        Map<String, String> maskedTagsFound = tlvMap.get("masked");
                        for (Map.Entry<String, String> entry : maskedTagsFound.entrySet()) {
                            if (entry.getValue() != null && entry.getValue().length() != 0 && !maskedTagsFormatted.containsKey(entry.getKey())) {
                                maskedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                            }
                        }
                    }
                    if (tlvMap.containsKey("encrypted")) {
                        Map<String, String> encrytedTagsFound = tlvMap.get("encrypted");
                        for (Map.Entry<String, String> entry : encrytedTagsFound.entrySet()) {
                            if (entry.getValue() != null && entry.getValue().length() != 0 && !encrytedTagsFormatted.containsKey(entry.getKey())) {
                                encrytedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                            }
                        }
                    }
                    if (tlvMap.containsKey("unencrypted")) {
                        Map<String, String> unencrytedTagsFound = tlvMap.get("unencrypted");
                        for (Map.Entry<String, String> entry : unencrytedTagsFound.entrySet()) {
                            if (entry.getValue() != null && entry.getValue().length() != 0 && !unencrytedTagsFormatted.containsKey(entry.getKey())) {
                                unencrytedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                            }
                        }
                    }
                }
                else {
                    unencrytedTagsFormatted.put(key.toUpperCase(), value.toUpperCase());
                }
            }
        }

        // Each non-empty masked tag from the source data is written into the unencrypted output,
        // replacing any value already stored under that key.
        it = maskedTags.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = pair.getKey();
            String value = pair.getValue();
            if (value != null && value.length() > 0) {
                unencrytedTagsFormatted.put(key.toUpperCase(), value.toUpperCase());
            }
        }

        if (msrData != null && msrData.cardData != null && msrData.cardData.length > 0) {
            // The last byte of cardData is left out before parsing. Tags from card data only fill
            // keys that are not yet present, so the values gathered above take precedence.
            byte[] bytes = Arrays.copyOfRange(msrData.cardData, 0, msrData.cardData.length - 1);
            Map<String, Map<String, String>> tlvMap = Common.processTLV(bytes);

            if (tlvMap.containsKey("masked")) {
                Map<String, String> maskedTagsFound = tlvMap.get("masked");
                for (Map.Entry<String, String> entry : maskedTagsFound.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().length() != 0 && !maskedTagsFormatted.containsKey(entry.getKey())) {
                        maskedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                    }
                }
            }
            if (tlvMap.containsKey("encrypted")) {
                Map<String, String> encrytedTagsFound = tlvMap.get("encrypted");
                for (Map.Entry<String, String> entry : encrytedTagsFound.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().length() != 0 && !encrytedTagsFormatted.containsKey(entry.getKey())) {
                        encrytedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                    }
                }
            }
            if (tlvMap.containsKey("unencrypted")) {
                Map<String, String> unencrytedTagsFound = tlvMap.get("unencrypted");
                for (Map.Entry<String, String> entry : unencrytedTagsFound.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().length() != 0 && !unencrytedTagsFormatted.containsKey(entry.getKey())) {
                        // Tag 62 is treated as a container: its value is parsed again and its
                        // children merged in the same first-come way, and 62 itself is not stored.
                        if (entry.getKey().equalsIgnoreCase("62")) {
                            byte[] bytes1 = CoreUtil.hexStringToByteArray(entry.getValue());
                            tlvMap = Common.processTLV(bytes1);

                            if (tlvMap.containsKey("masked")) {
                                Map<String, String> maskedTagsFound = tlvMap.get("masked");
                                for (Map.Entry<String, String> entry1 : maskedTagsFound.entrySet()) {
                                    if (entry1.getValue() != null && entry1.getValue().length() != 0 && !maskedTagsFormatted.containsKey(entry1.getKey())) {
                                        maskedTagsFormatted.put(entry1.getKey().toUpperCase(), entry1.getValue().toUpperCase());
                                    }
                                }
                            }
                            if (tlvMap.containsKey("encrypted")) {
                                Map<String, String> encrytedTagsFound = tlvMap.get("encrypted");
                                for (Map.Entry<String, String> entry1 : encrytedTagsFound.entrySet()) {
                                    if (entry1.getValue() != null && entry1.getValue().length() != 0 && !encrytedTagsFormatted.containsKey(entry1.getKey())) {
                                        encrytedTagsFormatted.put(entry1.getKey().toUpperCase(), entry1.getValue().toUpperCase());
                                    }
                                }
                            }
                            if (tlvMap.containsKey("unencrypted")) {
                                unencrytedTagsFound = tlvMap.get("unencrypted");
                                for (Map.Entry<String, String> entry1 : unencrytedTagsFound.entrySet()) {
                                    if (entry1.getValue() != null && entry1.getValue().length() != 0 && !unencrytedTagsFormatted.containsKey(entry1.getKey())) {
                                        unencrytedTagsFormatted.put(entry1.getKey().toUpperCase(), entry1.getValue().toUpperCase());
                                    }
                                }
                            }
                        }
                        else {
                            unencrytedTagsFormatted.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
                        }
                    }
                }
            }
        }

        // Every tag and value in each non-empty group is logged at LEVEL_FULL.
        if (encrytedTagsFormatted.size() > 0) {
            response.put("encrypted", encrytedTagsFormatted);

            it = encrytedTagsFormatted.entrySet().iterator();
            while (it.hasNext()) {
                pair = (Map.Entry<String, String>) it.next();
                terminal.log("TAG FOUND -> ENCRYPTED - " + pair.getKey() + " : " + pair.getValue(), LogLevel.LEVEL_FULL);
            }
        }

        if (unencrytedTagsFormatted.size() > 0) {
            response.put("unencrypted", unencrytedTagsFormatted);

            it = unencrytedTagsFormatted.entrySet().iterator();
            while (it.hasNext()) {
                pair = (Map.Entry<String, String>) it.next();
                terminal.log("TAG FOUND -> UNENCRYPTED - " + pair.getKey() + " : " + pair.getValue(), LogLevel.LEVEL_FULL);
            }
        }

        if (maskedTagsFormatted.size() > 0) {
            response.put("masked", maskedTagsFormatted);

            it = maskedTagsFormatted.entrySet().iterator();
            while (it.hasNext()) {
                pair = (Map.Entry<String, String>) it.next();
                terminal.log("TAG FOUND -> MASKED - " + pair.getKey() + " : " + pair.getValue(), LogLevel.LEVEL_FULL);
            }
        }

        return response;

    }

    /**
     * Returns null when the KSN (C0) or the track data (C2) is missing; in that case
     * CARD_NOT_SUPPORTED is sent to the terminal and inTransaction[0], a one-element out
     * parameter, is set to false. Otherwise it returns whether a signature is required.
     */
    Boolean iterateEmvTlv(Map<String, Map<String, String>> tags, IDTechSDK.Controller.IDTTransactionData emvData, IDTechSDK.Controller.IDTMSRData msrData, CoreSale coreSale, boolean[] inTransaction) {
        Map<String, String> encrytedTags = new HashMap<String, String>();
        Map<String, String> unencrytedTags = new HashMap<String, String>();
        Map<String, String> maskedTags = new HashMap<String, String>();

        // Missing groups fall back to empty maps, matching groupTags, which omits groups that have
        // no tags.
        if (tags.containsKey("encrypted")) {
            encrytedTags = tags.get("encrypted");
        }

        if (tags.containsKey("unencrypted")) {
            unencrytedTags = tags.get("unencrypted");
        }

        if (tags.containsKey("masked")) {
            maskedTags = tags.get("masked");
        }

        boolean foundCVM = false, sign = false, hasCardHolderName = false, hasTerminalCapabilities = false, hasC0 = false, hasC2 = false;
        boolean hasTransactionType = false, hasTVR = false, hasUnpredictableNumber = false, hasCategoryCode = false;

        // Built up by CoreUtil.appendTLV in HashMap iteration order, so the order of tags in it
        // need not match the order the reader sent them in.
        String lastTlv = "";

        Boolean signatureRequired = null;

        // Tags values
        String c2 = "", cardHolderName = "";

        // Every encrypted tag is appended. An encrypted 57 is appended under the name C2 instead,
        // and for contactless track sales it also becomes the encrypted track data.
        Iterator it = encrytedTags.entrySet().iterator();
        Map.Entry<String, String> pair;

        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = (String) pair.getKey(), value = (String) pair.getValue();
            if (key.equals("57")) {
                key = "C2";
                c2 = value;
                terminal.log(LOG + " C2 " + c2, LogLevel.LEVEL_FULL);
                hasC2 = true;
                if (coreSale instanceof CoreSaleTrackContactless) {
                    ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
                }
            }
            lastTlv = CoreUtil.appendTLV(lastTlv, key, value);
        }

        // Masked tags are not appended. Only 5A is used: its first four hex digits padded with 00
        // are looked up as a BIN, so 5413... is looked up as 541300, and a value shorter than four
        // characters throws StringIndexOutOfBoundsException.
        it = maskedTags.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = (String) pair.getKey(), value = (String) pair.getValue();
            if (key.equals("5A")) {
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(value.substring(0, 4) + "00"));
            }
        }

        it = unencrytedTags.entrySet().iterator();
        while (it.hasNext()) {
            pair = (Map.Entry<String, String>) it.next();
            String key = (String) pair.getKey(), value = (String) pair.getValue();

            // Either KSN tag is renamed C0, one of the two tags needed for a non-null result; the
            // value also goes to the sale when it is an EMV or contactless track sale.
            if (key.equals("DFEE12") || key.equals("FFEE12")) { // ksn
                key = "C0";
                hasC0 = true;

                if (coreSale instanceof CoreSaleEmv) {
                    ((CoreSaleEmv) coreSale).setKsn(value);
                }
                else if (coreSale instanceof CoreSaleTrackContactless) {
                    ((CoreSaleTrackContactless) coreSale).setKsn(value);
                }
            }
            else if (key.equals("9F06")) {
                // TAG ID: 9F06, data: A0000000031010 => VISA
                if (coreSale.getCardType() == null || coreSale.getCardType().isEmpty()) coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
            }
            else if (key.equals("9F34")) {
                foundCVM = true;
                // A CVM result starting with 03, 5E or 1E marks the sale as needing a signature.
                // For example, 5E0300 sets sign, while 1F0302 only records that a CVM result was
                // found.
                if (value.startsWith("03") || value.toUpperCase().startsWith("5E") || value.toUpperCase().startsWith("1E")) sign = true;
            }
            else if (key.equals("5F20")) {
                // A blank name is skipped without being appended, so the default name below fills
                // 5F20 instead.
                if (!value.trim().equals("")) {
                    coreSale.setCardHolderName(CoreUtil.fromHexString(value));

                    cardHolderName = value;
                    hasCardHolderName = true;
                }
                else continue;
            }
            else if (key.equals("9F33")) {
                hasTerminalCapabilities = true;
            }
            else if (key.equals("DFEF4D")) {
                // DFEF4D becomes C2 only if no C2 has been set yet, and an encrypted 57 has always
                // been handled before this point. Otherwise DFEF4D is left out of the TLV string.
                if (!hasC2) {
                    key = "C2";
                    c2 = value;
                    terminal.log(LOG + " C2 " + c2, LogLevel.LEVEL_FULL);
                    hasC2 = true;
                    if (coreSale instanceof CoreSaleTrackContactless) {
                        ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
                    }
                }
                else continue;
            }
            else if (key.equals("57")) {
                // Device 15 always renames an unencrypted 57 to C2, and device 19 does so only
                // when no C2 is set yet. For other devices the tag is appended as 57 and does not
                // count toward C2.
                if (primaryDevice == 15 || (primaryDevice == 19 && !hasC2)) {
                    key = "C2";
                    c2 = value;
                    terminal.log(LOG + " C2 " + c2, LogLevel.LEVEL_FULL);
                    hasC2 = true;
                    if (coreSale instanceof CoreSaleTrackContactless) {
                        ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
                    }
                }
            }
            else if (key.equals("9C")) hasTransactionType = true;
            else if (key.equals("95")) hasTVR = true;
            else if (key.equals("9F37")) hasUnpredictableNumber = true;
            else if (key.equals("9F53")) hasCategoryCode = true;
            lastTlv = CoreUtil.appendTLV(lastTlv, key, value);
        }

        // fills in the tags the reader did not send
        if (!hasCardHolderName) {
            if (msrData != null && msrData.track1 != null) {
                try {
                    cardHolderName = CoreUtil.convertAsciiToHex("Test");
                    lastTlv = CoreUtil.appendTLV(lastTlv, "5F20", cardHolderName);
                }
                catch (Exception e) {
                    cardHolderName = "4e2f41";
                    coreSale.setCardHolderName("N/A");
                    lastTlv = CoreUtil.appendTLV(lastTlv, "5F20", cardHolderName);
                }
            }
            else {
                cardHolderName = "4e2f41";
                coreSale.setCardHolderName("N/A");
                lastTlv = CoreUtil.appendTLV(lastTlv, "5F20", cardHolderName);
            }
        }

        // Each default below is appended only when the reader sent no such tag, and each uses a
        // fixed value.
        if (!hasTerminalCapabilities) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "9F33", "6008c8");
        }
        if (!hasCategoryCode) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "9F53", "52");
        }
        if (!hasTransactionType) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "9C", "00");
        }
        if (!hasTVR) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "95", "0200008000");
        }
        if (!hasUnpredictableNumber) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "9F37", "836D5867");
        }

        // DF78 and DF79 are appended on every call, from the values passed to setData, or as 0000
        // when those are null or empty.
        if (this.deviceSerialNumber != null && !this.deviceSerialNumber.isEmpty()) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "DF78", CoreUtil.convertAsciiToHex(this.deviceSerialNumber));
        }
        else {
            lastTlv = CoreUtil.appendTLV(lastTlv, "DF78", "0000");
        }

        if (deviceKernelVersion != null && !deviceKernelVersion.isEmpty()) {
            lastTlv = CoreUtil.appendTLV(lastTlv, "DF79", CoreUtil.convertAsciiToHex(deviceKernelVersion));
        }
        else {
            lastTlv = CoreUtil.appendTLV(lastTlv, "DF79", "0000");
        }

        // EMV sales receive the whole TLV string; contactless track sales receive only 9F6E, when
        // it was sent, as their additional tags.
        if (coreSale instanceof CoreSaleEmv) {
            ((CoreSaleEmv) coreSale).setTlvString(lastTlv);
        }
        else if (coreSale instanceof CoreSaleTrackContactless) {
            if (unencrytedTags.containsKey("9F6E")) {
                ((CoreSaleTrackContactless) coreSale).setAdditionalTags(CoreUtil.appendTLV("", "9F6E", unencrytedTags.get("9F6E")));
            }
        }

        // VISA is the fallback when neither 5A nor 9F06 produced a type; an empty type is left as
        // it is.
        if (coreSale.getCardType() == null) coreSale.setCardType("VISA");

        // With C0 and C2 present, devices 15 and 19 use the CVM flag directly. Any other device
        // returns false only when a CVM result was found that did not ask for a signature; for
        // example, 9F34 1F0302 gives false, and no 9F34 at all gives true.
        if (hasC0 && hasC2) {
            if (primaryDevice == 19 || primaryDevice == 15) signatureRequired = sign;
            else if (!sign && foundCVM) signatureRequired = false;
            else signatureRequired = true;
        }
        else {
            terminal.sendDeviceError(CoreDeviceError.CARD_NOT_SUPPORTED);
            inTransaction[0] = false;
        }

        return signatureRequired;
    }

}
