/*
 * Turns raw data from an IDTech card reader into tag maps and then into one TLV string and flags
 * for a sale. `Common.processTLV` walks BER-style TLV bytes into three maps, split by flag bits in
 * each length byte. `groupTags` collects tags from either an EMV transaction or an MSR swipe,
 * unpacks nested containers and uppercases everything. It returns a map keyed "encrypted",
 * "unencrypted" and "masked" that `iterateEmvTlv` then reads. `iterateEmvTlv` renames key tags,
 * fills in defaults for missing ones, pushes values into the `CoreSale` and reports expiry,
 * support and signature needs. `setData` must run before `iterateEmvTlv`, since that method reads
 * the device fields it stores.
 */
package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.LogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instances hold the terminal used for logging plus device state set later by `setData`; the
 * nested `Common` class and the static helpers keep no state.
 */
class IdtechDataParser {

  private static String LOG = "IdtechDataParser";

  private TerminalConnector terminal;
  /**
   * Compared against 21 and passed to `IdtechHelper.isVP3300` in `iterateEmvTlv` to decide when
   * tag 57 becomes C2 and how the signature flag is worked out.
   */
  private int primaryDevice;
  /**
   * Used only for the expiry check on tag 5F24; if it is still null when that tag arrives,
   * `iterateEmvTlv` throws `NullPointerException`.
   */
  private IdtechHelper idtechHelper;
  /**
   * Appended as tag DF78 in ASCII hex and copied to the sale; null or empty gives the value "0000"
   * instead.
   */
  private String deviceSerialNumber;
  /**
   * Appended as tag DF79 in ASCII hex; null or empty gives "0000".
   */
  private String deviceKernelVersion;

  /**
   * Until `setData` is called, the device number is 0 and the helper, serial and kernel version
   * are null.
   */
  IdtechDataParser(TerminalConnector terminal) {
    this.terminal = terminal;
  }

  /**
   * Call this before `iterateEmvTlv`; the values are only read there, so calling it again between
   * transactions changes what the next call appends.
   */
  void setData(int primaryDevice, IdtechHelper idtechHelper, String deviceSerialNumber,
      String deviceKernelVersion) {
    this.primaryDevice = primaryDevice;
    this.idtechHelper = idtechHelper;
    this.deviceSerialNumber = deviceSerialNumber;
    this.deviceKernelVersion = deviceKernelVersion;
  }

