/*
 * Configures a card reader through IDTechSDK.controller. setData records the device type number,
 * the helper and the EMV type, and every later step reads them, so it must run first.
 * setTerminalConfiguration picks and loads a major configuration, resetting the reader when its
 * current one differs. It then sends a terminal-data table matching the device type, sets the
 * reader's date and time, and for types 15 and 19 pushes contactless configuration tables. The
 * check methods read the AID or CAPK lists already on the reader, compare them with the
 * applications and certificates the TerminalConnector supplies, and pass only the missing ones to
 * loadDeviceAIDs or loadDeviceCAPKs. Most SDK failures are only written through terminal.log, so
 * later steps still run.
 */
package com.elvevo.core;

import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.LogLevel;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Instance state is limited to the four fields below; the byte tables and
 * loadDefaultContactlessAIDs are static and shared by every instance.
 */
class IdtechConfig {

    /**
     * Prefix for the list-full log line in loadDeviceAIDs; it is joined to the message with no
     * separator.
     */
    private static String LOG = "IdtechHelper";
    /**
     * Receives every log line and supplies the applications and certificates that the check
     * methods compare against the reader's lists.
     */
    private TerminalConnector terminal;
    /**
     * Device type number, as remapped by the five-argument setData. It picks the major config (15
     * and 19 get "04" or "05", others "02"), the terminal-data table, and whether contactless
     * groups, AIDs and CAPKs are handled. It stays 0 until setData runs.
     */
    private int primaryDevice;
    /**
     * Turns SDK return codes into log text and splits the contact AID list. It is null until
     * setData runs, so an error path reached before that throws NullPointerException.
     */
    private IdtechHelper idtechHelper;
    /**
     * Only QUICK_CHIP is tested for; for device types 15 and 19 it changes both the major config
     * (to "05") and the terminal-data table.
     */
    private CoreEmvType emvType;

    /**
     * Only the connector is stored here; the device fields are filled in later by setData.
     */
    IdtechConfig(TerminalConnector terminal) {
        this.terminal = terminal;
    }

    /**
     * Stores the values exactly as given, with no remapping; the five-argument overload translates
     * the device number and then calls this one.
     */
    void setData(int primaryDevice, IdtechHelper idtechHelper, CoreEmvType emvType) {
        this.primaryDevice = primaryDevice;
        this.idtechHelper = idtechHelper;
        this.emvType = emvType;
    }

    /**
     * Sets the data of a connected reader, as Idtech (008) gives it
     * @param primaryDevice the reader's device type
     * @param neoDevice the NEO 2 product (100 VP6300, 101 VP5300, 102 VP6800), -1 for others
     * @param idtechHelper the helper
     * @param emvType the EMV type of the transactions
     * @param deviceType the device type name sent to the gateway
     */
    void setData(int primaryDevice, int neoDevice, IdtechHelper idtechHelper, CoreEmvType emvType, String deviceType) {
        // this class numbers every VP3300 15 and the VP6300 19; Idtech (008) has VP3300 10/15/17 and NEO 2 21
        setData(IdtechHelper.isVP3300(primaryDevice) ? 15 : primaryDevice == 21 && neoDevice == 100 ? 19 : primaryDevice, idtechHelper, emvType);
    }

    /**
     * Resets the reader [0409]
     */
    void resetDevice() {
        // The reply buffer and its size holder are passed to the SDK, but the reply is never read;
        // only the return code decides which log line is written.
        byte[] commandOut = new byte[512];
        IntByReference outputSize = new IntByReference(512);
        byte[] command = CoreUtil.hexStringToByteArray("0409");
        int retCmd = IDTechSDK.controller.device_SendDataCommand(command, command.length, null, 0, commandOut, outputSize);
        // Any code other than 0 or 3427 is reported as a failure, and the reset is not retried.
        if (retCmd != 0 && retCmd != 3427)
            terminal.log("Resetting device - error - " + idtechHelper.getReturnMessage(retCmd), LogLevel.LEVEL_ERROR);
        else
            terminal.log("Resetting device successful", LogLevel.LEVEL_INFO);
    }


    public static byte[] AUTH_DATA_VP6300 = new byte[] {
            -33, -18, 26, 97, 87, -33, -18, 4, -33, -18, 18, -33, -18, 19, -33,
            -18, 20, -122, -97, 78, -97, 66, -97, 65, -97, 64, -97, 57, -97, 55,
            -97, 54, -97, 53, -97, 52, -97, 51, -97, 39, -97, 38, -97, 33, -97,
            30, -97, 28, -97, 26, -97, 22, -97, 16, -97, 15, -97, 14, -97, 13,
            -97, 9, -97, 7, -97, 6, -97, 3, -97, 2, -97, 1, -97, 27, -100,
            -101, -102, -107, -114, -115, -116, -124, -126, 79, 95, 52, 95, 48,
            95, 42, 95, 37, 95, 36, 95, 32, 90, 80, -33, -18, 37
    };

    public static byte[] AUTH_DATA = new byte[] {
            -33, -18, 26, 94, 87, -33, -18, 4, -33, -18, 18, -33, -18, 19, -33,
            -18, 20, -122, -97, 78, -97, 66, -97, 65, -97, 64, -97, 57, -97, 55,
            -97, 54, -97, 53, -97, 52, -97, 51, -97, 39, -97, 38, -97, 33, -97,
            30, -97, 28, -97, 26, -97, 22, -97, 16, -97, 15, -97, 14, -97, 13,
            -97, 9, -97, 7, -97, 6, -97, 3, -97, 2, -97, 1, -97, 27, -100,
            -101, -102, -107, -114, -115, -116, -124, -126, 79, 95, 52, 95, 48,
            95, 42, 95, 37, 95, 36, 95, 32, 90, 80
    };

    public static byte[] CONTACT_TERMINAL_CONFIGURATION_ATTENDED = new byte[]{
            0x5F, 0x36, 0x01, 0x02, (byte) 0x9F, 0x1A, 0x02, 0x08, 0x40,
            (byte) 0x9F, 0x35, 0x01, 0x21, (byte) 0x9F, 0x33, 0x03, 0x60,
            0x28, (byte) 0xC8, (byte) 0x9F, 0x40, 0x05, (byte) 0xF0, 0x00,
            (byte) 0xF0, (byte) 0xA0, 0x01, (byte) 0x9F, 0x1E, 0x08, 0x54,
            0x65, 0x72, 0x6D, 0x69, 0x6E, 0x61, 0x6C, (byte) 0x9F, 0x15,
            0x02, 0x12, 0x34, (byte) 0x9F, 0x16, 0x0F, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, (byte) 0x9F, 0x1C, 0x08, 0x38, 0x37, 0x36, 0x35,
            0x34, 0x33, 0x32, 0x31, (byte) 0x9F, 0x4E, 0x22, 0x31, 0x30,
            0x37, 0x32, 0x31, 0x20, 0x57, 0x61, 0x6C, 0x6B, 0x65, 0x72,
            0x20, 0x53, 0x74, 0x2E, 0x20, 0x43, 0x79, 0x70, 0x72, 0x65,
            0x73, 0x73, 0x2C, 0x20, 0x43, 0x41, 0x20, 0x2C, 0x55, 0x53,
            0x41, 0x2E, (byte) 0xDF, 0x26, 0x01, 0x01, (byte) 0xDF, 0x10,
            0x08, 0x65, 0x6E, 0x66, 0x72, 0x65, 0x73, 0x7A, 0x68, (byte) 0xDF,
            0x11, 0x01, 0x00, (byte) 0xDF, 0x27, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE,
            0x15, 0x01, 0x01, (byte) 0xDF, (byte) 0xEE, 0x16, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE,
            0x17, 0x01, 0x07, (byte) 0xDF, (byte) 0xEE, 0x18, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1E,
            0x08, (byte) 0xD0, (byte) 0xDC, 0x20, (byte) 0xD0, (byte) 0xC4, 0x1E,
            0x16, 0x00, (byte) 0xDF, (byte) 0xEE, 0x1F, 0x01, (byte) 0x80,
            (byte) 0xDF, (byte) 0xEE, 0x1B, 0x08, 0x30, 0x30, 0x30, 0x31,
            0x30, 0x35, 0x00, 0x00, (byte) 0xDF, (byte) 0xEE, 0x20, 0x01,
            0x3C, (byte) 0xDF, (byte) 0xEE, 0x21, 0x01, 0x0A, (byte) 0x9F,
            0x1B, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0xDF, (byte) 0xEE,
            0x22, 0x03, 0x32, 0x3C, 0x3C
    };

