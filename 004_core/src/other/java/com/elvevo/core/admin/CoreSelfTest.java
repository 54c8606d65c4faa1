/*
 * Simulates a card payment device for self-testing: the cents part of a sale's amount selects one
 * scripted outcome, which is played back to the terminal as a timed series of queued events.
 * onRequestCard stores the sale and the device and starts the script. startSelfTest checks the
 * suffix against the device's supported list, and sendMessageWithDelay then chains Handler posts
 * that end in a device error, in doTrackSale or in doEmvSale. Signature runs wait for
 * onSignatureCompleted, while PIN runs call sendResponse themselves. Each run records its test
 * name so that validateTests can later check whether every supported test was performed on the
 * selected device.
 */
package com.elvevo.core.admin;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state of one run at a time: coreSale, approval, emvPin and sendTransactionError are
 * overwritten by each run and read by its later, delayed steps.
 */
class CoreSelfTest {

    /**
     * The three type labels after this are passed with each queued callback; getConstantName also
     * picks up all four strings because they are static fields.
     */
    private static final String LOG_TAG_SELFTEST = "SelfTest";
    private static final String MESSAGE_TYPE = "message";
    private static final String ERROR_TYPE = "error";
    private static final String SALE_TYPE = "sendSaleOnline";

    /**
     * Magnetic-stripe suffixes: startSelfTest matches the amount's text from its first dot against
     * these, so an amount whose text is 12.03 runs the swipe-failed script.
     */
    private final static String TRACK_APPROVAL_SERVER = ".01";
    private final static String TRACK_DECLINE_SERVER = ".02";
    private final static String TRACK_DEVICE_SWIPE_FAILED = ".03";
    private final static String TRACK_DEVICE_DECLINE_ERROR = ".04";
    private final static String TRACK_DEVICE_TIMEOUT = ".05";
    private final static String TRACK_DEVICE_INTERRUPTED = ".06";
    private final static String TRACK_TRANSACTION_ERROR = ".07";

    /**
     * Chip-card suffixes. Only BBPOSDEVICE lists them, so any of these on RAMBLER is rejected as
     * unsupported before any prompt is sent.
     */
    private final static String EMV_SIG_APPROVAL_SERVER = ".08";
    private final static String EMV_DECLINE_SERVER = ".09";
    private final static String EMV_TRANSACTION_ERROR = ".10";
    private final static String EMV_DEVICE_INVALID_CARD = ".11";
    private final static String EMV_DEVICE_DECLINE_ERROR = ".12";
    private final static String EMV_DEVICE_TIMEOUT = ".13";
    private final static String EMV_DEVICE_INTERRUPTED = ".14";
    private final static String EMV_PIN_APPROVAL_SERVER = ".15";
    private final static String EMV_PIN_INVALID = ".16";


    /**
     * approval picks the A or D response in sendResponse. emvPin sends the chip flow through the
     * simulated PIN steps instead of a signature request, and those steps clear it when they end.
     */
    private boolean approval, emvPin = false;
    private CoreSale coreSale;
    private AndroidTerminal terminal;

    private DeviceEnum selfTestDevice;

    /**
     * BLUEPAD has only a message here; it has no entry in the two test maps, so deviceSupportsTest
     * rejects every amount for it.
     */
    private HashMap<DeviceEnum, CoreMessage> deviceMessageToSend = new HashMap<>();
    /**
     * Lists are kept in registration order, which fixes the Test 1 to Test n numbering in
     * testsBasedOnDevice.
     */
    private HashMap<DeviceEnum, ArrayList<String>> testsSupportedByDevice = new HashMap<>();
    private HashMap<String, String> descriptions = new HashMap<>();


    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object; every delayed step runs there, one after another.
     */
    private final Handler handler = new Handler();
    /**
     * Holds constant names, not cent values, as added by sendMessageWithDelay; it is keyed by the
     * same devices as testsSupportedByDevice.
     */
    private HashMap<DeviceEnum, ArrayList<String>> testsPerformed = new HashMap<>();
    /**
     * Filled lazily by getConstantName on its first use.
     */
    private Map<String, String> constantNames = null;

    /**
     * Set at the start of each doTrackSale or doEmvSale; onSignatureCompleted reads it to choose
     * between a sale response and TRANSACTION_ERROR.
     */
    private boolean sendTransactionError = false;

