/*
 * Simulates a card reader for self-testing. The decimal part of a sale amount picks a scripted
 * scenario, and a chain of delayed Android Handler posts then sends user messages, device errors,
 * a signature request or a finished transaction response through CoreUtil's queue. handle is the
 * entry point: a REQUEST_CARD event stores the sale and starts the scenario, and a later
 * SIGNATURE_COMPLETED event finishes the signature flows. The steps share instance state
 * (selfTestDevice, sale, approval, emvPin, sendTransactionError) across callbacks, so overlapping
 * scenarios would overwrite each other's values. Each started scenario is recorded per device, and
 * validateTests compares that record with the device's supported list.
 */
package com.elvevo.core;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreSelfTest {

	private static final String LOG_TAG_SELFTEST = "SelfTest";
	private static final String MESSAGE_TYPE = "message";
	private static final String ERROR_TYPE = "error";
	private static final String SALE_TYPE = "sale";

	// MAG STRIPE TESTS:
	private static final String TRACK_APPROVAL_SERVER = ".01";
	private static final String TRACK_DECLINE_SERVER = ".02";
	private static final String TRACK_DEVICE_SWIPE_FAILED = ".03";
	private static final String TRACK_DEVICE_DECLINE_ERROR = ".04";
	private static final String TRACK_DEVICE_TIMEOUT = ".05";
	private static final String TRACK_DEVICE_INTERRUPTED = ".06";
	private static final String TRACK_TRANSACTION_ERROR = ".07";

	// EMV TESTS:
	private static final String EMV_SIG_APPROVAL_SERVER = ".08";
	private static final String EMV_DECLINE_SERVER = ".09";
	private static final String EMV_TRANSACTION_ERROR = ".10";
	private static final String EMV_DEVICE_INVALID_CARD = ".11";
	private static final String EMV_DEVICE_DECLINE_ERROR = ".12";
	private static final String EMV_DEVICE_TIMEOUT = ".13";
	private static final String EMV_DEVICE_INTERRUPTED = ".14";
	private static final String EMV_PIN_APPROVAL_SERVER = ".15";
	private static final String EMV_PIN_INVALID = ".16";

	// Self test objects:
	private DeviceEnum selfTestDevice;
	/**
	 * Keyed by device; holds the self-test message sent when a supported test starts. BLUEPAD has
	 * an entry here but no supported-test list, so its requests are rejected before this message
	 * is used.
	 */
	private HashMap<DeviceEnum, CoreMessage> deviceMessageToSend = new HashMap<DeviceEnum, CoreMessage>();
	/**
	 * Cent codes each device accepts, in the order testsBasedOnDevice numbers them. A device
	 * missing from this map supports no tests.
	 */
	private HashMap<DeviceEnum, ArrayList<String>> testsSupportedByDevice = new HashMap<DeviceEnum, ArrayList<String>>();
	private HashMap<String, String> descriptions = new HashMap<String, String>();
	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper and every
	 * delayed step below runs on that thread. The constructor must therefore run on a thread that
	 * has a Looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Per device, the field names (not the cent codes) of scenarios started so far, without
	 * duplicates; validateTests counts these.
	 */
	private HashMap<DeviceEnum, ArrayList<String>> testsPerformed = new HashMap<DeviceEnum, ArrayList<String>>();
	/**
	 * Sale from the last REQUEST_CARD event. The delayed steps attach its payment method and
	 * sendResponse reads its amount, so it must be set before those run.
	 */
	private Sale sale;
	/**
	 * approval decides code A versus D in sendResponse. emvPin routes a chip sale through PIN
	 * prompts instead of a signature request, and it is cleared when the PIN steps end. Both
	 * persist between calls, so approval keeps its last value for scenarios that do not set it.
	 */
	private boolean approval,emvPin = false;

	/**
	 * Lazily built reverse map from constant value to field name; see getConstantName.
	 */
	private Map<String, String> constantNames = null;
	/**
	 * When true, the next SIGNATURE_COMPLETED yields a TRANSACTION_ERROR instead of a response.
	 * doTrackSale sets it, and it is cleared before a chip signature request.
	 */
	private boolean sendTransactionError = false;

	// --------------------------------------------------------------------------------------------

	public CoreSelfTest() {
		super();

		// Test setup ====================================================================================================

		// Self test messages for all devices:
		deviceMessageToSend.put(DeviceEnum.BLUEPAD, CoreMessage.SELF_TEST_BLUEPAD);
		deviceMessageToSend.put(DeviceEnum.RAMBLER, CoreMessage.SELF_TEST_RAMBLER);
		deviceMessageToSend.put(DeviceEnum.WALKER, CoreMessage.SELF_TEST_WALKER);
		deviceMessageToSend.put(DeviceEnum.NOMAD, CoreMessage.SELF_TEST_NOMAD);

		// Supported tests by devices:
		testsSupportedByDevice.put(DeviceEnum.RAMBLER, new ArrayList<String>());
		testsSupportedByDevice.put(DeviceEnum.WALKER, new ArrayList<String>());
		testsSupportedByDevice.put(DeviceEnum.NOMAD, new ArrayList<String>());

		// Tests that were already done
		testsPerformed.put(DeviceEnum.RAMBLER, new ArrayList<String>());
		testsPerformed.put(DeviceEnum.WALKER, new ArrayList<String>());
		testsPerformed.put(DeviceEnum.NOMAD, new ArrayList<String>());

		// Tests:
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DECLINE_SERVER);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_SWIPE_FAILED);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_DECLINE_ERROR);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_TIMEOUT);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_DEVICE_INTERRUPTED);
		testsSupportedByDevice.get(DeviceEnum.RAMBLER).add(TRACK_TRANSACTION_ERROR);

		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_DECLINE_SERVER);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_DEVICE_SWIPE_FAILED);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_DEVICE_DECLINE_ERROR);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_DEVICE_TIMEOUT);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_DEVICE_INTERRUPTED);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(TRACK_TRANSACTION_ERROR);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_SIG_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_DECLINE_SERVER);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_DEVICE_INVALID_CARD);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_DEVICE_DECLINE_ERROR);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_DEVICE_TIMEOUT);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_DEVICE_INTERRUPTED);
		testsSupportedByDevice.get(DeviceEnum.WALKER).add(EMV_TRANSACTION_ERROR);

		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_DECLINE_SERVER);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_DEVICE_SWIPE_FAILED);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_DEVICE_DECLINE_ERROR);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_DEVICE_TIMEOUT);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_DEVICE_INTERRUPTED);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(TRACK_TRANSACTION_ERROR);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_SIG_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_DECLINE_SERVER);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_DEVICE_INVALID_CARD);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_DEVICE_DECLINE_ERROR);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_DEVICE_TIMEOUT);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_DEVICE_INTERRUPTED);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_PIN_APPROVAL_SERVER);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_PIN_INVALID);
		testsSupportedByDevice.get(DeviceEnum.NOMAD).add(EMV_TRANSACTION_ERROR);

		// Description of tests (cents value and small description)
		descriptions.put(TRACK_APPROVAL_SERVER, "Cent's value $.01 represents magnetic stripe transaction approval.");
		descriptions.put(TRACK_DECLINE_SERVER, "Cent's value $.02 represents magnetic stripe transaction decline.");
		descriptions.put(TRACK_DEVICE_SWIPE_FAILED, "Cent's value $.03 represents magnetic stripe transaction swipe failed error.");
		descriptions.put(TRACK_DEVICE_DECLINE_ERROR, "Cent's value $.04 represents magnetic stripe transaction decline device error.");
		descriptions.put(TRACK_DEVICE_TIMEOUT, "Cent's value $.05 represents magnetic stripe transaction timeout device error.");
		descriptions.put(TRACK_DEVICE_INTERRUPTED, "Cent's value $.06 represents magnetic stripe transaction interrupted device error.");
		descriptions.put(TRACK_TRANSACTION_ERROR, "Cent's value $.07 represents transaction error coming from the server after signature.");
		descriptions.put(EMV_SIG_APPROVAL_SERVER, "Cent's value $.08 represents chip card transaction approval, using signature.");
		descriptions.put(EMV_DECLINE_SERVER, "Cent's value $.09 represents chip card transaction decline.");
		descriptions.put(EMV_TRANSACTION_ERROR, "Cent's value $.10 represents transaction error coming from the server");
		descriptions.put(EMV_DEVICE_INVALID_CARD, "Cent's value $.11 represents chip card transaction invalid card error.");
		descriptions.put(EMV_DEVICE_DECLINE_ERROR, "Cent's value $.12 represents chip card transaction decline device error.");
		descriptions.put(EMV_DEVICE_TIMEOUT, "Cent's value $.13 represents chip card transaction timeout device error.");
		descriptions.put(EMV_DEVICE_INTERRUPTED, "Cent's value $.14 represents chip card transaction interrupted device error.");
		descriptions.put(EMV_PIN_APPROVAL_SERVER, "Cent's value $.15 represents chip card transaction approval, using PIN.");
		descriptions.put(EMV_PIN_INVALID, "Cent's value $.16 represents chip card transaction invalid PIN error.");
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Handles for sale request and signature completion.
	 */
	public void handle(Event event, DeviceEnum deviceToBeInitialized) {
		CoreLogger.getInstance().log("SelfTest handle event " + event.getEnumType().toString());
		// The device is updated on every event, before the type is checked. A signature event for
		// another device therefore also switches which device later steps and validateTests use.
		selfTestDevice = deviceToBeInitialized;
		if (event.getEnumType().equals(EventTypeEnum.REQUEST_CARD)) {
			// The cast assumes the event data holds a Sale under "sale". A missing entry leaves
			// sale null, and startSelfTest then throws NullPointerException reading its amount.
			sale = (Sale) event.getEventData().get("sale");
			startSelfTest();
		} else if (event.getEnumType().equals(EventTypeEnum.SIGNATURE_COMPLETED)) {
			// Signature completion is the last step of the swipe and chip-signature scenarios; the
			// flag set by doTrackSale turns the .07 case into an error instead of a response.
			if(!sendTransactionError){
				sendResponse(approval);
			}else {
				sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TRANSACTION_ERROR);
			}
		} else if (event.getEnumType().equals(EventTypeEnum.ERROR_PERM)) {
			// Clears the stored sale; delayed steps still pending that read it would then find it
			// null.
			sale = null;
		}
	}

	// --------------------------------------------------------------------------------------------

	private void startSelfTest() {
		// The amount is read as text, so its exact string form decides the scenario. A value with
		// no decimal point is rejected outright.
		String amount = String.valueOf(sale.getAmount().getAmount());
		if (!amount.contains(".")) {
			sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TEST_NOT_SUPPORTED_BY_DEVICE);
			return;
		}

		// Trace: 12.08 on WALKER gives suffix .08, which WALKER lists, so the start message is
		// sent and the chip-signature branch runs with approval true. The same amount on RAMBLER
		// fails this check and is rejected.
		if (deviceSupportsTest(amount)) {
			sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, deviceMessageToSend.get(selfTestDevice));
			// deviceSupportsTest has already matched the suffix exactly, so at most one branch
			// below fires. The first argument to sendMessageWithDelay picks swipe (true) or chip
			// (false) prompts.
			if (amount.endsWith(TRACK_APPROVAL_SERVER)) {
				approval = true;
				sendMessageWithDelay(true, TRACK_APPROVAL_SERVER);
			} else if (amount.endsWith(TRACK_DECLINE_SERVER)) {
				approval = false;
				sendMessageWithDelay(true, TRACK_DECLINE_SERVER);
			} else if (amount.endsWith(TRACK_DEVICE_SWIPE_FAILED)) {
				sendMessageWithDelay(true, TRACK_DEVICE_SWIPE_FAILED);
			} else if (amount.endsWith(TRACK_DEVICE_DECLINE_ERROR)) {
				sendMessageWithDelay(true, TRACK_DEVICE_DECLINE_ERROR);
			} else if (amount.endsWith(TRACK_DEVICE_TIMEOUT)) {
				sendMessageWithDelay(true, TRACK_DEVICE_TIMEOUT);
			} else if (amount.endsWith(TRACK_DEVICE_INTERRUPTED)) {
				sendMessageWithDelay(true, TRACK_DEVICE_INTERRUPTED);
			} else if (amount.endsWith(EMV_SIG_APPROVAL_SERVER)) {
				approval = true;
				sendMessageWithDelay(false, EMV_SIG_APPROVAL_SERVER);
			} else if (amount.endsWith(EMV_DECLINE_SERVER)) {
				approval = false;
				sendMessageWithDelay(false, EMV_DECLINE_SERVER);
			} else if (amount.endsWith(EMV_DEVICE_INVALID_CARD)) {
				sendMessageWithDelay(false, EMV_DEVICE_INVALID_CARD);
			} else if (amount.endsWith(EMV_DEVICE_DECLINE_ERROR)) {
				sendMessageWithDelay(false, EMV_DEVICE_DECLINE_ERROR);
			} else if (amount.endsWith(EMV_DEVICE_TIMEOUT)) {
				sendMessageWithDelay(false, EMV_DEVICE_TIMEOUT);
			} else if (amount.endsWith(EMV_DEVICE_INTERRUPTED)) {
				sendMessageWithDelay(false, EMV_DEVICE_INTERRUPTED);
			} else if (amount.endsWith(EMV_PIN_APPROVAL_SERVER)) {
				// Setting emvPin here makes doEmvSale go through PIN prompts and answer directly,
				// without waiting for a signature event.
				emvPin = true;
				approval = true;
				sendMessageWithDelay(false, EMV_PIN_APPROVAL_SERVER);
			} else if (amount.endsWith(EMV_PIN_INVALID)) {
				emvPin = true;
				sendMessageWithDelay(false, EMV_PIN_INVALID);
			} else if (amount.endsWith(TRACK_TRANSACTION_ERROR)) {
				sendMessageWithDelay(true, TRACK_TRANSACTION_ERROR);
			} else if (amount.endsWith(EMV_TRANSACTION_ERROR)) {
				sendMessageWithDelay(false, EMV_TRANSACTION_ERROR);
			}
		} else {
			sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TEST_NOT_SUPPORTED_BY_DEVICE);
		}
	}

	// --------------------------------------------------------------------------------------------

	private void doTrackSale(String type) {

		// Only the .07 scenario marks the signature completion as failing; every other swipe
		// clears a flag left by an earlier run.
		if(type.equals(TRACK_TRANSACTION_ERROR)){
			sendTransactionError = true;
		}else{
			sendTransactionError = false;
		}
		// A new payment method with track data and a card type replaces whatever the sale carried,
		// then the sale is queued for a signature.
		PaymentMethod paymentMethod = new PaymentMethod();
		sale.setPaymentMethod(paymentMethod);
		TrackData track = new TrackData();
		paymentMethod.setTrack2(track);
		track.setCardType("VISA");

		sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, SALE_TYPE, sale);
	}

	// --------------------------------------------------------------------------------------------

	private void doEmvSale(final String type) {
		// Runs two steps 2000 ms apart: a please-wait message, then card accepted. The .10 case
		// stops there with an error. Otherwise a chip payment method is attached and either a
		// signature is requested or, with emvPin set, two more 2000 ms steps prompt for and accept
		// the PIN and send the response. A .15 amount thus reaches the response about 12 s after
		// startSelfTest.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.PLEASE_WAIT);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_ACCEPTED);
						if(type.equals(EMV_TRANSACTION_ERROR)){
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TRANSACTION_ERROR);
						}else{
							PaymentMethod paymentMethod = new PaymentMethod();
							sale.setPaymentMethod(paymentMethod);
							Emv emv = new Emv();
							paymentMethod.setEmv(emv);
							emv.setCardType("VISA");

							if (!emvPin) {
								// Clearing here makes the following SIGNATURE_COMPLETED send a
								// response even if an earlier .07 run left the flag set.
								sendTransactionError = false;
								sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, SALE_TYPE, sale);
							} else {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.ENTER_PIN);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.PIN_ENTRY_SUCCESSFUL);
												// emvPin is reset before answering, so the next chip
												// scenario starts in signature mode unless it sets
												// the flag again.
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

	// --------------------------------------------------------------------------------------------

	private void sendMessageWithDelay(final boolean track, final String type) {

		// The scenario is recorded as performed as soon as it starts, before any of its delayed
		// outcomes. It is stored by field name, e.g. .13 becomes EMV_DEVICE_TIMEOUT, and repeats
		// are not added twice. The lookup finds a list because this is only reached after
		// deviceSupportsTest passed for the same device.
		String constant = getConstantName(type);
		if (!testsPerformed.get(selfTestDevice).contains(constant)) {
			testsPerformed.get(selfTestDevice).add(constant);
		}

		// The first step, after 2000 ms, shows the swipe or insert prompt; the second, 2000 ms
		// later, produces the outcome.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (track) {
					sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_SWIPE);
				} else {
					sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.INSERT_CARD);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (type.equals(TRACK_DEVICE_SWIPE_FAILED)) {
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.SWIPE_FAILED);
						} else if (type.equals(TRACK_DEVICE_DECLINE_ERROR)) {
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.DECLINED);
						} else if (type.equals(TRACK_DEVICE_TIMEOUT) || type.equals(EMV_DEVICE_TIMEOUT)) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.TIMEOUT);
								}
							}, 4000);
						} else if (type.equals(TRACK_DEVICE_INTERRUPTED) || type.equals(EMV_DEVICE_INTERRUPTED)) {
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.INTERRUPTED);
						} else if (type.equals(EMV_DEVICE_INVALID_CARD)) {
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.INVALID_CARD);
						} else if (type.equals(EMV_DEVICE_DECLINE_ERROR)) {
							sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.DEVICE_ERROR);
						} else if (type.equals(EMV_PIN_INVALID)) {
							// Invalid PIN: prompt after 2000 ms, then after another 2000 ms clear
							// emvPin and report PIN_FAILED; no response is sent.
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
						} else {
							// The remaining codes are approvals, declines and transaction errors,
							// which continue into the sale flows.
							if (track) {
								sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_SWIPE_DETECTED);
								doTrackSale(type);
							} else {
								sendCallback(EventTypeEnum.USER_MESSAGES, MESSAGE_TYPE, CoreMessage.CARD_DETECTED);
								doEmvSale(type);
							}
						}
					}
				}, 2000);
			}
		}, 2000);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Create transaction response object for the server error/decline/approval.
	 *
	 * @param approval
	 *            Boolean value representing approval true or false
	 */
	private void sendResponse(boolean approval) {
		// Most fields are fixed, so every self-test response carries the same approval code,
		// reference and receipt card data. Only amount, currency, code, description and time vary
		// with the sale and the approval argument.
		TransactionResponse response = new TransactionResponse();
		response.setApprovalCode("12345");
		response.setAuthorizedAmount(sale.getAmount().getAmount());
		response.setCurrency(sale.getAmount().getCurrency());
		response.setUniqueRef("SJ3HBHSJA");
		if(approval){
			response.setCode("A");
			response.setDescription("APPROVAL");
		}else{
			response.setCode("D");
			response.setDescription("DECLINED");
		}

		// Local time with no zone, taken from the device clock when the response is built.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		response.setDateTime(currentDateandTime);

		JSONObject tags = new JSONObject();
			// JSONObject.put throws JSONException only for a null key or a non-finite number, and
			// neither occurs with these string pairs.
			try {
				tags.put("9F06", "8238289289");
				tags.put("9F26", "712718891891821");
			} catch (JSONException e) {
                e.printStackTrace();
            }


		ReceiptFields fields = new ReceiptFields();
		fields.setCardHolderName("Self Test");
		fields.setExpiryDate("1218");
		fields.setMaskedPan("41111********1");
		fields.setTransactionType(3);
		fields.setEmvTags(tags);

		response.setReceiptFields(fields);

		// The sale and its response travel together as one SALE_RETRIEVED event, under the keys
		// transaction and transactionResponse.
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("transaction", sale);
		obj.put("transactionResponse", response);
		CoreUtil.getInstance().sendToQueue(EventTypeEnum.SALE_RETRIEVED, obj);
	}

	// --------------------------------------------------------------------------------------------

	private void sendCallback(EventTypeEnum eventType, String type, Object message) {
		// Nearly every event from this class goes through here. Only sendResponse and the
		// not-supported branch of validateTests pass a map instead of a type and message.
		CoreUtil.getInstance().sendToQueue(eventType, type, message);
	}

	// --------------------------------------------------------------------------------------------

	private boolean deviceSupportsTest(String amount) {
		// Takes everything from the first dot to the end, so 3.05 gives .05 and 1.050 gives .050,
		// which no device lists. A device with no list supports nothing.
		ArrayList<String> supported = testsSupportedByDevice.get(selfTestDevice);
		return supported != null && supported.contains(amount.substring(amount.indexOf("."), amount.length()));
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Method is used to retrieve supported tests for specific device
	 *
	 * @param deviceTestsToGet
	 *            Device enum type
	 * @return Json object of supported tests for the specific device
	 */
	public JSONObject getSupportedTests(DeviceEnum deviceTestsToGet) {
		// Example: WALKER yields an object with the single key WALKER, whose value holds the two
		// info entries and Test 1 to Test 14. For a device with no list the inner value is null,
		// and JSONObject.put treats null as removing the key, so the result is an empty object
		// rather than null.
		if (deviceTestsToGet == null) {
			return null;
		}

		try {
			JSONObject deviceTests = new JSONObject();
			deviceTests.put(deviceTestsToGet.name(), testsBasedOnDevice(deviceTestsToGet));
			return deviceTests;
		} catch (JSONException e) {
			CoreLogger.getInstance().log("Json Exception " + e.getMessage());
			return null;
		}
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Transform all supported tests for specific device into JSON object
	 *
	 * @param device
	 *            device enum type
	 * @return Json object representing a list of supported tests for specific device
	 */
	JSONObject testsBasedOnDevice(DeviceEnum device) {
		try {
			ArrayList<String> cents = testsSupportedByDevice.get(device);
			if (cents == null) {
				return null;
			}
			JSONObject testWithDescription = new JSONObject();
			testWithDescription.put("More Info", "https://docs.example/self-test-info");
			testWithDescription.put("Description", "Cent's value represents the type of a test which will be performed.");
			int i = 1;
			// Numbering follows the supported-list order, e.g. for RAMBLER .01 becomes Test 1 and
			// .07 becomes Test 7.
			for (String cent : cents) {
				testWithDescription.put("Test " + i, descriptions.get(cent));
				i++;
			}
			return testWithDescription;
		} catch (Exception e) {
			CoreLogger.getInstance().log("Json Exception " + e.getMessage());
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Check if all required tests were performed for specific device
	 *
	 * @return list of performed tests for specific device
	 */
	public ArrayList<String> validateTests() {
		// Only counts are compared, since supported lists hold cent codes while performed lists
		// hold field names. E.g. NOMAD passes after 16 distinct scenarios have started, whatever
		// their outcome, and the returned list is the live performed list.
		ArrayList<String> testToBeDone = testsSupportedByDevice.get(selfTestDevice);
		ArrayList<String> testsDone = testsPerformed.get(selfTestDevice);

		if (testToBeDone != null && testsDone != null) {
			if (testToBeDone.size() == testsDone.size()) {
				CoreLogger.getInstance().log("Tests do match ");
				return testsDone;
			} else {
				CoreLogger.getInstance().log("Tests do not match ");
				sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.VALIDATION_FAILED_TESTS_NOT_COMPLETED);
				return null;
			}

		} else if (testsDone == null) {
			sendCallback(EventTypeEnum.ERROR_DEVICE, ERROR_TYPE, CoreDeviceError.VALIDATION_FAILED_TESTS_NOT_COMPLETED);
		} else {
			HashMap<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("error", CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED);
			eventData.put("message", "Device not initialised for self-testing.");
			CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_DEVICE, eventData);
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Return name of const using String variable as a value
	 */
	private String getConstantName(String constVal) {
		// Built on first use by reflecting over this class's static fields, which are all String
		// constants, mapping each value to its field name. A non-String static field would make
		// the cast throw ClassCastException, and a value shared by two fields would keep only one
		// name. Unknown values return null.
		if (constantNames == null) {
			Map<String, String> cNames = new HashMap<String, String>();
			for (Field field : CoreSelfTest.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					try {
						cNames.put((String) field.get(null), field.getName());
					} catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
				}
			}
			constantNames = cNames;
		}
		return constantNames.get(constVal);
	}
}