  /**
   * Static parsing helpers with no access to instance state, so they can be called on nested
   * values while grouping tags.
   */
  static class Common {
    /**
     * Returns null for null input; otherwise always returns a map with all three keys, each
     * mapping uppercase tag hex to value hex. A repeated tag keeps its last value, because each
     * map uses plain `put`. Parsing stops quietly at the first truncated tag or length, so
     * malformed input yields whatever was read before that point.
     */
    static Map<String, Map<String, String>> processTLV(byte[] tlvData) {
      if (tlvData == null) {
        return null;
      }
      Map<String, String> tags;
      Map<String, String> maskedTags;
      Map<String, String> encryptedTags;
      // Values of tag C2 go here and not into any of the three returned maps.
      ArrayList<byte[]> C2Array = new ArrayList<>();
      Map<String, Map<String, String>> retDictionary;
      tags = new HashMap<>();
      maskedTags = new HashMap<>();
      encryptedTags = new HashMap<>();
      retDictionary = new HashMap<>();

      byte bytes[] = tlvData;
      int vlen = tlvData.length;
      int position = 0;
      ArrayList<Byte> currentTag = new ArrayList<>();
      ArrayList<Byte> combined = new ArrayList<>();
      // Each pass reads one tag and one length; `currentTag` and `combined` are reused between
      // passes and cleared at the bottom.
      while (position < vlen) {
        int L;
        // A first byte whose low five bits are all set starts a multi-byte tag. Further bytes are
        // taken while the last one has its high bit set, input remains, and the last two are not
        // 0xFF followed by a byte that `isAIDTag` accepts. For example, DF EE 12 reads all three
        // bytes, since 0x12 has no high bit, while FF EE stops after two bytes and the next byte
        // is read as the length.
        if ((bytes[position] & 0x1F) == 0x1F) {
          currentTag.add(bytes[position++]);
          do {
            currentTag.add(bytes[position++]);
          } while ((bytes[position - 2] != (byte) 0xFF || !isAIDTag(bytes[position - 1]))
              && position < vlen && (bytes[position - 1] & 0x80) == 0x80);
        } else if (bytes[position] == 0) {
          // Zero bytes between records are padding: they are skipped one by one, and the loop ends
          // if they run to the end of the buffer.
          while (bytes[position] == 0 && position < vlen && ++position < vlen) {
          }
          if (position >= vlen) {
            break;
          }
          continue;
        } else {
          if (position >= vlen) {
            break;
          }
          currentTag.add(bytes[position++]);
        }
        // A tag with no length byte after it ends parsing without recording anything.
        if (position >= vlen) {
          break;
        }
        // The high bits of the length byte flag masked (0xA0) or encrypted (0xC0) values
        byte lenByte = bytes[position];
        // Masked is tested first in the branch below, so a length byte with bits 0xE0 all set
        // counts as masked even though the encrypted bits also match.
        boolean isMasked = (lenByte & 0xA0) == 0xA0;
        boolean isEncrypted = (lenByte & 0xC0) == 0xC0;

        // A length byte without the high bit is the length itself, e.g. 0x05 means five value
        // bytes.
        if ((bytes[position] & 0x80) != 0x80) {
          L = bytes[position++];
        } else {
          // With the high bit set, the low two bits give how many following bytes hold a
          // big-endian length. For example, 0x82 0x01 0x04 yields 1*256+4 = 260, and the position
          // moves past all three bytes. The masked/encrypted flag bits share this byte, so 0xA1
          // 0x10 is a masked value of 16 bytes.
          switch (bytes[position] & 3) {
            case 0x01: {
              if (position + 1 < bytes.length) {
                L = (bytes[position + 1] & 0xFF);
              } else {
                // When the length bytes run past the end, L is 0 but the position still advances,
                // so the overrun check below or the empty-value check later drops the tag.
                L = 0;
              }
              position += 2;
              break;
            }
            case 0x02: {
              if (position + 2 < bytes.length) {
                L = ((bytes[position + 1] & 0xFF) * 256) + (bytes[position + 2] & 0xFF);
              } else {
                L = 0;
              }
              position += 3;
              break;
            }
            case 0x03:
              if (position + 3 < bytes.length) {
                L = ((bytes[position + 1] & 0xFF) * 65536) + ((bytes[position + 2] & 0xFF) * 256)
                    + (bytes[position + 3] & 0xFF);
              } else {
                L = 0;
              }
              position += 4;
              break;
            // Low bits 00 with the high bit set: the whole byte, flags included, is taken as the
            // length, e.g. 0xA0 gives 160.
            default:
              L = (bytes[position] & 0xFF);
              position++;
              break;
          }
        }
        // A length reaching past the buffer ends parsing rather than reading a partial value.
        if (position + L > vlen) {
          break;
        }

        byte[] curTag = new byte[currentTag.size()];
        for (int i = 0; i < currentTag.size(); i++) {
          curTag[i] = currentTag.get(i);
        }
        String currentTagHex = CoreUtil.toHexString(curTag).toUpperCase(Locale.US);
        // Tags whose hex starts with "E" are templates; their value bytes are not consumed, so the
        // loop goes on to read the tags inside them as if they were top-level.
        if (!currentTagHex.startsWith("E")) {
          for (int y = 0; y < L; y++) {
            combined.add(bytes[position]);
            position++;
          }

          byte[] com1 = new byte[combined.size()];
          for (int i = 0; i < combined.size(); i++) {
            com1[i] = combined.get(i);
          }

          if (currentTagHex.length() > 0) {
            if (currentTagHex.equals("C2")) {
              C2Array.add(com1);
            } else if (!currentTagHex.equals("00") && com1.length > 0) {
              // Empty values are never stored, so a zero-length tag is absent from all three maps.
              if (isMasked) {
                maskedTags.put(currentTagHex, CoreUtil.toHexString(com1));
              } else if (isEncrypted) {
                encryptedTags.put(currentTagHex, CoreUtil.toHexString(com1));
              } else {
                tags.put(currentTagHex, CoreUtil.toHexString(com1));
              }
            }
          }
        }
        // Cleared here and not at the top of the loop, because the zero-padding branch `continue`s
        // before any tag byte is added.
        currentTag.clear();
        combined.clear();
      }

        // All three keys are always present, even when empty, which lets callers use `get` without
        // a `containsKey` check.
        retDictionary.put("unencrypted", tags);
        retDictionary.put("masked", maskedTags);
        retDictionary.put("encrypted", encryptedTags);

      return retDictionary;
    }