    /**
     * Fills the device messages, the supported suffix lists and their descriptions: RAMBLER gets
     * the seven stripe tests, and BBPOSDEVICE gets those seven plus nine chip tests, sixteen in
     * all.
     */
    public CoreSelfTest(AndroidTerminal coreTerminal) {
        this.terminal = coreTerminal;

        this.deviceMessageToSend.put(DeviceEnum.BLUEPAD, CoreMessage.SELF_TEST_BLUEPAD);
        this.deviceMessageToSend.put(DeviceEnum.RAMBLER, CoreMessage.SELF_TEST_RAMBLER);
        this.deviceMessageToSend.put(DeviceEnum.BBPOSDEVICE, CoreMessage.SELF_TEST_WALKER);


        this.testsSupportedByDevice.put(DeviceEnum.RAMBLER, new ArrayList<String>());
        this.testsSupportedByDevice.put(DeviceEnum.BBPOSDEVICE, new ArrayList<String>());
        this.testsPerformed.put(DeviceEnum.RAMBLER, new ArrayList<>());
        this.testsPerformed.put(DeviceEnum.BBPOSDEVICE, new ArrayList<>());

        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_APPROVAL_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DECLINE_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_SWIPE_FAILED);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_DECLINE_ERROR);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_TIMEOUT);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_INTERRUPTED);
        this.testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_TRANSACTION_ERROR);

        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_APPROVAL_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_DECLINE_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_DEVICE_SWIPE_FAILED);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_DEVICE_DECLINE_ERROR);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_DEVICE_TIMEOUT);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_DEVICE_INTERRUPTED);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(TRACK_TRANSACTION_ERROR);

        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_SIG_APPROVAL_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_DECLINE_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_DEVICE_INVALID_CARD);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_DEVICE_DECLINE_ERROR);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_DEVICE_TIMEOUT);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_DEVICE_INTERRUPTED);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_PIN_APPROVAL_SERVER);
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_PIN_INVALID);

        // Added after the PIN tests, so it is listed as Test 16 for BBPOSDEVICE.
        this.testsSupportedByDevice.get(DeviceEnum.BBPOSDEVICE).add(EMV_TRANSACTION_ERROR);

        this.descriptions.put(TRACK_APPROVAL_SERVER, "Cent's value $.01 represents magnetic stripe transaction approval.");
        this.descriptions.put(TRACK_DECLINE_SERVER, "Cent's value $.02 represents magnetic stripe transaction decline.");
        this.descriptions.put(TRACK_DEVICE_SWIPE_FAILED, "Cent's value $.03 represents magnetic stripe transaction swipe failed error.");
        this.descriptions.put(TRACK_DEVICE_DECLINE_ERROR, "Cent's value $.04 represents magnetic stripe transaction decline device error.");
        this.descriptions.put(TRACK_DEVICE_TIMEOUT, "Cent's value $.05 represents magnetic stripe transaction timeout device error.");
        this.descriptions.put(TRACK_DEVICE_INTERRUPTED, "Cent's value $.06 represents magnetic stripe transaction interrupted device error.");
        this.descriptions.put(TRACK_TRANSACTION_ERROR, "Cent's value $.07 represents transaction error coming from the server after signature.");

        this.descriptions.put(EMV_SIG_APPROVAL_SERVER, "Cent's value $.08 represents chip card transaction approval, using signature.");
        this.descriptions.put(EMV_DECLINE_SERVER, "Cent's value $.09 represents chip card transaction decline.");
        this.descriptions.put(EMV_TRANSACTION_ERROR, "Cent's value $.10 represents transaction error coming from the server");
        this.descriptions.put(EMV_DEVICE_INVALID_CARD, "Cent's value $.11 represents chip card transaction invalid card error.");
        this.descriptions.put(EMV_DEVICE_DECLINE_ERROR, "Cent's value $.12 represents chip card transaction decline device error.");
        this.descriptions.put(EMV_DEVICE_TIMEOUT, "Cent's value $.13 represents chip card transaction timeout device error.");
        this.descriptions.put(EMV_DEVICE_INTERRUPTED, "Cent's value $.14 represents chip card transaction interrupted device error.");
        this.descriptions.put(EMV_PIN_APPROVAL_SERVER, "Cent's value $.15 represents chip card transaction approval, using PIN.");
        this.descriptions.put(EMV_PIN_INVALID, "Cent's value $.16 represents chip card transaction invalid PIN error.");

    }

    /**
     * Entry point for a run. selfTestDevice set here is also what validateTests later checks, so
     * validation reflects the device of the most recent run.
     */
    public void onRequestCard(CoreSale coreSale, DeviceEnum deviceToBeInitialized) {
        this.coreSale = coreSale;
        this.selfTestDevice = deviceToBeInitialized;

        startSelfTest();
    }

    /**
     * Called once the signature asked for by SIGNATURE_REQUIRED is done. A .07 run gets
     * TRANSACTION_ERROR here, and other signature runs get A or D from approval.
     */
    public void onSignatureCompleted() {

        if (!this.sendTransactionError)
            sendResponse(approval);
        else
            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TRANSACTION_ERROR);
    }

    /**
     * Only the sale reference is dropped; runnables already posted to the handler are not removed
     * and still run.
     */
    public void onErrorPerm() {
        this.coreSale = null;
    }

    private void startSelfTest() {
        // Only the text form of the amount is inspected; an amount with no dot cannot carry a
        // suffix and is rejected as unsupported.
        String amount = String.valueOf(this.coreSale.getAmount());
        if (!amount.contains(".")) {
            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TEST_NOT_SUPPORTED_BY_DEVICE);
            return;
        }


        // Rejects unknown suffixes, and devices without a list, before any prompt is queued, so
        // testsPerformed only ever receives supported tests.
        if (!deviceSupportsTest(amount)) {
            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TEST_NOT_SUPPORTED_BY_DEVICE);
            return;
        }

        // The device-specific self-test message goes out at once; every scripted event after it is
        // delayed.
        sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, this.deviceMessageToSend.get(this.selfTestDevice));

        // The suffix is already known to be in the device's list, so exactly one branch matches.
        // The boolean picks stripe prompts (true) or chip prompts (false), and approval is set for
        // the outcomes that end in an A or D response.
        if (amount.endsWith(TRACK_APPROVAL_SERVER)) {
            approval = true;
            sendMessageWithDelay(true, TRACK_APPROVAL_SERVER);
        } else if (amount.endsWith(TRACK_DECLINE_SERVER)) {
            approval = false;
            sendMessageWithDelay(true, TRACK_DECLINE_SERVER);
        } else if (amount.endsWith(TRACK_DEVICE_SWIPE_FAILED))
            sendMessageWithDelay(true, TRACK_DEVICE_SWIPE_FAILED);
        else if (amount.endsWith(TRACK_DEVICE_DECLINE_ERROR))
            sendMessageWithDelay(true, TRACK_DEVICE_DECLINE_ERROR);
        else if (amount.endsWith(TRACK_DEVICE_TIMEOUT))
            sendMessageWithDelay(true, TRACK_DEVICE_TIMEOUT);
        else if (amount.endsWith(TRACK_DEVICE_INTERRUPTED))
            sendMessageWithDelay(true, TRACK_DEVICE_INTERRUPTED);
        else if (amount.endsWith(EMV_SIG_APPROVAL_SERVER)) {
            approval = true;
            sendMessageWithDelay(false, EMV_SIG_APPROVAL_SERVER);
        } else if (amount.endsWith(EMV_DECLINE_SERVER)) {
            approval = false;
            sendMessageWithDelay(false, EMV_DECLINE_SERVER);
        } else if (amount.endsWith(EMV_DEVICE_INVALID_CARD))
            sendMessageWithDelay(false, EMV_DEVICE_INVALID_CARD);
        else if (amount.endsWith(EMV_DEVICE_DECLINE_ERROR))
            sendMessageWithDelay(false, EMV_DEVICE_DECLINE_ERROR);
        else if (amount.endsWith(EMV_DEVICE_TIMEOUT))
            sendMessageWithDelay(false, EMV_DEVICE_TIMEOUT);
        else if (amount.endsWith(EMV_DEVICE_INTERRUPTED))
            sendMessageWithDelay(false, EMV_DEVICE_INTERRUPTED);
        else if (amount.endsWith(EMV_PIN_APPROVAL_SERVER)) {
            // Marks the run for the PIN steps in doEmvSale instead of a signature request.
            this.emvPin = true;
            approval = true;
            sendMessageWithDelay(false, EMV_PIN_APPROVAL_SERVER);
        } else if (amount.endsWith(EMV_PIN_INVALID)) {
            // This run also takes the PIN path, but it ends in PIN_FAILED inside
            // sendMessageWithDelay, which clears the flag again.
            this.emvPin = true;
            sendMessageWithDelay(false, EMV_PIN_INVALID);
        } else if (amount.endsWith(TRACK_TRANSACTION_ERROR))
            sendMessageWithDelay(true, TRACK_TRANSACTION_ERROR);
        else if (amount.endsWith(EMV_TRANSACTION_ERROR))
            sendMessageWithDelay(false, EMV_TRANSACTION_ERROR);

    }

    /**
     * Runs once the swipe counts as detected. It marks whether a .07 run must end in
     * TRANSACTION_ERROR, converts the sale, sets a card type and asks for a signature; the run
     * then waits for onSignatureCompleted.
     */
    private void doTrackSale(final String type) {

        if (type.equals(TRACK_TRANSACTION_ERROR))
            this.sendTransactionError = true;
        else
            this.sendTransactionError = false;

        // The converted sale replaces the stored one, so sendResponse later reads its amount.
        this.coreSale = CoreUtil.retrieveTrackFromCoreSale(coreSale);
        coreSale.setCardType("VISA");

        sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, SALE_TYPE, coreSale);
    }


    /**
     * Chip path with steps 2000 ms apart: PLEASE_WAIT, then CARD_ACCEPTED, then TRANSACTION_ERROR
     * for .10, a signature request, or for PIN runs ENTER_PIN and PIN_ENTRY_SUCCESSFUL followed
     * directly by the response. Counting the two steps in sendMessageWithDelay, a .15 run gets its
     * response about 12 seconds after it starts.
     */
    private void doEmvSale(final String type) {

        if (type.equals(EMV_TRANSACTION_ERROR))
            this.sendTransactionError = true;
        else
            this.sendTransactionError = false;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.PLEASE_WAIT);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_ACCEPTED);



                        // For .10 the error is sent straight away, with no signature step, even
                        // though sendTransactionError was also set.
                        if (type.equals(CoreSelfTest.EMV_TRANSACTION_ERROR)) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TRANSACTION_ERROR);
                            return;
                        } else {
                            coreSale = CoreUtil.retrieveEmvFromCoreSale(coreSale);
                            coreSale.setCardType("VISA");

                            // Signature runs hand control back through onSignatureCompleted; PIN
                            // runs finish inside this block.
                            if (!emvPin) {
                                sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, SALE_TYPE, coreSale);
                            } else {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.ENTER_PIN);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.PIN_ENTRY_SUCCESSFUL);
                                                // Cleared before the response so that the next chip
                                                // run takes the signature path unless its suffix
                                                // sets the flag again.
                                                emvPin = false;
                                                sendResponse(approval);
                                            }
                                        }, 2000);
                                    }
                                }, 2000);
                            }
                        }
                    }
                }, 2000);
            }
        }, 2000);
    }

    /**
     * Records the test, then after 2000 ms shows the swipe or insert prompt, and after another
     * 2000 ms plays the outcome for type. Device errors end the script here; the success and
     * server-error cases continue into doTrackSale or doEmvSale.
     */
    private void sendMessageWithDelay(final boolean track, final String type) {

        // Stores a name such as TRACK_APPROVAL_SERVER for ".01". The contains check keeps each
        // test only once however often it runs, so the list size counts distinct tests for
        // validateTests.
        String constant = getConstantName(type);
        if (!this.testsPerformed.get(this.selfTestDevice).contains(constant))
            this.testsPerformed.get(this.selfTestDevice).add(constant);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (track)
                    sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_SWIPE);
                else
                    sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.INSERT_CARD);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (type.equals(TRACK_DEVICE_SWIPE_FAILED)) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.SWIPE_FAILED);
                            return;
                        }

                        if (type.equals(TRACK_DEVICE_DECLINE_ERROR)) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.DECLINED);
                            return;
                        }

                        // Waits a further 4000 ms, so a .05 run reports TIMEOUT about 8 seconds
                        // after it starts.
                        if ((type.equals(TRACK_DEVICE_TIMEOUT)) || (type.equals(EMV_DEVICE_TIMEOUT))) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TIMEOUT);
                                }
                            }, 4000);
                            return;
                        }

                        if ((type.equals(TRACK_DEVICE_INTERRUPTED)) || (type.equals(EMV_DEVICE_INTERRUPTED))) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.INTERRUPTED);
                            return;
                        }

                        if (type.equals(EMV_DEVICE_INVALID_CARD)) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.INVALID_CARD);
                            return;
                        }

                        if (type.equals(EMV_DEVICE_DECLINE_ERROR)) {
                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.DEVICE_ERROR);
                            return;
                        }

                        // Sends ENTER_PIN after 2000 ms, then PIN_FAILED after another 2000 ms,
                        // and resets emvPin so that the next chip run does not take the PIN path.
                        if (type.equals(EMV_PIN_INVALID)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.ENTER_PIN);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            emvPin = false;
                                            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.PIN_FAILED);
                                        }
                                    }, 2000);
                                }
                            }, 2000);

                            return;
                        }


                        // Only .01, .02 and .07 (stripe) and .08, .09, .10 and .15 (chip) get this
                        // far.
                        if (track) {
                            sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_SWIPE_DETECTED);
                            doTrackSale(type);
                        } else {
                            sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_DETECTED);
                            doEmvSale(type);
                        }
                    }
                }, 2000);
            }
        }, 2000);
    }

    /**
     * Builds a fixed sample response. Only the code and description (A/APPROVAL or D/DECLINED),
     * the amount copied from coreSale and the timestamp change between runs. coreSale must still
     * be set, so a call after onErrorPerm has cleared it fails on getAmount.
     */
    private void sendResponse(boolean approval) {

        CoreSaleResponse coreSaleResponse = new CoreSaleResponse();
        ArrayList<CoreEmvTag> emvTags = new ArrayList<>();
        CoreEmvTag coreEmvTag1, coreEmvTag2;
        coreEmvTag1 = new CoreEmvTag();
        coreEmvTag2 = new CoreEmvTag();

        coreEmvTag1.setHex("9F06");
        coreEmvTag1.setValue("8238289289");

        coreEmvTag2.setHex("9F26");
        coreEmvTag2.setValue("712718891891821");

        if (approval) {
            coreSaleResponse.setCode("A");
            coreSaleResponse.setDescription("APPROVAL");
        } else {
            coreSaleResponse.setCode("D");
            coreSaleResponse.setDescription("DECLINED");
        }

        coreSaleResponse.setApprovalCode("12345");
        coreSaleResponse.setAuthorizedAmount(coreSale.getAmount());


        coreSaleResponse.setCvvResponseCode(CvvResponseCode.M);
        coreSaleResponse.setCurrency(Currency.EUR.name());
        coreSaleResponse.setUniqueRef("SJ3HBHSJA");
        coreSaleResponse.setAvsResponseCode(AvsResponseCode.R);
        // Formatted in the device's default time zone, with no zone suffix.
        coreSaleResponse.setDateTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        coreSaleResponse.setCardHolderName("Self Test");
        coreSaleResponse.setCardNumber("41111********1");
        coreSaleResponse.setExpiryDate("1218");
        coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_ICC);
        coreSaleResponse.setEmvTags(emvTags);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("response", coreSaleResponse);

        // Queued as TRANSACTION_FINISHED with the response under the key "response", using the
        // two-argument form of sendToQueue instead of sendCallback.
        this.terminal.sendToQueue(EventTypeEnum.TRANSACTION_FINISHED, hashMap);
    }

    /**
     * Every scripted event goes through here, labelled message, error or sendSaleOnline.
     */
    private void sendCallback(EventTypeEnum eventType, String type, Object message) {
        this.terminal.sendToQueue(eventType, type, message);
    }

    /**
     * Compares the text from the first dot to the end, so "10.07" yields ".07", while ".5" or
     * ".123" match nothing. A device without a list, which includes BLUEPAD and a null
     * selfTestDevice, gives false.
     */
    private boolean deviceSupportsTest(String amount) {
        ArrayList<String> supportedTests = this.testsSupportedByDevice.get(this.selfTestDevice);
        return supportedTests != null && supportedTests.contains(amount.substring(amount.indexOf("."), amount.length()));
    }


    /**
     * Wraps testsBasedOnDevice under the device's enum name. A device with no list is mapped to
     * JSON null, since Gson stores a null element as JsonNull. Exceptions are logged and turned
     * into null.
     */
    public JsonObject getSupportedTests(DeviceEnum deviceTestsToGet) {
        if (deviceTestsToGet == null)
            return null;

        try {
            JsonObject rootObject = new JsonObject();
            rootObject.add(deviceTestsToGet.name(), testsBasedOnDevice(deviceTestsToGet));
            return rootObject;
        } catch (Exception e) {
            AdminLogger.getInstance().log("Json Exception " + e.getMessage());
        }

        return null;
    }

    /**
     * Produces two fixed header properties, then "Test 1" to "Test n" in the order the suffixes
     * were registered, each holding that suffix's description; RAMBLER yields seven entries and
     * BBPOSDEVICE sixteen.
     */
    JsonObject testsBasedOnDevice(DeviceEnum device) {
        try {
            ArrayList<String> cents = testsSupportedByDevice.get(device);

            if (cents == null)
                return null;

            JsonObject testWithDescription = new JsonObject();

            testWithDescription.addProperty("More Info", "https://docs.example/document/self-test");
            testWithDescription.addProperty("Description", "Cent's value represents the type of a test which will be performed.");

            int i = 1;
            for (String cent : cents) {
                testWithDescription.addProperty("Test " + i, descriptions.get(cent));
                i++;
            }

            return testWithDescription;
        } catch (Exception e) {
            AdminLogger.getInstance().log("Json Exception " + e.getMessage());
        }

        return null;
    }


    public ArrayList<String> validateTests() {

        // Uses the device of the most recent onRequestCard; before any run selfTestDevice is null
        // and both lookups return null.
        ArrayList<String> testToBeDone = this.testsSupportedByDevice.get(this.selfTestDevice);
        ArrayList<String> testsDone = this.testsPerformed.get(this.selfTestDevice);

        if (testToBeDone == null || testsDone == null) {

            // Both maps have the same keys, so a missing list here means neither list exists,
            // which is reported as tests not completed. The device-not-supported map is sent only
            // when a performed list exists without a supported one.
            if (testsDone == null)
                sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.VALIDATION_FAILED_TESTS_NOT_COMPLETED);
            else {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put(ERROR_TYPE, CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
                hm.put(MESSAGE_TYPE, "Device not initialised for self-testing.");
                this.terminal.sendToQueue(EventTypeEnum.ERROR_DEVICE, hm);
            }


            return null;
        }

        // The returned list is the internal testsPerformed list itself, so changes the caller
        // makes to it affect later validation.
        ArrayList<String> testsDiff = testsDone;
        // Only sizes are compared. testsPerformed holds distinct names, and only supported tests
        // are ever recorded, so equal sizes mean every supported test ran at least once; for
        // example, seven distinct stripe runs on RAMBLER.
        if (testToBeDone.size() == testsDone.size()) {
            AdminLogger.getInstance().log("Tests do match ");

        } else {
            // An incomplete set returns null after queuing VALIDATION_FAILED_TESTS_NOT_COMPLETED.
            testsDiff = null;
            AdminLogger.getInstance().log("Tests do not match ");
            sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.VALIDATION_FAILED_TESTS_NOT_COMPLETED);
        }

        return testsDiff;
    }


    // Maps a cent value back to the name of the static constant holding it.
    private String getConstantName(String constVal) {

        // Built once by reflection over this class's static fields, mapping each value to its
        // field name, for example ".01" to TRACK_APPROVAL_SERVER. Every static field here holds a
        // String, so the cast holds, and the type labels are included as well.
        if (this.constantNames == null) {
            Map<String, String> cNames = new HashMap<>();

            Field[] fields = CoreSelfTest.class.getDeclaredFields();
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers()))
                    continue;
                try {
                    // field.get(null) reads a static field, and private fields can be read because
                    // the call is made from within the same class.
                    cNames.put((String)field.get(null), field.getName());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
            this.constantNames = cNames;
        }

        // A value with no matching constant gives null.
        return this.constantNames.get(constVal);
    }
}