    /**
     * Sent as terminal data by setTerminalConfiguration for device types 1 and 3.
     */
    public static byte[] CONTACT_TERMINAL_CONFIGURATION_AUGUSTA = new byte[]{
            0x5F, 0x36, 0x01, 0x02, (byte) 0x9F, 0x1A, 0x02, 0x08, 0x40,
            (byte) 0x9F, 0x1B, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0x9F, 0x33,
            0x03, 0x60, 0x28, (byte) 0xC8, (byte) 0x9F, 0x35, 0x01, 0x21,
            (byte) 0x9F, 0x40, 0x05, (byte) 0xF0, 0x00, (byte) 0xF0, (byte) 0xA0,
            0x01, (byte) 0x9F, 0x1E, 0x08, 0x54, 0x65, 0x72, 0x6D, 0x69, 0x6E, 0x61, 0x6C,
            (byte) 0x9F, 0x15, 0x02, 0x12, 0x34, (byte) 0x9F, 0x16, 0x0F, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, (byte) 0x9F, 0x1C, 0x08, 0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32,
            0x31, (byte) 0x9F, 0x4E, 0x22, 0x31, 0x30, 0x37, 0x32, 0x31, 0x20, 0x57, 0x61, 0x6C, 0x6B, 0x65, 0x72,
            0x20, 0x53, 0x74, 0x2E, 0x20, 0x43, 0x79, 0x70, 0x72, 0x65, 0x73, 0x73, 0x2C, 0x20, 0x43, 0x41, 0x20,
            0x2C, 0x55, 0x53, 0x41, 0x2E, (byte) 0xDF, 0x26, 0x01, 0x01, (byte) 0xDF, 0x10, 0x08,
            0x65, 0x6E, 0x66, 0x72, 0x65, 0x73, 0x7A, 0x68, (byte) 0xDF, 0x11, 0x01, 0x00,
            (byte) 0xDF, 0x27, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE, 0x15, 0x01, 0x01, (byte) 0xDF,
            (byte) 0xEE, 0x16, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE, 0x17, 0x01, 0x05, (byte) 0xDF, (byte) 0xEF, 0x4B, 0x03,
            0x12, 0x00, 0x00, (byte) 0xDF, (byte) 0xEE, 0x18, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE,
            0x1E, 0x08, (byte) 0xD0, (byte) 0xDC, 0x20, (byte) 0xD0, (byte) 0xC4, 0x1E, 0x14, 0x00, (byte) 0xDF,
            (byte) 0xEE, 0x1F, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1B, 0x08, 0x30, 0x30, 0x30, 0x31,
            0x30, 0x35, 0x30, 0x30, (byte) 0xDF, (byte) 0xEE, 0x20, 0x01, 0x3C, (byte) 0xDF, (byte) 0xEE, 0x21,
            0x01, 0x0A, (byte) 0xDF, (byte) 0xEE, 0x22, 0x03, 0x32, 0x3C, 0x3C
    };

    /**
     * Sent as terminal data for device types 15 and 19 when emvType is not QUICK_CHIP.
     */
    public static byte[] CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP = new byte[]{
            0x5F, 0x36, 0x01, 0x02, (byte) 0x9F, 0x1A, 0x02, 0x08, 0x40,
            (byte) 0x9F, 0x35, 0x01, 0x25, (byte) 0x9C, 0x01, 0x00, (byte) 0x9F, 0x39, 0x01, 0x05,
            (byte) 0x9F, 0x1B, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0x9F, 0x33, 0x03, 0x60,
            0x08, (byte) 0xC8, (byte) 0x9F, 0x40, 0x05, 0x60, 0x00, (byte) 0xF0, 0x50,
            0x01, (byte) 0x9F, 0x1E, 0x08, 0x54, 0x45, 0x52, 0x4D, 0x49, 0x4E, 0x41, 0x4C, (byte) 0x9F,
            0x15, 0x02, 0x12, 0x34, (byte) 0x9F, 0x16, 0x0F, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, (byte) 0x9F, 0x1C, 0x08,
            0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, (byte) 0x9F, 0x4E, 0x22, 0x31, 0x30,
            0x37, 0x32, 0x31, 0x20, 0x57, 0x61, 0x6C, 0x6B, 0x65, 0x72, 0x20, 0x53, 0x74, 0x2E, 0x20,
            0x43, 0x79, 0x70, 0x72, 0x65, 0x73, 0x73, 0x2C, 0x20, 0x43, 0x41, 0x20, 0x2C, 0x55, 0x53,
            0x41, 0x2E, (byte) 0xDF, 0x26, 0x01, 0x01, (byte) 0x9F, 0x39, 0x01, 0x05, (byte) 0xDF, 0x10, 0x02,
            0x65, 0x6E, (byte) 0xDF, 0x11, 0x01, 0x01, (byte) 0xDF, 0x27, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE, 0x15, 0x01,
            0x01, (byte) 0xDF, (byte) 0xEF, 0x7D, 0x01, 0x03, (byte) 0xDF, (byte) 0xEE, 0x16, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE,
            0x17, 0x01, 0x07, (byte) 0xDF, (byte) 0xEE, 0x18, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1E, 0x08, (byte) 0xD0,
            (byte) 0x9C, 0x20, (byte) 0xF0, (byte) 0xC2, 0x0E, 0x14, 0x00, (byte) 0xDF,
            (byte) 0xEE, 0x1F, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1B, 0x08, 0x30, 0x30, 0x30, 0x31, 0x30,
            0x35, 0x30, 0x30, (byte) 0xDF, (byte) 0xEE, 0x20, 0x01, 0x3C, (byte) 0xDF, (byte) 0xEE, 0x21, 0x01, 0x0A,
            (byte) 0xDF, (byte) 0xEE, 0x22, 0x03, 0x32, 0x3C, 0x3C
    };

