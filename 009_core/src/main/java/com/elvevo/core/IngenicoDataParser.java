/*
 * Reads the EMV tag lists that the RBA_API returns for terminal messages 33.02, 33.03 and 33.05.
 * Each GetParam call yields one tag, and an empty string ends the list. The tags either update the
 * sale, refund and response objects passed in or are turned into a TLV string for authorisation.
 * parseEmvTagsAuthRequest is the central path: it filters and renames tags, pulls encrypted track
 * and PIN data out of non-standard tags through parseOnGuardData or an inline split, and appends
 * results with IngenicoHelper.appendTLV. parseEmvTagsAuthConfirmation acts on the terminal's
 * decision by notifying the TerminalConnector and resetting, reversing or waiting through
 * IngenicoHelper and Ingenico. Results that must leave a void method travel through one-element
 * boolean arrays owned by the caller.
 */
package com.elvevo.core;

import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalCategory;

import java.util.HashMap;

/**
 * Keeps no parsing state between calls; each parse method holds its flags in locals, and every
 * result besides a return value goes into caller-owned arrays or into the sale, refund and
 * response objects passed in.
 */
public class IngenicoDataParser {
    private static final String LOG_TAG_INGENICO = "IngenicoDataParser: ";
    /**
     * Receives logs, user messages, device errors and finished-transaction events;
     * parseEmvTagsAuthRequest casts it to CoreTerminal when 9F06 arrives, or when 84 arrives
     * before 9F06, so it must be a CoreTerminal in those cases.
     */
    private TerminalConnector terminal;
    /**
     * Supplies the encryption type, serial number, TLV appending, message forms and device resets
     * used by the parsers.
     */
    private IngenicoHelper ingenicoHelper;
    /**
     * Used only for cancelling, reversing and the card-removal steps that follow a terminal
     * decision or a failed parse.
     */
    private Ingenico ingenico;
    /**
     * Only stores the three collaborators; none is checked for null, so a null one fails at its
     * first use.
     */
    public IngenicoDataParser(TerminalConnector terminal, IngenicoHelper ingenicoHelper, Ingenico ingenico) {
        this.terminal = terminal;
        this.ingenicoHelper = ingenicoHelper;
        this.ingenico = ingenico;

    }

