/*
 * Drives a USB card reader through a native SDK controller for the terminal connector, covering
 * connection, configuration, card reading and completing the EMV transaction on the device. The
 * hotplug handler, which init also calls directly, registers the EMV and MSR callbacks, pushes the
 * major config, terminal data, date and time, loads any missing contact AIDs and CAPKs, and then
 * announces the device. A sale starts in onRequestCard, either as a magstripe swipe or through
 * startTransaction. The EMV callback then reacts to device result codes, builds the TLV data for
 * the sale and passes it to the terminal for signature, amount entry or online processing.
 * onSignatureCompleted, onSaleRetrieved and onReversalCompleted finish the work on the device or
 * report to the terminal, and the shared flags msrOnly, isFallback and isTechnicalFallback decide
 * which completion path each one takes.
 */
package com.elvevo.core;

import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.admin.Plugin;
import com.elvevo.core.admin.PluginConnector;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.DeviceSupportedConnectionTypes;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class Idtech extends Plugin {
    private static final String LOG = "IDTECH";
    /**
     * The sale in progress. It is replaced by its EMV or track form as card data arrives, and it
     * is cleared after a third failed swipe.
     */
    private CoreSale coreSale;
    /**
     * Set only by onSaleRetrieved on the full EMV path. The result-code 2/3 branch of the EMV
     * callback and onReversalCompleted read it, so they depend on that call having run for the
     * current sale.
     */
    private CoreSaleResponse coreSaleResponse;
    /**
     * Cleared at each card request. The reversal sent from the EMV callback is a separate local
     * object, not this field.
     */
    private CoreReversal coreReversal;
    /**
     * Assigned by init(TerminalConnector). Every callback logs and reports through it, so init
     * must run before the SDK calls back.
     */
    private TerminalConnector terminal;

    /**
     * Set when the device shows display id 19 or reports result code 7. It sends later responses
     * down the finish-and-release path and marks an accepted swipe as fallback.
     */
    private boolean isFallback = false;
    /**
     * Set by display id 15 or result code 20485. It lets handleMSR accept a swipe even with a chip
     * present, and it wins over isFallback when the sale's fallback flag is written.
     */
    private boolean isTechnicalFallback = false;
    /**
     * Becomes true at the first card request. onErrorPerm completes the transaction on the device
     * only once this is true and no swipe or fallback path is active.
     */
    private boolean isInTransaction = false;

    /**
     * Count of failed swipes kept by countSwipeAttempts; the third failure ends the sale.
     */
    private int swipeAttempts = 0;

    /**
     * True when the sale runs as a magstripe swipe, either requested up front or accepted in
     * handleMSR. Such sales skip the on-device EMV completion.
     */
    private boolean msrOnly = false;
    /**
     * Cached by getDeviceInfo and written into tag DF78 of the online TLV data. It stays null if
     * the serial read fails.
     */
    private String deviceSerialNumber = null;
    /**
     * Holds the one-second poll started by startMSRTransactionListener, so the task can cancel its
     * own timer.
     */
    private Timer timerMsrTransaction;
    /**
     * Device type code recorded by the hotplug handler, with -1 meaning no supported type has been
     * seen. Configuration, reset and contactless steps branch on the values 1, 3, 7 and 15.
     */
    private int primaryDevice = -1;
    private int secondaryDevice = -1;

    public Idtech() {}

    /**
     * Hotplug handler called by the SDK on attach and detach, and called directly by init with the
     * current type and connection state.
     */
    private IDTechSDK.Controller.Hotplug hotplug = new IDTechSDK.Controller.Hotplug() {
        @Override
        public void invoke(int deviceTypeInt, int hotPlgMessage) {
            // 1 = device connected
            if (hotPlgMessage == 1) {
                // Only types 1, 3, 7 and 15 are recorded. Any other type leaves primaryDevice
                // unchanged, so the unsupported branch below runs only while it is still -1.
                switch (deviceTypeInt) {
                    case 1:
                        primaryDevice = 1;
                        break;
                    case 3:
                        primaryDevice = 3;
                        break;
                    case 7:
                        primaryDevice = 7;
                        break;
                    case 15:
                        primaryDevice = 15;
                        break;
                    default:
                        break;
                }

                if (primaryDevice != -1){
                    // Registration repeats on each connect event, including the one init triggers
                    // itself. The EMV and MSR callbacks are in place before the configuration
                    // commands and any transaction.
                    IDTechSDK.controller.registerHotplugCallBk(hotplug);
                    IDTechSDK.controller.emv_registerCallBk(emvCallback);
                    IDTechSDK.controller.msr_registerCallBk(msrCallback);

                    // Configuration runs before the AID and CAPK checks because a major-config
                    // change may reset the device and remove its application data.
                    setTerminalConfiguration();

                    // Checking and updating AIDs and CAPKs; contactless only for device type 15
                    checkDeviceContactAIDs();
                    // Contact CAPKs are matched against the device list by RID only; missing ones
                    // are loaded one at a time.
                    checkDeviceCAPKs(false);

                    if (primaryDevice == 15) {
                        checkDeviceContactlessAIDs();
                        checkDeviceCAPKs(true);
                    }

                    // Goes through getDeviceInfo, which also caches the serial in
                    // deviceSerialNumber for the DF78 tag.
                    sendDeviceConnected();
                } else {
                    // Reached when the connected type was never recognised. It reports the same
                    // disconnect as a real detach, so the terminal treats the reader as absent.
                    terminal.log(LOG + " device not supported ");
                    deviceType = DeviceEnum.NODEVICE;
                    terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                }
            } else {
                // Any hotplug message other than 1 counts as a detach.
                terminal.log(LOG + " deviceDisconnected ");
                deviceType = DeviceEnum.NODEVICE;
                terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
            }
        }
    };

    /**
     * Sets the major configuration, the contact terminal data and the date and time on the connected device
     */
    private void setTerminalConfiguration() {
        // Commands are two bytes long. The same command array is reused, and the reset and
        // major-config steps overwrite only its first two bytes.
        int commandLength = 2;
        // Response buffer and size shared by every command in this method.
        byte[] commandOut = new byte[512];
        IntByReference outputSize = new IntByReference(512);

        /*
            Retrieving actual major config
         */
        byte[] command = CoreUtil.hexStringToByteArray("6015");
        // Reads the current major configuration; its first response byte is logged and compared
        // below.
        int retCmd = IDTechSDK.controller.device_SendDataCommand(command, command.length, null, 0, commandOut, outputSize);

        // Both 0 and 0xD63 are accepted as success throughout this class.
        if (retCmd == 0 || retCmd == 0xD63) {
            terminal.log("Device current major config: " + CoreUtil.toHexString(commandOut, 1));
        } else {
            terminal.log("Retrieving actual major config: ERROR - " + getIDGMessage(retCmd));
        }

        /*
            Setting Major Config to 02
         */
        if ((retCmd == 0 || retCmd == 0xD63) && CoreUtil.toHexString(commandOut, 1).equals("02")) {
            // No need to set major config if its = 02 already
        } else {
            // No reset for device types 1 and 3
            if (primaryDevice != 1 && primaryDevice != 3) {
                // Resets the device
                terminal.log("Resetting device...");
                command[0] = (byte)0x04;
                command[1] = (byte)0x09;
                retCmd = IDTechSDK.controller.device_SendDataCommand(command,commandLength, null, 0, commandOut, outputSize);
                if (retCmd == 0 || retCmd == 0xD63) {
                    terminal.log("Resetting device successful");
                    // Application data is removed after a successful reset. The hotplug handler
                    // runs checkDeviceContactAIDs afterwards, which loads whatever AIDs the device
                    // then lacks.
                    IDTechSDK.controller.emv_removeAllApplicationData();
                } else {
                    terminal.log("Resetting device - error - " + getReturnMessage(retCmd));
                }
            }

            // Changing major config to 02
            command[0] = (byte)0x60;
            command[1] = (byte)0x16;
            // The new major config goes as a one-byte data payload alongside the two command
            // bytes.
            byte[] major02 = CoreUtil.hexStringToByteArray("02");
            retCmd = IDTechSDK.controller.device_SendDataCommand(command, commandLength, major02, major02.length, commandOut, outputSize);
            if (retCmd == 0 || retCmd == 0xD63) {
                terminal.log("Major Config 02 - successful!");
            } else {
                terminal.log("Major Config 02 - error - " + getReturnMessage(retCmd));
            }
        }

        /*
            Setting Contact Terminal Configuration
         */
        int retData = -1;
        // Types 1, 3 and 7 get the same attended contact configuration. Type 15 and any other
        // value leave retData at -1, which is logged as an error.
        switch (primaryDevice) {
            case 1:
            case 3:
                retData = IDTechSDK.controller.emv_setTerminalData(IDTechSDK.CONTACT_TERMINAL_CONFIGURATION_ATTENDED, IDTechSDK.CONTACT_TERMINAL_CONFIGURATION_ATTENDED.length);
                break;
            case 7:
                retData = IDTechSDK.controller.emv_setTerminalData(IDTechSDK.CONTACT_TERMINAL_CONFIGURATION_ATTENDED, IDTechSDK.CONTACT_TERMINAL_CONFIGURATION_ATTENDED.length);
                break;
            default:
                break;
        }

        if (retData == 0 || retData == 0xD63) {
            terminal.log("CONTACT > Terminal Data: successful!");
        } else {
            terminal.log("CONTACT > Terminal Data: error - " + getReturnMessage(retData));
        }

        /*
            Setting Date and Time
         */
        SimpleDateFormat formatDate = new SimpleDateFormat("yyMMdd", Locale.US);
        SimpleDateFormat formatTime = new SimpleDateFormat("HHmmss", Locale.US);
        // The date is six ASCII digits in yyMMdd order and the time six in HHmmss order. The US
        // locale keeps the digits ASCII.
        byte[] date = formatDate.format(new Date()).getBytes(Charset.forName("UTF-8"));
        byte[] time = formatTime.format(new Date()).getBytes(Charset.forName("UTF-8"));
        // Each value is copied into a zero-filled 1024-byte buffer and the whole buffer is sent,
        // so the device gets the six digits followed by trailing zero bytes.
        byte[] currentDate = new byte[1024];
        byte[] currentTime = new byte[1024];
        System.arraycopy(date, 0, currentDate, 0, date.length);
        System.arraycopy(time, 0, currentTime, 0, time.length);

        // Command 2503 carries the date and 2501 the time; both reuse the shared response buffer.
        command = CoreUtil.hexStringToByteArray("2503");
        int retDateTime = IDTechSDK.controller.device_SendDataCommand(command,command.length,currentDate, currentDate.length, commandOut,outputSize);
        if (retDateTime == 0 || retDateTime == 0xD63) {
            terminal.log("Date - set successfuly!");
        } else {
            terminal.log("Date - set error - " + getIDGMessage(retDateTime));
        }

        command = CoreUtil.hexStringToByteArray("2501");
        retDateTime = IDTechSDK.controller.device_SendDataCommand(command,command.length,currentTime, currentTime.length, commandOut,outputSize);
        if (retDateTime == 0 || retDateTime == 0xD63) {
            terminal.log("Time - set successfuly!");
        } else {
            terminal.log("Time - set error - " + getIDGMessage(retDateTime));
        }
    }

    /**
     * Method for checking and updating only the missing AIDs in the connected device (CONTACT)
     */
    private void checkDeviceContactAIDs() {
        terminal.log("\n----------------------------- Checking CONTACT AIDs ------------------------------\n");

        terminal.log("...");

        // The SDK fills aidResponse1D and sets dataLength. convertAIDList only checks that length
        // for zero.
        IntByReference dataLength = new IntByReference(200);
        byte[] aidResponse1D = new byte[200];
        List<String> loadedAIDs = new ArrayList<>();
        // Terminal applications missing from the device, kept in terminal order.
        List<CoreApplication> aidsToLoad = new ArrayList<>();

        try {
            int retAID = IDTechSDK.controller.emv_retrieveAIDList(aidResponse1D, dataLength);

            // On a read error loadedAIDs stays empty, so every terminal application is queued for
            // loading.
            if(retAID != 0 && retAID != 0xD63) {
                terminal.log("Error checking CONTACT AIDs: " + getReturnMessage(retAID) + "\nUpdating all CONTACT AIDs...");
            } else {
                // Example: bytes 01 00 07 00 followed by seven AID bytes decode to one AID, which
                // is hex-encoded and upper-cased for comparison.
                byte[][] aidResponse2d = convertAIDList(aidResponse1D, dataLength.getValue());

                if(aidResponse2d != null && aidResponse2d.length > 0) {
                    // transform the byte[][] in List
                    for (byte[] aidByte : aidResponse2d) {
                        loadedAIDs.add(CoreUtil.toHexString(aidByte).toUpperCase());
                    }
                }
            }

            // This is an exact, case-sensitive compare against the upper-cased device list, so a
            // lower-case terminal identifier never matches and is queued.
            for (CoreApplication aid : terminal.getApplications()) {
                if (!loadedAIDs.contains(aid.getIdentifier())) {
                    aidsToLoad.add(aid);
                }
            }
        } catch (Exception errorCheckingAIDs) {
            // An exception keeps whatever aidsToLoad held so far, and those entries are still
            // loaded below.
            terminal.log("Exception thrown: " + errorCheckingAIDs.getMessage());
            errorCheckingAIDs.printStackTrace();
        }

        // Nothing is sent to the device when every terminal AID is already present.
        if (aidsToLoad.size() > 0) {
            terminal.log("Loading extra " + aidsToLoad.size() + "CONTACT AIDs");

            loadDeviceAIDs(aidsToLoad, false);
        }
    }

    /**
     * Contactless AID check; only device type 15 passes the check and nothing further is done
     */
    private void checkDeviceContactlessAIDs() {
        if (primaryDevice != 15)
            return;
    }

    /**
     * Method for checking and updating only the missing CAPKs in the connected device (CONTACT)
     * @param contactless boolean - if true, only the check header is logged and nothing is loaded. Will not do anything for devices not supporting CONTACTLESS.
     */
    private void checkDeviceCAPKs(boolean contactless) {
        // Contactless checks return here for any type but 15. For type 15 the contactless call
        // skips the retrieval block, so capksToLoad stays empty and nothing is loaded.
        if (primaryDevice != 15 && contactless)
            return;

        String mode = contactless ? "CTLS" : "CONTACT";

        terminal.log("\n----------------------------- Checking " + mode + " CAPKs ------------------------------\n");

        terminal.log("...");

        IntByReference dataLength = new IntByReference(1024);
        byte[] CAPKResponse = new byte[1024];
        // The device's whole 1024-byte buffer becomes one hex string. A terminal certificate
        // counts as present when its RID appears anywhere in that string.
        String retrievedCAPKs = "";
        List<CoreCaCertificate> capksToLoad = new ArrayList<>();

        try {
            if (!contactless) {
                int retCAPK = IDTechSDK.controller.emv_retrieveCAPKList(CAPKResponse, dataLength);

                // On a read error retrievedCAPKs stays empty, so every terminal certificate is
                // queued.
                if(retCAPK != 0 && retCAPK != 0xD63) {
                    terminal.log("Error checking " + mode + " CAPKs: " + getReturnMessage(retCAPK) + "\nUpdating all " + mode + " AIDs...");
                } else {
                    retrievedCAPKs = CoreUtil.toHexString(CAPKResponse);

                    if (retrievedCAPKs != null && !retrievedCAPKs.isEmpty())
                        retrievedCAPKs = retrievedCAPKs.toUpperCase();
                    else
                        retrievedCAPKs = "";
                }

                for (CoreCaCertificate capk : terminal.getCertificates()) {
                    // Both sides are upper-cased here, unlike the AID check.
                    if (!retrievedCAPKs.contains(capk.getRid().toUpperCase())) {
                        capksToLoad.add(capk);
                    }
                }
            }
        } catch (Exception errorCheckingCAPKs) {
            terminal.log("Exception thrown: " + errorCheckingCAPKs.getMessage());
            errorCheckingCAPKs.printStackTrace();
        }

        if (capksToLoad.size() > 0) {
            terminal.log("Loading extra " + capksToLoad.size() + mode + " CAPKs");

            loadDeviceCAPKs(capksToLoad, contactless);
        }
    }

    /**
     * Method that takes a list of AIDs to load in the device. Only CONTACT AIDs are loaded.
     * @param aidsToLoad List of specific AIDs to load in the device
     * @param contactless boolean - if true, nothing is loaded and each AID is logged with an error code
     */
    private void loadDeviceAIDs(List<CoreApplication> aidsToLoad, boolean contactless) {
        if (primaryDevice != 15 && contactless)
            return;

        String mode = contactless ? "CTLS" : "CONTACT";
        int retAID = -1;

        for (CoreApplication aid : aidsToLoad) {
            try {

                if (!contactless) {
                    // CoreUtil builds the TLV for the AID from its identifier and version. An
                    // empty result skips the AID with retAID -1, so it is also logged as an error.
                    String tlvString = CoreUtil.tlvFromApplicationID(aid.getIdentifier(), aid.getVersion());

                    if (tlvString == null || tlvString.isEmpty()) {
                        //not able to automatically generate the AID based on preexisting list
                        retAID = -1;
                        terminal.log(mode + " AID " + aid.getIdentifier() + " - Currently not supported.");
                    } else {
                        terminal.log("AID " + aid.getIdentifier() + " - " + tlvString);
                        // The AID bytes and the generated TLV bytes are sent together as one
                        // application record.
                        byte[] appData = CoreUtil.hexStringToByteArray(aid.getIdentifier());
                        byte[] tlvData = CoreUtil.hexStringToByteArray(tlvString);
                        retAID = IDTechSDK.controller.emv_setApplicationData(appData, appData.length, tlvData, tlvData.length);
                    }
                }

                if(retAID == 0 || retAID == 0xD63) {
                    terminal.log(mode + " AID - " + aid.getIdentifier() + " - Loaded successfully!");
                } else {
                    terminal.log(mode + " AID - " + aid.getIdentifier() + " - Error code: " + getReturnMessage(retAID));
                    // loading failed because the AID list is full
                    if (retAID == 0xF203) {
                        terminal.log(LOG + "AID list full.");
                        // Stops the loop, so the remaining AIDs in the list are not attempted.
                        break;
                    }
                }
            } catch (Exception error) {
                // An exception affects only the current AID; the loop moves on to the next one.
                terminal.log(mode + " AID " + aid.getIdentifier() + " Exception " + error.getMessage());
                error.printStackTrace();
            }
        }
    }

    /**
     * Method that takes a list of CAPKs to load in the device. Only CONTACT CAPKs are loaded.
     * @param capksToLoad List of specific CAPKs to load in the device
     * @param contactless boolean - if true, nothing is loaded
     */
    private void loadDeviceCAPKs(List<CoreCaCertificate> capksToLoad, boolean contactless) {
        if (primaryDevice != 15 && contactless)
            return;

        // With both guards in place, only contact certificates reach the loop.
        if (contactless)
            return;

        String mode = contactless ? "CTLS" : "CONTACT";
        int retCAPK = -1;

        for (CoreCaCertificate certificate : capksToLoad) {
            try {
                // A fresh SHA-1 digest is made per certificate. It covers RID, modulus and
                // exponent, concatenated as hex and decoded to bytes.
                MessageDigest crypt = MessageDigest.getInstance("SHA-1");
                crypt.reset();
                crypt.update(CoreUtil.hexStringToByteArray(certificate.getRid() + certificate.getCertificate() + certificate.getExponent()));
                String sha1 = CoreUtil.toHexString(crypt.digest());
                // modulus length in bytes
                short length = (short)(CoreUtil.hexStringToByteArray(certificate.getCertificate()).length);
                ByteBuffer lenBytes = ByteBuffer.allocate(2);
                // change to little endian
                lenBytes.order(ByteOrder.LITTLE_ENDIAN);
                lenBytes.putShort(length);
                // ByteBuffer is big-endian by default, so exponent hex 03 becomes 00 00 00 03 and
                // 010001 becomes 00 01 00 01.
                ByteBuffer expBytes = ByteBuffer.allocate(4);
                expBytes.putInt(Integer.parseInt(certificate.getExponent(), 16));

                // Record layout: RID, the fixed 0101 field, the 20-byte hash, the 4-byte exponent,
                // the 2-byte modulus length, then the modulus itself.
                String capk = certificate.getRid();
                capk += "0101";
                capk += sha1;
                capk += CoreUtil.toHexString(expBytes.array());
                capk += CoreUtil.toHexString(lenBytes.array());
                capk += certificate.getCertificate();

                byte[] capkBytes = CoreUtil.hexStringToByteArray(capk);
                terminal.log("CERTIFICATE - " + certificate.getRid() + "\nDATA - " + capk);

                // Each record is sent on its own. A failure is logged and the loop continues with
                // the next certificate.
                retCAPK = IDTechSDK.controller.emv_setCAPK(capkBytes, capkBytes.length);

                if(retCAPK != 0 && retCAPK != 0xD63) {
                    terminal.log("CAPK " + certificate.getRid() + " - Error! code: " + getReturnMessage(retCAPK));
                } else {
                    terminal.log("CAPK " + certificate.getRid() + " - Loaded successfully!");
                }
            } catch (Exception error) {
                terminal.log(mode + " AID " + certificate.getRid() + " Exception " + error.getMessage());
                error.printStackTrace();
            }
        }
    }

    /**
     * Initialize USB connection with the connected device
     * @param connector TerminalConnector
     * @param bluetoothDeviceName String
     * @param connection PluginConnector
     * @param inputMethod CoreTransactionInputMethod
     */
    @Override
    public void init(TerminalConnector connector, String bluetoothDeviceName, PluginConnector connection, CoreTransactionInputMethod inputMethod) {
        // The Bluetooth name, plugin connector and input method are ignored; every overload
        // reduces to the USB init.
        init(connector);
    }

    @Override
    public void init(TerminalConnector connector, String bluetoothDeviceName, PluginConnector connection) {
        init(connector);
    }

    /**
     * Initialize USB connection with the connected device
     * @param connector TerminalConnector
     */
    @Override
    public void init(TerminalConnector connector) {
        // terminal must be assigned before stop() and the hotplug call, because both log through
        // it.
        terminal = connector;
        terminal.log(LOG + " init ");
        terminal.setPluginCallBack(this);
        deviceType = DeviceEnum.IDTECH;

        try {
            stop();
            // A non-zero init result is turned into an exception, so the shared catch logs it and
            // the hotplug handler is not invoked.
            int ret = IDTechSDK.controller.device_init();

            if (ret != 0) {
                throw new Exception("Can't init USB : " + getReturnMessage(ret));
            } else {
                // Calls the hotplug handler directly with the current type and connection state,
                // so a reader that is already attached gets configured without waiting for a plug
                // event.
                hotplug.invoke(IDTechSDK.controller.device_getCurrentDeviceType(), IDTechSDK.controller.device_isConnected());
            }
        } catch (Exception e) {
            terminal.log(LOG + " cannot initialize " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        terminal.log(LOG + " stop");
    }

    /**
     * Method that retrieves whole device info required for sending the connection to the server side
     */
    @Override
    public void deviceInfo() {
        // device_isAttached(1) must return 1. Otherwise an empty map is sent, which also covers a
        // missing controller.
        if(IDTechSDK.controller != null && IDTechSDK.controller.device_isAttached(1) == 1) {
            terminal.sendDeviceInfo(getDeviceInfo());
        } else {
            terminal.sendDeviceInfo(new HashMap<>());
        }
    }

    @Override
    public void onRequestSecureCard(CoreSecureCard coreSecureCard) {

    }

    @Override
    public void transactionWentOffline() {

    }

    /**
     * New transaction to be sent to the device
     * @param coreSale CoreSale
     */
    @Override
    public void onRequestCard(CoreSale coreSale) {
        terminal.log(LOG + " REQUEST_CARD");
        // Per-sale state is reset before anything is sent to the device, so a response left from
        // an earlier sale is not reused.
        coreSaleResponse = null;
        coreReversal = null;
        isFallback = false;
        isInTransaction = true;
        msrOnly = false;
        try {
            // initialize the transaction
            terminal.log(LOG + " Starting txn ");
            this.coreSale = coreSale;
            // The device type string is fixed, whichever reader type is connected.
            this.coreSale.setDeviceType("AUGUSTA");

            // Authentication is started from the EMV callback
            IDTechSDK.controller.emv_autoAuthenticate(false);

            // Allow fallback
            IDTechSDK.controller.emv_allowFallback(1);

            // A SWIPE request uses only the magstripe reader and skips startTransaction. Every
            // other method, including null, goes through startTransaction.
            if(coreSale.getTransactionInputMethod() != null && coreSale.getTransactionInputMethod().equals(CoreTransactionInputMethod.SWIPE)) {
                msrOnly = true;
                int rt = IDTechSDK.controller.msr_startMSRSwipe(30);
                if(rt == 0) {
                    terminal.log(LOG + "msr_startMSRSwipe SUCCESSFUL");

                    terminal.sendUserMessages(CoreMessage.CARD_SWIPE);
                } else {
                    terminal.log(LOG + "msr_startMSRSwipe error - " + getReturnMessage(rt));

                    terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);

                    // If the swipe fails to start, the error is reported and any EMV transaction
                    // on the device is cancelled.
                    releaseDevice();
                }
            } else {
                msrOnly = false;
                isTechnicalFallback = false;
                startTransaction(coreSale);
            }
        } catch (Exception error) {
            // Any exception during setup is reported as a transaction error without cancelling on
            // the device.
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
        }
    }

    /**
     * Method for answering to the message when the signature is needed
     * @param coreSignature CoreSignature
     */
    @Override
    public void onSignatureCompleted(CoreSignature coreSignature) {
        terminal.log(LOG + " onSignatureCompleted");
        // Connectivity is probed before sending, and each host attempt may take up to three
        // seconds.
        if (!checkForInternetConnection()) {
            terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);

            if (isFallback) { // chip1.5 scenario
                releaseDevice();
                isFallback = false;
            } else if (msrOnly) { // swipe scenario
                msrOnly = false;
            } else {
                // Chip path: the transaction is completed on the device with a fixed response code
                // and extra tags, so the card session ends before returning.
                byte[] extraTags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");

                // Tags not null & response code IS defined
                byte[] authResponseCode = CoreUtil.hexStringToByteArray("5A33");

                int rt = IDTechSDK.controller.emv_completeTransaction(
                        false, authResponseCode, authResponseCode.length, new byte[0], 0, new byte[0], 0, extraTags, extraTags.length);

                if (rt == 0) {
                    terminal.log(LOG + "emv_completeTransaction SUCCESSFUL");
                } else {
                    terminal.log(LOG + "emv_completeTransaction error - " + getReturnMessage(rt));
                }
            }

            // Returning here means the sale is never sent online while the network probe fails.
            return;
        }

        // With a network available, the signature is attached to the stored sale, which is then
        // sent online.
        coreSale.setSignature(coreSignature);

        terminal.sendSaleOnline(coreSale);
    }

    @Override
    public void onSelectApplicationCompleted(int application) {
        terminal.log(LOG + " onSelectApplicationCompleted");

        // Example: choosing the first list entry, index 0, sends 1 to the device.
        application++;

        terminal.log(LOG + "emv_lcdControlResponse passing: Mode - "+ 0x01 +"Data - " + (byte) application);
        // Mode 1 matches the LCD display mode that asked for the application list in the EMV
        // callback.
        IDTechSDK.controller.emv_callbackResponseLCD(0x01, (byte) application);
    }

    /**
     * Method for continuing the transaction after the method .onSaleRetrieved() was called (requires acceptance)
     * @param sale CoreSale
     * @param confirmation boolean
     */
    @Override
    public void submitAmount(CoreSale sale, boolean confirmation) {
        // The confirmation flag is ignored; the sale passed in is sent online as given.
        terminal.sendSaleOnline(sale);
    }

    /**
     * Method triggered after the POST processing request was returned
     * @param response CoreSaleResponse
     */
    @Override
    public void onSaleRetrieved(CoreSaleResponse response) {
        // Reads coreSale's EMV type, so a sale must be in progress when this is called.
        terminal.log(LOG + " onSaleRetrieved");

        // Swipe, fallback, quick chip or delayed auth: finish and release the device
        if (msrOnly || isFallback || isTechnicalFallback || coreSale.getEmvType() == CoreEmvType.QUICK_CHIP || delayedAuth) {
            // These paths need no more card work. The response is forwarded and all three fallback
            // flags are cleared before the device is released.
            terminal.sendTransactionFinished(response);

            if (!isFallback && coreSale.getEmvType() == CoreEmvType.QUICK_CHIP) {

            }

            msrOnly = false;
            isFallback = false;
            isTechnicalFallback = false;

            releaseDevice();
            return;
        }

        // Stored for the EMV callback's result-code 2/3 branch and for onReversalCompleted, both
        // of which run after the card finishes.
        coreSaleResponse = response;

        StringBuilder authString = new StringBuilder();
        StringBuilder issuerString = new StringBuilder();
        String tlvScriptsString = "";
        byte[] extraTags = null;
        boolean tagResponse = false;

        // tags 91, 8A, 71(rawTlv), 72(rawTlv)
        for (CoreEmvTag tag : response.getEmvTagListArray()) {
            String value = tag.getValue();
            terminal.log(LOG + "Tag " + tag.getHex() + " received with value - " + tag.getValue());
            // build the tlv string for the scripts according to their value in the emv tags
            switch (tag.getHex()) {
                case "8A":
                    tagResponse = true;

                    // Any 8A value other than 3030, 3031 or 3035 is also embedded into an extra
                    // DFEE1B tag passed to the device.
                    if (!(value.equals("3030") || value.equals("3031") || value.equals("3035"))) {
                        extraTags = CoreUtil.hexStringToByteArray("DFEE1B0830303031" + value + "0000");
                    }

                    authString.append(value);
                    break;
                case "91":
                    issuerString.append(value);
                    break;
                case "71":
                    // Scripts keep their template tags 71 and 72 and are appended in arrival
                    // order.
                    tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString,"71", value); //template 71
                    break;
                case "72":
                    tlvScriptsString = CoreUtil.appendTLV(tlvScriptsString,"72", value); //template 72
                    break;
                default:
                    break;
            }
        }

        // Without an 8A tag the response code decides: A gives 3030 and anything else gives 3035.
        if (!tagResponse) {
            // decide based on actual code
            if (response.getCode().equals("A")) {
                authString.append("3030");
            } else {
                authString.append("3035");
            }
        }

        // Empty arrays rather than null are passed, each with its explicit length below.
        if (extraTags == null) extraTags = new byte[0];

        // default issuer authentication data when none was received
        if (issuerString.toString().isEmpty()) issuerString.append("f55ae1bfeaf5fbe23534");

        byte[] authResponseCode = CoreUtil.hexStringToByteArray(authString.toString());
        // issuerString is never empty here, because the fixed default above fills it when no tag
        // 91 arrived.
        byte[] issuerAuthData = CoreUtil.hexStringToByteArray(issuerString.toString());
        byte[] tlvScripts = CoreUtil.hexStringToByteArray(tlvScriptsString);

        terminal.log(LOG +"\nemv_completeTransaction with data:\nCommonError: false\nAuthCode: " +
                authString + "\nIAD: " + issuerString + "\nTlvScripts: " + tlvScriptsString + "\nTags: " + extraTags);

        // Completes on the device using the server's response. On failure the call is retried with
        // the common-error flag and no data.
        int ret = IDTechSDK.controller.emv_completeTransaction(
                false, authResponseCode, authResponseCode.length, issuerAuthData, issuerAuthData.length,
                tlvScripts, tlvScripts.length, extraTags, extraTags.length);

        if (ret == 0) {
            terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL");
        } else {
            terminal.log(LOG + "\nemv_completeTransaction error - " + getReturnMessage(ret));
            // trying again with common error = true
            terminal.log(LOG + "\nemv_completeTransaction with data:\nCommonError: true\nAuthCode: null\nIAD: null\nTlvScripts: null\nTags: null");
            ret = IDTechSDK.controller.emv_completeTransaction(true, null, 0, null, 0, null, 0, null, 0);
            if (ret == 0) {
                terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL");
            } else {
                terminal.log(LOG + "\nemv_completeTransaction error - " + getReturnMessage(ret));
            }
        }

    }

    @Override
    public void onRequestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund) {
        terminal.log(LOG + " onRequestUnreferencedRefund");
    }

    @Override
    public void onSelectedBluetoothCompleted(int device) {
        terminal.log(LOG + " onSelectedBluetoothCompleted");
    }

    /**
     * Called after reversal has been sent to the server side
     * Current state: informs server side that reversal was successfully done
     * @param reversal CoreResponse
     */
    @Override
    public void onReversalCompleted(CoreResponse reversal) {
        terminal.log(LOG + " onReversalCompleted");

        // Needs coreSaleResponse from onSaleRetrieved. The code is set to R whether or not the
        // reversal worked, and only the description tells the two apart.
        coreSaleResponse.setCode("R");

        // Only a response code of A counts as success. A null reversal or a null code gives the
        // failure text.
        if (reversal != null && reversal.getCode() != null && reversal.getCode().equals("A")) {
            coreSaleResponse.setDescription("Reversal Completed!");
        } else {
            coreSaleResponse.setDescription("Failed Reversal Attempt. Contact Bank!");
        }

        terminal.sendTransactionFinished(coreSaleResponse);
    }

    @Override
    public void startAutoConfig() {
        terminal.log(LOG + " startAutoConfig");
    }

    /**
     * Cancels any started action on device connected
     */
    @Override
    public void cancelTransaction() {
        terminal.log(LOG + " cancelTransaction");
        // The cancel is reported to the terminal before the device transaction is cancelled.
        terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);

        releaseDevice();
    }

    /**
     * Device informs that something happened and the transaction can't be successful
     */
    @Override
    public void onErrorPerm() {
        terminal.log(LOG + " onErrorPerm");

        // Swipe, fallback and pre-transaction errors only cancel on the device. Otherwise an EMV
        // transaction is still open and is completed here with code 3035.
        if (isFallback || msrOnly || !isInTransaction) {
            isTechnicalFallback = false;
            releaseDevice();
        } else {
            terminal.log(LOG + "smv_completeTransaction with data: CommonError: false AuthCode: 3035 AID: null TlvScripts: null Tags: null");

            // Completing the transaction with auth code 3035
            byte[] auth = CoreUtil.hexStringToByteArray("3035");
            int rt = IDTechSDK.controller.emv_completeTransaction(false, auth, auth.length, null, 0, null, 0, null, 0);

            if (rt == 0) {
                terminal.log(LOG + "emv_completeTransaction SUCCESSFUL");
            } else {
                terminal.log(LOG + "emv_completeTransaction error - " + getReturnMessage(rt));
            }
        }
    }

    @Override
    public DeviceSupportedConnectionTypes getDeviceConnectionType() {
        return DeviceSupportedConnectionTypes.SUPPORTED_USB;
    } // supported usb

    /**
     * Starts a timer that polls the magstripe reader once a second after a one-second delay.
     */
    private void startMSRTransactionListener(){
        timerMsrTransaction = new Timer();
        timerMsrTransaction.schedule(new TimerTask() {

            @Override
            public void run() {
                byte[] msrData = new byte[1024];
                IDTechSDK.controller.msr_getMSRData(msrData, msrData.length);
                // An all-zero buffer means nothing was read. The first poll with any non-zero byte
                // cancels the timer, so the data is parsed only once.
                if (!Arrays.equals(msrData, new byte[msrData.length])) {
                    timerMsrTransaction.cancel();

                    IDTechSDK.Controller.IDTMSRData cardData = new IDTechSDK.Controller.IDTMSRData();
                    IDTechSDK.controller.parseMSRData(msrData,msrData.length,cardData);

                    if (cardData.cardDataLen > 0) {
                    }
                }
            }
            //schedules every one second
        }, 1000 ,1000);

    }

    private void releaseDevice() {
        terminal.log(LOG + "releaseDevice");
        // Releasing means cancelling the EMV transaction on the device; the finish, cancel and
        // error paths all use it.
        IDTechSDK.controller.emv_cancelTransaction();
    }

    private String getIDGMessage(int rt) {
        // A 100-byte native buffer receives the status text, which is read back as ASCII up to the
        // first zero byte. disposeAll then frees the native Memory blocks before the Java string
        // is returned.
        Memory m = new Memory(100); // 100 bytes
        IDTechSDK.controller.device_getIDGStatusCodeString(rt, m.share(0));
        String s = m.getString(0, "ASCII");
        Memory.disposeAll();

        return s;
    }

    private String getReturnMessage(int rt) {
        // Same buffer pattern as getIDGMessage, but it asks the SDK for the text of a response
        // code.
        Memory m = new Memory(100); // 100 bytes
        IDTechSDK.controller.device_getResponseCodeString(rt, m.share(0));
        String s = m.getString(0, "ASCII");
        Memory.disposeAll();

        return s;
    }

    private HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();

        byte[] serialNumberBytes = new byte[512];
        // The serial is stored, both in the map and in deviceSerialNumber, only when the read
        // returns 0. The connection type is added either way.
        int ret = IDTechSDK.controller.config_getSerialNumber(serialNumberBytes);

        if (ret == 0) {
            deviceSerialNumber = new String(serialNumberBytes);
            deviceInfo.put("serialNumber", deviceSerialNumber);
        }

        deviceInfo.put("connectionType", "USB");

        return deviceInfo;
    }

    private void sendDeviceConnected() {
        terminal.log(LOG + " sendDeviceConnected");

        // send device connected info to app view
        deviceType = DeviceEnum.IDTECH;

        // The event carries the connection type, the device-info map and the device enum;
        // getDeviceInfo reads the serial again here.
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("connectionType", "USB");
        eventData.put("deviceInfo", getDeviceInfo());
        eventData.put("device", DeviceEnum.IDTECH);

        terminal.sendDeviceConnected(eventData);
    }

    private void startTransaction(CoreSale coreSale) {
        // rt starts non-zero, so an input method outside both branches falls through to the
        // failure path: an error is reported and the device is cancelled.
        int rt = 5;

        if (coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.TAP ||
                coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE_OR_TAP ||
                coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE) {
            // TAP, SWIPE_OR_TAP and SWIPE start a contactless transaction. SWIPE reaches this
            // method only through the MSR-read-error restart in the EMV callback, because
            // onRequestCard handles it directly.
            terminal.sendUserMessages(CoreMessage.CARD_SWIPE);

            // The amount is the total CoreUtil computes for the sale in the terminal's currency,
            // passed as a double.
            rt = IDTechSDK.controller.ctls_startTransaction(Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())), 0d, 0, 30, Pointer.NULL, 0);
        } else if (coreSale.getTransactionInputMethod() == null || // if transactionInputMethod was not set
                coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.SWIPE_OR_INSERT ||
                coreSale.getTransactionInputMethod() == CoreTransactionInputMethod.INSERT) {
            terminal.sendUserMessages(CoreMessage.INSERT_OR_SWIPE);

            // chip1.5 treatment
            byte[] extraTags = null;

            // Quick chip or the inherited delayedAuth flag adds one fixed DFEE1E tag. Otherwise no
            // extra tags are sent and the length passed is 0.
            if (coreSale.getEmvType() == CoreEmvType.QUICK_CHIP || delayedAuth) {
                // Adding tag DFEE1E
                extraTags = CoreUtil.hexStringToByteArray("dfee1e08d0dc20d0c41e1400");
            }

            rt = IDTechSDK.controller.emv_startTransaction(
                    Double.valueOf(CoreUtil.addUpAllAmounts(coreSale, terminal.getCurrency())), 0d, 2,
                    0, 30, extraTags, extraTags != null ? extraTags.length : 0, 1);
        }

        if (rt == 0) {
            terminal.log(LOG + "start transaction RETURN_CODE_DO_SUCCESS");
        } else {
            terminal.log(LOG + " Start transaction failed Error Code: " + rt);
            
            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ERROR);
            IDTechSDK.controller.emv_cancelTransaction();
        }
    }

    /**
     * Parses LCD message bytes into display strings. A zero byte ends the list, a lead byte with
     * the high bit set is skipped, and otherwise text runs until 0x1C. Example: 01 'A' 'B' 1C 02
     * 'C' 1C 00 gives [AB, C].
     */
    private ArrayList<String> retrieveAppList(IDTechSDK.Controller.EMVCallbackData emvCallback) {
        byte[] language = emvCallback.language;
        byte[] message = emvCallback.lcd_messages;
        ArrayList<String> list = new ArrayList<>();

        if(message == null) {
            return list;
        }

        int position = 0;
        while (position < message.length) {
            if (message[position] == 0) {
                break;
            }
            byte line = message[position++];

            if ((line & 0x80) == 0x80) continue;

            StringBuilder tmp = new StringBuilder();
            while (position < message.length) {
                if (message[position] == 0x1C) {
                    break;
                }

                // Each byte is decoded on its own, so text is built one byte per character.
                byte[] byteToConvert = new byte[]{(byte) message[position++]};

                try {
                    tmp.append(new String(byteToConvert, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    tmp.append(new String(byteToConvert));
                }
            }

            position++; // skip the 0x1C separator
            list.add(tmp.toString());
            terminal.log(LOG + "Display - " + tmp.toString());
        }

        return list;
    }

    private void countSwipeAttempts() {
        swipeAttempts++;

        // Example: the first and second failures ask for another swipe; the third clears the sale
        // and reports SWIPE_FAILED.
        if (swipeAttempts < 3) {
            terminal.sendUserMessages(CoreMessage.SWIPE_AGAIN_PLEASE);
        } else {
            coreSale = null;
            isTechnicalFallback = false;
            terminal.sendDeviceError(CoreDeviceError.SWIPE_FAILED);
        }
    }

    /**
     * Maps an LCD message id to its display text, with ids outside 1 to 34 giving an empty string.
     * Ids 14, 15 and 19 also notify the terminal, and 15 and 19 set the fallback flags that later
     * steer handleMSR and onSaleRetrieved.
     */
    private String getDisplayMessage(int id) {
        switch (id) {
            case 0:
                return "";
            case 1:
                return "AMOUNT";
            case 2:
                return "AMOUNT OK ? ";
            case 3:
                return "APPROVED";
            case 4:
                return "CALL YOUR BANK";
            case 5:
                return "CANCEL OR ENTER";
            case 6:
                return "CARD ERROR";
            case 7:
                return "DECLINED";
            case 8:
                return "ENTER AMOUNT";
            case 9:
                return "ENTER PIN:";
            case 10:
                return "INCORRECT PIN";
            case 11:
                return "SWIPE OR INSERT";
            case 12:
                return "CARD";
            case 13:
                return "INSERT CARD";
            case 14:
                terminal.sendUserMessages(CoreMessage.CARD_REQUIRES_CHIP_READ);
                return "USE CHIP READER";
            case 15:
                terminal.sendUserMessages(CoreMessage.CARD_ERROR);
                isTechnicalFallback = true;
                return "NOT ACCEPTED";
            case 16:
                return "GET PIN OK";
            case 17:
                return "PLEASE WAIT...";
            case 18:
                return "PROCESSING ERROR";
            case 19:
                terminal.sendUserMessages(CoreMessage.REINSERT_OR_SWIPE);
                isFallback = true;
                return "USE MAGSTRIPE";
            case 20:
                return "TRY AGAIN";
            case 21:
                return "GO ONLINE";
            case 22:
                return "TRANSACTION ERR";
            case 23:
                return "TERMINATE";
            case 24:
                return "ADVICE";
            case 25:
                return "TIME OUT";
            case 26:
                return " PROCESSING...";
            case 27:
                return "PIN TRY LIMIT EX";
            case 28:
                return "ISSUER AUTH FAIL";
            case 29:
                return " CONTINUE PROCESS";
            case 30:
                return "GET PIN ERROR";
            case 31:
                return "GET PIN FAIL";
            case 32:
                return "NO KEY GET PIN";
            case 33:
                return "CANCELLED";
            case 34:
                return "LAST PIN TRY";
            default:
                return "";
        }
    }

    private boolean checkForInternetConnection() {
        try {
            // Hosts are tried in order and the first success ends the check. An unknown host moves
            // on to the next one, but any other IOException, such as a connect timeout, ends the
            // whole check as false.
            boolean isInternetAvailable = isHostAvailable("google.com") || isHostAvailable("amazon.com")
                    || isHostAvailable("facebook.com") || isHostAvailable("apple.com");

            return isInternetAvailable;
        } catch (IOException e) {
            AdminLogger.getInstance().log("Is internet available "+ " false");

            return false;
        }
    }

    private boolean isHostAvailable(String hostName) throws IOException {
        try (Socket socket = new Socket()) {
            int port = 80;
            InetSocketAddress socketAddress = new InetSocketAddress(hostName, port);
            // Port 80 with a 3000 ms connect timeout. try-with-resources closes the socket as soon
            // as the connection is made.
            socket.connect(socketAddress, 3000);

            return true;
        } catch (UnknownHostException unknownHost) {
            return false;
        }
    }

    /**
     * Layout: a two-byte count, low byte first, then for each AID a two-byte length, low byte
     * first, followed by that many bytes. Returns null for a null buffer or zero length.
     */
    private byte[][] convertAIDList(byte[] hexData, int datalen) {
        if (hexData == null || datalen == 0) return null;
        int i = 0, j = 0, idx = 0, AIDLen = 0, AIDCount = 0;
        idx = 2;
        AIDCount = (hexData[1]<<8)|(hexData[0]);
        byte[][] ret = new byte[AIDCount][];
        for (i = 0; i < AIDCount; i++) {
            // Each length is read from the two bytes at idx. idx then moves past them and past the
            // AID, so entries must follow one another with no padding.
            AIDLen = (hexData[idx+1]<<8) | (hexData[idx]);
            idx = idx+2;
            ret[i] = new byte[AIDLen];
            for (j = 0; j < AIDLen; j++) {
                ret[i][j] = (byte)hexData[idx + j];
            }
            idx += AIDLen;
        }
        return ret;
    }

    /**
     * EMV event handler. State 0 carries transaction results and state 13 carries LCD prompts and
     * messages. The other states mostly log: 5 and 2 report a lost connection and 15 releases the
     * device.
     */
    IDTechSDK.Controller.EMVCallback emvCallback = new IDTechSDK.Controller.EMVCallback() {
        @Override
        public void invoke(
                int type, int state, String data, int len, IDTechSDK.Controller.IDTTransactionData cardData,
                IDTechSDK.Controller.EMVCallbackData emvCallback, int transactionResultCode) {
            terminal.log(LOG + " emvCallback \nTYPE: " + type + "\nRESULT CODE: " + transactionResultCode);

            switch (state) {
                case 0:
                    terminal.log(LOG + " TransactionData");
                    if (cardData == null) {
                        terminal.log(LOG + " cardData null");
                        break;
                    }

                    terminal.log(LOG + " EVENT IS: " + cardData.Event);

                    // Events 7 and 1 return at once and skip the final log; only events 0 and 2
                    // read the result code.
                    if (cardData.Event == 7) {
                        return;
                    }

                    if (cardData.Event == 1) {
                        return;
                    }

                    if (cardData.Event == 2 || cardData.Event == 0) {
                        terminal.log(LOG + " code " + cardData.emv_resultCode + " - " + cardData.emv_resultCode);
                        if (cardData.emv_resultCode == 16) {
                            terminal.log(LOG + " EMV_RESULT_CODE_AUTHENTICATE_TRANSACTION");

                            // Authentication runs 500 ms later on a timer thread rather than
                            // inside the callback. The fixed auth data is sent, and a failure
                            // completes the transaction with the common-error flag.
                            new Timer().schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    int rt = IDTechSDK.controller.emv_authenticateTransaction(IDTechSDK.AUTH_DATA, IDTechSDK.AUTH_DATA.length);
                                    if (rt == 0) {
                                        terminal.log(LOG + " authenticateTransaction - SUCCESSFUL");
                                    } else {
                                        terminal.log(LOG + " authenticateTransaction - ERROR. Completing transaction...");
                                        rt = IDTechSDK.controller.emv_completeTransaction(true, null, 0, null, 0, null, 0, null, 0);
                                        if (rt == 0) {
                                            terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL");
                                        } else {
                                            terminal.log(LOG + "\nemv_completeTransaction error - " + getReturnMessage(rt));
                                        }
                                    }
                                }

                            }, 500);
                        } else if (cardData.emv_resultCode == 8){
                            // Result 8 reports a command timeout and cancels on the device.
                            terminal.sendDeviceError(CoreDeviceError.CMD_TIMEOUT);

                            IDTechSDK.controller.emv_cancelTransaction();
                        } else if (cardData.emv_resultCode == 20485) {
                            // Result 20485 marks technical fallback before cancelling, so
                            // handleMSR accepts a following swipe even with a chip present.
                            isTechnicalFallback = true;
                            IDTechSDK.controller.emv_cancelTransaction();
                        } else if (cardData.emv_resultCode == 2 ||
                                cardData.emv_resultCode == 3) {
                            terminal.log(LOG + cardData.emv_resultCode);
                            // Skipped when no server response is stored, and for quick chip, where
                            // onSaleRetrieved has already finished the sale. The device is
                            // released either way.
                            if (coreSaleResponse != null && (coreSale.getEmvType() != CoreEmvType.QUICK_CHIP)) {
                                // A reversal is sent only outside TEST mode, for result 3, with a
                                // stored response whose code is A. Every other combination
                                // forwards the stored response as final.
                                if (terminal.getMode().equals(CoreMode.TEST) ||
                                        cardData.emv_resultCode != 3 ||
                                        !coreSaleResponse.getCode().equals("A")) {
                                    terminal.sendTransactionFinished(coreSaleResponse);
                                } else {
                                    terminal.log(LOG + " sending reversal...");

                                    // create and send reversal
                                    CoreReversal coreReversal = new CoreReversal("AUGUSTA", coreSaleResponse.getUniqueRef());

                                    // The reversal names the stored response's unique reference;
                                    // its outcome is handled in onReversalCompleted.
                                    terminal.sendTransactionReversal(coreReversal);
                                }
                            }

                            releaseDevice();
                        } else if (cardData.emv_resultCode == 12295) {
                            terminal.log(LOG + " MSR READ ERROR - RESTARTING!");
                            // Result 12295 restarts the same sale through startTransaction, using
                            // its input method again.
                            startTransaction(coreSale);
                        } else if (cardData.emv_resultCode == 1) {
                            terminal.log(LOG + " EMV_RESULT_CODE_DECLINED_OFFLINE");

                            // Result 1 reports an abort to the terminal but does not release the
                            // device here.
                            terminal.sendDeviceError(CoreDeviceError.TRANSACTION_ABORTED);
                        } else if (cardData.emv_resultCode == 4) {
                            terminal.log(LOG + " EMV_RESULT_CODE_GO_ONLINE");

                            terminal.sendUserMessages(CoreMessage.CARD_DETECTED);

                            String tlvString = "";
                            // ======= Setting fields according to the provided card info ========
                            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);

                            if (cardData.emv_encryptedTags != null && cardData.emv_encryptedTags.length > 0) {
                                terminal.log(LOG + " Contain encrypted tags! ");

                                Map<String, String> dict = null;

                                // Even for the encrypted block, only the map under the key
                                // unencrypted is read. Tag 57 is also copied under C2.
                                Map<String, Map<String, String>> mapData = IDTechSDK.Common.processTLV(cardData.emv_encryptedTags);
                                // Get data
                                dict = mapData.get("unencrypted");
                                for (String key : dict.keySet()) {
                                    terminal.log(LOG + " tag " + key + " found");
                                    String valueTag = dict.get(key);
                                    tlvString = CoreUtil.appendTLV(tlvString, key, valueTag);

                                    if (key.equalsIgnoreCase("57")) {
                                        tlvString = CoreUtil.appendTLV(tlvString, "C2", valueTag);
                                    }
                                }
                            }

                            if (cardData.emv_unencryptedTags != null && cardData.emv_unencryptedTags.length > 0) {
                                terminal.log(LOG + " Contain unencrypted tags! ");

                                Map<String, String> dict = null;

                                Map<String, Map<String, String>> mapData = IDTechSDK.Common.processTLV(cardData.emv_unencryptedTags);
                                // Get data
                                dict = mapData.get("unencrypted");
                                for (String key : dict.keySet()) {
                                    terminal.log(LOG + " tag " + key + " found");
                                    String valueTag = dict.get(key);

                                    // Some tags also update the sale. The KSN tags are stored and
                                    // re-tagged as C0 without keeping the original key. 9F06 sets
                                    // the card type, 5F20 the holder name from hex and 5F24 the
                                    // expiry. 9F39 is always sent as 05, whatever the card gave.
                                    switch (key.toUpperCase()) {
                                        case "DFEE12":
                                        case "FFEE12":
                                            ((CoreSaleEmv)coreSale).setKsn(valueTag);
                                            tlvString = CoreUtil.appendTLV(tlvString,"C0", valueTag); // KSN
                                            continue;
                                        case "9F06":
                                            coreSale.setCardType(CoreUtil.cardTypeBasedOnAid(valueTag));
                                            break;
                                        case "9F39":
                                            valueTag = "05"; // POS ENTRY MODE
                                            break;
                                        case "5F20":
                                            coreSale.setCardHolderName(CoreUtil.fromHexString(valueTag));
                                            break;
                                        case "5F24":
                                            coreSale.setExpiryDate(valueTag);
                                            break;
                                    }

                                    tlvString = CoreUtil.appendTLV(tlvString, key, valueTag);
                                }
                            }

                            if (cardData.emv_maskedTags != null && cardData.emv_maskedTags.length > 0) {
                                terminal.log(LOG + " Contain masked tags! ");

                                // Masked tags are read only for 5A, which sets the masked PAN;
                                // none of them are added to the TLV string.
                                Map<String, Map<String, String>> mapData = IDTechSDK.Common.processTLV(cardData.emv_maskedTags);
                                // Get data
                                Map<String, String> dict = mapData.get("unencrypted");
                                for (String key : dict.keySet()) {
                                    terminal.log(LOG + " tag " + key + " found");
                                    String valueTag = dict.get(key);
                                    if (key.equalsIgnoreCase("5A")) {
                                        coreSale.setMaskedPAN(valueTag);
                                    }
                                }
                            }

                            // adding serial number and unique device id tags
                            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                                // The serial goes in as ASCII hex; without a cached serial a fixed
                                // 0000 value is used.
                                tlvString = CoreUtil.appendTLV(tlvString, "DF78", CoreUtil.convertAsciiToHex(deviceSerialNumber));
                            } else {
                                tlvString = CoreUtil.appendTLV(tlvString, "DF78", "0000");
                            }

                            // DF79 always carries the ASCII hex of the fixed text 3.0.
                            tlvString = CoreUtil.appendTLV(tlvString, "DF79", CoreUtil.convertAsciiToHex("3.0"));

                            ((CoreSaleEmv)coreSale).setTlvString(tlvString);

                            /*
                                Quick chip or delayed auth: complete the transaction on the device automatically,
                                then continue with the sale
                             */
                            if (coreSale.getEmvType() == CoreEmvType.QUICK_CHIP || delayedAuth) {
                                // Runs one second later on a timer thread. The device is completed
                                // with a fixed code and tags, retried with the common-error flag
                                // on failure, and then the sale goes to amount entry for delayed
                                // auth or straight online.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        byte[] authCode = new byte[]{(byte) 0x5A, (byte) 0x33};
                                        byte[] tags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");

                                        terminal.log(LOG + "\nemv_completeTransaction with data:\nCommonError: false\nAuthCode: " +
                                                "5A33" + "\nIAD: null" + "\nTlvScripts: null" + "\nTags: DFEE1B08303030315A330000");

                                        int ret = IDTechSDK.controller.emv_completeTransaction(false, authCode, authCode.length,
                                                null, 0, null, 0, tags, tags.length);
                                        if (ret == 0) {
                                            terminal.log(LOG + "\n\nQUICK-CHIP complete SUCCESSFUL");
                                        } else {
                                            terminal.log(LOG + "\n\nQUICK-CHIP complete error - " + getReturnMessage(ret));

                                            terminal.log(LOG + "\nemv_completeTransaction with data:\nCommonError: true\nAuthCode: null\nIAD: null\nTlvScripts: null\nTags: null");
                                            ret = IDTechSDK.controller.emv_completeTransaction(true, null, 0, null, 0, null, 0, null, 0);

                                            if (ret == 0) {
                                                terminal.log(LOG + "\nemv_completeTransaction SUCCESSFUL");
                                            } else {
                                                terminal.log(LOG + "\nemv_completeTransaction error - " + getReturnMessage(ret));
                                            }
                                        }

                                        // delayedAuth is read when the timer fires, not when the
                                        // task was scheduled.
                                        if (delayedAuth) {
                                            coreSale.setDelayedAuthEnabled(true);
                                            terminal.sendOnRequestAmount(coreSale);
                                        } else {
                                            terminal.sendSaleOnline(coreSale);
                                        }
                                    }
                                }, 1000);
                            } else {
                                // Otherwise the terminal is asked for a signature with the
                                // completed sale.
                                terminal.sendSignatureRequired(coreSale);
                            }
                        } else if (cardData.emv_resultCode == 17 || cardData.emv_resultCode == 7) {
                            terminal.log(LOG + " EMV_RESULT_CODE_SWIPE_NON_ICC");
                            // Result 7 sets fallback. Result 17 leaves the current value, so an
                            // earlier fallback is kept.
                            if (!isFallback) isFallback = (cardData.emv_resultCode == 7);
                            handleMSR(cardData);
                        }
                    }
                    break;
                case 13:
                    terminal.log(LOG + " EMVCallback");
                    if (emvCallback == null) {
                        terminal.log(LOG + " callback is null");
                        break;
                    }
                    // Only callbackType 1 is handled. The inner switch repeats the same test, so
                    // only its case 1 can run.
                    if (emvCallback.callbackType == 1) {
                        terminal.log("Handling EMV LCD display callback");
                        if (emvCallback.lcd_displayMode != 3) {
                            terminal.log(LOG + " lcdDisplayResponse ");
                            switch (emvCallback.callbackType) {
                                case 1: {
                                    // Mode 1 forwards the application list, which is answered
                                    // through onSelectApplicationCompleted in mode 1. Mode 2
                                    // answers 0x43 and mode 8 picks option 1 at once.
                                    switch (emvCallback.lcd_displayMode) {
                                        case 1:
                                            ArrayList<String> listApplications = retrieveAppList(emvCallback);
                                            terminal.sendSelectApplicationRequired(listApplications);
                                            break;
                                        case 2:
                                            terminal.log(LOG + " sending option 43 - Cancel ");
                                            IDTechSDK.controller.emv_callbackResponseLCD(2, (byte) 0x43);
                                            break;
                                        case 8:
                                            terminal.log(LOG + " Language select: sending option 1 ");
                                            IDTechSDK.controller.emv_callbackResponseLCD(8, (byte) 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            break;
                        } else if(emvCallback.lcd_displayMode == 3) {
                            // A null message list returns without the final log.
                            if(emvCallback.lcd_messages == null) {
                                return;
                            }

                            int position = 0;
                            while (position < emvCallback.lcd_messages.length) {
                                // A byte with the high bit set is followed by a message id that
                                // goes to getDisplayMessage, which may set fallback flags. Other
                                // bytes are skipped, and a zero byte ends the scan. Example: 80 13
                                // 00 gives id 19 and sets isFallback.
                                byte line = emvCallback.lcd_messages[position++];
                                if (line == 0) {
                                    break;
                                }

                                if ((line & 0x80) == 0x80) {
                                    String textMessage = getDisplayMessage(emvCallback.lcd_messages[position++]);
                                    terminal.log(LOG + "Display - " + textMessage);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    terminal.log(LOG + " TransactionCancelled ");
                    break;
                case 15:
                    terminal.log(LOG + " TransactionFailed");
                    // A failed transaction only cancels on the device; the terminal is not told
                    // here.
                    releaseDevice();
                    break;
                case 16:
                    terminal.log(LOG + " MSRDecodeError");
                    break;
                case 10:
                    terminal.log(LOG + " CommandTimeout ");
                    break;
                case 11:
                    terminal.log(LOG + " SwipeTimeout ");
                    break;
                case 17:
                    terminal.log(LOG + " DefaultDeviceTypeChange ");
                    break;
                case 12:
                    terminal.log(LOG + " DeviceTimeout ");
                    break;
                case 7:
                    terminal.log(LOG + " ToConnect ");
                    break;
                case 4:
                    terminal.log(LOG + " DataSent ");
                    break;
                case 3:
                    terminal.log(LOG + " DataReceived ");
                    break;
                case 1:
                    terminal.log(LOG + " deviceConnected ");
                    break;
                case 5:
                    terminal.log(LOG + " deviceDisconnected ");
                    // Resets deviceType and notifies the terminal, the same as the hotplug detach
                    // path.
                    deviceType = DeviceEnum.NODEVICE;
                    terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                    break;
                case 2:
                    terminal.log(LOG + " ConnectionFailed ");

                    // Unlike state 5, this leaves deviceType unchanged.
                    terminal.sendDeviceDisconnected(DeviceEnum.IDTECH);
                    terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
                    break;
                default:
            }

            terminal.log("IDTECH EMV CALLBACK FINISHED");
        }
    };

    /**
     * Magstripe callback registered at connect. It only logs, and swipe data reaches handleMSR
     * through the EMV callback.
     */
    IDTechSDK.Controller.MSRCallback  msrCallback = new IDTechSDK.Controller.MSRCallback() {
        @Override
        public void invoke(int type, String data) {
            terminal.log(LOG + " ctlsCallback ");
        }
    };

    private void handleMSR(IDTechSDK.Controller.IDTTransactionData cardData) {
        // A swipe while a chip is present is ignored unless one of the fallback flags is set.
        if (cardData.iccPresent == 1 && !isFallback && !isTechnicalFallback) {
            return;
        }

        // A missing or short track 2 counts as a failed swipe
        if ((cardData.msr_track2 != null && cardData.msr_track2Length > 10)) {
            // Accepted swipes switch the sale to its track form, and the casts to CoreSaleTrack
            // below rely on this conversion.
            msrOnly = true;
            // Convert the sale to a track sale
            coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);

            // Only the first msr_encTrack2Len bytes of the encrypted track are hex-encoded; the
            // KSN buffer is encoded whole.
            String encTrack = CoreUtil.toHexString(cardData.msr_encTrack2, cardData.msr_encTrack2Len);
            String ksn = CoreUtil.toHexString(cardData.msr_KSN);

            terminal.sendUserMessages(CoreMessage.CARD_SWIPE_DETECTED);

            terminal.log(LOG + " cardDetails is not empty");
            terminal.log(LOG + " Encrypted Track from swipe: " + encTrack);
            terminal.log(LOG + " KSN from swipe: " + ksn);

            // Technical fallback wins when it is set; otherwise the ordinary fallback flag is
            // used.
            coreSale.setFallback(isTechnicalFallback ? isTechnicalFallback : isFallback);

            ((CoreSaleTrack) coreSale).setKsn(ksn);
            ((CoreSaleTrack) coreSale).setEncryptedTrackData(encTrack);
            coreSale.setCardHolderName("n/a");

            try {
                String info = CoreUtil.fromHexString(CoreUtil.toHexString(cardData.msr_track2)).replace(";", "");
                // The card type comes from the first four characters of track 2 with 00 appended.
                // Example: ;512345... becomes 512345... and then 512300. Any parsing exception
                // picks a fixed default type.
                coreSale.setCardType(CoreUtil.cardTypeBasedOnBin(info.substring(0, 4) + "00"));
            } catch (Exception error) {
                terminal.log("Unable to determine card type, choosing VISA");

                coreSale.setCardType("VISA");
            }

            if (cardData.msr_track1 != null && cardData.msr_track1Length > 0) {
                try {
                    // Track 1 is split on ^. The first field, with leading non-digits removed,
                    // becomes the masked PAN and the second the holder name. Example:
                    // %B5123...^NAME^... gives 5123... and NAME.
                    String[] info = CoreUtil.fromHexString(CoreUtil.toHexString(cardData.msr_track1, cardData.msr_track1Length)).split("\\^");
                    coreSale.setMaskedPAN(info[0].replaceAll("^\\D*", ""));
                    coreSale.setCardHolderName(info[1]);
                } catch (Exception error) {
                    coreSale.setCardHolderName("n/a");
                }
            }

            // Delayed auth sends the sale for amount entry; otherwise a signature is requested.
            if (delayedAuth) {
                coreSale.setDelayedAuthEnabled(true);
                terminal.sendOnRequestAmount(coreSale);
            } else {
                terminal.sendSignatureRequired(coreSale);
            }
        } else {
            countSwipeAttempts();
        }
    }
}