    /**
     * Sent as terminal data for device types 15 and 19 when emvType is QUICK_CHIP.
     */
    public static byte[] CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP_QUICKCHIP = new byte[]{
            0x5F, 0x36, 0x01, 0x02, (byte) 0x9F, 0x1A, 0x02, 0x08, 0x40,
            (byte) 0x9F, 0x35, 0x01, 0x25, (byte) 0x9C, 0x01, 0x00, (byte) 0x9F, 0x39, 0x01, 0x05,
            (byte) 0x9F, 0x1B, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0x9F, 0x33, 0x03, 0x60,
            0x08, (byte) 0xC8, (byte) 0x9F, 0x40, 0x05, 0x60, 0x00, (byte) 0xF0, 0x50,
            0x01, (byte) 0x9F, 0x1E, 0x08, 0x54, 0x45, 0x52, 0x4D, 0x49, 0x4E, 0x41, 0x4C, (byte) 0x9F,
            0x15, 0x02, 0x12, 0x34, (byte) 0x9F, 0x16, 0x0F, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, (byte) 0x9F, 0x1C, 0x08,
            0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, (byte) 0x9F, 0x4E, 0x22, 0x31, 0x30,
            0x37, 0x32, 0x31, 0x20, 0x57, 0x61, 0x6C, 0x6B, 0x65, 0x72, 0x20, 0x53, 0x74, 0x2E, 0x20,
            0x43, 0x79, 0x70, 0x72, 0x65, 0x73, 0x73, 0x2C, 0x20, 0x43, 0x41, 0x20, 0x2C, 0x55, 0x53,
            0x41, 0x2E, (byte) 0xDF, 0x26, 0x01, 0x01, (byte) 0x9F, 0x39, 0x01, 0x05, (byte) 0xDF, 0x10, 0x02,
            0x65, 0x6E, (byte) 0xDF, 0x11, 0x01, 0x01, (byte) 0xDF, 0x27, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE, 0x15, 0x01,
            0x01, (byte) 0xDF, (byte) 0xEF, 0x7D, 0x01, 0x03, (byte) 0xDF, (byte) 0xEE, 0x16, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE,
            0x17, 0x01, 0x07, (byte) 0xDF, (byte) 0xEE, 0x18, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1E, 0x08, (byte) 0xD0,
            (byte) 0x9C, 0x20, (byte) 0xD0, (byte) 0xC4, 0x1E,
            0x14, 0x00, (byte) 0xDF,
            (byte) 0xEE, 0x1F, 0x01, (byte) 0x80, (byte) 0xDF, (byte) 0xEE, 0x1B, 0x08, 0x30, 0x30, 0x30, 0x31, 0x30,
            0x35, 0x30, 0x30, (byte) 0xDF, (byte) 0xEE, 0x20, 0x01, 0x3C, (byte) 0xDF, (byte) 0xEE, 0x21, 0x01, 0x0A,
            (byte) 0xDF, (byte) 0xEE, 0x22, 0x03, 0x32, 0x3C, 0x3C
    };

    /**
     * Sent as terminal data for device type 7; it is private, unlike the other tables.
     */
    private static byte[] CONTACT_TERMINAL_CONFIGURATION_MINISMART_ATTENDED = new byte[]{
            0x5F, 0x36, 0x01, 0x02, (byte) 0x9F, 0x1A, 0x02, 0x08, 0x40, (byte) 0x9F, 0x35, 0x01, 0x21,
            (byte) 0x9F, 0x33, 0x03,
            0x60, 0x28, (byte) 0xC8,
            (byte) 0x9F, 0x40, 0x05,
            (byte) 0xF0, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01, (byte) 0x9F, 0x1E, 0x08, 0x54, 0x65, 0x72, 0x6D, 0x69,
            0x6E, 0x61, 0x6C, (byte) 0x9F, 0x15, 0x02, 0x12, 0x34,
            (byte) 0x9F, 0x16, 0x0F, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, (byte) 0x9F, 0x1C, 0x08, 0x38, 0x37, 0x36, 0x35, 0x34, 0x33,
            0x32, 0x31, (byte) 0x9F, 0x4E, 0x22, 0x31,
            0x30, 0x37, 0x32, 0x31, 0x20, 0x57, 0x61, 0x6C, 0x6B, 0x65, 0x72, 0x20, 0x53, 0x74, 0x2E, 0x20, 0x43, 0x79,
            0x70, 0x72, 0x65, 0x73, 0x73, 0x2C, 0x20, 0x43,
            0x41, 0x20, 0x2C, 0x55, 0x53, 0x41, 0x2E, (byte) 0xDF, 0x26, 0x01, 0x01, (byte) 0xDF, 0x10, 0x08, 0x65,
            0x6E, 0x66, 0x72, 0x65, 0x73,
            0x7A, 0x68, (byte) 0xDF, 0x11, 0x01, 0x00, (byte) 0xDF, 0x27, 0x01,
            0x00, (byte) 0xDF, (byte) 0xEE, 0x15, 0x01, 0x01, (byte) 0xDF, (byte) 0xEE, 0x16, 0x01, 0x00, (byte) 0xDF, (byte) 0xEE, 0x17,
            0x01, 0x07, (byte) 0xDF, (byte) 0xEE, 0x18, 0x01, (byte) 0x80,
            (byte) 0xDF, (byte) 0xEE, 0x1E, 0x08, (byte) 0xD0, (byte) 0xDC, 0x20,
            (byte) 0xD0, (byte) 0xC4, 0x1E, 0x16, 0x00, (byte) 0xDF, (byte) 0xEE, 0x1F, 0x01, (byte) 0x80,
            (byte) 0xDF, (byte) 0xEE, 0x1B, 0x08, 0x30, 0x30, 0x30,
            0x31, 0x30, 0x35, 0x00, 0x00, (byte) 0xDF, (byte) 0xEE, 0x20, 0x01, 0x3C, (byte) 0xDF, (byte) 0xEE, 0x21, 0x01, 0x0A, (byte) 0x9F,
            0x1B, 0x04, 0x00, 0x00, 0x00, 0x00, (byte) 0xDF, (byte) 0xEE, 0x22, 0x03,
            0x32, 0x3C, 0x3C
    };
    /**
     * First of the five contactless groups, sent in the order 0, 1, 2, 3, 5, and only when
     * primaryDevice is 15.
     */
    public static byte[] CTLS_GROUP0 = new byte[]{
            -1, -28, 1, 0, 95, 42, 2, 8, 64, 95,
            54, 1, 2, -102, 3, -1, -1, -1, -97, 33,
            3, -1, -1, -1, -100, 1, 0, -97, 2, 6,
            0, 0, 0, 0, 3, 0, -97, 3, 6, 0,
            0, 0, 0, 0, 0, -97, 9, 2, 0, -106,
            -97, 21, 2, 0, 0, -97, 22, 15, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, -97, 26, 2, 8, 64, -97, 27,
            4, 0, 0, 0, 0, -97, 95, 6, 0, 0,
            0, 0, 0, 0, -97, 28, 8, 0, 0, 0,
            0, 0, 0, 0, 0, -97, 29, 8, 0, 0,
            -128, 0, 0, 0, 0, 0, -97, 51, 3, 96,
            8, -56, -97, 53, 1, 37, -97, 64, 5, 96,
            0, 0, 16, 1, -97, 78, 30, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            -97, 83, 1, 82, -97, 85, 0, -97, 86, 5,
            0, 0, 0, 0, 1, -97, 87, 1, 0, -97,
            88, 1, 1, -97, 89, 1, 1, -97, 90, 1,
            0, -97, 91, 1, 0, -97, 102, 4, 48, -128,
            64, 0, -97, 111, 1, 0, -97, 124, 20, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            -33, 100, 1, 0, -33, 101, 1, 0, -33, 102,
            1, 0, -33, 104, 1, 0, -33, 106, 1, 1,
            -33, 117, 3, 0, 48, 0, -33, 124, 1, 0,
            -33, 125, 1, 1, -33, 127, 1, 0, -33, -119,
            27, 1, 1, -33, -17, 37, 1, 1, -33, -17,
            75, 3, 18, 0, 0, -1, -18, 29, 5, 4,
            4, 42, 12, 49, -1, -18, 32, 2, 5, -36,
            -1, -16, 3, 2, 0, 0, -1, -14, 8, 48,
            48, 48, 48, 48, 48, 48, 48, -1, -13, 2,
            23, -1, -1, -12, 3, 1, 7, 3, -1, -9,
            1, 0, -1, -8, 1, 3, -1, -7, 1, 3,
            -1, -6, 2, 0, 0, -1, -5, 1, 0, -1,
            -11, 6, 0, 0, 0, 1, 0, 0, -1, -15,
            6, 0, 0, 0, 16, 0, 0, -33, -127, 37,
            6, 0, 0, 0, 16, 0, 0, -1, -3, 5,
            -8, 80, -84, -8, 0, -1, -2, 5, -8, 80,
            -84, -96, 0, -1, -1, 5, 0, 0, 0, 0,
            0
    };
    /**
     * Second group sent for type 15, right after group 0.
     */
    public static byte[] CTLS_GROUP1 = new byte[]{
            -1, -28, 1, 1, 95, 42, 2, 8, 64, -100,
            1, 0, -97, 2, 6, 0, 0, 0, 0, 0,
            1, -97, 3, 6, 0, 0, 0, 0, 0, 0,
            -97, 9, 2, 0, 2, -97, 21, 2, 17, 17,
            -97, 26, 2, 8, 64, -97, 27, 4, 0, 0,
            0, 0, -97, 28, 8, 0, 0, 0, 0, 0,
            0, 0, 0, -97, 29, 8, 12, 8, 0, 0,
            0, 0, 0, 0, -97, 51, 3, 96, 8, 8,
            -97, 53, 1, 37, -97, 83, 1, 82, -97, 109,
            2, 0, 1, -33, 40, 3, 96, 8, -56, -33,
            41, 3, 96, 8, -56, -1, -8, 1, 0, -1,
            -5, 1, 0, -1, -4, 1, 4, -1, -11,
            6, 0, 0, 0, 1, 0, 0, -1, -15,
            6, 0, 0, 0, 1, 0, 0, -33, -127, 36,
            6, 0, 0, 16, 0, 0, 0, -33, -127, 37,
            6, 0, 0, 16, 0, 0, 0, -1, -3, 5,
            -8, 80, -84, -8, 0, -1, -2, 5, -8, 80,
            -84, -96, 0, -1, -1, 5, 0, 0, 0, 0,
            0
    };
    /**
     * Third group sent for type 15.
     */
    public static byte[] CTLS_GROUP2 = new byte[]{
            -1, -28, 1, 2, 95, 42, 2, 8, 64, -100,
            1, 0, -97, 3, 6, 0, 0, 0, 0, 0,
            0, -97, 9, 2, 0, 1, -97, 26, 2, 8,
            64, -97, 53, 1, 37, -33, 81, 1, -64, -1,
            -18, 28, 4, 0, 0, 0, 60, -1, -3,
            5, 0, 0, 0, 0, 0, -1, -2, 5, 0,
            0, 0, 0, 0, -1, -1, 5, 0, 0,
            0, 0, 0, -97, 83, 1, 82, -97, 27,
            4, 0, 0, 0, 0, -97, 51, 3, 96,
            8, -56, -97, 29, 8, 0, 0, -128, 0,
            0, 0, 0, 0, -1, -11, 6, 0, 0,
            0, 0, 21, 0, -1, -15, 6, 0, 0,
            0, 0, 21, 0, -33, -127, 37, 6, 0,
            0, 0, 16, 0, 0, -1, -4, 1, 4,
            -97, 110, 4, -40, -128, 8, -56, -33, 40,
            3, 96, 8, -56, -33, 41, 3, 96, 8,-56
    };
    /**
     * Fourth group sent for type 15.
     */
    public static byte[] CTLS_GROUP3 = new byte[]{
            -1, -28, 1, 3, 95, 42, 2, 8, 64, -97,
            9, 2, 0, 1, -97, 29, 8, 0, 0, -128,
            0, 0, 0, 0, 0, -1, -11, 6, 0,
            0, 0, 1, 0, 0, -33, -127, 37, 6,
            0, 0, 0, 16, 0, 0, -97, 102,4, -80 , -128, 64, 0
    };
    /**
     * Last group sent for type 15; no group 4 is sent between group 3 and this one.
     */
    public static byte[] CTLS_GROUP5 = new byte[]{
            -1, -28, 1, 5, 95, 42, 2, 8, 64,
            -97, 21, 2, 17, 17, -97, 51, 3, 96,
            8, 8, -97, 27, 4, 0, 0, 0, 0,
            -97, 83, 1, 82, -97, 109, 2, 0, 1,
            -33, 40, 3, 96, 8, -56, -33, 41, 3,
            96, 8, -56, -1, -4, 1, 2, -97, 53,
            1, 37, -97, 64, 5, 96, 0, 0, 16,
            1, -33, -127, 26, 3, -97, 106, 4, -33,
            -127, 30, 1, 16, -1, -15, 6, 0, 0,
            0, 1, 0, 0, -1, -11, 6, 0, 0,
            0, 1, 0, 0, -33, -127, 36, 6, 0,
            0, 0, 1, 0, 0, -33, -127, 37, 6,
            0, 0, 0, 16, 0, 0, -33, -127, 44,
            1, 0, -1, -3, 5, -8, 80, -84, -8,
            0, -1, -2, 5, -8, 80, -84, -96, 0,
            -1, -1, 5, 0, 0, 0, 0, 0,
            -97, 29, 8, 8, 8, -128, 0, 0, 0,
            0, 0
    };


