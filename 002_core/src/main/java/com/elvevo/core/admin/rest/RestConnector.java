/*
 * Turns SDK payment, refund, reversal, reporting, settings, login and secure-card requests into
 * REST calls against the terminal's server, then maps the replies or failures back into SDK
 * objects. A typical public entry point validates the terminal and converts the Core object with
 * ParserUtil. It then sends it through the private doPost or doGet helper and converts the parsed
 * reply back with ParserUtil. Both helpers prefix the path with the terminal URL, add a token
 * header only where checkRequiredToken demands one, and run the reply through processJsonErrors,
 * so a server-side error surfaces as an AdminException. Most entry points catch any exception and
 * hand it to processException, which always throws a CoreException carrying a CoreError and the
 * entry point's error type.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.LogLevel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * Every member is static. The connection timeout field, the ERROR_* error-type strings,
 * validateTerminal and doHttpRequest are used unqualified without being declared here, so they
 * come from RestConnectorBase.
 */
public class RestConnector extends
		com.elvevo.core.admin.rest.RestConnectorBase {

	/**
	 * One Gson instance, shared by every static method, serializes each outgoing request object
	 * and parses each reply into a JsonObject or the expected response class.
	 */
	private static Gson gson = new Gson();

	/* Class that will serialize each class to JSON, and deserialize back. */

	/**
	 * Sets the connection timeout; values below 1000 are rejected.
	 * 
	 * @param connectionTimeout
	 * @return true if the timeout was accepted
	 */
	public static boolean setConnectionTimeOut(int connectionTimeout) {
		// The value is in milliseconds and is stored in a static field shared by every caller. For
		// example, 999 returns false and keeps the previous timeout, while 1000 is stored and
		// returns true.
		if (connectionTimeout >= 1000) {
			RestConnector.connectionTimeout = connectionTimeout;
			return true;
		}

		return false;
	}

	/** @return the connection timeout in milliseconds */
	public static int getConnectionTimeOut() {
		return connectionTimeout;
	}

	/**
	 * Submits a sale transaction
	 * 
	 * @param jsonObject Json String  Received from the SDK "sale" method parameter
	 * @param terminal   CoreTerminal object recieved from SDK during initial SDK init.
	 *
	 * @return If any error(s) were returned from the server will return a CoreSaleResponse object
	 * with a isSuccuess or IsError flag toggled to true. If an Exception is encountered during the process,
	 * will throw CoreException.
	 * 
	 * @throws CoreException
	 */
	public static CoreSaleResponse sendSale(String jsonObject,
			CoreTerminal terminal) throws CoreException {

		// The raw JSON is checked as plain text so Gson can be given the concrete CoreSale
		// subclass up front. The checks run in order, so a payload containing both "emvTags" and
		// "cardNumber" becomes a CoreSaleEmv. Because contains() matches anywhere, one of these
		// words inside a string value also counts. A payload with none of the markers is parsed as
		// a plain CoreSale. The parse sits outside any try block, so malformed JSON escapes as
		// Gson's runtime exception rather than a CoreException.
		CoreSale coreSale = null;

		if (jsonObject.contains("tlvString") || jsonObject.contains("emvTags")) {
			coreSale = gson.fromJson(jsonObject, CoreSaleEmv.class);
		} else if (jsonObject.contains("encryptedTrackData")) {
			coreSale = gson.fromJson(jsonObject, CoreSaleTrack.class);
		} else if (jsonObject.contains("cardNumber") || jsonObject.contains("encryptedData")) {
			coreSale = gson.fromJson(jsonObject, CoreSaleKeyed.class);
		} else {
			coreSale = gson.fromJson(jsonObject, CoreSale.class);
		}

		return sendSale(coreSale, terminal);
	}

	/**
	 * Submits a sale transaction
	 * 
	 * @param coreSale :
	 *            CoreSale object sent from SDK "sale" method parameter
	 * @param terminal :
	 *            CoreTerminal object sent from SDK during initial SDK init
	 * @return if any error(s) were returned from the server will return a CoreSaleResponse object with a isSuccuess or IsError flag toggled to true. If an Exception is encountered during the process, will throw CoreException.
	 * 
	 * @throws CoreException
	 */

	public static CoreSaleResponse sendSale(CoreSale coreSale,
			CoreTerminal terminal) throws CoreException {

		// Field validation runs before the terminal check and before any network call. A missing
		// field is thrown straight away as a CoreException with the validator's error type and a
		// message of "Missing field: " plus the reported field, without passing through
		// processException.
		CoreUtil.Validator validator = CoreUtil.validateFields(coreSale);

		if (validator.isError()) {
			throw new CoreException(validator.getErrorType(),
					"Missing field: " + validator.getMissingField(),
					ERROR_SALE);
		}

		validateTerminal(terminal);

		try {
			// The REST sale is built from the Core object and the terminal, then posted to
			// payment/sale. The sale's device type and firmware version go along as header values
			// through doTransaction.
			Sale restSale = ParserUtil.parse(coreSale, terminal);

			TransactionResponse response = doTransaction(terminal, restSale,
					coreSale.getDeviceType(), coreSale.getDeviceFirmware());

			// This runs only after the request has been posted. It rewrites the caller's own
			// CoreSaleKeyed, replacing the card number with the "####********####" masked form and
			// the CVV with "***". Any code that still holds this object afterwards sees only those
			// values. The CVV is overwritten only when a card number was present.
			if (coreSale instanceof CoreSaleKeyed) {
				if (((CoreSaleKeyed) coreSale).getCardNumber() != null) {
					((CoreSaleKeyed) coreSale)
							.setCardNumber(CoreUtil.maskCardNumber(
									((CoreSaleKeyed) coreSale).getCardNumber(), "####********####"));
					/* Security enhancement need to clean card number */
					((CoreSaleKeyed) coreSale).setCardCvv("***");
				}
			}

			// The order id put on the response is taken from restSale, not from the server reply.
			CoreSaleResponse coreSaleResponse = (CoreSaleResponse) ParserUtil.parse(restSale,
					response);
			coreSaleResponse.setOrderId(restSale.getOrderId());
			return coreSaleResponse;

		} catch (Exception e) {
			// processException throws on every path, so the return null after it is never reached.
			// It is there only because the compiler cannot see that the call always throws, and
			// the same applies to each catch block below.
			processException(e, ERROR_SALE);
			return null;
		}

	}

	/**
	 * Processes an unreferenced refund transaction. Works like the sale method,
	 * but takes a CoreUnreferencedRefund object instead of a CoreSale object.
	 * 
	 * @param refund
	 * @param terminal
	 * @return
	 * @throws CoreException
	 */

	public static CoreRefundResponse requestUnreferencedRefund(
			CoreUnreferencedRefund refund, CoreTerminal terminal)
			throws CoreException {

		// Unlike sendSale, no field validation runs here; only the terminal is checked before the
		// refund is built and posted to payment/refund.
		validateTerminal(terminal);

		try {

			Refund restRefund = ParserUtil.parse(refund, terminal);
			TransactionResponse response = doRefund(terminal, restRefund);

			// Masking runs only when the REST refund has an unreferenced refund method and the
			// caller supplied a card number. The masked value is built from the card number inside
			// the REST refund's card details and written back into the caller's
			// CoreUnreferencedRefund.
			if (restRefund.getRefundMethod().getUnreferenced() != null) {
				if (refund.getCardNumber() != null) {
                    refund.setCardNumber(CoreUtil.maskCardNumber(
                            restRefund.getRefundMethod().getUnreferenced().getCardDetails().getCardNumber(), "####********####"));
                }
			}

			// Failures from building, posting or parsing this refund are reported with the
			// ERROR_REFUND error type.
			return (CoreRefundResponse) ParserUtil.parse(restRefund, response);

		} catch (Exception e) {
			processException(e, ERROR_REFUND);
			return null;
		}
	}

	/**
	 * Refunds a card via the server & returns a CoreRefundResponse object for post processing.
	 * 
	 * @param coreRefund
	 * @param terminal
	 * @return
	 * @throws CoreException
	 */
	public static CoreRefundResponse requestReferencedRefund(
			CoreRefund coreRefund, CoreTerminal terminal) throws CoreException {
		validateTerminal(terminal);
		try {

			Refund restRefund = ParserUtil.parse(coreRefund, terminal);
			// The path starts with "payment/refund". When the terminal requires a token for
			// refunds and has none, checkRequiredToken throws before anything is sent, and
			// processException turns that into ERROR_AUTHENTICATION_TOKEN.
			TransactionResponse response = doRefund(terminal, restRefund);

			CoreRefundResponse coreRefundResponse = (CoreRefundResponse) ParserUtil
					.parse(restRefund, response);

			return coreRefundResponse;
		} catch (Exception e) {
			/***
			 * process refund failure exceptions
			 */
			processException(e, ERROR_REFUND);
			return null;
		}
	}

	/***
	 * Performs a balance inquiry to check the balance of of EBT card
	 * 
	 * @param coreBalnceInquiry
	 * @param terminal
	 * @return CoreResponse - Refer to CoreResponse class to get more
	 *         information about the different fields.
	 * @throws CoreException
	 */
	public static CoreResponse requestBalanceInquiry(
			CoreBalanceInquiryEbt coreBalnceInquiry, CoreTerminal terminal)
			throws CoreException {
		validateTerminal(terminal);

		// The inquiry is posted to payment/balanceInquiry. Its failures are reported with the
		// ERROR_SALE error type, because there is no separate inquiry type here.
		try {
			BalanceInquiry restBI = ParserUtil.parse(coreBalnceInquiry,
					terminal);

			TransactionResponse response = doBalanceInquiry(terminal, restBI);

			CoreResponse coreResponse = ParserUtil.parse(restBI, response);

			return coreResponse;
		} catch (Exception e) {
			/***
			 * process balance inquiry exceptions
			 */
			processException(e, ERROR_SALE);
			return null;
		}

	}

	/***
	 * Performs a reversal of the given transaction.
	 * 
	 * @param coreReversal
	 * @param terminal
	 * @return
	 * @throws CoreException
	 */

	public static CoreResponse requestReversal(CoreReversal coreReversal,
			CoreTerminal terminal) throws CoreException {
		validateTerminal(terminal);

		try {
			// The reversal is posted to payment/reversal with the default headers, and failures
			// carry the ERROR_REVERSAL error type.
			Reversal restReversal = ParserUtil.parse(coreReversal, terminal);

			TransactionResponse response = doReversal(terminal, restReversal);

			return ParserUtil.parse(restReversal, response);
		} catch (Exception e) {
			processException(e, ERROR_REVERSAL);
			return null;
		}
	}

	/******* Admin calls *********/

	/**
	 * Builds the signed login URL for the terminal.
	 * 
	 * @param returnURL
	 * @param coreTerminal
	 * @return URL - the terminal authorization URL with the signed parameters
	 */
	public static String login(String returnURL, CoreTerminal coreTerminal)
			throws CoreException {
		validateTerminal(coreTerminal, true);

		try {
			// Login makes two server calls before building the URL: getAPIKey fetches a temporary
			// key with a GET, and getAuthKey posts this signed request to
			// security/authenticationRequest to get the authentication request key. The URL itself
			// is built locally and returned without being requested.
			AuthenticationRequest request = new AuthenticationRequest();

			Account account = new Account();
			account.setTerminalId(coreTerminal.getTerminalId());
			account.setTerminalType(coreTerminal.getTerminalType());

			request.setAccount(account);
			request.setSecret(coreTerminal.getSecret());

			request.setApiKey(getAPIKey(coreTerminal));

			AuthenticationRequestKey authenticationRequestKey = getAuthKey(
					coreTerminal, request);

			// sb collects the query appended to the authorization URL, while postData collects the
			// text that gets signed. The first four appendParam calls receive both builders. The
			// algorithm name and the digest receive null for postData, so they stay out of the
			// signed text.
			StringBuilder sb = new StringBuilder(
					coreTerminal.getAuthorizationUrl());
			StringBuilder postData = new StringBuilder();

			// The timestamp uses the JVM default time zone, and the pattern writes no offset into
			// the string.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

			CoreUtil.appendParam(sb, postData, "terminalId",
					coreTerminal.getTerminalId());
			CoreUtil.appendParam(sb, postData, "authenticationRequestKey",
					authenticationRequestKey.getKey());
			CoreUtil.appendParam(sb, postData, "redirectionURL", returnURL);
			CoreUtil.appendParam(sb, postData, "dateTime",
					dateFormat.format(new Date()));

			// The secret is appended only to the signed text, after a colon, and never to the URL.
			// The order matters: the digest must be computed after every signed value and the
			// secret are in postData, and it must be appended to the URL last.
			postData.append(":");
			postData.append(request.getSecret());

			CoreUtil.appendParam(sb, null, "messageDigestAlgorithm", "SHA_512");

			// "SHA-512" is the MessageDigest algorithm name, while "SHA_512" above is only the
			// label sent to the server. calcHashDigest returns the digest as 128 lowercase hex
			// characters.
			String shaHash = calcHashDigest(postData.toString(), "SHA-512");

			CoreUtil.appendParam(sb, null, "digest", shaHash);

			return sb.toString();

		} catch (Exception e) {
			// Login failures, including failures to fetch the API key or authentication key, are
			// reported with the ERROR_REPORTING error type.
			processException(e, ERROR_REPORTING);
			return null;
		}
	}

	/**
	 * This method is use in order to recover the settings of a given device. To
	 * call this method, an instance of the class CoreTerminal must be given as
	 * a parameter to identify the device from which the settings will be
	 * recovered.
	 * 
	 * @param coreTerminal
	 *            : the terminal device from which the services will be
	 *            recovered.
	 * @return the terminal settings in a CoreSettings object
	 * @throws CoreException
	 */
	public static CoreSettings requestSettings(CoreTerminal coreTerminal)
			throws CoreException {

		validateTerminal(coreTerminal, true);

		try {
			// The configuration request carries the terminal's account and secret. The device type
			// is added only when the terminal has one, and getSettings adds a freshly fetched API
			// key before posting to settings/get.
			ConfigurationRequest request = new ConfigurationRequest();

			Account account = new Account();
			account.setTerminalId(coreTerminal.getTerminalId());
			account.setTerminalType(coreTerminal.getTerminalType());

			request.setAccount(account);
			request.setSecret(coreTerminal.getSecret());

			if (coreTerminal.getDeviceType() != null) {
				request.setDeviceType(coreTerminal.getDeviceType());
			}

			TerminalConfiguration terminalSettings = getSettings(coreTerminal,
					request);

			// A null configuration is handed back as null, without raising a CoreException.
			if (terminalSettings == null) {
				return null;
			}

			// Flags missing from the server JSON arrive as null Booleans and get defaults here.
			// MSR fallback and automatic settle default to true. Keyed entry, tip, tax,
			// unreferenced refunds, both AVS flags, signature bypass and cardholder receipt
			// default to false. As a result, these ten values are never null when ParserUtil.parse
			// builds the CoreSettings.
			if (terminalSettings.isAllowMsrFallback() == null) {
				terminalSettings.setAllowMsrFallback(true);
			}

			if (terminalSettings.isAllowKeyed() == null) {
				terminalSettings.setAllowKeyed(false);
			}

			if (terminalSettings.isAllowTip() == null) {
				terminalSettings.setAllowTip(false);
			}

			if (terminalSettings.isAllowTax() == null) {
				terminalSettings.setAllowTax(false);
			}

			if (terminalSettings.isAllowUnreferenced() == null) {
				terminalSettings.setAllowUnreferenced(false);
			}

			if (terminalSettings.isAvsEnable() == null) {
				terminalSettings.setAvsEnabled(false);
			}

			if (terminalSettings.isAvsCompulsory() == null) {
				terminalSettings.setAvsCompulsory(false);
			}

			if (terminalSettings.isAllowCardholderSignatureBypass() == null) {
				terminalSettings.setAllowCardholderSignatureBypass(false);
			}

			if (terminalSettings.getEnableCardHolderReceipt() == null) {
				terminalSettings.setEnableCardHolderReceipt(false);
			}

			if (terminalSettings.getEnableAutomaticSettle() == null) {
				terminalSettings.setEnableAutomaticSettle(true);
			}

			return ParserUtil.parse(terminalSettings);

		} catch (Exception e) {
			// Passing ERROR_SETTINGS makes processException decode server errors with the settings
			// rules in parseServerError instead of the general code table.
			processException(e, ERROR_SETTINGS);
			return null;
		}
	}

	/**
	 * Gets one page of transactions matching the filter as an array list of
	 * transactionSummary objects.
	 * 
	 * @param : filter
	 * @param : page
	 * @param : terminal
	 * @return : ArrayList
	 * @throws CoreException
	 */
	public static ArrayList<CoreTransactionSummary> requestTransactionList(
			CoreTransactionFilter coreFilter, int page,
			CoreTerminal coreTerminal) throws CoreException {

		validateTerminal(coreTerminal);

		try {
			// listTransactions builds the query string and performs the GET. A null list comes
			// back as null; otherwise only the summaries are converted into CoreTransactionSummary
			// objects.
			TransactionList transactionList = listTransactions(coreTerminal,
					coreFilter, page);

			if (transactionList == null) {
				return null;
			}

			return ParserUtil.parse(transactionList.getTransactionSummary());

		} catch (Exception e) {
			processException(e, ERROR_REPORTING);
			return null;
		}
	}

	/**
	 * Requests the transaction report for the given settlement date and criterion.
	 * 
	 * @param terminal
	 * @param settlementDate
	 * @param criterionType
	 * @param criterionValue
	 * @return
	 */
	public static CoreTransactionReports requestTransactionReport(
			CoreTerminal terminal, String settlementDate, String criterionType,
			String criterionValue) throws CoreException {
		validateTerminal(terminal);

		try {
			// The report call fetches a fresh API key and signs its query with SHA-256. A null
			// report is returned as null rather than as an error.
			TransactionReport transactionReport = transactionReport(terminal,
					settlementDate, criterionType, criterionValue);

			if (transactionReport == null) {
				return null;
			}

			return ParserUtil.parse(transactionReport);

		} catch (Exception e) {
			processException(e, ERROR_REPORTING);
			return null;
		}
	}

	/**
	 * Fills a TerminalUpdate from the SDK object, stamps it with the terminal's account and
	 * secret, and posts it to settings/update. Unlike most entry points, it does not call
	 * validateTerminal first. Any non-null reply counts as success. Server-side errors never reach
	 * the null check, because doPost throws on them through processJsonErrors, and
	 * processException then turns them into a CoreException with the ERROR_UPDATE type.
	 */
	public static boolean updateTerminal(CoreTerminalUpdate coreTerminalUpdate,
			CoreTerminal coreTerminal) throws CoreException {
		try {

			TerminalUpdate request = new TerminalUpdate();
			ParserUtil.parse(request, coreTerminalUpdate);

			Account account = new Account();
			account.setTerminalType(coreTerminal.getTerminalType());
			account.setTerminalId(coreTerminal.getTerminalId());
			request.setAccount(account);

			request.setSecret(coreTerminal.getSecret());

			TerminalUpdateResponse response = updateTerminal(coreTerminal,
					request);

			if (response == null) {
				return false;
			}

			return true;
		} catch (Exception e) {

			processException(e, ERROR_UPDATE);
			return false;
		}
	}

	/**
	 * Closes the open batch by posting the terminal's account and secret to common/closeBatch. The
	 * reply is converted without a null check, and failures carry the ERROR_REPORTING error type.
	 */
	public static CoreCloseBatchResponse closeTransactionsBatch(
			CoreTerminal terminal) throws CoreException {

		validateTerminal(terminal);

		try {
			CloseBatchRequest request = new CloseBatchRequest();

			Account account = new Account();
			account.setTerminalType(terminal.getTerminalType());
			account.setTerminalId(terminal.getTerminalId());

			request.setAccount(account);
			request.setSecret(terminal.getSecret());

			CloseBatchResponse response = closeTransactionBatch(terminal,
					request);

			return ParserUtil.parse(response);
		} catch (Exception e) {
			processException(e, ERROR_REPORTING);
			return null;
		}

	}

	/**
	 * Its allow to use SDK to update CustomerSignature, TipAdjustment, IssuerScriptResults of any transaction.
	 * @param update  data object from SDK, if update object parameter not included in the object. That not going to send with request.
	 * @param terminal CoreTerminal object recieved from SDK during initial SDK init.
	 * @param issuerScriptExtraFields optional device id and issuer script result fields
	 * @return If any error(s) were returned from the server will return a CoreResponse object with a isSuccuess or IsError flag toggled to true. If an Exception is encountered during the process, will throw CoreException.
	 * @throws CoreException
	 */
	public static CoreResponse updateTransaction(CoreUpdate update, CoreTerminal terminal,HashMap<String, Object> issuerScriptExtraFields)
			throws CoreException {
		// The update is built piecemeal, and each section is attached only when the SDK object or
		// the extra-field map provides it. The map's values are cast directly: "deviceId",
		// "description" and "scriptResult" must be Strings and "decimal" an Integer. A value of
		// another type raises ClassCastException, which processException reports as an unknown
		// error.
		try {
			TransactionUpdate transactionUpdate = new TransactionUpdate();

			Account account = new Account();
			account.setTerminalId(terminal.getTerminalId());
			account.setTerminalType(terminal.getTerminalType());
			if(issuerScriptExtraFields != null) {
				if(issuerScriptExtraFields.get("deviceId") != null){
					account.setDeviceId((String) issuerScriptExtraFields.get("deviceId"));
				}
			}
			transactionUpdate.setAccount(account);

			transactionUpdate.setUniqueRef(update.getUniqueRef());

			if (update.getSignature() != null) {

				update.getSignature().signatureText();
				CustomerSignature signature = new CustomerSignature();
				signature
						.setSignature(update.getSignature().getSignature());
				transactionUpdate.setCustomerSignature(signature);
			}

			// Customer details are attached only when the email or the mobile number is non-empty.
			// Inside, each field is set only if it is itself non-empty, so an empty string is
			// treated the same as null.
			if (((update.getEmail() != null && !update.getEmail()
					.isEmpty()) || (update.getMobile() != null && !update
					.getMobile().isEmpty()))) {
				CustomerDetails customerDetails = new CustomerDetails();
				if (update.getEmail() != null
						&& !update.getEmail().isEmpty()) {
					customerDetails.setEMail(update.getEmail());
				}
				if (update.getMobile() != null
						&& !update.getMobile().isEmpty()) {
					customerDetails.setMobileNumber(update.getMobile());
				}
				transactionUpdate
						.setCustomerDetails(customerDetails);
			}

			transactionUpdate.setSecret(terminal.getSecret());

			// Issuer script results are attached only when the map holds a non-null
			// "scriptResult". Exactly one EmvTag is built, from the "decimal", "description" and
			// "scriptResult" entries.
			if (issuerScriptExtraFields != null && issuerScriptExtraFields.get("scriptResult") != null) {
				Emv issuerScriptResults = new Emv();
				transactionUpdate
						.setIssuerScriptResults(issuerScriptResults);
				WNArray<EmvTag> scriptResults = new WNArray<>();

				EmvTag scriptResult = new EmvTag();
				scriptResult.setDecimal((Integer) issuerScriptExtraFields.get("decimal"));
				scriptResult.setDescription((String) issuerScriptExtraFields.get("description"));

				scriptResult.setValue((String) issuerScriptExtraFields.get("scriptResult"));
				scriptResults.add(scriptResult);
				issuerScriptResults.setEmvTags(scriptResults);
			}
			// isAmountAdjustment stays false unless a tip is supplied, in which case it is read
			// from the tip. The tip's currency always comes from the terminal, not the update, and
			// its type is fixed to "tip". The flag is passed to ParserUtil.parse along with the
			// update and the reply.
			boolean isAmountAdjustment = false;
			if (update.getTip() != null) {
				Tip tip = new Tip();
				tip.setPercentage(update.getTip().getPercentage());
				tip.setTipType(update.getTip().getTipType());
				tip.setAmount(update.getTip().getAmount());
				tip.setCurrency(terminal.getCurrency());
				tip.setType("tip");
				isAmountAdjustment = update.getTip().getIsAmountAdjustment();
				transactionUpdate.setTipAdjustment(tip);
			}

			// The update is posted to payment/updateTransaction with the default headers, and the
			// response is parsed with the flag computed above.
			TransactionResponse transactionResponse = updateTransaction(
					terminal, transactionUpdate);

			CoreResponse coreResponse = ParserUtil.parse(transactionUpdate,
					transactionResponse, isAmountAdjustment);

			return coreResponse;
		} catch (Exception e) {
			processException(e, ERROR_UPDATE);
			return null;
		}
	}

	/**
	 * Preform health check on the server to check if it is reachable.
	 * 
	 * @param terminal
	 * @param connectionTimeOut
	 * @return true if the server is reachable false otherwise
	 */
	public static boolean healthCheck(CoreTerminal terminal, int connectionTimeOut) {
		// The primary URL can be overridden with the "corepay.healthCheckUrl" system property. The
		// fallback is the terminal URL plus "common/healthCheck", and it is built before the first
		// ping, so a null terminal makes the method return false even when the primary server is
		// up. The method never throws; any exception becomes false.
		try {
			String url = System.getProperty("corepay.healthCheckUrl", "http://health-check.payments.example/healthCheck");
			String fallbackUrl = terminal.getTerminalUrl() + "common/healthCheck";
			
			// A non-200 status or any exception from the primary ping leads to one logged retry
			// against the fallback URL. That second result is returned as it is.
			boolean result = pingServer(url, connectionTimeOut);
			if (result) {
				return result;
			}
			
			AdminLogger
					.getInstance()
					.log("Server "
							+ url
							+ " is not responding. Checking " 
							+ fallbackUrl, LogLevel.LEVEL_INFO);
			
			
			return pingServer(fallbackUrl, connectionTimeOut);
			
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Ping the server with give timeout
	 * 
	 * @param url
	 * @param timeout
	 * @return
	 */
	private static boolean pingServer(String url, int timeout) {
		try {
			HttpURLConnection connection;
			URL restUrl = new URL(url);

			/***
			 * Https connections use a TLS 1.2 socket factory.
			 */
			if (url.startsWith("https")) {
				// For https URLs, the TLSv1.2 context is initialised with null managers, so JSSE
				// uses its default key managers, trust managers and random source. The socket
				// factory must be set before getResponseCode opens the connection.
				connection = (HttpsURLConnection) restUrl.openConnection();

				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, null, null);

				((HttpsURLConnection) connection).setSSLSocketFactory(sc
						.getSocketFactory());
			} else {
				connection = (HttpURLConnection) restUrl.openConnection();
			}
			// The connect and read timeouts both take the given millisecond value. getResponseCode
			// sends the request, and only status 200 counts as reachable; for example, 204 or 503
			// return false.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			switch (connection.getResponseCode()) {
			case 200:
				return true;
			default:
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}

	/*** We need to generate hash diggest ***/
	private static String calcHashDigest(String payload, String macAlgorithm) {
		// Each digest byte is written as two lowercase hex characters. Adding 0x100 forces a
		// three-digit hex string, and substring(1) drops the leading 1. For example, byte 0x0A
		// gives 10 + 256 = 266, written "10a", kept as "0a"; byte -1 gives 255 + 256 = 511,
		// written "1ff", kept as "ff". If the algorithm or encoding is unavailable, the stack
		// trace is printed and the builder is returned empty.
		StringBuilder lsSb = new StringBuilder();
		try {

			MessageDigest sha = MessageDigest.getInstance(macAlgorithm);
			sha.update(payload.getBytes("UTF-8"));
			for (byte b : sha.digest()) {
				lsSb.append(Integer.toString((b & 0xff) + 0x100, 16)
						.substring(1));

			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return lsSb.toString();
	}

	private static String getAPIKey(CoreTerminal terminal) throws Exception {
		// The temporary key comes from GET security/temporaryKey/{terminalId}, and its reply has
		// already passed processJsonErrors in doGet. The reply must contain a "key" member. Each
		// call fetches a new key, so login, getSettings and transactionReport each make an extra
		// round trip.
		return gson.fromJson(
				doGet(terminal,
						"security/temporaryKey/" + terminal.getTerminalId()),
				JsonObject.class).get("key").getAsString();
	}

	private static TerminalConfiguration getSettings(CoreTerminal terminal,
			ConfigurationRequest request) throws Exception {
		// The API key has to be set before doPost, because doPost calls calcHash and serializes
		// the request in that order.
		request.setApiKey(getAPIKey(terminal));
		String json = doPost(request, terminal, "settings/get", null);
		return gson.fromJson(json, TerminalConfiguration.class);
	}

	private static TransactionResponse doTransaction(CoreTerminal terminal,
			Sale sale, String deviceType, String deviceFirmwareVersion) throws Exception {

		// This is the only POST that builds its own headers. "payment/sale" matches none of
		// checkRequiredToken's paths, so the token slot is null. The device name and firmware
		// version taken from the sale fill the extra header fields.
		HeaderParameters headerParameters = new HeaderParameters(
				checkRequiredToken("payment/sale", terminal),
				terminal.getIsvToken());
		
		headerParameters.setDeviceName(deviceType);
		headerParameters.setDeviceFirmwareVersion(deviceFirmwareVersion);

		String json = doPost(sale, terminal, "payment/sale", headerParameters);
		return gson.fromJson(json, TransactionResponse.class);
	}

	private static TerminalUpdateResponse updateTerminal(CoreTerminal terminal,
			TerminalUpdate update) throws Exception {

		// "settings/update" is one of the paths that checkRequiredToken can require a token for,
		// depending on the terminal's flag.
		String json = doPost(update, terminal, "settings/update", null);
		return gson.fromJson(json, TerminalUpdateResponse.class);
	}

	private static AuthenticationRequestKey getAuthKey(CoreTerminal terminal,
			AuthenticationRequest request) throws Exception {
		String json = doPost(request, terminal,
				"security/authenticationRequest", null);
		return gson.fromJson(json, AuthenticationRequestKey.class);
	}

	private static TransactionResponse updateTransaction(CoreTerminal terminal,
			TransactionUpdate transactionUpdate) throws Exception {
		String json = doPost(transactionUpdate, terminal,
				"payment/updateTransaction", null);
		return gson.fromJson(json, TransactionResponse.class);
	}

	private static TransactionResponse doReversal(CoreTerminal terminal,
			Reversal reversal) throws Exception {
		// The reversal goes to payment/reversal, and the reply is parsed as a TransactionResponse,
		// like sales and refunds.
		String json = doPost(reversal, terminal, "payment/reversal", null);
		return gson.fromJson(json, TransactionResponse.class);
	}

	private static CloseBatchResponse closeTransactionBatch(
			CoreTerminal terminal, CloseBatchRequest request) throws Exception {
		// The close-batch request is posted to common/closeBatch with the default headers.
		String json = doPost(request, terminal, "common/closeBatch", null);
		return gson.fromJson(json, CloseBatchResponse.class);

	}

	private static TransactionList listTransactions(CoreTerminal terminal,
			CoreTransactionFilter filter, int page) throws Exception {

		// This check is made before any query building, and it is thrown inside the caller's try,
		// so it reaches processException rather than the caller directly.
		if (terminal.getTerminalId() == null) {
			throw new CoreException(CoreError.SETTINGS_MISSING,
					"TerminalId can not be null.", ERROR_REPORTING);
		}

		// The query always carries count, page, open, closed, startdate and enddate. Parameters
		// without a value are sent as bare names. For example, 20 results per page, page 1, state
		// OPEN and no dates give "?count=20&page=1&open=true&closed=false&startdate&enddate". A
		// state other than ALL, OPEN or CLOSED, including null, gives open=false&closed=false.
		String urlSuffix = "?";

		if (filter.getResultsPerPage() != null) {
			urlSuffix += "count=" + filter.getResultsPerPage() + "&page="
					+ page;
		} else {
			urlSuffix += "count&page=" + page;
		}

		if (filter.getState() == CoreTransactionState.ALL) {
			urlSuffix += "&open=true&closed=true";
		} else if (filter.getState() == CoreTransactionState.OPEN) {
			urlSuffix += "&open=true&closed=false";
		} else if (filter.getState() == CoreTransactionState.CLOSED) {
			urlSuffix += "&open=false&closed=true";
		} else {
			urlSuffix += "&open=false&closed=false";
		}

		if (filter.getStartDate() != null && !filter.getStartDate().equals("")) {
			urlSuffix += "&startdate=" + filter.getStartDate();
		} else {
			urlSuffix += "&startdate";
		}

		if (filter.getEndDate() != null && !filter.getEndDate().equals("")) {
			urlSuffix += "&enddate=" + filter.getEndDate();
		} else {
			urlSuffix += "&enddate";
		}

		// orderId is appended only when it is non-empty; otherwise it is left out entirely.
		if (filter.getOrderId() != null && !filter.getOrderId().equals("")) {
			urlSuffix += "&orderId=" + filter.getOrderId();
		}

		// The two authentication modes are exclusive. Without a reporting token, a signed
		// TransactionListRequest holding the same filter values adds digest, algorithm and
		// dateTime parameters. With one, doGet finds the "reporting/list/" path in
		// checkRequiredToken and sends the token as a header instead.
		if (!terminal.isRequiresTokenForReporting()) {

			TransactionListRequest request = new TransactionListRequest();

			request.setStartDate(filter.getStartDate());
			request.setEndDate(filter.getEndDate());
			// The batch flags follow the same mapping as the open and closed query parameters: ALL
			// sets both, OPEN only the open batch, and CLOSED only the closed batch.
			request.setClosedBatch((filter.getState() == CoreTransactionState.CLOSED)
					|| (filter.getState() == CoreTransactionState.ALL));
			request.setOpenBatch((filter.getState() == CoreTransactionState.OPEN)
					|| (filter.getState() == CoreTransactionState.ALL));
			request.setCount(filter.getResultsPerPage());
			request.setPage(page);
			request.setSecret(terminal.getSecret());
			request.setOrderId(filter.getOrderId());

			// calcHash must run before hash and dateTime are read below, since the digest,
			// algorithm and timestamp placed in the URL come from the request after that call.
			request.calcHash();

			urlSuffix += "&digest=" + request.hash.getDigest()
					+ "&messageDigestAlgorithm="
					+ request.hash.getMessageDigestAlgorithm() + "&dateTime="
					+ request.dateTime;
		}

		// The terminal id is placed in the path before the query string, and the JSON reply is
		// parsed into a TransactionList after doGet has screened it for errors.
		String json = doGet(terminal, "reporting/list/"
				+ terminal.getTerminalId() + urlSuffix);
		TransactionList transactionList = gson.fromJson(json,
				TransactionList.class);
		return transactionList;
	}

	private static TransactionReport transactionReport(CoreTerminal terminal,
			String settlementDate, String criterionType, String criterionValue)
			throws Exception {

		if (terminal.getTerminalId() == null) {
			throw new CoreException(CoreError.SETTINGS_MISSING,
					"TerminalId can not be null.", ERROR_REPORTING);
		}

		// A fresh API key is fetched first, because it appears both in the query and in the signed
		// text.
		String apiKey = getAPIKey(terminal);

		String urlSuffix = "?";
		urlSuffix += "apiKey=" + apiKey;
		urlSuffix += "&criterionType=" + criterionType;
		urlSuffix += "&criterionValue=" + criterionValue;
		urlSuffix += "&settlementDate=" + settlementDate;

		// The signed text starts with a colon and joins the values with colons, in this order: API
		// key, criterion type, criterion value, settlement date, terminal id, secret. For example,
		// the values k, T, V, D, 7 and s give ":k:T:V:D:7:s". The secret goes only into this text,
		// never into the URL.
		StringBuilder postData = new StringBuilder();
		postData.append(":");
		postData.append(apiKey);
		postData.append(":");
		postData.append(criterionType);
		postData.append(":");
		postData.append(criterionValue);
		postData.append(":");
		postData.append(settlementDate);
		postData.append(":");
		postData.append(terminal.getTerminalId());
		postData.append(":");
		postData.append(terminal.getSecret());

		// The hash from CoreUtil.generateSha256 is sent as the digest, and the URL labels it
		// "SHA_256".
		String sha256 = CoreUtil.generateSha256(postData.toString());

		urlSuffix += "&digest=";
		urlSuffix += sha256;
		urlSuffix += "&messageDigestAlgorithm=SHA_256";

		String json = doGet(terminal, "reporting/transactionReport/"
				+ terminal.getTerminalId() + urlSuffix);
		TransactionReport transactionReport = gson.fromJson(json,
				TransactionReport.class);

		return transactionReport;
	}

	private static TransactionResponse doRefund(CoreTerminal terminal,
			Refund refund) throws Exception {
		// Refunds of both kinds are posted to payment/refund. checkRequiredToken may demand the
		// terminal token there, depending on the terminal's refund flag.
		String json = doPost(refund, terminal, "payment/refund", null);
		return gson.fromJson(json, TransactionResponse.class);
	}

	private static TransactionResponse doBalanceInquiry(CoreTerminal terminal,
			BalanceInquiry balanceInquiry) throws Exception {
		// The balance inquiry goes to payment/balanceInquiry and is parsed as a
		// TransactionResponse.
		String json = doPost(balanceInquiry, terminal,
				"payment/balanceInquiry", null);
		return gson.fromJson(json, TransactionResponse.class);
	}

	private static String doGet(CoreTerminal terminal, String url)
			throws Exception {
		// The relative path is joined to the terminal URL with no separator added, so any needed
		// slash must end the terminal URL.
		String fullUrl = terminal.getTerminalUrl() + url;
		AdminLogger.getInstance().log("doGet", LogLevel.LEVEL_INFO);

		// The token is looked up with the relative path, not the full URL, because
		// checkRequiredToken matches on path prefixes such as "reporting/list/".
		String response = doHttpRequest(null, fullUrl,
				new HeaderParameters(checkRequiredToken(url, terminal),
						terminal.getIsvToken()), false, false);
		// Every GET reply must parse as a JSON object and pass processJsonErrors before the raw
		// string is returned to the caller.
		processJsonErrors(gson.fromJson(response, JsonObject.class));

		return response;
	}

	private static String doPost(ProtectedMethod method, CoreTerminal terminal,
			String url, HeaderParameters headerParameters) throws Exception {
		String fullUrl = terminal.getTerminalUrl() + url;
		AdminLogger.getInstance().log("doPost ", LogLevel.LEVEL_INFO);

		// calcHash must run before toJson, so that whatever it stores on the request object is
		// included in the serialized body. Swapping the two lines would send the object as it was
		// before hashing.
		method.calcHash();

		String postData = gson.toJson(method);

		// A caller that passes null gets headers built from this path's token rule and the
		// terminal's ISV token; only doTransaction passes its own.
		if (headerParameters == null) {
			headerParameters = new HeaderParameters(checkRequiredToken(url,
					terminal), terminal.getIsvToken());
		}

		String response;
		// Sales whose payment method carries a voucher use the six-argument doHttpRequest
		// overload; every other body uses the five-argument one. For any Sale, getPaymentMethod()
		// must not return null here.
		if (method instanceof Sale
				&& ((Sale) method).getPaymentMethod().getVoucher() != null) {
			response = doHttpRequest(postData, fullUrl, headerParameters, false,
					false, false);
		} else {
			response = doHttpRequest(postData, fullUrl, headerParameters, false,
					false);
		}
		// The checked JsonObject is discarded. The raw string is returned so each caller can parse
		// it into its own response type.
		processJsonErrors(gson.fromJson(response, JsonObject.class));
		return response;
	}

	/**
	 * Performs a secure card operation; "get" is sent as a GET request, any
	 * other operation is posted to securecard/{operation}.
	 * 
	 * @param coreSecureCard
	 * @param terminal
	 * @param operation
	 * @return
	 * @throws CoreException 
	 */
	public static CoreSecureCardResponse requestSecureCard(
			CoreSecureCard coreSecureCard, CoreTerminal terminal,
			String operation) throws CoreException {

		// A "get" operation is sent as a signed GET to securecard/{merchant reference}; any other
		// value of operation is used as the path suffix and posted with doPost.
		validateTerminal(terminal);

		try {

			SecureCard secureCard = ParserUtil.parse(coreSecureCard, terminal);

			String json = "";
			// This absolute URL is used only by the "get" branch. doPost adds the terminal URL
			// itself, so the other branch passes only the relative path.
			String url = terminal.getTerminalUrl() + "securecard/";

			if ("get".equals(operation)) {
				json = getSecureCard(secureCard, terminal, url);
			} else {
				json = doPost(secureCard, terminal,
						"securecard/" + operation, null);
			}

			// Only the doPost branch has run processJsonErrors. A reply from the GET branch
			// reaches SecureCardResponse and ParserUtil without that screening.
			SecureCardResponse response = gson.fromJson(json,
					SecureCardResponse.class);

			return ParserUtil.parse(response);

		} catch (Exception e) {
			processException(e, ERROR_SECURE_CARD);
			return null;
		}

	}

	/**
	 * @param secureCard
	 * @param terminal
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private static String getSecureCard(SecureCard secureCard,
			CoreTerminal terminal, String url) throws Exception {
		// The URL is the securecard base plus the trimmed merchant reference, then the query. For
		// example, reference " R1 " and terminal T1 give
		// "…securecard/R1?terminalId=T1&digest=…&messageDigestAlgorithm=SHA_256&dateTime=…".
		StringBuilder sbPostData = new StringBuilder(url);

		if (secureCard.getMerchantReference() != null
				&& !secureCard.getMerchantReference().isEmpty()) {
			sbPostData.append(secureCard.getMerchantReference().trim());
		}

		sbPostData.append("?");

		if (terminal.getTerminalId() != null
				&& !terminal.getTerminalId().isEmpty()) {

			sbPostData.append("terminalId=");
			sbPostData.append(terminal.getTerminalId());
		}

		// Here calcHash is used for the digest it returns. The digest and dateTime are appended
		// only when non-empty, but the algorithm label is always appended. With no terminal id,
		// the query starts "?&digest=".
		String digest = secureCard.calcHash();

		if (digest != null && !digest.isEmpty()) {
			sbPostData.append("&digest=");
			sbPostData.append(digest);
		}

		sbPostData.append("&messageDigestAlgorithm=SHA_256");

		if (secureCard.getDateTime() != null
				&& !secureCard.getDateTime().isEmpty()) {
			sbPostData.append("&dateTime=");
			sbPostData.append(secureCard.getDateTime());
		}

		// The header carries only the ISV token; no terminal token is looked up for secure-card
		// GETs.
		HeaderParameters headerParameters = new HeaderParameters(null,
				terminal.getIsvToken());

		return doHttpRequest(null, sbPostData.toString(), headerParameters,
				true, false);

	}

	/**
	 * Throws an AdminException if the response carries a message or an
	 * unexpected code.
	 * 
	 * @param json
	 * @return
	 * @throws Exception
	 */
	private static JsonObject processJsonErrors(JsonObject json)
			throws Exception {

		// Any reply with a "message" member is treated as an error, whatever its code. A "code"
		// member passes only when it is exactly A, D, R, C, U or 00. For example, {"code":"D"}
		// passes, {"code":"G0003"} throws, and a reply with neither member passes.
		if (json.has("message")) {
			throw new AdminException(json);
		}

		if (json.has("code")) {
			String code = json.get("code").getAsString();
			if (!code.equals("A") && !code.equals("D") && !code.equals("R") && !code.equals("C")
					&& !code.equals("U") && !code.equals("00")) {
				throw new AdminException(json);
			}
		}

		return json;
	}

	/**
	 * Returns the terminal token if the given path requires one, null otherwise.
	 * 
	 * @param url
	 * @param terminal
	 * @return
	 * @throws AdminException
	 */
	private static String checkRequiredToken(String url, CoreTerminal terminal)
			throws AdminException {
		// Only three path prefixes can require the token, each paired with its own terminal flag:
		// refunds, reporting lists and terminal updates. When required, a non-empty token is
		// returned for the header.
		String token = terminal.getToken();

		if ((url.startsWith("payment/refund") && terminal
				.getRequiresTokenForRefunds())
				|| (url.startsWith("reporting/list/") && terminal
						.isRequiresTokenForReporting())
				|| (url.startsWith("settings/update") && terminal
						.getRequiresTokenForTerminalUpdate())) {

			if (token != null && !token.isEmpty()) {
				return token;
			}

			// The error JSON imitates a server reply, with the exact text "Authentication token is
			// invalid". returnErrorByMessage maps that text to ERROR_AUTHENTICATION_TOKEN, so
			// changing the wording here would turn it into ERROR_GENERAL.
			JsonObject tokenMissingError = gson.fromJson(
					"{\"message\":\"Authentication token is invalid\"}",
					JsonObject.class);

			throw new AdminException(tokenMissingError);
		}

		// Every other path gets null, even when the terminal has a token, so no token header is
		// sent for it.
		return null;
	}

	/***
	 * Converts the given exception into a CoreException and throws it.
	 * 
	 * @param e
	 * @param errorType
	 * @throws CoreException
	 */
	private static void processException(Exception e, String errorType)
			throws CoreException {

		HashMap<String, Object> errorMessage = new HashMap<String, Object>();

		// The CoreException thrown at the end of this try is caught by the first catch and
		// rethrown unchanged. That catch must stay ahead of the generic one, or every mapped error
		// would be rewritten as ERROR_UNKNOWN. Any exception raised while decoding the server JSON
		// falls into the generic catch and becomes ERROR_UNKNOWN.
		try {

			if (e instanceof AdminException) {

				AdminException errorResponse = (AdminException) e;
				JsonObject j = errorResponse.getJson();

				// Server-side errors are decoded from the JSON kept in the AdminException. The
				// settings rules apply only when the error type equals ERROR_SETTINGS, ignoring
				// case.
				errorMessage = parseServerError(j, errorType
						.equalsIgnoreCase(ERROR_SETTINGS));

			} else if (e instanceof IOException) {

				/***
				 * This exception is extended Exception class and thrown when
				 * timeout occurs.
				 */
				if (e instanceof SocketTimeoutException) {
					// SocketTimeoutException and SSLHandshakeException are subclasses of
					// IOException, so they are tested inside this branch. Any other IOException
					// becomes a generic network error.
					errorMessage.put("error", CoreError.ERROR_TIMEOUT);
					errorMessage.put("message",
							"Timeout has occurred while waiting for the response");
				} else if (e instanceof SSLHandshakeException) {
					errorMessage.put("error", CoreError.ERROR_NETWORK);
					errorMessage.put(
							"message",
							"SSLHandshakeException please make sure you are using TLS1.2 and the appropriate certificates are installed.");
				} else {
					errorMessage.put("error", CoreError.ERROR_NETWORK);
					errorMessage.put("message",
							"Problem communicating with the server.");
				}
			}

			else if (e instanceof JsonIOException
					|| e instanceof JsonParseException) {
				// Gson's I/O and parse failures map to ERROR_JSON.
				errorMessage.put("error", CoreError.ERROR_JSON);
				errorMessage.put("message",
						"Network couldn't be reach");
			}

			else if (e instanceof ValidationException) {
				errorMessage.put("error", CoreError.VALIDATION_ERROR);
				errorMessage.put("message", "Validation error has occurred");
			}

			else {
				errorMessage.put("error", CoreError.ERROR_UNKNOWN);
				errorMessage.put("message", "Unknown error has occurred");
			}

			// The chosen error and message are logged at error level before being thrown as a
			// CoreException tagged with the caller's error type.
			AdminLogger.getInstance().log(
					"Error to send is: " + errorMessage.get("error")
							+ " message: " + errorMessage.get("message"),
					LogLevel.LEVEL_ERROR);

			/***
			 * convert error message to Core exception
			 */
			throw new CoreException(
					(CoreError) errorMessage.get("error"),
					(String) errorMessage.get("message"), errorType);

		} catch (CoreException coreException) {
			/*
			 ** Rethrow as is
			 */
			throw coreException;
		} catch (Exception unknown) {
			/***
			 * Any other failure while mapping the error is reported as an
			 * unknown error.
			 */
			throw new CoreException(CoreError.ERROR_UNKNOWN,
					"Unknown error has occurred", errorType);

		}

	}

	private static HashMap<String, Object> parseServerError(JsonObject j,
			boolean settingsParsing) {

		HashMap<String, Object> errorMessage = new HashMap<String, Object>();

		// Settings errors use a coarser mapping with the fixed message "Incorrect settings". A
		// code of ERROR or INVARGUMENT means a bad terminal, any other code a bad secret, a
		// "server" member a connection error, and anything else generic incorrect settings.
		if (settingsParsing) {

			if (j.has("code")) {

				if (j.get("code").getAsString().equals("ERROR")
						|| j.get("code").getAsString().equals("INVARGUMENT")) {
					errorMessage.put("error",
							CoreError.INCORRECT_SETTINGS_TERMINAL);
				} else {
					errorMessage.put("error",
							CoreError.INCORRECT_SETTINGS_SECRET);
				}

			} else if (j.has("server")) {
				errorMessage.put("error", CoreError.ERROR_CONNECTION);
			} else {
				errorMessage.put("error", CoreError.INCORRECT_SETTINGS);
			}

			errorMessage.put("message", "Incorrect settings");

		} else {

			// Outside settings, a missing or empty code falls back to decoding by message text.
			if (!j.has("code")) {
				return returnErrorByMessage(j);
			}

			String errorCode = j.get("code").getAsString();

			if (errorCode == null || errorCode.equals("")) {
				return returnErrorByMessage(j);
			} else {

				// Codes are matched with contains and in this order, so the first listed fragment
				// found wins; for example, a code "XG0003" becomes ERROR_INVALID_API_KEY. Most
				// branches prefer the server's message when present and fall back to fixed text.
				if (errorCode.contains("G0001")) {
					errorMessage.put("error",
							CoreError.ERROR_GENERAL_COUNTRY_UNKNOWN);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Country unknown"));
				} else if (errorCode.contains("G0002")) {
					errorMessage.put("error", CoreError.ERROR_DIGEST_MISMATCH);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Request was unsuccessful"));
				} else if (errorCode.contains("G0003")) {
					errorMessage.put("error", CoreError.ERROR_INVALID_API_KEY);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString() : "Invalid API key"));
				} else if (errorCode.contains("G0004")) {
					errorMessage.put("error",
							CoreError.ERROR_AUTHENTICATION_TOKEN);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Invalid authentication token"));
				} else if (errorCode.contains("G0005")) {
					errorMessage.put("error",
							CoreError.ERROR_INVALID_USER_ACCESS);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Invalid user access"));
				} else if (errorCode.contains("P0001")) {
					errorMessage.put("error",
							CoreError.ERROR_METHOD_NOT_SUPPORTED);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Method not supported"));
				} else if (errorCode.contains("P0002")) {
					errorMessage.put("error",
							CoreError.ERROR_VALIDATION_LIMIT_HIT);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Validation limit hit"));
				} else if (errorCode.contains("PST01")) {
					errorMessage
							.put("error",
									CoreError.ERROR_SWIPE_WITHOUT_FALLBACK_NOT_ALLOWED);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Swipe without fallback is not allowed"));

				} else if (errorCode.contains("PST02")) {
					// The PST02, PSE01, EII02, EDF01 and EDA01 branches always use fixed messages
					// and ignore any message the server sent.
					errorMessage.put("error",
							CoreError.ERROR_INVALID_TRACK_DATA);
					errorMessage
							.put("message",
									"Invalid track data. Decryption on the server has failed");
				} else if (errorCode.contains("PSE01")) {
					errorMessage.put("error", CoreError.ERROR_INVALID_EMV_TAGS);
					errorMessage
							.put("message",
									"Invalid EMV tags. Decryption on the server has failed");
				} else if (errorCode.contains("PSA03")) {
					errorMessage.put("error",
							CoreError.ERROR_INVALID_APPLE_PAYLOAD);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Invalid apple pay payload"));

				} else if (errorCode.contains("PSA04")) {
					errorMessage.put("error",
							CoreError.ERROR_INVALID_ANDROID_PAYLOAD);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Invalid android pay payload"));
				} else if (errorCode.contains("EIA01")) {
					errorMessage.put("error", CoreError.ERROR_INVALID_AMOUNT);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Invalid amount"));
				} else if (errorCode.contains("EIA02")) {
					errorMessage.put("error", CoreError.ERROR_INVALID_CURRENCY);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Invalid currency"));
				} else if (errorCode.contains("EII01")) {
					errorMessage
							.put("error", CoreError.ERROR_INVALID_INTEGRATION);
					errorMessage.put("message",
							(j.has("message") ? j.get("message").getAsString()
									: "Invalid integration"));
				} else if (errorCode.contains("INVARGUMENT")) {
					errorMessage.put("error", CoreError.ERROR_INVALID_ARGUMENT);
					errorMessage
							.put("message",
									(j.has("message") ? j.get("message")
											.getAsString()
											: "Invalid argument. Request was unsuccessful"));
				} else if (errorCode.contains("EII02")) {
					errorMessage
							.put("error", CoreError.ERROR_INVALID_KSN_RANGE);
					errorMessage
							.put("message",
									"Decryption on the server has failed. The KSN range does not exist.");
				} else if (errorCode.contains("EDF01")) {
					errorMessage.put("error", CoreError.ERROR_DEVICE_NOT_FOUND);
					errorMessage
							.put("message",
									"Decryption on the server has failed. Device not found in decryptx.");
				} else if (errorCode.contains("EDA01")) {
					errorMessage.put("error",
							CoreError.ERROR_DEVICE_NOT_ACTIVATED);
					errorMessage
							.put("message",
									"Decryption on the server has failed. Device is not activated in decryptx.");
				} else {
					// A code matching none of the fragments is decoded from the message text
					// instead.
					return returnErrorByMessage(j);
				}
			}
		}

		return errorMessage;
	}

	/***
	 * if we don't have the error code, lets look for the message and figure
	 * things out that way. We should always have the message field, if not,
	 * return unknown error.
	 * 
	 * @param j
	 * @return
	 */
	private static HashMap<String, Object> returnErrorByMessage(JsonObject j) {
		String errorMessage;
		HashMap<String, Object> result = new HashMap<String, Object>();

		// A reply with no "message" member, or an empty one, becomes ERROR_UNKNOWN with a fixed
		// message.
		if (j.has("message")) {
			errorMessage = j.get("message").getAsString();
		} else {
			result.put("error", CoreError.ERROR_UNKNOWN);
			result.put("message", "Unknown error has occurred");
			return result;
		}

		if (errorMessage == null || errorMessage.equals("")) {
			result.put("error", CoreError.ERROR_UNKNOWN);
			result.put("message", "Unknown error has occurred");
		} else {

			// Matching is mixed. The authentication, currency and "Invalid account" messages must
			// match exactly, including case, while most others ignore case. For example, "ORDER
			// ALREADY PROCESSED" maps to ERROR_ORDER_ALREADY_PROCESSED, but "authentication token
			// is invalid" in lower case falls through to ERROR_GENERAL.
			if (errorMessage.equals("Authentication token is invalid")) {
				result.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
				result.put("message", errorMessage);
			} else if (errorMessage
					.equals("Currency not supported by terminal")) {
				result.put("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("order already processed")) {
				result.put("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);
				result.put("message", errorMessage);
			} else if (errorMessage.equals("Invalid account")) {
				result.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("emv tag processing failed")) {
				result.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
				result.put("message", "Invalid EMV tags. Decryption on the server has failed");
			} else if (errorMessage.equalsIgnoreCase("Can't refund transaction")) {
				result.put("error", CoreError.CANT_REFUND_TRANSACTION);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("Terminal does not allow CHP")) {
				result.put("error", CoreError.TERMINAL_DOES_NOT_ALLOW_CHP);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("Validation limit reached")) {
				result.put("error", CoreError.VALIDATION_LIMIT_REACHED);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("Unreferenced refund should be enabled")) {
				result.put("error", CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED);
				result.put("message", errorMessage);
			} else if (errorMessage.equalsIgnoreCase("Invalid refund amount")) {
				result.put("error", CoreError.INVALID_REFUND_AMOUNT);
				result.put("message", errorMessage);
			} else if(errorMessage.contains("Invalid 'sale.arg0.taxes[0].amount'")) {
				result.put("error", CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
				result.put("message", "Tax amount must be greater than 0");
			} else if(errorMessage.contains("Invalid 'sale.arg0.tip.amount'")) {
				result.put("error", CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
				result.put("message", "Tip amount must be greater than 0");
			} else if(errorMessage.equalsIgnoreCase("User does not have the associated privilege")) {
				result.put("error", CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE);
				result.put("message", errorMessage);
			} else if(errorMessage.equalsIgnoreCase("Invalid Merchant Reference")) {
				result.put("error", CoreError.INVALID_MERCHANT_REFERENCE);
				result.put("message", errorMessage);
			} else if(errorMessage.equalsIgnoreCase("Order is already in progress, please wait.")) {
				result.put("error", CoreError.ERROR_ORDER_ALREADY_IN_PROGRESS);
				result.put("message", errorMessage);
			} else {
				// Any other message becomes ERROR_GENERAL, and the server's text is kept as the
				// message.
				result.put("error", CoreError.ERROR_GENERAL);
				result.put("message", errorMessage);
			}

		}

		return result;
	}
	
	public static boolean isPayconexSDK() {
		return false;
	}
}