    /**
     * Walks the 33.02 response tags, copying 5F24, 5F20 and 9F07 into extraTags and setting
     * isContactless[0] when any of D101B, D101C or D101D appears. The flag is only ever set to
     * true here, so the caller must clear it beforehand. A non-zero status only prints an error
     * line, and a status that is not a whole number makes Integer.parseInt throw
     * NumberFormatException, which nothing here catches.
     */
    public void parseEmvTagsPreparationResponse( HashMap<String, String> extraTags, boolean[] isContactless) {
        String status = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_STATUS);
        terminal.log("EMV Authorization Request (33.02) :: Successful", LogLevel.LEVEL_INFO);
        switch (Integer.parseInt(status)) {
            case 0:
                String tag = "";
                String length = "";
                String value = "";
                // The loop ends only through the return below, when GetParam yields an empty
                // string after the last tag, so case 0 never falls into default.
                while (true) {
                    String tagData = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_EMV_TAG);
                    Integer tagDataLength = tagData.length();
                    if (tagDataLength > 0) {
                        // Each entry has the form tag:length:value, with an optional T before the
                        // tag and an optional a or h before the value. For example, T5F20:2:h4142
                        // gives tag 5F20 and value 4142, while a value written as aAB has AB
                        // passed through CoreUtil.convertAsciiToHex; a value with neither prefix
                        // is kept as is.
                        String[] lineArray = tagData.split(":");
                        tag = lineArray[0];
                        // matches("T") is a whole-string regular expression on one character, so
                        // it is true only for an upper-case T.
                        if (tag.substring(0, 1).matches("T")) {
                            tag = tag.substring(1);
                        }
                        length = lineArray[1];
                        value = lineArray[2];
                        if (value.substring(0, 1).matches("a|h")) {
                            if (value.substring(0, 1).matches("a")) {
                                value = CoreUtil.convertAsciiToHex(value.substring(1));
                            } else {
                                value = value.substring(1);
                            }
                        }
                        terminal.log("Tag = " + tag + " Length " + length, LogLevel.LEVEL_INFO);
                        // Only these three tags are stored; every other tag is just logged, and a
                        // repeated tag overwrites the earlier value in the map.
                        if (tag.equals("5F24")) {
                            extraTags.put(tag, value);
                        } else if (tag.equals("5F20")) {
                            extraTags.put(tag, value);
                        } else if (tag.equals("9F07")) {
                            extraTags.put(tag, value);
                        }

                        if (tag.equals("D101D") || tag.equals("D101C") || tag.equals("D101B")) {
                            terminal.log("Contactless transaction enabled " + tag, LogLevel.LEVEL_INFO);
                            isContactless[0] = true;
                        }
                    } else {
                        return;
                    }
                }
            // Any non-zero status ends here, and the message goes to standard output rather than
            // the terminal log.
            default:
                System.out.println("EMV Track 2 Data (33.02) :: ERROR");
                break;
        }
    }

    /**
     * Builds the authorisation TLV string from the 33.03 request tags by appending to the
     * tlvString passed in. It returns that string, or returns null after aborting the transaction
     * when encrypted track data cannot be parsed. coreSale and refund are alternatives: whenever
     * coreSale is null the refund is updated instead, so one of them must be non-null, and a
     * non-null coreSale must be a CoreSaleEmv when KSN data arrives. doEmvSignature[0] is set when
     * the verification result or tag D1002 calls for a signature, and is cleared only by the No
     * CVM result.
     */
    public String parseEmvTagsAuthRequest(boolean[] doEmvSignature, String tlvString, CoreSale coreSale, CoreUnreferencedRefund refund) {
        String status = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_STATUS);
        terminal.log("EMV Authorization Request (33.03) :: Status = " + status, LogLevel.LEVEL_INFO);
        switch (Integer.parseInt(status)) {
            case 0:
                terminal.log("EMV Authorization Request (33.03) :: Successful", LogLevel.LEVEL_INFO);
                String tag = "";
                String length = "";
                String value = "";
                // Raw PIN block from tag 99. Its last 20 characters are the PIN KSN and the rest
                // is the PIN data, so only strings longer than 20 are split.
                String asciiPinData = "";
                // Set when 9F34 reports online enciphered PIN before tag 99 has arrived, so that
                // the later 99 entry emits the PIN data itself.
                boolean wasTag99CalledAfter9F34 = false;
                // Read once per call; it decides whether FF21 or FF1F carries the encrypted track
                // data.
                IngenicoHelper.IngenicoEncryptionType encryptionType = ingenicoHelper.GetEncryptionType();
                // Records that 9F06 has been seen, so a later 84 is not also emitted as 9F06.
                // Order matters: an 84 that arrives first is copied to 9F06 regardless, and 9F06
                // is then appended again when it comes.
                boolean tag9F06 = false;
                // Records that 9F34 was present, which turns off the end-of-list PIN emission and
                // the D1002 signature rule.
                boolean tag9F34 = false;
                // Holds the 84 value only when 84 came before 9F06; the 9F53 branch compares it
                // with two AIDs.
                String tag84 = "";
                String aidStr = "";
                // Label from tag 50, held back so it is appended once at the end, after every
                // other tag.
                String appLabel = "";

                // Entries are pulled one at a time. Every branch either appends and loops, skips
                // with continue, or returns, so the only exits are the end-of-list return and the
                // two aborts.
                while (true) {
                    String tagData = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_EMV_TAG);
                    Integer tagDataLength = tagData.length();
                    // An empty entry marks the end of the list: the held label goes out first,
                    // then the PIN data if no 9F34 was seen, and the accumulated string is
                    // returned.
                    if (tagDataLength <= 0) {
                        if (!appLabel.isEmpty()) {
                            tlvString = ingenicoHelper.appendTLV(tlvString, "50", appLabel.length() / 2, appLabel);
                        }
                        // Without 9F34 the PIN block cannot have been emitted earlier, so it is
                        // split here. For a 36-character block, 16 characters go out as tag 99
                        // with length 8 and the last 20 as C1 with length 10. Every appendTLV call
                        // in this method passes the character count halved as the length, as the
                        // values are hex.
                        if((tag9F34 == false && wasTag99CalledAfter9F34 == false) && asciiPinData.length() > 20) {
                            String pinKsn = asciiPinData.substring(asciiPinData.length() - 20, asciiPinData.length());
                            String tag99 = asciiPinData.substring(0, asciiPinData.length() - 20);
                            tlvString = ingenicoHelper.appendTLV(tlvString, "99", tag99.length() / 2, tag99);
                            tlvString = ingenicoHelper.appendTLV(tlvString, "C1", pinKsn.length() / 2, pinKsn);
                        }
                        return tlvString;
                    }
                    terminal.log("tagData length = " + tagDataLength, LogLevel.LEVEL_INFO);

                    String[] lineArray = tagData.split(":");
                    tag = lineArray[0];
                    if (tag.substring(0, 1).matches("T")) {
                        tag = tag.substring(1);
                    }
                    length = lineArray[1];
                    value = lineArray[2];
                    // Same prefix decoding as the 33.02 parser: a means ASCII to be converted to
                    // hex, h means hex to be kept after the prefix is dropped.
                    if (value.substring(0, 1).matches("a|h")) {
                        if (value.substring(0, 1).matches("a")) {
                            value = CoreUtil.convertAsciiToHex(value.substring(1));
                        } else {
                            value = value.substring(1);
                        }
                    }

                    terminal.log("Tag = " + tag + " Length " + length, LogLevel.LEVEL_INFO);

                    // The tag must have at least two characters; this character feeds the skip
                    // rule at the bottom of the tag chain.
                    char secondCharacter = tag.charAt(1);

                    // FF1F and DFF1F carry encrypted card data handled in the final else branch.
                    // FF21 and DFF21 are parsed here only under DUKPT; under any other encryption
                    // type they fall through and are appended unchanged.
                    if (!tag.equals("FF1F") && !tag.equals("DFF1F")) {
                        if (tag.equals("FF21") || tag.equals("DFF21")) {
                            //DUKPT encrypted track data
                            if (encryptionType == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
                                HashMap<String, String> parsedData = new HashMap<>();
                                // Under DUKPT the entry must have at least six colon-separated
                                // fields, with the KSN in the value field and the encrypted track
                                // 2 in the sixth. Too few fields throws, which becomes a null map
                                // and then an abort.
                                try {
                                    AdminLogger.getInstance().log("IngenicoDataParser:   Parsed DUKPT MSD Data", LogLevel.LEVEL_INFO);
                                    parsedData.put("KSN", CoreUtil.fromHexString(value));
                                    parsedData.put("track2", lineArray[5]);
                                } catch (Exception e) {
                                    AdminLogger.getInstance().log("IngenicoDataParser:   DUKPT Data null", LogLevel.LEVEL_ERROR);
                                    parsedData = null;
                                }

                                if (parsedData != null && parsedData.containsKey("KSN")) {
                                    String encryptedTrack2 = parsedData.get("track2");
                                    tlvString = ingenicoHelper.appendTLV(tlvString, "57", encryptedTrack2.length() / 2, encryptedTrack2);
                                    // The KSN string must have at least 20 characters; only the
                                    // first 20 are kept, upper-cased, and stored on the sale or
                                    // refund along with the device serial number.
                                    String ksn = parsedData.get("KSN").substring(0, 20).toUpperCase();
                                    if (coreSale != null) {
                                        coreSale.setSerial(ingenicoHelper.getSerialNumber());
                                        ((CoreSaleEmv)coreSale).setKsn(ksn);
                                    } else {
                                        refund.setSerial(ingenicoHelper.getSerialNumber());
                                        refund.setKsn(ksn);
                                    }
                                    // Both the track as 57 and the KSN as C0 are appended, and
                                    // continue skips the generic append so FF21 itself is not
                                    // emitted.
                                    tlvString = ingenicoHelper.appendTLV(tlvString, "C0", ksn.length() / 2, ksn);
                                    continue;
                                } else {
                                    // A failure reports TRANSACTION_ABORTED, cancels through
                                    // Ingenico and returns null, so the caller must treat null as
                                    // an aborted authorisation.
                                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                                    ingenico.cancelTransaction();
                                    return null;
                                }
                            }
                        } else {
                            // Card entry mode, read through CoreUtil.fromHexString: C marks an
                            // inserted chip and D a tap. Any other value leaves the input method
                            // unchanged, and the tag itself is never appended.
                            if (tag.equals("9001") || tag.equals("D9001")) {
                                String cardEntryMode = CoreUtil.fromHexString(value);
                                if (cardEntryMode.equals("C")) {
                                    if (coreSale != null) {
                                        coreSale.setTransactionInputMethod(CoreTransactionInputMethod.INSERT);
                                    } else {
                                        refund.setTransactionInputMethod(CoreTransactionInputMethod.INSERT);
                                    }
                                } else if (cardEntryMode.equals("D")) {
                                    if (coreSale != null) {
                                        coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                    } else {
                                        refund.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                    }
                                }
                                continue;
                            } else {
                                // 9F06 is recorded and also appended at the bottom; in offline
                                // mode the sale's card type is derived from this AID by
                                // CoreUtil.cardTypeBasedOnAid.
                                if (tag.equals("9F06")) {
                                    tag9F06 = true;
                                    if (((CoreTerminal) terminal).getOfflineMode() && coreSale != null) {
                                        coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                                    }
                                    aidStr = value;
                                } else {
                                    // Tag 99 is never appended as it stands. It is emitted as 99
                                    // and C1 here only when 9F34 already asked for it, and
                                    // otherwise either by the 9F34 branch or at the end of the
                                    // list.
                                    if (tag.equals("99")) {
                                        asciiPinData = CoreUtil.fromHexString(value);
                                        if(wasTag99CalledAfter9F34 && asciiPinData.length() > 20) {
                                            String pinKsn = asciiPinData.substring(asciiPinData.length() - 20, asciiPinData.length());
                                            String tag99 = asciiPinData.substring(0, asciiPinData.length() - 20);
                                            tlvString = ingenicoHelper.appendTLV(tlvString, "99", tag99.length() / 2, tag99);
                                            tlvString = ingenicoHelper.appendTLV(tlvString, "C1", pinKsn.length() / 2, pinKsn);
                                        }
                                        continue;
                                    } else if (tag.equals("9F1A")) {
                                        // The 9F1A value is appended under 9F42 here and, as no
                                        // continue follows, again under 9F1A at the bottom.
                                        tlvString = ingenicoHelper.appendTLV(tlvString, "9F42", value.length() / 2, value);
                                    } else if (tag.equals("84")) {
                                        // When no 9F06 has come yet, the 84 value is appended as
                                        // 9F06 here, then again under 84 at the bottom, and is
                                        // remembered for the 9F53 check.
                                        if (!tag9F06) {
                                            tlvString = ingenicoHelper.appendTLV(tlvString, "9F06", value.length() / 2, value);
                                            tag84 = value;
                                            if (((CoreTerminal) terminal).getOfflineMode() && coreSale != null) {
                                                coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(value));
                                            }
                                        }
                                    } else if (tag.equals("9F39")) {
                                        // Values 07 and 91 mark a tapped card; the tag is still
                                        // appended at the bottom.
                                        if (value.equals("07") || value.equals("91")) {
                                            if (coreSale != null) {
                                                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                            } else {
                                                refund.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                                            }
                                        }
                                    } else if (tag.equals("9F35")) {
                                        // A value of 25 marks the sale or refund as made on an
                                        // unattended terminal; the tag is still appended.
                                        if (value.equals("25")) {
                                            if (coreSale != null) {
                                                coreSale.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
                                            } else {
                                                refund.setTerminalCategory(TerminalCategory.UNATTENDED_TERMINAL);
                                            }
                                        }
                                    } else if (tag.equals("9F34")) {
                                        // The verification method is the first byte's lower six
                                        // bits. For example, 0x42 gives 01000010, and dropping the
                                        // first two characters leaves 000010, online enciphered
                                        // PIN; 0x1E and 0x5E both give 011110, signature.
                                        tag9F34 = true;
                                        byte[] bytes = CoreUtil.hexStringToByteArray(value);
                                        // The %8s format pads with spaces that are then turned
                                        // into zeros, so the string always has eight digits and
                                        // the cut below removes exactly the top two bits.
                                        String curr = String.format("%8s", Integer.toBinaryString(bytes[0] & 0xFF)).replace(' ', '0');
                                        curr = curr.substring(2, curr.length());

                                        switch (curr) {
                                            case "000000": {
                                                //000000   0
                                                terminal.log("  " + curr + " - Fail CVM Processing", LogLevel.LEVEL_INFO);
                                                break;
                                            }
                                            case "000001": {
                                                //000001   1
                                                terminal.log("  " + curr + " - Plaintext PIN verification performed by ICC", LogLevel.LEVEL_INFO);
                                                break;
                                            }
                                            case "000010": {
                                                //000010   2
                                                terminal.log("  " + curr + " - Enciphered PIN verified online", LogLevel.LEVEL_INFO);
                                                // If tag 99 came earlier, the PIN block is emitted
                                                // now. Otherwise the flag makes the later 99 entry
                                                // emit it, since the end-of-list emission is off
                                                // once 9F34 has been seen.
                                                if(asciiPinData.length() > 20) {
                                                    String pinKsn = asciiPinData.substring(asciiPinData.length() - 20, asciiPinData.length());
                                                    String tag99 = asciiPinData.substring(0, asciiPinData.length() - 20);
                                                    tlvString = ingenicoHelper.appendTLV(tlvString, "99", tag99.length() / 2, tag99);
                                                    tlvString = ingenicoHelper.appendTLV(tlvString, "C1", pinKsn.length() / 2, pinKsn);
                                                } else {
                                                    wasTag99CalledAfter9F34 = true;
                                                }
                                                break;
                                            }
                                            case "000011": {
                                                //000011   3
                                                terminal.log("  " + curr + " - Plaintext PIN verification performed by ICC and signature", LogLevel.LEVEL_INFO);
                                                doEmvSignature[0] = true;
                                                break;
                                            }
                                            case "000100": {
                                                //000100   4
                                                terminal.log("  " + curr + " - Enciphered PIN verification performed by ICC", LogLevel.LEVEL_INFO);
                                                break;
                                            }
                                            case "000101": {
                                                //000101   5
                                                terminal.log("  " + curr + " - Enciphered PIN verification performed by ICC and signature", LogLevel.LEVEL_INFO);
                                                doEmvSignature[0] = true;
                                                break;
                                            }
                                            case "011110": {
                                                //011110   30
                                                terminal.log("  " + curr + " - Signature", LogLevel.LEVEL_INFO);
                                                doEmvSignature[0] = true;
                                                break;
                                            }
                                            case "011111": {
                                                //011111   31
                                                terminal.log("  " + curr + " - No CVM", LogLevel.LEVEL_INFO);
                                                // No CVM clears the signature flag explicitly, even
                                                // if an earlier D1002 entry had set it.
                                                doEmvSignature[0] = false;
                                                break;
                                            }
                                            default:
                                                terminal.log("  " + curr + " - Reserved", LogLevel.LEVEL_INFO);
                                        }
                                    } else if (tag.equals("D1002")) {
                                        // A D1002 value whose first character is 1 requests a
                                        // signature, but only while no 9F34 has been seen, since
                                        // 9F34's result decides once it arrives. The tag is never
                                        // appended.
                                        String e = CoreUtil.fromHexString(value);
                                        char c = e.charAt(0);
                                        terminal.log("IngenicoDataParser:   D1002 Tag Value: " + c, LogLevel.LEVEL_INFO);
                                        if (c == '1' && tag9F34 == false) {
                                            doEmvSignature[0] = true;
                                        }
                                        continue;
                                    } else if (tag.equals("9F53")) {
                                        // tag84 is filled only when 84 arrives before 9F06, so the
                                        // exclusion below applies only in that order; otherwise
                                        // 9F53 is appended at the bottom.
                                        terminal.log("IngenicoDataParser:   9F53 Tag Value: " + value, LogLevel.LEVEL_INFO);
                                        //Skip 9F53 for Discover AIDs
                                        if (tag84.equals("A0000001523010") || tag84.equals("A0000001524010")) {
                                            terminal.log("IngenicoDataParser:   ***************************** Not Adding for Discover *********************************** " + tag, LogLevel.LEVEL_INFO);
                                            continue;
                                        }
                                    } else if (tag.equals("50")) {
                                        // The label is held and appended at the end of the list
                                        // instead of here.
                                        appLabel = value;
                                        continue;
                                    } else {
                                        // Any remaining tag is dropped when its second character
                                        // is 0 or it starts with D, and 57, 9F1E and FF1D are
                                        // dropped by name. For example, 9F02 passes because its
                                        // second character is F, while D1005 is dropped.
                                        if (secondCharacter == '0' || tag.charAt(0) == 'D' || tag.equals("57") || tag.equals("9F1E") || tag.equals("FF1D")) {
                                            terminal.log("IngenicoDataParser:   ***************************** Not Adding *********************************** " + tag, LogLevel.LEVEL_INFO);
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Under DUKPT these entries are ignored, since the track comes from FF21.
                        // Otherwise the value is passed through CoreUtil.fromHexString and then to
                        // parseOnGuardData with an empty card source, so a cardholder name field
                        // is expected.
                        if (encryptionType == IngenicoHelper.IngenicoEncryptionType.DUKPT) {
                            continue;
                        }
                        HashMap<String, String> parsedData = parseOnGuardData(CoreUtil.fromHexString(value), "");
                        // An unencrypted record has no KSN key, so it aborts the transaction just
                        // like a parse failure.
                        if (parsedData != null && parsedData.containsKey("KSN")) {
                            // Here the track goes through convertAsciiToHex before it is appended,
                            // while the DUKPT branch uses its field as is.
                            String encryptedTrack2 = CoreUtil.convertAsciiToHex(parsedData.get("track2"));
                            tlvString = ingenicoHelper.appendTLV(tlvString, "57", encryptedTrack2.length() / 2, encryptedTrack2);
                            String ksn = parsedData.get("KSN").substring(0, 20).toUpperCase();
                            if (coreSale != null) {
                                coreSale.setSerial(ingenicoHelper.getSerialNumber());
                                // firstSix must start with a digit; Integer.parseInt throws on
                                // anything else, and nothing here catches it.
                                coreSale.setFirstDigitOfPan(Integer.parseInt(parsedData.get("firstSix").charAt(0) + ""));
                                ((CoreSaleEmv)coreSale).setKsn(ksn);
                            } else {
                                refund.setSerial(ingenicoHelper.getSerialNumber());
                                refund.setFirstDigitOfPan(Integer.parseInt(parsedData.get("firstSix").charAt(0) + ""));
                                refund.setKsn(ksn);
                            }

                            tlvString = ingenicoHelper.appendTLV(tlvString, "C0", ksn.length() / 2, ksn);
                            continue;
                        } else {
                            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                            ingenico.cancelTransaction();
                            return null;
                        }
                    }
                    // Spaces are removed before the length is halved, and empty values are
                    // skipped, so a zero-length tag is never appended.
                    value = value.replaceAll(" ", "");
                    if (!value.isEmpty()) {
                        tlvString = ingenicoHelper.appendTLV(tlvString, tag, value.length() / 2, value);
                        terminal.log("  tlvString length: " + tlvString.length(), LogLevel.LEVEL_INFO);
                    }
                }
            // Reached only for a non-zero status, and the incoming tlvString is returned
            // unchanged.
            default:
                terminal.log("EMV Authorization Request (33.03) :: ERROR", LogLevel.LEVEL_INFO);
                break;
        }
        return tlvString;
    }

    /**
     * Acts on the 33.05 confirmation. D1003 carries the terminal's decision in its first character
     * and D1010 the reason for a fallback; every other tag is only logged. Results reach the
     * caller through TerminalConnector events, the Ingenico reversal and card-removal calls, and
     * the cardRemoved and isFallback arrays. saleResponse is checked before refundResponse, so a
     * sale response wins when both are given.
     */
    public void parseEmvTagsAuthConfirmation(CoreSaleResponse saleResponse, Ingenico.TransactionFlow transactionFlow,  boolean[] cardRemoved,  boolean[] isFallback, CoreSale coreSale, CoreRefundResponse refundResponse) {
        String status = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS);
        terminal.log("EMV Authorization Confirmation (33.05) :: Status = " + status, LogLevel.LEVEL_INFO);
        // An empty status means there is no confirmation data, and the method returns before
        // Integer.parseInt, which would throw on it.
        if (status.equals("")) {
            return;
        }

        String tag = "";
        String length = "";
        String value = "";
        // Set by an E decision that did not lead to a reversal, and read only when a later D1010
        // entry is handled, so the error is sent only when D1003 precedes D1010.
        boolean transactionError = false;

        switch (Integer.parseInt(status)) {
            case 0:
                terminal.log("EMV Authorization Confirmation (33.05) :: Successful", LogLevel.LEVEL_INFO);
                while (true) {
                    String tagData = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_EMV_TAG);
                    Integer tagDataLength = tagData.length();
                    if (tagDataLength > 0) {
                        String[] lineArray = tagData.split(":");
                        tag = lineArray[0];
                        if (tag.substring(0, 1).matches("T")) {
                            tag = tag.substring(1);
                        }
                        length = lineArray[1];
                        value = lineArray[2];
                        // Unlike the other two parsers, an a prefix is only stripped here, not
                        // converted to hex, so D1003 and D1010 are read as text.
                        if (value.substring(0, 1).matches("a|h")) {
                            value = value.substring(1);
                        }

                        terminal.log("Tag = " + tag + " Length " + length, LogLevel.LEVEL_INFO);

                        if (tag.equals("D1003")) {
                            char c = value.charAt(0);
                            if (c == 'A') {
                                // Approved
                                terminal.log("IngenicoDataParser:   " + c + " - Approved", LogLevel.LEVEL_INFO);
                                if (saleResponse != null) {
                                    terminal.sendTransactionFinished(saleResponse);
                                } else if(refundResponse != null) {
                                    terminal.sendRefundTransactionFinished(refundResponse);
                                }

                                // Approved, completed and declined outcomes reset the device with
                                // the same arguments; the E reversal path passes 2500 instead of
                                // 200 as the last one.
                                ingenicoHelper.resetDevice(true, true, 200);
                            } else if (c == 'D') {
                                // A decline is finished here for the standard flow, for a sale
                                // with no serial set, or for a tapped EMV sale. In every other
                                // case only the quick chip card-removal wait may run, and nothing
                                // is sent from this method.
                                if (transactionFlow == Ingenico.TransactionFlow.STANDARD ||
                                        (coreSale != null && coreSale.getSerial() == null)
                                        || (coreSale != null && coreSale instanceof CoreSaleEmv && coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP))) {

                                    terminal.log("IngenicoDataParser:   " + c + " - Declined", LogLevel.LEVEL_INFO);
                                    // A sale response with code A in live mode triggers doReversal
                                    // instead of a finished event. Without any response object,
                                    // DECLINED is sent as a device error.
                                    if (saleResponse != null && saleResponse.getCode().equals("A") && terminal.getMode().equals(CoreMode.LIVE)) {
                                        ingenico.doReversal();
                                    } else if(saleResponse != null){
                                        terminal.sendTransactionFinished(saleResponse);
                                    } else if (refundResponse != null){
                                        terminal.sendRefundTransactionFinished(refundResponse);
                                    }else {
                                        terminal.sendDeviceError(CoreDeviceError.DECLINED);
                                    }

                                    // A quick chip sale with no serial also shows a prompt to
                                    // remove the card before the reset.
                                    if (transactionFlow == Ingenico.TransactionFlow.QUICK_CHIP && coreSale != null && coreSale.getSerial() == null) {
                                        ingenicoHelper.showMessageForm("CARD NOT SUPPORTED REMOVE CARD");
                                    }

                                    ingenicoHelper.resetDevice(true, true, 200);
                                } else {
                                    if (transactionFlow == Ingenico.TransactionFlow.QUICK_CHIP && coreSale != null) {
                                        if (coreSale instanceof CoreSaleEmv) {
                                            if (((CoreSaleEmv) coreSale).getTlvString() != null) {
                                                    // Runs only for an EMV sale that already holds a TLV
                                                    // string.
                                                    ingenico.waitForCardHolderToRemoveCardAfterQuickChip();
                                            }
                                        }
                                    }
                                }
                            } else if (c == 'C') {
                                //Completed (refund)
                                terminal.log("IngenicoDataParser:   " + c + " - Completed(refund)", LogLevel.LEVEL_INFO);
                                if (saleResponse != null) {
                                    terminal.sendTransactionFinished(saleResponse);
                                } else if (refundResponse != null) {
                                    terminal.sendRefundTransactionFinished(refundResponse);
                                }

                                ingenicoHelper.resetDevice(true, true, 200);
                            } else if (c == 'E') {
                                //Reverse an approved sale if the card was removed
                                if (saleResponse != null && saleResponse.getCode().equals("A") && cardRemoved[0]) {
                                    // An approved sale whose card was removed is reversed and
                                    // cardRemoved is cleared; any other E only sets
                                    // transactionError for a later D1010 entry.
                                    ingenico.doReversal();
                                    cardRemoved[0] = false;
                                    ingenicoHelper.resetDevice(true, true, 2500);
                                } else {
                                    transactionError = true;
                                }

                                terminal.log("IngenicoDataParser:   " + c + " Error - Chip card cannot be read", LogLevel.LEVEL_ERROR);
                            }
                        } else if (tag.equals("D1010")) {
                            // The allowMsrFallback feature is unboxed to boolean, so the settings
                            // map must hold it. When it is allowed, only values containing CDIV or
                            // CNSUP start MSR fallback; when it is not, UNSUPPORTED_CARD_TYPE is
                            // sent for any D1010 value.
                            boolean allowMsrFallback = ((boolean) terminal.getSettings().getFeatures().get("allowMsrFallback"));
                            if (allowMsrFallback) {
                                if (value.contains("CDIV") || value.contains("CNSUP")) {
                                    terminal.log("IngenicoDataParser:  Fallback to MSR " + value, LogLevel.LEVEL_INFO);
                                    terminal.sendUserMessages(CoreMessage.FALLBACK);

                                    // isFallback is set before the restart so that the
                                    // transactionError check below does not also send
                                    // TRANSACTION_ERROR.
                                    isFallback[0] = true;
                                    ingenico.restartTransactionAfterCardRemoved();
                                }
                            } else {
                                terminal.sendDeviceError(CoreDeviceError.UNSUPPORTED_CARD_TYPE);
                            }

                            if (transactionError && !isFallback[0]) {
                                terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
                                ingenicoHelper.resetDevice(false, false, 0);
                            }
                        }
                    } else {
                        return;
                    }
                }
            // A non-zero status only logs; case 0 never reaches here, because its loop leaves only
            // by returning.
            default:
                terminal.log("EMV Authorization Confirmation (33.05) :: ERROR", LogLevel.LEVEL_INFO);
                break;
        }
    }

    /**
     * Splits colon-separated DUKPT card data, taking the KSN from the first field and the
     * encrypted track 2 from the fourth; for example, k:x:y:t gives KSN k and track2 t. Data
     * without a colon is returned whole as track2Plain. Null data gives null, and so do fewer than
     * four fields, through the caught index exception.
     */
    public HashMap<String, String> parseDUKPTData(String cardData) {
        try {
            HashMap<String, String> allData = new HashMap<String, String>();
            AdminLogger.getInstance().log("IngenicoDataParser:   **********************************************", LogLevel.LEVEL_INFO);
            AdminLogger.getInstance().log("IngenicoDataParser:   Parsed DUKPT MSD Data", LogLevel.LEVEL_INFO);
            AdminLogger.getInstance().log("IngenicoDataParser:   **********************************************", LogLevel.LEVEL_INFO);
            if (cardData != null) {
                if (cardData.contains(":")) {
                    String[] dataList = cardData.split(":");
                    allData.put("KSN", dataList[0]);
                    allData.put("track2", dataList[3]);

                } else {
                    allData.put("track2Plain", cardData);
                }
            } else {
                terminal.log("IngenicoDataParser:   DUKPT data null ", LogLevel.LEVEL_ERROR);
                return null;
            }

            return allData;
        } catch (Exception ex) {
            terminal.log("IngenicoDataParser:   Exception occurred while parsing data " + ex.getMessage(), LogLevel.LEVEL_ERROR);
            return null;
        }
    }

    /**
     * Decodes a fixed-width card record by moving the index cursor through it field by field, and
     * returns the fields that callers need. A record with no = or whose first = sits at position
     * 20 or earlier is not parsed and comes back whole as track2Plain, and an empty string gives
     * an empty map. A field that runs past the end, a length that is not a number, or null input
     * makes the catch return null. Card source T or H drops the name field and, for clear data,
     * reads one length-prefixed field instead of two tracks.
     */
    public HashMap<String, String> parseOnGuardData(String cardData, String cardSource) {
        int index = 0;
        try {
            HashMap<String, String> allData = new HashMap<String, String>();
            AdminLogger.getInstance().log("IngenicoDataParser:   **********************************************", LogLevel.LEVEL_INFO);
            AdminLogger.getInstance().log("IngenicoDataParser:   Parsed OnGuard MSD Data", LogLevel.LEVEL_INFO);
            AdminLogger.getInstance().log("IngenicoDataParser:   **********************************************", LogLevel.LEVEL_INFO);
            // The header below takes 21 characters: six leading PAN digits, a four-character BIN
            // extension, a two-character PAN length, a separator, four for expiry, three for the
            // service code and another separator. That leaves index at 21.
            if (cardData.indexOf("=") > 20) {

                //Header
                String FirstSix = cardData.substring(index, index + 6);
                AdminLogger.getInstance().log("IngenicoDataParser:   First 6 digits: " + FirstSix, LogLevel.LEVEL_INFO);
                index += 6;
                String BINExtension = cardData.substring(index, index + 4);
                index += 4;
                String PANLength = cardData.substring(index, index + 2);
                index += 2;
                String SeparatorChar = cardData.substring(index, index + 1);
                index += 1;
                String Expiry = cardData.substring(index, index + 4);
                index += 4;
                String ServiceCode = cardData.substring(index, index + 3);
                index += 3;
                SeparatorChar = cardData.substring(index, index + 1);
                index += 1;

                if (cardSource.equals("T") || cardSource.equals("H")) {
                    //No cardholder name for this card source
                } else {
                    // The name is a two-digit length followed by that many characters; a length of
                    // 05 takes the next five characters and moves the index on by seven.
                    int NameLength = Integer.parseInt(cardData.substring(index, index + 2));
                    index += 2;
                    String Name = cardData.substring(index, (index + NameLength));
                    allData.put("name", Name);
                    index += (NameLength);
                }

                //Security
                String EncryptedFlag = cardData.substring(index, index + 1);
                // The one-character flag chooses the layout of the rest: 1 for encrypted fields, 0
                // for clear ones. Any other value leaves only the name in the map, if one was
                // read.
                index += 1;

                if (EncryptedFlag.equals("1")) {
                    terminal.log("IngenicoDataParser:    card data encrypted", LogLevel.LEVEL_INFO);
                    String PadCharacterFlag = cardData.substring(index, index + 1);
                    index += 1;
                    // The KSN field is 24 characters including a four-digit extension, as the log
                    // line states; parseEmvTagsAuthRequest keeps only its first 20.
                    String KSN = cardData.substring(index, index + 24);
                    AdminLogger.getInstance().log("IngenicoDataParser:   KSN + 4-digit Extension: " + KSN, LogLevel.LEVEL_INFO);
                    index += 24;
                    // Each of the three encrypted blocks is a two-digit decimal length followed by
                    // that many characters. The AES PAN block is read only to move the index past
                    // it.
                    int ICEncDataLength = Integer.parseInt(cardData.substring(index, index + 2));
                    AdminLogger.getInstance().log("IngenicoDataParser:   IC Encrypted Data Length: " + ICEncDataLength, LogLevel.LEVEL_INFO);
                    index += 2;
                    String ICEncData = cardData.substring(index, index + ICEncDataLength);
                    AdminLogger.getInstance().log("IngenicoDataParser:   IC Encrypted Data (Encrypted Track 2): " + ICEncData, LogLevel.LEVEL_INFO);
                    index += (ICEncDataLength);
                    int AESPANLength = Integer.parseInt(cardData.substring(index, index + 2));
                    index += 2;
                    String AESPAN = cardData.substring(index, index + AESPANLength);
                    index += (AESPANLength);
                    int LSEncDataLength = Integer.parseInt(cardData.substring(index, index + 2));
                    index += 2;
                    String LSEncData = cardData.substring(index, index + LSEncDataLength);
                    index += LSEncDataLength;
                    SeparatorChar = cardData.substring(index, index + 1);
                    index += 1;

                    // Only the encrypted layout puts KSN in the map, and that key is what
                    // parseEmvTagsAuthRequest tests to decide whether usable encrypted data came
                    // back.
                    allData.put("firstSix", FirstSix);
                    allData.put("KSN", KSN);
                    allData.put("track2", ICEncData);
                    allData.put("serviceCode", ServiceCode);
                    allData.put("expiryDate", Expiry);
                    allData.put("encData", LSEncData);
                    allData.put("panLength", PANLength);

                } else if (EncryptedFlag.equals("0")) {
                    terminal.log("IngenicoDataParser:    card data not encrypted", LogLevel.LEVEL_INFO);
                    // For card source T or H the clear record holds a single length-prefixed
                    // field, which is skipped. Otherwise track 1 is skipped and track 2 is kept as
                    // track2Plain, but only when its length is above zero.
                    if (cardSource.equals("T") || cardSource.equals("H")) {
                        int cardDataLength = Integer.parseInt(cardData.substring(index, index + 2));
                        index += 2;
                        String cvv = cardData.substring(index, index + cardDataLength);
                        index += cardDataLength;
                    } else {
                        //Track 1
                        int Track1Length = Integer.parseInt(cardData.substring(index, index + 2));
                        index += 2;
                        if (Track1Length > 0) {
                            String AccountNumber = cardData.substring(index, index + Track1Length);
                            index += (Track1Length);
                        }

                        //Track2
                        int Track2Length = Integer.parseInt(cardData.substring(index, index + 2));
                        index += 2;
                        if (Track2Length > 0) {
                            String Track2 = cardData.substring(index, index + Track2Length);
                            index += (Track2Length);
                            allData.put("track2Plain", Track2);
                        }
                    }
                    // The trailing separator must be present, or this substring throws and the
                    // method returns null.
                    SeparatorChar = cardData.substring(index, index + 1);
                    index += 1;
                    allData.put("firstSix", FirstSix);
                    allData.put("serviceCode", ServiceCode);
                    allData.put("expiryDate", Expiry);
                    allData.put("panLength", PANLength);
                }
            } else {
                // Reached for an empty string, or for one with no = beyond position 20; a
                // non-empty string is kept whole as clear track 2.
                if (cardData == null || cardData.isEmpty()) {
                    AdminLogger.getInstance().log("IngenicoDataParser:   Card Data: Empty", LogLevel.LEVEL_INFO);
                } else {
                    AdminLogger.getInstance().log("IngenicoDataParser:   Card Data whitelisted using secbin", LogLevel.LEVEL_INFO);
                    allData.put("track2Plain", cardData);
                }
            }
            return allData;
        } catch (Exception ex) {
            // Any parse failure is logged and returns null rather than a partially filled map.
            AdminLogger.getInstance().log("IngenicoDataParser:   Exception occurred" + ex.toString(), LogLevel.LEVEL_ERROR);
            return null;
        }

    }
}