    /**
     * Sent for device type 19 with the NEO command bytes 0x04 0x03, before VP6300_VISA2.
     */
    public static byte[] VP6300_VISA1 = new byte[]{
            -33, -18, 45, 1, 0, -100, 1, 0, 95, 42, 2, 8, 64, 95,
            54, 1, 2, -97, 2, 6, 0, 0, 0, 0, 0, 1,
            -97, 3, 6, 0, 0, 0, 0, 0, 0, -97,
            9, 2, 0, 2, -97, 21, 2, 0, 0, -97,
            26, 2, 8, 64, -97, 64, 5, 96, 0, 0,
            48, 0, -97, 109, 2, 0, 1, -97, 124, 20,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -33,
            -18, 40, 3, 0, 8, -24, -33, -18, 41, 3,
            0, 104, -24, -33, -18, 52, 6, 0, 0, 0,
            1, 0, 0, -33, -18, 54, 6, 0, 0, 0,
            0, -128, 0, -33, -18, 55, 1, 3, -33, -18,
            56, 1, 0, -33, -18, 57, 1, 1, -33, -127,
            34, 5, -8, 80, -84, -8, 0, -33, -127, 32,
            5, -8, 80, -84, -96, 0, -33, -127, 33, 5,
            0, 0, 0, 0, 0, -33, -18, 92, 4, 1,
            80, 0, 0, -33, -18, 112, 1, 0, -33, -18,
            113, 2, 0, 0, -33, -18, 114, 2, 0, 0,
            -33, -18, 115, 2, 0, 0, -33, -18, 116, 1,
            0, -97, 78, 30, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, -97,
            83, 1, 0, -33, -18, 107, 8, 0, 0, 0,
            0, 0, 0, 0, 0, -33, -18, 68, 2, 7,
            -1, -33, -18, 126, 1, 0, -33, -18, 28, 1,
            3, -33, -17, 41, 2, 0, 0, -33, -19, 24,
            1, 1, -97, 102, 4, -96, -128, 64, 0, -33,
            -18, 53, 3, 1, 4, 3
    };

    /**
     * Sent for device type 19 right after VP6300_VISA1, with the same command bytes.
     */
    public static byte[] VP6300_VISA2 = new byte[]{
            -33, -18, 45, 1, -112, -97, 2, 6, 0, 0,
            0, 0, 1, 0, -97, 3, 6, 0, 0, 0,
            0, 0, 0, -97, 26, 2, 8, 64, -97, 27,
            4, 0, 0, 0, 0, -97, 51, 3, 96,
            -128, 0, -97, 53, 1, 36, -97, 102, 4, -96,
            -128, 64, 0, 95, 42, 2, 8, 64, 95,
            54, 1, 2, -100, 1, 0, -33, -127, 34,
            5, -8, 80, -84, -8, 0, -33, -127, 32,
            5, -8, 80, -84, -96, 0, -33, -127, 33,
            5, -8, 80, -84, -8, 0, -33, -127, 38,
            6, 0, 0, 0, 0, -128, 0, -33, -18,
            52, 6, 0, 0, 0, 1, 0, 0, -33,-18,
            53, 3, 1, 4, 3, -33, -18, 103, 3,
            2, 0, 0, -1, -18, 19, 41, -97, 27,
            4, 0, 0, 0, 0, -97, 102, 4, -96,
            -128, 64, 0, -33, -18, 52, 6, 0, 0,
            0, 1, 0, 0, -33, -18, 53, 3, 1,
            4, 3, -33, -127, 38, 6, 0, 0, 0,
            0, 16, 0
    };