    /**
     * True for bytes E0 to EA and F0 to FF; `processTLV` uses it to end a multi-byte tag when such
     * a byte follows 0xFF.
     */
    static boolean isAIDTag(byte tag) {
      if (tag == (byte) 0xE0 || tag == (byte) 0xE1 || tag == (byte) 0xE2 || tag == (byte) 0xE3
          || tag == (byte) 0xE4 || tag == (byte) 0xE5 || tag == (byte) 0xE6 || tag == (byte) 0xE7
          || tag == (byte) 0xE8 || tag == (byte) 0xE9 || tag == (byte) 0xEA || tag == (byte) 0xF0
          || tag == (byte) 0xF1 || tag == (byte) 0xF2 || tag == (byte) 0xF3 || tag == (byte) 0xF4
          || tag == (byte) 0xF5 || tag == (byte) 0xF6 || tag == (byte) 0xF7 || tag == (byte) 0xF8
          || tag == (byte) 0xF9 || tag == (byte) 0xFA || tag == (byte) 0xFB || tag == (byte) 0xFC
          || tag == (byte) 0xFD || tag == (byte) 0xFE || tag == (byte) 0xFF) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Reads a hex string laid out in fixed sections and fills the MSR fields of `cardData`. Chars
     * 8–15 hold four length bytes; bytes 1–3 are the clear track lengths. Next come the clear
     * tracks, the padded encrypted tracks, 64-char hashes for each non-empty track, an optional
     * 20-char serial and an optional 20-char KSN. Too short a string throws
     * `StringIndexOutOfBoundsException`, and non-hex length chunks throw `NumberFormatException`.
     * If either happens, the assignments at the end never run.
     */
    public static void parseCardDataFromTagValue(IDTechSDK.Controller.IDTTransactionData cardData, String value) {
      int currentIndex = 8;
      int trackInfoLength = 8;
      int dataToIgnoreLength = 8;
      int trackHashLength = 64;
      int serialLength = 20;
      int KSNLength = 20;
      int maskDataSentStatusLength = 16;
      int encryptedDataSentStatusLength = 18;
      boolean hasSerial = false;
      boolean hasKSN = false;
      // Four two-char chunks; chunk 0 is not used, and chunks 1–3 are the track lengths in bytes,
      // written as hex.
      String[] trackLengthData = splitToChunks(value.substring(currentIndex, currentIndex + trackInfoLength), 2);
      currentIndex += trackInfoLength;
      // Moves past the next 8 chars; two of them are later read at fixed offsets 16 and 18 as
      // status bytes.
      currentIndex += dataToIgnoreLength;
      int track1Len = Integer.parseInt(trackLengthData[1], 16);
      int track2Len = Integer.parseInt(trackLengthData[2], 16);
      int track3Len = Integer.parseInt(trackLengthData[3], 16);
      // Encrypted length is the clear length rounded up to a multiple of 8, e.g. 37 becomes 37 +
      // (8 - 5) = 40, and 0 stays 0. The substrings below take twice these counts because each
      // byte is two hex chars.
      int encryptedTrack1Length = track1Len % 8 == 0 ? track1Len : ((8 - (track1Len % 8)) + track1Len);
      int encryptedTrack2Length = track2Len % 8 == 0 ? track2Len : ((8 - (track2Len % 8)) + track2Len);
      int encryptedTrack3Length = track3Len % 8 == 0 ? track3Len : ((8 - (track3Len % 8)) + track3Len);
      String track1Data = value.substring(currentIndex, currentIndex + (track1Len * 2));
      currentIndex += (track1Len * 2);
      String track2Data = value.substring(currentIndex, currentIndex + (track2Len * 2));
      currentIndex += (track2Len * 2);
      String track3Data = value.substring(currentIndex, currentIndex + (track3Len * 2));
      currentIndex += (track3Len * 2);
      String track1EncryptedData = value.substring(currentIndex, currentIndex + (encryptedTrack1Length * 2));
      currentIndex += (encryptedTrack1Length * 2);
      String track2EncryptedData = value.substring(currentIndex, currentIndex + (encryptedTrack2Length * 2));
      currentIndex += (encryptedTrack2Length * 2);
      String track3EncryptedData = value.substring(currentIndex, currentIndex + (encryptedTrack3Length * 2));
      currentIndex += (encryptedTrack3Length * 2);
      // A hash block is present only for a track with a non-zero length, so the offsets of later
      // sections depend on which tracks exist.
      if (track1Len != 0) {
        String track1Hashed = value.substring(currentIndex, currentIndex + trackHashLength);
        currentIndex += trackHashLength;
        cardData.msr_hashTrack1Len = trackHashLength;
        cardData.msr_hashTrack1 = CoreUtil.hexStringToByteArray(track1Hashed);
      }
      if (track2Len != 0) {
        String track2Hashed = value.substring(currentIndex, currentIndex + trackHashLength);
        currentIndex += trackHashLength;
        cardData.msr_hashTrack2Len = trackHashLength;
        cardData.msr_hashTrack2 = CoreUtil.hexStringToByteArray(track2Hashed);
      }
      if (track3Len != 0) {
        String track3Hashed = value.substring(currentIndex, currentIndex + trackHashLength);
        currentIndex += trackHashLength;
        cardData.msr_hashTrack3Len = trackHashLength;
        cardData.msr_hashTrack3 = CoreUtil.hexStringToByteArray(track3Hashed);
      }
      // Bit 7 (value 0x80, counted by `getBit` from the least significant bit) of the byte at
      // chars 16–17 says a serial follows.
      byte[] maskedDataStatusBytes = CoreUtil.hexStringToByteArray(value.substring(maskDataSentStatusLength, maskDataSentStatusLength + 2));
      if (maskedDataStatusBytes.length == 1) {
        hasSerial = getBit(maskedDataStatusBytes[0], 7);
      }
      String serialNumber;
      // The serial is read only to move the index past it, so the KSN that follows is read from
      // the right offset.
      if (hasSerial) {
        serialNumber = value.substring(currentIndex, currentIndex + serialLength);
        currentIndex += serialLength;
      }
      byte[] encrtypedDataStatusBytes = CoreUtil.hexStringToByteArray(value.substring(encryptedDataSentStatusLength, encryptedDataSentStatusLength + 2));
      if (encrtypedDataStatusBytes.length == 1) {
        hasKSN = getBit(encrtypedDataStatusBytes[0], 7);
      }
      // Bit 7 of the byte at chars 18–19 says a 10-byte KSN follows; without it, the KSN fields of
      // `cardData` are left as they were.
      if (hasKSN) {
        String ksn = value.substring(currentIndex, currentIndex + KSNLength);
        byte[] ksnBytes = CoreUtil.hexStringToByteArray(ksn);
        currentIndex += KSNLength;
        cardData.msr_KSNLen = ksnBytes.length;
        cardData.msr_KSN = ksnBytes;
      }
      cardData.msr_track1Length = track1Len;
      cardData.msr_track2Length = track2Len;
      cardData.msr_track3Length = track3Len;

      cardData.msr_encTrack1Len = encryptedTrack1Length;
      cardData.msr_encTrack2Len = encryptedTrack2Length;
      cardData.msr_encTrack3Len = encryptedTrack3Length;

      cardData.msr_track1 = CoreUtil.hexStringToByteArray(track1Data);
      cardData.msr_track2 = CoreUtil.hexStringToByteArray(track2Data);
      cardData.msr_track3 = CoreUtil.hexStringToByteArray(track3Data);

      cardData.msr_encTrack1 = CoreUtil.hexStringToByteArray(track1EncryptedData);
      cardData.msr_encTrack2 = CoreUtil.hexStringToByteArray(track2EncryptedData);
      cardData.msr_encTrack3 = CoreUtil.hexStringToByteArray(track3EncryptedData);
    }
  }