    /**
     * Reads the reader's current major configuration. If it differs from configType or cannot be
     * read, the method resets the reader, clears its application data and writes configType.
     * configType is hex text; for example, "04" becomes the single byte 0x04, sent as the 6016
     * payload.
     */
    void loadMajorConfig(String configType, boolean startup) {
        // Both follow-up commands reuse the two-byte command array, so their length stays fixed at
        // 2.
        int commandLength = 2;
        byte[] commandOut = new byte[512];
        IntByReference outputSize = new IntByReference(512);
        int retCmd;
        // Get major config
        byte[] command = CoreUtil.hexStringToByteArray("6015");
        // commandOut receives the reply; only its rendering through
        // CoreUtil.toHexString(commandOut, 1) is compared with configType below.
        retCmd = IDTechSDK.controller.device_SendDataCommand(command, command.length, null, 0, commandOut, outputSize);
        //Check if current major config is same as current expected config
        if (retCmd != 0 && retCmd != 3427)
            terminal.log("Retrieving actual major config: ERROR - " + idtechHelper.getIDGMessage(retCmd), LogLevel.LEVEL_ERROR);
        else
            terminal.log("Device current major config: " + CoreUtil.toHexString(commandOut, 1), LogLevel.LEVEL_INFO);
        //If different, load correct value and reset to latest.
        if ((retCmd != 0 && retCmd != 3427) || !(CoreUtil.toHexString(commandOut, 1).equals(configType))) {
            // A failed read counts as a mismatch, so the reset-and-write path also runs when the
            // reader cannot report its configuration.
            terminal.log("Resetting device...", LogLevel.LEVEL_ERROR);
            // Reset [0409]
            // Need to reset device to load major configuration
            command[0] = 0x04;
            // The array built from "6015" is overwritten in place to 04 09; both bytes must change
            // before the call.
            command[1] = 0x09;
            retCmd = IDTechSDK.controller.device_SendDataCommand(command, commandLength, null, 0, commandOut, outputSize);
            if (retCmd != 0 && retCmd != 3427) {
                terminal.log("Resetting device - error - " + idtechHelper.getReturnMessage(retCmd), LogLevel.LEVEL_ERROR);
            } else {
                terminal.log("Resetting device successful", LogLevel.LEVEL_INFO);
                // Application data is cleared only after a successful reset. After a failed reset
                // the major config is still written below, but nothing is cleared.
                IDTechSDK.controller.emv_removeAllApplicationData();
            }
            //set Major Config [6016]
            command[0] = 0x60;
            // Same array again, now set to 60 16.
            command[1] = 0x16;
            // configType must be an even-length hex string, because its bytes form the data part
            // of the command.
            byte[] majorConfig = CoreUtil.hexStringToByteArray(configType);
            // The result goes into retCmd1, separate from the reset result; its outcome is only
            // logged and not returned to the caller.
            int retCmd1 = IDTechSDK.controller.device_SendDataCommand(command, commandLength, majorConfig, majorConfig.length, commandOut, outputSize);

            // As elsewhere in this class, 3427 is accepted alongside 0.
            if (retCmd1 != 0 && retCmd1 != 3427)
                terminal.log("Major Config- error - " + configType + idtechHelper.getReturnMessage(retCmd1), LogLevel.LEVEL_ERROR);
            else
                terminal.log("Major Config - successful! " + configType, LogLevel.LEVEL_INFO);
        }

    }

    /**
     * Runs the full setup in a fixed order: major config, terminal data, date, time, then
     * contactless data for type 19 or type 15. Each step logs its own result, and later steps run
     * even when earlier ones fail. Worked case: primaryDevice 15 with QUICK_CHIP gives major
     * config "05", the ATTENDED_VP_QUICKCHIP table and the five CTLS groups.
     */
    void setTerminalConfiguration() {
        int commandLength = 2;
        byte[] commandOut = new byte[512];
        IntByReference outputSize = new IntByReference(512);
        // Default for every device type other than 15 and 19, including the 0 left when setData
        // never ran.
        String majorConfigType = "02";
        if (primaryDevice == 15 || primaryDevice == 19) {
            majorConfigType = "04";
            // For types 15 and 19, emvType must be non-null here, or equals throws
            // NullPointerException.
            if (emvType.equals(CoreEmvType.QUICK_CHIP))
                majorConfigType = "05";
        }
        // Runs before any data is written, because it can reset the reader and remove all
        // application data.
        loadMajorConfig(majorConfigType, true);

        //Overwriting terminal data:
        int retData = -1;
        // Types without a case (anything other than 1, 3, 7, 15 and 19) send no table; retData
        // keeps -1, and the error branch below logs it.
        switch (primaryDevice) {
            case 1:
            case 3:
                retData = IDTechSDK.controller.emv_setTerminalData(CONTACT_TERMINAL_CONFIGURATION_AUGUSTA, CONTACT_TERMINAL_CONFIGURATION_AUGUSTA.length);
                // Types 1 and 3 share one table through the fall-through from case 1.
                break;
            case 7:
                retData = IDTechSDK.controller.emv_setTerminalData(CONTACT_TERMINAL_CONFIGURATION_MINISMART_ATTENDED, CONTACT_TERMINAL_CONFIGURATION_MINISMART_ATTENDED.length);
                break;
            case 15:
            case 19:
                if (emvType.equals(CoreEmvType.QUICK_CHIP))
                    retData = IDTechSDK.controller.emv_setTerminalData(CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP_QUICKCHIP, CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP_QUICKCHIP.length);
                else
                    retData = IDTechSDK.controller.emv_setTerminalData(CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP, CONTACT_TERMINAL_CONFIGURATION_ATTENDED_VP.length);
                // Types 15 and 19 share the choice between the two VP tables; only emvType decides
                // which one is sent.
                break;
        }

        // 0 and 3427 both count as success; any other code, including the untouched -1, is logged
        // as an error.
        if (retData != 0 && retData != 3427)
            terminal.log("CONTACT > Terminal Data: error - " + idtechHelper.getReturnMessage(retData), LogLevel.LEVEL_ERROR);
        else
            terminal.log("CONTACT > Terminal Data: successful!", LogLevel.LEVEL_INFO);

        // Set Date and Time
        SimpleDateFormat formatDate = new SimpleDateFormat("yyMMdd", Locale.US);
        // Locale.US keeps the digits ASCII whatever the default locale is.
        SimpleDateFormat formatTime = new SimpleDateFormat("HHmmss", Locale.US);
        // yyMMdd yields six digit characters, and their UTF-8 bytes are those digits' ASCII codes.
        byte[] date = formatDate.format(new Date()).getBytes(Charset.forName("UTF-8"));
        // For example, 14:05:09 becomes the bytes of the text "140509".
        byte[] time = formatTime.format(new Date()).getBytes(Charset.forName("UTF-8"));
        // The six digits sit at the start of a zero-filled 1024-byte buffer, and the whole 1024
        // bytes are passed as the payload length.
        byte[] currentDate = new byte[1024];
        byte[] currentTime = new byte[1024];
        System.arraycopy(date, 0, currentDate, 0, date.length);
        System.arraycopy(time, 0, currentTime, 0, time.length);
        int retDateTime;
        // Command 2503 carries the date and 2501 below carries the time, matching the log lines;
        // the date goes first.
        byte[] command = CoreUtil.hexStringToByteArray("2503");
        retDateTime = IDTechSDK.controller.device_SendDataCommand(command, command.length, currentDate, currentDate.length, commandOut, outputSize);
        // A failed date write does not stop the time write that follows.
        if (retDateTime != 0 && retDateTime != 3427)
            terminal.log("Date - set error - " + idtechHelper.getIDGMessage(retDateTime), LogLevel.LEVEL_ERROR);
        else
            terminal.log("Date - set successfuly!", LogLevel.LEVEL_INFO);
        // The command variable is rebuilt, while the reply buffer and size holder are shared with
        // the date call.
        command = CoreUtil.hexStringToByteArray("2501");
        retDateTime = IDTechSDK.controller.device_SendDataCommand(command, command.length, currentTime, currentTime.length, commandOut, outputSize);

        // Same acceptance rule as the date: 0 or 3427.
        if (retDateTime != 0 && retDateTime != 3427)
            terminal.log("Time - set error - " + idtechHelper.getIDGMessage(retDateTime), LogLevel.LEVEL_ERROR);
        else
            terminal.log("Time - set successfuly!", LogLevel.LEVEL_INFO);

        // Contactless groups for the VP6300
        if (primaryDevice == 19) {
            // Holds each NEO call's return code; the log line below is written whatever the SDK
            // returns.
            int result;
            // Separate reply buffer and size holder for the NEO calls; the reply is not read.
            IntByReference outputSize1 = new IntByReference(512);
            byte[] command1 = new byte[512];
            // VISA1 is sent before VISA2, and both use the same buffer and command bytes.
            result = IDTechSDK.controller.device_SendDataCommandNEO(0x04, 0x03, VP6300_VISA1, VP6300_VISA1.length, command1, outputSize1);
            result = IDTechSDK.controller.device_SendDataCommandNEO(0x04, 0x03, VP6300_VISA2, VP6300_VISA2.length, command1, outputSize1);

            terminal.log("Setting VP6300 contacless groups", LogLevel.LEVEL_INFO);
        }
        // Contactless configuration groups
        if (primaryDevice == 15) {
            int ret;
            // Each group is attempted even if an earlier one fails. Unlike the other calls, only 0
            // counts as success here, and the raw number is logged instead of a helper message.
            ret = IDTechSDK.controller.ctls_setConfigurationGroup(CTLS_GROUP0, CTLS_GROUP0.length);
            if (ret != 0)
                terminal.log("CTLS - Unable to set group 0 - " + ret, LogLevel.LEVEL_ERROR);
            else
                terminal.log("CTLS - Group 0 set successfuly!", LogLevel.LEVEL_INFO);

            ret = IDTechSDK.controller.ctls_setConfigurationGroup(CTLS_GROUP1, CTLS_GROUP1.length);
            if (ret != 0)
                terminal.log("CTLS - Unable to set group 1 - " + ret, LogLevel.LEVEL_ERROR);
            else
                terminal.log("CTLS - Group 1 set successfuly!", LogLevel.LEVEL_INFO);

            ret = IDTechSDK.controller.ctls_setConfigurationGroup(CTLS_GROUP2, CTLS_GROUP2.length);
            if (ret != 0)
                terminal.log("CTLS - Unable to set group 2 - " + ret, LogLevel.LEVEL_ERROR);
            else
                terminal.log("CTLS - Group 2 set successfuly!", LogLevel.LEVEL_INFO);

            ret = IDTechSDK.controller.ctls_setConfigurationGroup(CTLS_GROUP3, CTLS_GROUP3.length);
            if (ret != 0)
                terminal.log("CTLS - Unable to set group 3 - " + ret, LogLevel.LEVEL_ERROR);
            else
                terminal.log("CTLS - Group 3 set successfuly!", LogLevel.LEVEL_INFO);

            ret = IDTechSDK.controller.ctls_setConfigurationGroup(CTLS_GROUP5, CTLS_GROUP5.length);
            if (ret != 0)
                terminal.log("CTLS - Unable to set group 5 - " + ret, LogLevel.LEVEL_ERROR);
            else
                terminal.log("CTLS - Group 5 set successfuly!", LogLevel.LEVEL_INFO);

        }
    }

    /**
     * Finds the terminal's applications whose identifier is missing from the reader's contact AID
     * list and loads only those. Matching is exact string equality against upper-case hex, so an
     * identifier held in lower case never matches and is reloaded on every check. If the list read
     * fails, nothing counts as loaded and every application is queued, as the log line says.
     */
    void checkDeviceContactAIDs() {
        terminal.log("\n----------------------------- Checking CONTACT AIDs ------------------------------\n", LogLevel.LEVEL_INFO);
        terminal.log("...", LogLevel.LEVEL_INFO);

        // dataLength starts at the buffer size, and its value after the call is what
        // convertAIDList receives as the length.
        IntByReference dataLength = new IntByReference(200);
        byte[] aidResponse1D = new byte[200];

        List<String> loadedAIDs = new ArrayList<>();
        List<CoreApplication> aidsToLoad = new ArrayList<>();

        try {
            // Get AIDs
            int retAID = IDTechSDK.controller.emv_retrieveAIDList(aidResponse1D, dataLength);
            // 3427 counts as a successful read, as with the other calls.
            if (retAID != 0 && retAID != 3427)
                terminal.log("Error checking CONTACT AIDs: " + idtechHelper.getReturnMessage(retAID) + "\nUpdating all CONTACT AIDs...", LogLevel.LEVEL_ERROR);
            else {
                // Splits the flat reply into one byte array per AID. Each array is hex-encoded and
                // upper-cased; for example, bytes 0A 1B become "0A1B".
                byte[][] aidResponse2d = idtechHelper.convertAIDList(aidResponse1D, dataLength.getValue());
                // A null or empty split leaves loadedAIDs empty, so every terminal application is
                // queued.
                if (aidResponse2d != null && aidResponse2d.length > 0)
                    for (byte[] aidByte : aidResponse2d)
                        loadedAIDs.add(CoreUtil.toHexString(aidByte).toUpperCase());
            }
            // Runs on success and on a failed read alike, because the failure branch only logs.
            for (CoreApplication aid : terminal.getApplications())
                if (!loadedAIDs.contains(aid.getIdentifier()))
                    aidsToLoad.add(aid);

        } catch (Exception errorCheckingAIDs) {
            //error getting AIDs
            terminal.log("Exception thrown: " + errorCheckingAIDs.getMessage(), LogLevel.LEVEL_ERROR);
            // An exception skips the rest of the try block, so only applications queued before it
            // are loaded below.
            errorCheckingAIDs.printStackTrace();
        }

        if (aidsToLoad.size() > 0) {
            terminal.log("Loading extra " + aidsToLoad.size() + "CONTACT AIDs", LogLevel.LEVEL_INFO);
            // false selects the contact TLV builder and emv_setApplicationData inside
            // loadDeviceAIDs.
            loadDeviceAIDs(aidsToLoad, false);
        }
    }