  /**
   * Bit 0 is the least significant, e.g. `getBit(0x80, 7)` is true.
   */
  private static boolean getBit(byte byteData, int bitNumber) {
    return ((byteData & (1 << bitNumber)) != 0);
  }

  /**
   * Splits into pieces of `chunkSize`, with a shorter last piece, e.g. "0A1B2" with size 2 gives
   * "0A", "1B", "2". Array size is the ceiling of length / size; empty text gives an empty array.
   */
  private static String[] splitToChunks(String text, int chunkSize) {
    String[] ret = new String[(text.length() + chunkSize - 1) / chunkSize];
    for (int start = 0, i = 0; start < text.length(); start += chunkSize, i++) {
      ret[i] = text.substring(start, Math.min(text.length(), start + chunkSize));
    }
    return ret;
  }

  /**
   * Unboxes each element in order; a null element throws `NullPointerException`.
   */
  public static byte[] toByteArray(List< Byte > in) {
    final int n = in.size();
    byte ret[] = new byte[ n ];
    for (int i = 0; i < n; i++) {
      ret[ i ] = in.get(i);
    }
    return ret;
  }

  /**
   * When `emvData` is non-null, its three TLV arrays are parsed; otherwise `msrData` must be
   * non-null and its tag arrays are read. The result contains only the categories that ended up
   * non-empty, with keys and values uppercased. Nested containers are flattened into the same
   * three categories, and for most paths a key already present is not overwritten.
   */
  Map<String, Map<String, String>> groupTags(IDTechSDK.Controller.IDTTransactionData emvData,
      IDTechSDK.Controller.IDTMSRData msrData) {
    Map<String, Map<String, String>> response = new HashMap<>();

    Map<String, String> encryptedTags = new HashMap<>();
    Map<String, String> maskedTags = new HashMap<>();
    Map<String, String> unencryptedTags = new HashMap<>();

    // Each array already holds one category, so only the entries with plain length bytes are kept
    // from each. A null array makes `processTLV` return null, and the `get` then throws.
    if (emvData != null) {
      encryptedTags = Common.processTLV(emvData.emv_encryptedTags).get("unencrypted");
      maskedTags = Common.processTLV(emvData.emv_maskedTags).get("unencrypted");
      unencryptedTags = Common.processTLV(emvData.emv_unencryptedTags).get("unencrypted");
    } else {
      if (msrData.encryptedTagCount != 0) {
        for (IDTechSDK.Controller.IDTTag tag : msrData.encryptedTagArray) {
          if (tag.tagLen != 0) {
            // The hex of each tag and value is cut to `tagLen` and `valueLen` bytes, e.g. tagLen 3
            // keeps 6 hex chars; entries with tagLen 0 are skipped.
            String tagName = CoreUtil.toHexString(tag.Tag).substring(0, tag.tagLen * 2).toUpperCase();
            String tagValue = CoreUtil.toHexString(tag.value).substring(0, tag.valueLen * 2).toUpperCase();
            encryptedTags.put(tagName, tagValue);
          }
        }
      }
      if (msrData.unencryptedTagCount != 0) {
        for (IDTechSDK.Controller.IDTTag tag : msrData.unencryptedTagArray) {
          if (tag.tagLen != 0) {
            String tagName = CoreUtil.toHexString(tag.Tag).substring(0, tag.tagLen * 2).toUpperCase();
            String tagValue = CoreUtil.toHexString(tag.value).substring(0, tag.valueLen * 2).toUpperCase();
            unencryptedTags.put(tagName, tagValue);
          }
        }
      }
      if (msrData.maskedTagCount != 0) {
        for (IDTechSDK.Controller.IDTTag tag : msrData.maskedTagArray) {
          if (tag.tagLen != 0) {
            String tagName = CoreUtil.toHexString(tag.Tag).substring(0, tag.tagLen * 2).toUpperCase();
            String tagValue = CoreUtil.toHexString(tag.value).substring(0, tag.valueLen * 2).toUpperCase();
            maskedTags.put(tagName, tagValue);
          }
        }
      }
    }

    Map<String, String> formattedEncryptedTags = new HashMap<>();
    Map<String, String> formattedMaskedTags = new HashMap<>();
    Map<String, String> formattedUnencryptedTags = new HashMap<>();

    // Encrypted entries go first and are never overwritten later, because nested encrypted values
    // are only added for keys not yet present.
    for (Map.Entry<String, String> entry : encryptedTags.entrySet()) {
      String encKey = entry.getKey();
      String encValue = entry.getValue();
      if (encValue != null && encValue.length() > 0) {
        formattedEncryptedTags.put(encKey.toUpperCase(), encValue.toUpperCase());
      }
    }

    for (Map.Entry<String, String> entry : unencryptedTags.entrySet()) {
      String unencKey = entry.getKey();
      String unencValue = entry.getValue();
      if (unencValue != null && unencValue.length() > 0) {
        // The values of FF8105 and FF8106 are themselves TLV, so they are parsed again and their
        // tags spread across all three categories; the container tag itself is not kept.
        if (unencKey.equalsIgnoreCase("FF8105") || unencKey.equalsIgnoreCase("FF8106")) {
          Map<String, Map<String, String>> nestedTags = Common.processTLV(CoreUtil.hexStringToByteArray(entry.getValue()));
          if (nestedTags.containsKey("masked")) {
            Map<String, String> auxTags = nestedTags.get("masked");
            for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
              // A nested tag is added only if the key is not there yet, so among nested sources
              // the first one reached wins.
              if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
                  && !formattedMaskedTags.containsKey(auxEntry.getKey())) {
                formattedMaskedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
              }
            }
          }
          if (nestedTags.containsKey("encrypted")) {
            Map<String, String> auxTags = nestedTags.get("encrypted");
            for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
              if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
                  && !formattedEncryptedTags.containsKey(auxEntry.getKey())) {
                formattedEncryptedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
              }
            }
          }
          if (nestedTags.containsKey("unencrypted")) {
            Map<String, String> auxTags = nestedTags.get("unencrypted");
            for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
              if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
                  && !formattedUnencryptedTags.containsKey(auxEntry.getKey())) {
                formattedUnencryptedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
              }
            }
          }
        } else {
          formattedUnencryptedTags.put(unencKey.toUpperCase(), unencValue.toUpperCase());
        }
      }
    }

    // Top-level masked entries are merged last with a plain `put`, so they replace masked values
    // that came from an FF8105/FF8106 container.
    for (Map.Entry<String, String> entry : maskedTags.entrySet()) {
      String maskKey = entry.getKey();
      String maskValue = entry.getValue();
      if (maskValue != null && maskValue.length() > 0) {
        formattedMaskedTags.put(maskKey.toUpperCase(), maskValue.toUpperCase());
      }
    }

    // Swipe card data is parsed on top of either path and only fills keys still missing.
    if (msrData != null && msrData.cardData != null && msrData.cardData.length > 0) {
      // Drops the first and last byte before parsing, e.g. ten bytes leave bytes 1 to 8. An array
      // of exactly one byte throws `IllegalArgumentException`, and two bytes leave nothing to
      // parse.
      byte[] cardData = Arrays.copyOfRange(msrData.cardData, 1, msrData.cardData.length - 1);

      Map<String, Map<String, String>> nestedTags = Common.processTLV(cardData);
      if (nestedTags.containsKey("masked")) {
        Map<String, String> auxTags = nestedTags.get("masked");
        for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
          if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
              && !formattedMaskedTags.containsKey(auxEntry.getKey())) {
            formattedMaskedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
          }
        }
      }
      if (nestedTags.containsKey("encrypted")) {
        Map<String, String> auxTags = nestedTags.get("encrypted");
        for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
          if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
              && !formattedEncryptedTags.containsKey(auxEntry.getKey())) {
            formattedEncryptedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
          }
        }
      }
      if (nestedTags.containsKey("unencrypted")) {
        Map<String, String> auxTags = nestedTags.get("unencrypted");
        for (Map.Entry<String, String> auxEntry : auxTags.entrySet()) {
          if (auxEntry.getValue() != null && auxEntry.getValue().length() != 0
              && !formattedUnencryptedTags.containsKey(auxEntry.getKey())) {
            // Tag 62 inside the card data is a container and is unpacked one more level.
            // `nestedTags` is reassigned here, but the enclosing loop already holds its own
            // `auxTags` map, so the current iteration is unaffected.
            if (auxEntry.getKey().equalsIgnoreCase("62")) {
              nestedTags = Common.processTLV(CoreUtil.hexStringToByteArray(auxEntry.getValue()));
              if (nestedTags.containsKey("masked")) {
                Map<String, String> auxNestedTags = nestedTags.get("masked");
                for (Map.Entry<String, String> auxNestedEntry : auxNestedTags.entrySet()) {
                  if (auxNestedEntry.getValue() != null && auxNestedEntry.getValue().length() != 0
                          && !formattedMaskedTags.containsKey(auxNestedEntry.getKey())) {
                    formattedMaskedTags.put(auxNestedEntry.getKey().toUpperCase(), auxNestedEntry.getValue().toUpperCase());
                  }
                }
              }
              if (nestedTags.containsKey("encrypted")) {
                Map<String, String> auxNestedTags = nestedTags.get("encrypted");
                for (Map.Entry<String, String> auxNestedEntry : auxNestedTags.entrySet()) {
                  if (auxNestedEntry.getValue() != null && auxNestedEntry.getValue().length() != 0
                          && !formattedEncryptedTags.containsKey(auxNestedEntry.getKey())) {
                    formattedEncryptedTags.put(auxNestedEntry.getKey().toUpperCase(), auxNestedEntry.getValue().toUpperCase());
                  }
                }
              }
              if (nestedTags.containsKey("unencrypted")) {
                Map<String, String> auxNestedTags = nestedTags.get("unencrypted");
                for (Map.Entry<String, String> auxNestedEntry : auxNestedTags.entrySet()) {
                  if (auxNestedEntry.getValue() != null && auxNestedEntry.getValue().length() != 0
                          && !formattedUnencryptedTags.containsKey(auxNestedEntry.getKey())) {
                    formattedUnencryptedTags.put(auxNestedEntry.getKey().toUpperCase(), auxNestedEntry.getValue().toUpperCase());
                  }
                }
              }
            } else {
              formattedUnencryptedTags.put(auxEntry.getKey().toUpperCase(), auxEntry.getValue().toUpperCase());
            }
          }
        }
      }
    }
    // A category with no entries gets no key at all, which `iterateEmvTlv` handles with
    // `containsKey`.
    if (formattedEncryptedTags.size() > 0) {
      response.put("encrypted", formattedEncryptedTags);

      for (Map.Entry<String, String> entry : formattedEncryptedTags.entrySet()) {
        terminal.log("TAG FOUND -> ENCRYPTED - " + entry.getKey() + " : " + entry.getValue(), LogLevel.LEVEL_FULL);
      }
    }

    if (formattedUnencryptedTags.size() > 0) {
      response.put("unencrypted", formattedUnencryptedTags);

      for (Map.Entry<String, String> entry : formattedUnencryptedTags.entrySet()) {
        // Unencrypted entries are logged by key only, while encrypted and masked entries also log
        // their values.
        terminal.log("TAG FOUND -> UNENCRYPTED - " + entry.getKey(), LogLevel.LEVEL_FULL);
      }
    }

    if (formattedMaskedTags.size() > 0) {
      response.put("masked", formattedMaskedTags);

      for (Map.Entry<String, String> entry : formattedMaskedTags.entrySet()) {
        terminal.log("TAG FOUND -> MASKED - " + entry.getKey() + " : " + entry.getValue(), LogLevel.LEVEL_FULL);
      }
    }

    return response;
  }

  /**
   * Builds the TLV string for the sale from `groupedTags` and sets sale fields along the way. It
   * can return early with the card marked expired, or mark it unsupported and set
   * `isInTransaction[0]` to false when either the KSN or the C2 track data is missing.
   * `isInTransaction` is a one-element array the caller shares so this method can clear it.
   * `emvData` is not read here.
   */
  IdtechHelper.IterateTLVResult iterateEmvTlv(Map<String, Map<String, String>> groupedTags,
      IDTechSDK.Controller.IDTTransactionData emvData, IDTechSDK.Controller.IDTMSRData msrData, CoreSale coreSale,
      boolean[] isInTransaction) {
    IdtechHelper.IterateTLVResult iterateTLVResult = new IdtechHelper.IterateTLVResult();

    Map<String, String> formattedEncryptedTags = new HashMap<>();
    Map<String, String> formattedUnencryptedTags = new HashMap<>();
    Map<String, String> formattedMaskedTags = new HashMap<>();

    // Absent categories stay as empty maps, so the loops below simply skip them.
    if (groupedTags.containsKey("encrypted")) {
      formattedEncryptedTags = groupedTags.get("encrypted");
    }

    if (groupedTags.containsKey("unencrypted")) {
      formattedUnencryptedTags = groupedTags.get("unencrypted");
    }

    if (groupedTags.containsKey("masked")) {
      formattedMaskedTags = groupedTags.get("masked");
    }

    boolean hasCVM = false;
    boolean askForSignature = false;
    boolean hasCardHolderName = false;
    boolean hasTerminalCapabilities = false;
    boolean hasTag57 = false;
    boolean hasKsn = false;
    boolean hasAid = false;
    String tag84 = "";
    String tlvString = "";
    String tag95 = "";
    boolean hasTransactionType = false;
    boolean hasTVR = false;
    boolean hasUnpredictableNumber = false;
    boolean hasCategoryCode = false;
    boolean has4f = false;
    boolean hasCurrencyCode = false;
    boolean hasInterfaceDeviceSerial = false;

    // Encrypted tags are handled before unencrypted ones, so `hasTag57` may already be true when
    // the unencrypted DFEF4D and 57 cases check it. Inside one map, order follows HashMap
    // iteration and is not fixed.
    if (formattedEncryptedTags.size() > 0) {
      for (Map.Entry<String, String> entry : formattedEncryptedTags.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();

        // Encrypted 57 and 9F6B are both sent as C2, and either one meets the C2 half of the
        // support check at the end.
        if (key.equals("57")) {
          key = "C2";
          terminal.log(LOG + " C2 " + value, LogLevel.LEVEL_FULL);
          hasTag57 = true;

          if (coreSale instanceof CoreSaleTrackContactless) {
            ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
          }
        } else if (key.equals("9F6B")) {
          key = "C2";
          terminal.log(LOG + " C2 " + value, LogLevel.LEVEL_FULL);
          hasTag57 = true;
        } else if (key.equals("5A")) {
          // Encrypted 5A is dropped and never added to the TLV string.
          continue;
        }
        tlvString = CoreUtil.appendTLV(tlvString, key, value);
      }
    }

    if (formattedUnencryptedTags.size() > 0) {
      for (Map.Entry<String, String> entry : formattedUnencryptedTags.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();

        // FF8105 is skipped because `groupTags` already spread its contents into the maps.
        if (key.equals("FF8105")) {
          continue;
        } else if (key.equals("DFEE12") || key.equals("FFEE12")) {
          key = "C0";
          hasKsn = true;

          if (coreSale instanceof CoreSaleEmv) {
            ((CoreSaleEmv) coreSale).setKsn(value);
          } else if (coreSale instanceof CoreSaleTrackContactless) {
            ((CoreSaleTrackContactless) coreSale).setKsn(value);
          }
        } else if (key.equals("9F34")) {
          hasCVM = true;
          // Signature is requested when the CVM value begins with 03, 5E or 1E, e.g. "1E0300"
          // matches.
          if (value.startsWith("03") || value.toUpperCase().startsWith("5E")
              || value.toUpperCase().startsWith("1E")) {
            askForSignature = true;
          }
        } else if (key.equals("5F20")) {
          // A blank name is neither stored nor appended, so the fallback after the loop supplies
          // one.
          if (!value.trim().equals("")) {
            hasCardHolderName = true;
            coreSale.setCardHolderName(CoreUtil.fromHexString(value));
          } else {
            continue;
          }
        } else if (key.equals("9F33")) {
          hasTerminalCapabilities = true;
        } else if (key.equals("5F2A")) {
          hasCurrencyCode = true;
        } else if (key.equals("DFEF4D")) {
          // DFEF4D becomes C2 on contactless sales, or on other sales when no C2 has been seen
          // yet; otherwise it is dropped so the string does not get a second C2.
          if (!hasTag57 || coreSale instanceof CoreSaleTrackContactless) {
            hasTag57 = true;

            if (coreSale instanceof CoreSaleTrackContactless) {
              ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
            }
            key = "C2";
            terminal.log(LOG + " C2 " + value, LogLevel.LEVEL_FULL);
          } else {
            continue;
          }
        } else if (key.equals("57")) {
          // Unencrypted 57 becomes C2 on a VP3300, or on device 21 if no C2 has been seen yet; in
          // every other case it is appended unchanged under 57.
          if (IdtechHelper.isVP3300(primaryDevice)
              || (primaryDevice == 21 && !hasTag57)) {
            key = "C2";
            terminal.log(LOG + " C2 " + value, LogLevel.LEVEL_FULL);
            hasTag57 = true;

            if (coreSale instanceof CoreSaleTrackContactless) {
              ((CoreSaleTrackContactless) coreSale).setEncryptedTrackData(value);
            }
          }
        } else if (key.equals("9C")) {
          hasTransactionType = true;
        } else if (key.equals("95")) {
          hasTVR = true;
          tag95 = value;
        } else if (key.equals("9F37")) {
          hasUnpredictableNumber = true;
        } else if (key.equals("9F53")) {
          hasCategoryCode = true;
        } else if (key.equals("9F06")) {
          hasAid = true;
        } else if (key.equals("84")) {
          tag84 = value;
        } else if (key.equals("4F")) {
          has4f = true;
        } else if (key.equals("5F24")) {
          terminal.log(LOG + "Expiry Date found", LogLevel.LEVEL_INFO);
          // An expired card returns at once, so the sale receives no TLV string and
          // `isInTransaction` is left as it was.
          if (idtechHelper.isCardAlreadyExpired(value)) {
            iterateTLVResult.setCardExpired(true);
            return iterateTLVResult;
          }
        } else if (key.equals("9F1E")) {
          hasInterfaceDeviceSerial = true;
        }

        tlvString = CoreUtil.appendTLV(tlvString, key, value);
      }
    }

    // A missing name is filled with "N/A". When an MSR track 1 exists, only the TLV entry is added
    // and the sale's name is set only if encoding fails; in the other cases the sale's name is set
    // as well.
    if (!hasCardHolderName) {
      if (msrData != null && msrData.track1 != null) {
        try {
          String temp = CoreUtil.convertAsciiToHex("N/A");
          tlvString = CoreUtil.appendTLV(tlvString, "5F20", temp);
        } catch (Exception e) {
          coreSale.setCardHolderName("N/A");
          tlvString = CoreUtil.appendTLV(tlvString, "5F20", "4e2f41");
        }
      } else {
        coreSale.setCardHolderName("N/A");
        tlvString = CoreUtil.appendTLV(tlvString, "5F20", "4e2f41");
      }
    }

    // Each tag missing from the card gets a fixed default value so the string always carries it.
    if (!hasInterfaceDeviceSerial) {
      tlvString = CoreUtil.appendTLV(tlvString, "9F1E", "3030303030303030");
    }

    if (!hasCurrencyCode) {
      tlvString = CoreUtil.appendTLV(tlvString, "5F2A", "0840");
    }

    // When 84 was present, its value also fills 4F and 9F06 if those were missing.
    if (!has4f && !tag84.equals("")) {
      tlvString = CoreUtil.appendTLV(tlvString, "4f", tag84);
    }

    if (!hasTerminalCapabilities) {
      tlvString = CoreUtil.appendTLV(tlvString, "9F33", "6008c8");
    }

    if (!hasCategoryCode) {
      tlvString = CoreUtil.appendTLV(tlvString, "9F53", "52");
    }

    if (!hasAid && !tag84.equals("")) {
      tlvString = CoreUtil.appendTLV(tlvString, "9F06", tag84);
    }

    if (!hasTransactionType) {
      tlvString = CoreUtil.appendTLV(tlvString, "9C", "00");
    }

    // A TVR longer than four hex chars has its second byte (chars 2–3) tested with
    // `CoreUtil.isBitSet` for bit 6, and a set bit marks the card expired. For example,
    // "0200008000" gives 0x00, which passes. A TVR of four chars or fewer is not checked.
    if (hasTVR) {
      if (!CoreUtil.isNullOrEmpty(tag95) && tag95.length() > 4) {
        int tvrByte2 = Integer.parseInt(tag95.substring(2, 4), 16);

        if (CoreUtil.isBitSet((byte) tvrByte2, 6)) {
          iterateTLVResult.setCardExpired(true);
          return iterateTLVResult;
        }
      }
    } else {
      tlvString = CoreUtil.appendTLV(tlvString, "95", "0200008000");
    }

    if (!hasUnpredictableNumber) {
      tlvString = CoreUtil.appendTLV(tlvString, "9F37", "836D5867");
    }

    // The serial from `setData` is both appended and stored on the sale; the "0000" fallback is
    // only appended.
    if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
      tlvString = CoreUtil.appendTLV(tlvString, "DF78",
          CoreUtil.convertAsciiToHex(deviceSerialNumber));
      coreSale.setSerial(deviceSerialNumber);
    } else {
      tlvString = CoreUtil.appendTLV(tlvString, "DF78", "0000");
    }

    if (deviceKernelVersion != null && !deviceKernelVersion.isEmpty()) {
      tlvString = CoreUtil.appendTLV(tlvString, "DF79",
          CoreUtil.convertAsciiToHex(deviceKernelVersion));
    } else {
      tlvString = CoreUtil.appendTLV(tlvString, "DF79", "0000");
    }

    // EMV sales get the full string; contactless sales get only a 9F6E entry, and only when that
    // tag exists. This runs before the support check, so an unsupported card's sale still has
    // these values.
    if (coreSale instanceof CoreSaleEmv) {
      ((CoreSaleEmv) coreSale).setTlvString(tlvString);
    } else if (coreSale instanceof CoreSaleTrackContactless
        && formattedUnencryptedTags.containsKey("9F6E")) {
      ((CoreSaleTrackContactless) coreSale).setAdditionalTags(
          CoreUtil.appendTLV("", "9F6E",
              formattedUnencryptedTags.get("9F6E")));
    }

    // Both a KSN (C0) and track data (C2) are required; lacking either, signature handling is
    // skipped.
    if (!hasKsn || !hasTag57) {
      iterateTLVResult.setCardSupported(false);
      isInTransaction[0] = false;
      return iterateTLVResult;
    }

    // On device 21 or a VP3300, only the CVM value decides; on other devices, a missing 9F34 also
    // asks for a signature.
    if (primaryDevice == 21 || IdtechHelper.isVP3300(primaryDevice)) {
      iterateTLVResult.setAskForSignature(askForSignature);
    } else {
      iterateTLVResult.setAskForSignature(askForSignature || !hasCVM);
    }
    return iterateTLVResult;
  }
}