    /**
     * Contactless counterpart of the contact check. For type 15 it first writes the 13 built-in
     * default AIDs, then reads the contactless list and loads any terminal application whose
     * identifier is absent. Unlike the contact list, the code reads entries here as zero-separated
     * character text rather than raw bytes.
     */
    void checkDeviceContactlessAIDs() {
        if (primaryDevice != 15)
            return; // Contactless AIDs are only handled for device type 15

        terminal.log("\n----------------------------- Checking CONTACTLESS AIDs ------------------------------\n", LogLevel.LEVEL_INFO);
        terminal.log("...", LogLevel.LEVEL_INFO);

        terminal.log("Updating default AIDs...", LogLevel.LEVEL_INFO);
        // Defaults are written before the list is read, so the comparison below sees them among
        // the loaded entries.
        loadDefaultContactlessAIDs(terminal);


        // 1024 bytes here, against 200 for the contact list.
        IntByReference dataLength = new IntByReference(1024);
        byte[] aidResponse1D = new byte[1024];

        List<String> loadedAIDs = new ArrayList<>();
        List<CoreApplication> aidsToLoad = new ArrayList<>();

        try {
            // Get AIDs
            int retAID = IDTechSDK.controller.ctls_retrieveAIDList(aidResponse1D, dataLength);
            if (retAID != 0 && retAID != 3427)
                terminal.log("Error checking CONTACT AIDs: " + idtechHelper.getReturnMessage(retAID) + "\nUpdating all CONTACT AIDs...", LogLevel.LEVEL_ERROR);
            else {
                // The response holds zero-terminated AID strings
                for (int index = 0; index < dataLength.getValue(); index++) {
                    byte aidByte = aidResponse1D[index];
                    if (aidByte != 0) {
                        ArrayList byteA = new ArrayList();
                        while (aidByte != 0) {
                            byteA.add(aidByte);
                            index++;
                            aidByte = aidResponse1D[index];
                        }
                        // The UTF-8 text is upper-cased before comparison, as in the contact
                        // check.
                        loadedAIDs.add(new String(IdtechDataParser.toByteArray(byteA), "UTF-8").toUpperCase());
                    }
                }
            }

            // As in the contact check, identifiers are compared exactly, so their case must match
            // the upper-cased list.
            for (CoreApplication aid : terminal.getApplications())
                if (!loadedAIDs.contains(aid.getIdentifier()))
                    aidsToLoad.add(aid);

        } catch (Exception errorCheckingAIDs) {
            //error getting AIDs
            terminal.log("Exception thrown: " + errorCheckingAIDs.getMessage(), LogLevel.LEVEL_ERROR);
            errorCheckingAIDs.printStackTrace();
        }

        if (aidsToLoad.size() > 0) {
            terminal.log("Loading extra " + aidsToLoad.size() + "CONTACT AIDs", LogLevel.LEVEL_INFO);
            // true sends each missing AID through contactlessTlvFromApplicationID and
            // ctls_setApplicationData.
            loadDeviceAIDs(aidsToLoad, true);
        }
    }

    /**
     * Contact CAPKs are checked for every device type, contactless ones only for type 15. A
     * certificate counts as present when its upper-cased RID occurs anywhere in the upper-case hex
     * of the whole reply buffer, so one RID match covers every certificate with that RID.
     */
    void checkDeviceCAPKs(boolean contactless) {
        if (primaryDevice != 15 && contactless)
            return; // Contactless CAPKs are only handled for device type 15

        // Used only in log text and to choose the retrieval call and load mode.
        String mode = contactless ? "CTLS" : "CONTACT";

        terminal.log("\n----------------------------- Checking " + mode + " CAPKs ------------------------------\n", LogLevel.LEVEL_INFO);
        terminal.log("...", LogLevel.LEVEL_INFO);

        IntByReference dataLength = new IntByReference(1024);
        byte[] CAPKResponse = new byte[1024];

        String retrievedCAPKs = "";
        List<CoreCaCertificate> capksToLoad = new ArrayList<>();

        try {
            // Get CAPKs
            int retCAPK;
            // The same buffer and length holder serve either list; only the SDK call differs.
            if (contactless)// Get CTLS CAPKs
                retCAPK = IDTechSDK.controller.ctls_retrieveCAPKList(CAPKResponse, dataLength);
            else
                retCAPK = IDTechSDK.controller.emv_retrieveCAPKList(CAPKResponse, dataLength);

            if (retCAPK != 0 && retCAPK != 3427)
                terminal.log("Error checking " + mode + " CAPKs: " + idtechHelper.getReturnMessage(retCAPK) + "\nUpdating all " + mode + " AIDs...", LogLevel.LEVEL_ERROR);
            else {
                // The entire 1024-byte buffer is encoded, not just dataLength bytes, so unused
                // trailing bytes are part of the searched text.
                retrievedCAPKs = CoreUtil.toHexString(CAPKResponse);
                //concat all into string and check if it contains each RID
                if (retrievedCAPKs != null && !retrievedCAPKs.isEmpty())
                    retrievedCAPKs = retrievedCAPKs.toUpperCase();
                else
                    retrievedCAPKs = "";
            }

            // A null RID throws NullPointerException at toUpperCase and lands in the catch, which
            // ends the scan for the remaining certificates.
            for (CoreCaCertificate capk : terminal.getCertificates())
                if (!retrievedCAPKs.contains(capk.getRid().toUpperCase()))
                    capksToLoad.add(capk);

        } catch (Exception errorCheckingCAPKs) {
            //error getting CAPKs
            terminal.log("Exception thrown: " + errorCheckingCAPKs.getMessage(), LogLevel.LEVEL_ERROR);
            errorCheckingCAPKs.printStackTrace();
        }

        if (capksToLoad.size() > 0) {
            terminal.log("Loading extra " + capksToLoad.size() + mode + " CAPKs", LogLevel.LEVEL_INFO);
            // Only the missing certificates are sent, in the same contact or contactless mode.
            loadDeviceCAPKs(capksToLoad, contactless);
        }
    }

    /**
     * Writes each application to the reader in list order. A failure on one AID is logged and the
     * loop continues, except for return code 61955: the code logs it as a full AID list and
     * returns, so later AIDs are not attempted.
     */
    void loadDeviceAIDs(List<CoreApplication> aidsToLoad, boolean contactless) {
        String mode = contactless ? "CTLS" : "CONTACT";
        // Set to -1 whenever no TLV is available, so the unsupported case also passes through the
        // error log below.
        int retAID = -1;
        for (CoreApplication aid : aidsToLoad) {
            try {
                String tlvString;
                if (contactless) {
                    // Contactless data is built from the identifier alone, while the contact
                    // branch below also uses the application version.
                    tlvString = CoreUtil.contactlessTlvFromApplicationID(aid.getIdentifier());
                    // A null or empty result skips the SDK call for this AID.
                    if (tlvString == null || tlvString.isEmpty()) {
                        retAID = -1;
                        terminal.log(mode + " AID " + aid.getIdentifier() + " - Currently not supported.", LogLevel.LEVEL_INFO);
                    } else {
                        terminal.log("\n\n\nCTLS AID " + aid.getIdentifier() + " - " + tlvString, LogLevel.LEVEL_FULL);
                        byte[] tlvData = CoreUtil.hexStringToByteArray(tlvString);
                        retAID = IDTechSDK.controller.ctls_setApplicationData(tlvData, tlvData.length);
                    }
                } else {
                    // The version is passed with the identifier, so the same AID can produce
                    // different data for different versions.
                    tlvString = CoreUtil.tlvFromApplicationID(aid.getIdentifier(), aid.getVersion());
                    if (tlvString == null || tlvString.isEmpty()) {
                        retAID = -1;
                        terminal.log(mode + " AID " + aid.getIdentifier() + " - Currently not supported.", LogLevel.LEVEL_INFO);
                    } else {
                        terminal.log("AID " + aid.getIdentifier() + " - " + tlvString, LogLevel.LEVEL_FULL);
                        byte[] appData = CoreUtil.hexStringToByteArray(aid.getIdentifier());
                        byte[] tlvData = CoreUtil.hexStringToByteArray(tlvString);
                        // The contact call takes the AID bytes and the TLV bytes as separate
                        // arguments; the contactless call above takes only the TLV bytes.
                        retAID = IDTechSDK.controller.emv_setApplicationData(appData, appData.length, tlvData, tlvData.length);
                    }
                }
                // Error results are logged at info level, not error level, unlike the CAPK loader.
                if (retAID != 0 && retAID != 3427){
                    terminal.log(mode + " AID - " + aid.getIdentifier() + " - Error code: " + idtechHelper.getReturnMessage(retAID), LogLevel.LEVEL_INFO);
                    if(retAID == 61955){
                        terminal.log(LOG + "AID list full.", LogLevel.LEVEL_INFO);
                        return;
                    }
                }
                else
                    terminal.log(mode + " AID - " + aid.getIdentifier() + " - Loaded successfully!", LogLevel.LEVEL_INFO);

            } catch (Exception error) {
                // An exception is logged for this AID only, and the loop moves on to the next one.
                terminal.log(mode + " AID " + aid.getIdentifier() + " Exception " + error.getMessage(), LogLevel.LEVEL_INFO);
                error.printStackTrace();
            }
        }
    }

    /**
     * Builds one hex record per certificate and writes it with emv_setCAPK or ctls_setCAPK. The
     * record holds, in order: the RID, the fixed "0101", the SHA-1 hex of
     * RID+certificate+exponent, the exponent as four big-endian bytes, the certificate length as
     * two little-endian bytes, then the certificate hex.
     */
    void loadDeviceCAPKs(List<CoreCaCertificate> capksToLoad, boolean contactless) {
        // Same guard as in checkDeviceCAPKs, so a direct call for another device type sends
        // nothing contactless.
        if (primaryDevice != 15 && contactless)
            return;

        String mode = contactless ? "CTLS" : "CONTACT";

        int retCAPK = -1;
        for (CoreCaCertificate certificate : capksToLoad) {
            try {
                // A fresh digest is created for each certificate, so no state carries over between
                // records.
                MessageDigest crypt = MessageDigest.getInstance("SHA-1");
                crypt.reset();
                // The three hex fields are joined as text first and then converted to bytes once,
                // so the digest input follows that same order.
                crypt.update(CoreUtil.hexStringToByteArray(certificate.getRid() + certificate.getCertificate() + certificate.getExponent()));
                String sha1 = CoreUtil.toHexString(crypt.digest());
                // Byte length of the certificate hex; for example, 352 hex characters give 176,
                // written below as B0 00.
                short length = (short) CoreUtil.hexStringToByteArray(certificate.getCertificate()).length;

                ByteBuffer lenBytes = ByteBuffer.allocate(2);
                // The length is little-endian, while expBytes keeps ByteBuffer's default
                // big-endian order.
                lenBytes.order(ByteOrder.LITTLE_ENDIAN);
                lenBytes.putShort(length);

                ByteBuffer expBytes = ByteBuffer.allocate(4);
                // The exponent hex is parsed as an int: "03" gives 3, stored as 00 00 00 03, and
                // "010001" gives 65537, stored as 00 01 00 01.
                expBytes.putInt(Integer.parseInt(certificate.getExponent(), 16));

                String emvCapk = certificate.getRid();
                emvCapk += "0101";
                emvCapk += sha1;
                emvCapk += CoreUtil.toHexString(expBytes.array()); // Exponent
                // ctlsCapk copies the text built so far; both strings then receive the same length
                // and certificate, so they end up equal.
                String ctlsCapk = emvCapk;
                emvCapk += CoreUtil.toHexString(lenBytes.array()); // Length of the key
                ctlsCapk += CoreUtil.toHexString(lenBytes.array());
                emvCapk += certificate.getCertificate();
                ctlsCapk += certificate.getCertificate();

                // The mode flag selects the string here and the SDK call below.
                String capkString = contactless ? ctlsCapk : emvCapk;

                terminal.log("\n\n\n" + mode + " CAPK - " + certificate.getRid() + "\nDATA - " + capkString, LogLevel.LEVEL_FULL);

                // The finished hex record is converted to bytes once and passed with its own
                // length.
                byte[] capkBytes = CoreUtil.hexStringToByteArray(capkString);
                terminal.log("CERTIFICATE - " + certificate.getRid() + "\nDATA - " + capkString, LogLevel.LEVEL_FULL);

                if (contactless)
                    retCAPK = IDTechSDK.controller.ctls_setCAPK(capkBytes, capkBytes.length);
                else
                    retCAPK = IDTechSDK.controller.emv_setCAPK(capkBytes, capkBytes.length);

                // 0 and 3427 count as success; any other code is logged at error level with the
                // helper's message.
                if (retCAPK != 0 && retCAPK != 3427)
                    terminal.log("CAPK " + certificate.getRid() + " - Error! code: " + idtechHelper.getReturnMessage(retCAPK), LogLevel.LEVEL_ERROR);
                else
                    terminal.log("CAPK " + certificate.getRid() + " - Loaded successfully!", LogLevel.LEVEL_INFO);

            } catch (Exception error) {
                // An exception is logged for this certificate only, and the next one is still
                // tried.
                terminal.log(mode + " AID " + certificate.getRid() + " Exception " + error.getMessage(), LogLevel.LEVEL_INFO);
                error.printStackTrace();
            }
        }
    }

    /**
     * Static, so it needs only a connector; it writes the 13 fixed hex entries one by one through
     * loadOneDefaultCtlsAID. A nonzero result is logged and the next entry is still tried; unlike
     * the other calls, 3427 is also logged here as a failure. An exception ends the whole batch.
     */
    static void loadDefaultContactlessAIDs(final TerminalConnector terminal) {
        try {
            // Double-brace initialisation: an anonymous ArrayList subclass whose instance
            // initializer adds the entries in the order they are sent.
            List<String> defaultCTLSAIDs = new ArrayList<String>() {
                {
                    add("ffe401029f0606a00000002501ffe10101ffe50110");
                    add("ffe401019f0607a0000000041010ffe10101ffe30174ffe50110ffe90c020001022001020101020901ffea0102");
                    add("ffe401009f0607a0000000659001ffe10101ffe30114ffe50108ffe60180");
                    add("ffe401019f0607a0000000043060ffe10101ffe30174ffe50110ffe90c020001022001020101020901ffea0102ffe60180");
                    add("ffe401009f0607a0000000031010ffe10101ffe30114ffe50110");
                    add("ffe401009f0607a0000000032010ffe10101ffe30114ffe50110");
                    add("ffe401009f0607a0000000033010ffe10101ffe30114ffe50110");
                    add("ffe401009f0607a0000000651010ffe10101ffe30114ffe50110");
                    add("ffe401039f0607a0000003241010ffe10101ffe50110");
                    add("ffe401009f0607a0000004170101ffe10101ffe30108ffe50108");
                    add("ffe401009f0607a0000002771010ffe10101ffe50110");
                    add("ffe401039f0607a0000001523010ffe10101ffe50110");
                    add("ffe401009f0607a0000000038010ffe10101ffe30114ffe50110");
                }
            };

            // Entries are sent in list order, and each is written whether or not the reader
            // already holds it.
            for (String aid : defaultCTLSAIDs) {
                int rt = loadOneDefaultCtlsAID(aid);
                if (rt != 0) terminal.log("\nFailed to load  " + aid + " with error: " + rt, LogLevel.LEVEL_ERROR);
            }


        } catch (Exception error) {
            terminal.log("\nError trying to load default CTLS AIDs. " + error.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    /**
     * Converts one hex entry to bytes and returns the SDK's code unchanged.
     */
    private static int loadOneDefaultCtlsAID(String tlvString) {
        byte[] tlvData = CoreUtil.hexStringToByteArray(tlvString);
        return IDTechSDK.controller.ctls_setApplicationData(tlvData, tlvData.length);
    }
}
