/*
 * Connects the core payment objects to a JSON REST backend. Each public method checks the
 * terminal, turns core objects into request objects through ParserUtil, sends them as JSON and
 * turns the reply back into core objects. All traffic goes through doPost or doGet: they build the
 * URL from the terminal base URL, add an authentication token only for paths that need one, and
 * turn error JSON into AdminException. Exceptions raised in the public methods' try blocks go to
 * processException, which maps them to a CoreError and throws CoreException. Login and settings
 * first fetch a temporary API key, and login then builds a redirect URL signed with SHA-512.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreTransactionState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class RestConnector {
    /**
     * One shared Gson instance does all serialisation and parsing. Gson instances are thread-safe,
     * so sharing it across the static calls needs no locking.
     */
    private static Gson gson = new Gson();

    /**
     * Validates the terminal with currency required, then posts the sale to payment/sale and
     * builds a CoreSaleResponse from the request and the parsed reply.
     */
    public static CoreSaleResponse sendSale(CoreSale coreSale, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);

        try {
            // ParserUtil builds the request from the caller's sale, so the card data sent is
            // whatever the caller set before masking.
            Sale sale = ParserUtil.parse(coreSale, coreTerminal);
            TransactionResponse result = RestConnector.doTransaction(coreTerminal, sale);

            // Masking runs only after the request has been sent, and it changes the caller's
            // CoreSaleKeyed object in place. For example, "4111111111111111" becomes
            // "4111********1111" and the CVV becomes "***".
            if (coreSale instanceof CoreSaleKeyed) {
                // SENSITIVE INFORMATION
                // DO NOT EXPOSE THE CARD NUMBER IN TRANSACTION DATA
                ((CoreSaleKeyed) coreSale).setCardNumber(RestConnector.maskCardNumber(((CoreSaleKeyed) coreSale)
                        .getCardNumber(), "####********####"));
                ((CoreSaleKeyed) coreSale).setCardCvv("***");
            }
            return (CoreSaleResponse) ParserUtil.parse(sale, result);
        } catch (Exception error) {
            // processException always throws CoreException, so the return null below is never
            // reached from this catch. It is there because the method must return a value.
            processException(error, false);
        }
        return null;
    }

    /**
     * Sends a refund that has no original transaction reference to payment/refund. That path needs
     * a non-empty authentication token, or checkRequiredToken fails before any request is made.
     */
    public static CoreRefundResponse requestUnreferencedRefund(CoreUnreferencedRefund coreUnreferencedRefund,
                                                               CoreTerminal coreTerminal) throws
            CoreException {
        validateTerminal(coreTerminal);

        try {
            Refund refund = ParserUtil.parse(coreUnreferencedRefund, coreTerminal);
            TransactionResponse result = RestConnector.doRefund(coreTerminal, refund);

            // SENSITIVE INFORMATION
            if (refund.getRefundMethod().getUnreferenced() != null && coreUnreferencedRefund.getCardNumber() != null) {
                // DO NOT EXPOSE THE CARD NUMBER IN TRANSACTION DATA
                coreUnreferencedRefund.setCardNumber(RestConnector.maskCardNumber(refund.getRefundMethod()
                        .getUnreferenced().getCardDetails().getCardNumber(), "####********####"));
            }
            return (CoreRefundResponse) ParserUtil.parse(refund, result);
        } catch (Exception error) {
            processException(error, false);
        }
        return null;
    }

    /**
     * Refund tied to an earlier transaction. It uses the same payment/refund path and token rule
     * as the unreferenced refund, but has no card data to mask.
     */
    public static CoreRefundResponse requestReferencedRefund(CoreRefund coreRefund, CoreTerminal coreTerminal) throws
            CoreException {
        validateTerminal(coreTerminal);

        try {
            Refund refund = ParserUtil.parse(coreRefund, coreTerminal);
            TransactionResponse result = RestConnector.doRefund(coreTerminal, refund);

            return (CoreRefundResponse) ParserUtil.parse(refund, result);
        } catch (Exception error) {
            processException(error, false);
        }
        return null;
    }

    /**
     * Posts to payment/reversal and returns a plain CoreResponse, not a refund or sale response.
     */
    public static CoreResponse requestReversal(CoreReversal reversalRequest, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);

        try {
            Reversal reversal = ParserUtil.parse(reversalRequest, coreTerminal);
            TransactionResponse result = RestConnector.doReversal(coreTerminal, reversal);
            return ParserUtil.parse(reversal, result);

        } catch (Exception error) {
            processException(error, false);
        }
        return null;
    }

    /**
     * Returns a redirect URL for browser authentication. The currency check is skipped, since
     * login does not depend on it.
     */
    public static String login(String schema, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal, true);

        try {
            // AuthenticationRequestKey
            AuthenticationRequest authenticationRequest = new AuthenticationRequest();

            Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            authenticationRequest.setAccount(account);
            authenticationRequest.setSecret(coreTerminal.getSecret());

            // The API key must be set before getAuthKey runs, because doPost calls calcHash on the
            // request and then serialises it with the key included.
            authenticationRequest.setApiKey(RestConnector.getAPIKey(coreTerminal));
            AuthenticationRequestKey authenticationKey = RestConnector.getAuthKey(coreTerminal, authenticationRequest);

            StringBuilder redirectionURL = new StringBuilder(coreTerminal.getAuthorizationUrl());
            // hashString collects ":value" for each signed parameter in URL order, and the secret
            // is added last. With terminal T, key K, schema S and time D the signed text is
            // ":T:K:S:D:secret".
            StringBuilder hashString = new StringBuilder();

            // The timestamp has no zone or milliseconds, and Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            appendParam(redirectionURL, hashString, "terminalId", coreTerminal.getTerminalId());
            appendParam(redirectionURL, hashString, "authenticationRequestKey", authenticationKey.getKey());
            appendParam(redirectionURL, hashString, "redirectionURL", schema);
            appendParam(redirectionURL, hashString, "dateTime", formatter.format(new Date()));

            // The secret goes into the hash only, never into the URL. The last two parameters pass
            // a null hashString, so they are not signed.
            hashString.append(":").append(authenticationRequest.getSecret());
            appendParam(redirectionURL, null, "messageDigestAlgorithm", "SHA_512");
            // The digest is the lowercase hex of SHA-512 over the signed text, so it is 128
            // characters long.
            appendParam(redirectionURL, null, "digest", calcHashDigest(hashString.toString(), "SHA-512"));

            return redirectionURL.toString();
        } catch (Exception error) {
            processException(error, false);
        }

        return null;
    }

    /**
     * Fetches terminal configuration from settings/get, with the currency check skipped. Failures
     * are mapped in settings mode, so backend codes become settings errors rather than transaction
     * errors.
     */
    public static CoreSettings requestSettings(CoreTerminal coreTerminal) throws CoreException {

        validateTerminal(coreTerminal, true);

        try {
            ConfigurationRequest configurationRequest = new ConfigurationRequest();

            Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            configurationRequest.setAccount(account);
            configurationRequest.setSecret(coreTerminal.getSecret());

            TerminalConfiguration terminalConfiguration = getSettings(coreTerminal, configurationRequest);

            if (terminalConfiguration == null) {
                return null;
            }

            // ALLOW MSR FALLBACK NULL BY DEFAULT
            if (terminalConfiguration.isAllowMsrFallback() == null) {
                terminalConfiguration.setAllowMsrFallback(true);
            }

            // ALLOW KEYED NULL BY DEFAULT
            if (terminalConfiguration.isAllowKeyed() == null) {
                terminalConfiguration.setAllowKeyed(false);
            }

            // ALLOW TAX NULL BY DEFAULT
            if (terminalConfiguration.isAllowTax() == null) {
                terminalConfiguration.setAllowTax(false);
            }
            // ALLOW UNREFERENCED NULL BY DEFAULT
            if (terminalConfiguration.isAllowUnreferenced() == null) {
                terminalConfiguration.setAllowUnreferenced(false);
            }

            return ParserUtil.parse(terminalConfiguration);
        } catch (Exception error) {
            processException(error, true);
        }

        return null;
    }

    /**
     * Skips validateTerminal, so only the terminal id is checked, inside listTransactions. A null
     * parsed list is returned as null and not as an empty list.
     */
    public static ArrayList<CoreTransactionSummary> requestTransactionList(CoreTransactionFilter filter, int page, CoreTerminal
            coreTerminal)
            throws CoreException {
        try {
            TransactionList transactionList = listTransactions(coreTerminal, filter, page);

            if (transactionList == null) {
                return null;
            }

            return ParserUtil.parse(transactionList.getTransactionSummary());
        } catch (Exception error) {
            processException(error, false);
        }
        return null;
    }

    /**
     * Returns true when the settings/update reply parses to a non-null object. Backend errors
     * never reach the false branch, because they come back as CoreException.
     */
    public static boolean updateTerminal(CoreTerminalUpdate coreTerminalUpdate, CoreTerminal coreTerminal) throws CoreException {
        try {
            TerminalUpdate terminalUpdate = new TerminalUpdate();
            // ParserUtil fills the new TerminalUpdate from the core update, and the account and
            // secret are added afterwards.
            ParserUtil.parse(terminalUpdate, coreTerminalUpdate);
            Account account = new Account();
            account.setTerminalType(coreTerminal.getTerminalType());
            account.setTerminalId(coreTerminal.getTerminalId());
            terminalUpdate.setAccount(account);
            terminalUpdate.setSecret(coreTerminal.getSecret());
            TerminalUpdateResponse result = updateTerminal(coreTerminal, terminalUpdate);
            if (result == null) {
                return false;
            }
            return true;
        } catch (Exception error) {
            processException(error, false);
        }

        return false;
    }

    /**
     * data must be non-null, and coreUpdate's email and mobile must be non-null, because both are
     * read without null checks. Empty strings are left off the customer details.
     */
    public static boolean updateTransaction(CoreUpdate coreUpdate, CoreTerminal coreTerminal, HashMap<String, Object>
            data) throws
            CoreException {
        try {
            TransactionUpdate updateRequest = new TransactionUpdate();

            Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            // deviceId is optional and must be a String if present. A wrong type throws
            // ClassCastException, which ends as ERROR_UNKNOWN.
            if (data.get("deviceId") != null) {
                account.setDeviceId((String) data.get("deviceId"));
            }
            updateRequest.setAccount(account);
            updateRequest.setUniqueRef(coreUpdate.getUniqueRef());
            CustomerDetails customerDetails = new CustomerDetails();
            if (!coreUpdate.getEmail().isEmpty()) {
                customerDetails.setEMail(coreUpdate.getEmail());
            }
            if (!coreUpdate.getMobile().isEmpty()) {
                customerDetails.setMobileNumber(coreUpdate.getMobile());
            }
            updateRequest.setCustomerDetails(customerDetails);
            updateRequest.setSecret(coreTerminal.getSecret());
            // Issuer script results are sent only when scriptResult is present. They go as one EMV
            // tag built from decimal (which must be an Integer), description and scriptResult.
            if (data.get("scriptResult") != null) {
                Emv updateEmv = new Emv();
                updateRequest.setIssuerScriptResults(updateEmv);
                WNArray<EmvTag> emvTags = new WNArray<>();
                EmvTag tag = new EmvTag();
                tag.setDecimal((Integer) data.get("decimal"));
                tag.setDescription((String) data.get("description"));
                tag.setValue((String) data.get("scriptResult"));
                emvTags.add(tag);
                updateEmv.setEmvTags(emvTags);
            }
            // The reply body is ignored. Success means only that doPost raised no error and
            // processJsonErrors accepted the reply.
            RestConnector.updateTransaction(coreTerminal, updateRequest);
            return true;
        } catch (Exception error) {
            processException(error, false);
        }

        return false;
    }


    /**
     * Hashes the UTF-8 bytes of the input and renders each byte as two lowercase hex digits.
     */
    private static String calcHashDigest(String hashString, String digestType) {
        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance(digestType);
            md.update(hashString.getBytes("UTF-8"));
            byte[] mdbytes = md.digest();

            //convert the byte to hex format
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which keeps leading zeros. Byte 0x0a gives 266, which is "10a", then "0a". Byte
                // -1 gives 511, which is "1ff", then "ff".
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Fetches a temporary key with a GET to security/temporaryKey/{terminalId}. That path is not
     * in the token list, so no authentication header is sent, and the reply must be a JSON object
     * with a "key" field.
     */
    private static String getAPIKey(CoreTerminal coreTerminal) throws Exception {
        JsonObject sessionKeyResponse = gson.fromJson(doGet(coreTerminal, "security/temporaryKey/" +
                coreTerminal
                        .getTerminalId()), JsonObject.class);

        return sessionKeyResponse.get("key").getAsString();
    }

    private static TerminalConfiguration getSettings(CoreTerminal coreTerminal, ConfigurationRequest settings) throws Exception {

        // A fresh temporary key is fetched on every settings request.
        settings.setApiKey(RestConnector.getAPIKey(coreTerminal));

        String responseString = RestConnector.doPost(settings, coreTerminal, "settings/get");

        return gson.fromJson(responseString, TerminalConfiguration.class);
    }

    private static TransactionResponse doTransaction(CoreTerminal coreTerminal, Sale sale) throws Exception {
        String responseString = RestConnector.doPost(sale, coreTerminal, "payment/sale");

        return gson.fromJson(responseString, TransactionResponse.class);
    }

    private static TerminalUpdateResponse updateTerminal(CoreTerminal coreTerminal, TerminalUpdate terminalUpdate)
            throws Exception {

        String responseString = RestConnector.doPost(terminalUpdate, coreTerminal, "settings/update");

        return gson.fromJson(responseString, TerminalUpdateResponse.class);
    }

    private static AuthenticationRequestKey getAuthKey(CoreTerminal coreTerminal, AuthenticationRequest
            authenticationRequest)
            throws Exception {
        String responseString = RestConnector.doPost(authenticationRequest, coreTerminal, "security/authenticationRequest");

        return gson.fromJson(responseString, AuthenticationRequestKey.class);
    }

    private static void updateTransaction(CoreTerminal coreTerminal, TransactionUpdate updateRequest) throws Exception {
        RestConnector.doPost(updateRequest, coreTerminal, "payment/updateTransaction");
    }

    private static TransactionResponse doReversal(CoreTerminal coreTerminal, Reversal reversal) throws Exception {
        String responseString = RestConnector.doPost(reversal, coreTerminal, "payment/reversal");

        return gson.fromJson(responseString, TransactionResponse.class);
    }

    /**
     * Builds the reporting query by hand. For 20 results, page 2, state OPEN and no dates it gives
     * "?count=20&page=2&open=true&closed=false&startdate&enddate".
     */
    private static TransactionList listTransactions(CoreTerminal coreTerminal, CoreTransactionFilter filter,
                                                    int page) throws Exception {
        if (coreTerminal.getTerminalId() == null) {
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null.");
        }

        String parameters = "?";

        if (filter.getResultsPerPage() != null) {
            parameters += "count=" + filter.getResultsPerPage() + "&page=" + page;
        } else {
            // When no page size is set, count is still sent as a bare name with no value.
            parameters += "count&page=" + page;
        }

        if (filter.getState() == CoreTransactionState.ALL) {
            parameters += "&open=true&closed=true";
        } else if (filter.getState() == CoreTransactionState.OPEN) {
            parameters += "&open=true&closed=false";
        } else if (filter.getState() == CoreTransactionState.CLOSED) {
            parameters += "&open=false&closed=true";
        } else {
            parameters += "&open=false&closed=false";
        }

        // Dates are sent exactly as the filter holds them. A null or empty date becomes a bare
        // parameter name.
        if (filter.getStartDate() != null && !filter.getStartDate().equals("")) {
            parameters += "&startdate=" + filter.getStartDate();
        } else {
            parameters += "&startdate";
        }

        if (filter.getEndDate() != null && !filter.getEndDate().equals("")) {
            parameters += "&enddate=" + filter.getEndDate();
        } else {
            parameters += "&enddate";
        }

        String allTransactions = doGet(coreTerminal, "reporting/list/" + coreTerminal.getTerminalId() + parameters);

        return gson.fromJson(allTransactions, TransactionList.class);
    }

    private static TransactionResponse doRefund(CoreTerminal coreTerminal, Refund refund) throws Exception {
        String responseString = RestConnector.doPost(refund, coreTerminal, "payment/refund");

        return gson.fromJson(responseString, TransactionResponse.class);
    }

    /**
     * Treats any JSON object holding "message" as an error. An object with "code" passes only when
     * the code is A, D, R or C, and an object with neither key passes unchanged.
     */
    private static JsonObject processJsonErrors(JsonObject obj) throws Exception {
        if (obj.has("message")) {
            throw new AdminException(obj);
        } else if (obj.has("code")) {
            String responseCode = obj.get("code").getAsString();

            if (!(responseCode.equals("A") || responseCode.equals("D") || responseCode.equals("R") ||
                    responseCode.equals("C"))) {
                throw new AdminException(obj);
            }
        }

        return obj;
    }

    /**
     * The JSON check here and in doPost turns error bodies into AdminException. This matters
     * because doHttpRequest returns error-stream bodies as ordinary results.
     */
    private static String doGet(CoreTerminal coreTerminal, String uri) throws Exception {
        String url = coreTerminal.getTerminalUrl() + uri;
        AdminLogger.getInstance().log("doGet from " + url);
        String result = doHttpRequest(null, url, RestConnector.checkRequiredToken(uri, coreTerminal.getToken()));
        // The body must parse as a JSON object, or Gson throws and processException reports
        // ERROR_JSON.
        processJsonErrors(gson.fromJson(result, JsonObject.class));

        return result;
    }

    private static String doPost(ProtectedMethod request, CoreTerminal coreTerminal, String uri) throws Exception {
        String url = coreTerminal.getTerminalUrl() + uri;
        AdminLogger.getInstance().log("doPost to " + url);
        // calcHash must run before serialisation so that the computed hash is part of the JSON
        // sent.
        request.calcHash();
        String requestObject = gson.toJson(request);
        String result = doHttpRequest(requestObject, url, RestConnector.checkRequiredToken(uri, coreTerminal.getToken()));
        processJsonErrors(gson.fromJson(result, JsonObject.class));
        return result;
    }

    /**
     * Sends a GET when data is null and a POST with a JSON body otherwise. It returns the body of
     * a successful reply, or the error stream's body when the server answered with an error
     * status.
     */
    private static String doHttpRequest(String data, String url, String token) throws Exception {
        // The request body holds the terminal secret and card data, so it is not logged
        AdminLogger.getInstance().log("Request to " + url);
        URL httpUrl = new URL(url);

        HttpURLConnection urlConnection;

        if (url.startsWith("https")) {
            urlConnection = (HttpsURLConnection) httpUrl.openConnection();

            // HTTPS connections use a TLS 1.2 context set up with the platform's default key and
            // trust managers, because init was given nulls.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            sslContext.init(null, null, null);

            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());

            AdminLogger.getInstance().log("Using HTTPS Connection");
        } else {
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            AdminLogger.getInstance().log("Using HTTP Connection");
        }

        // The token header is present only when checkRequiredToken returned a token for this path.
        if (token != null) {
            urlConnection.setRequestProperty("authentication-token", token);
        }

        // Set timeouts in milliseconds
        urlConnection.setConnectTimeout(15000);
        // Both connect and read time out after 15 seconds, which surfaces as
        // SocketTimeoutException and then ERROR_TIMEOUT.
        urlConnection.setReadTimeout(15000);

        // Enabling output turns the request into a POST. GET requests leave it off.
        if (data != null) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }

        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        StringBuilder result = new StringBuilder();

        try {
            if (data != null) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                writer.write(data);
                // Closing the writer flushes the text it buffered, and closing the stream then
                // completes the body before the response is read.
                wr.flush();

                writer.close();
                wr.close();
            }

            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;

            // Lines are joined with no separators, which is harmless for JSON but changes
            // multi-line text.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

            AdminLogger.getInstance().log("Response from " + url + " json is: " + result.toString());
        } catch (SocketTimeoutException e) {
            // This catch must come before IOException, since a timeout is an IOException too. The
            // rethrow replaces the message with a fixed "Socket Timeout".
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) {
            InputStream is = urlConnection.getErrorStream();

            // With no error body there is nothing to parse, so a synthetic {"server":"error"} is
            // thrown. processException maps it to ERROR_CONNECTION in settings mode and to
            // ERROR_SERVER otherwise.
            if (is == null) {
                throw new AdminException(gson.fromJson("{\"server\":\"error\"}", JsonObject.class));
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            AdminLogger.getInstance().log("Error Response from " + url + " json is: " + result.toString());
        } finally {
            // The connection is released on success, on timeout and on error alike.
            urlConnection.disconnect();
        }

        return result.toString();
    }

    /**
     * The path is matched by prefix. Refunds, reporting lists and settings updates need a
     * non-empty token, and every other path gets null so that no token header is sent.
     */
    private static String checkRequiredToken(String url, String token) throws AdminException {
        if (url.startsWith("payment/refund") || url.startsWith("reporting/list/")
                || url.startsWith("settings/update")) {
            if (token == null || token.isEmpty()) {
                // The message text matches the one processException maps to
                // ERROR_AUTHENTICATION_TOKEN.
                throw new AdminException(gson.fromJson("{\"message\":\"Authentication token is invalid\"}",
                        JsonObject.class));
            }
            return token;
        }
        return null;
    }

    /**
     * Walks the mask position by position: each '#' copies the card character at the same position
     * and each '*' writes a literal asterisk. A 12-digit card gives the first four digits and
     * eight stars, and the last four '#' are skipped because the card is too short. Digits past
     * the mask's length never appear.
     */
    private static String maskCardNumber(String cardNumber, String mask) {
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
     * Turns any exception into a CoreException carrying a CoreError and a message, and always ends
     * by throwing.
     */
    private static void processException(Exception exception, boolean isRetrievingSettings) throws CoreException {
        HashMap<String, Object> error = new HashMap<>();

        try {

            if (exception instanceof AdminException) {
                JsonObject obj = ((AdminException) exception).getJson();

                // In settings mode, codes ERROR and INVARGUMENT mean a bad terminal. Any other
                // code is treated as a bad secret, and a server marker means the connection
                // failed.
                if (isRetrievingSettings) {
                    if (obj.has("code")) {
                        if (obj.get("code").getAsString().equals("ERROR") ||
                                obj.get("code").getAsString().equals("INVARGUMENT")) {
                            error.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        } else {
                            error.put("error", CoreError.INCORRECT_SETTINGS_SECRET);
                        }
                    } else if (obj.has("server")) {
                        error.put("error", CoreError.ERROR_CONNECTION);
                    } else {
                        error.put("error", CoreError.INCORRECT_SETTINGS);
                    }
                } else {
                    // Backend messages are matched to specific CoreErrors, some exactly and some
                    // ignoring case. The two tax and tip checks match on contained text. Unmatched
                    // messages become ERROR_TRANSACTION, and the original message is always kept.
                    if (obj.has("message")) {
                        String message = obj.get("message").getAsString();
                        if (message.equals("Authentication token is invalid")) {
                            error.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
                        } else if (message.equals("Currency not supported by terminal")) {
                            error.put("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);
                        } else if (message.equalsIgnoreCase("order already processed")) {
                            error.put("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);
                        } else if (message.equals("Invalid account")) {
                            error.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        } else if (message.equalsIgnoreCase("emv tag processing failed")) {
                            error.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                        } else if (message.equalsIgnoreCase("Can't refund transaction")) {
                            error.put("error", CoreError.CANT_REFUND_TRANSACTION);
                        } else if (message.equalsIgnoreCase("Terminal does not allow CHP")) {
                            error.put("error", CoreError.TERMINAL_DOES_NOT_ALLOW_CHP);
                        } else if (message.equalsIgnoreCase("Validation limit reached")) {
                            error.put("error", CoreError.VALIDATION_LIMIT_REACHED);
                        } else if (message.equalsIgnoreCase("Unreferenced refund should be enabled")) {
                            error.put("error", CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED);
                        } else if (message.equalsIgnoreCase("Invalid refund amount")) {
                            error.put("error", CoreError.INVALID_REFUND_AMOUNT);
                        } else if (message.contains("Invalid 'sale.arg0.taxes[0].amount'")) {
                            error.put("error", CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                        } else if (message.contains("Invalid 'sale.arg0.tip.amount'")) {
                            error.put("error", CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                        } else if (message.equalsIgnoreCase("User does not have the associated privilege")) {
                            error.put("error", CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE);
                        } else {
                            error.put("error", CoreError.ERROR_TRANSACTION);
                        }
                        error.put("message", message);

                    } else if (obj.has("code")) {
                        // A code containing PST02 means the device could not be decrypted or is
                        // not registered. Other codes lose their detail and become a generic
                        // server error.
                        if (obj.get("code").getAsString().contains("PST02")) {
                            error.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                        } else {
                            error.put("error", CoreError.ERROR_SERVER);
                            error.put("message", "Unknown server error.");
                        }
                    } else {
                        error.put("error", CoreError.ERROR_SERVER);
                        error.put("message", "Unknown server error.");
                    }
                }
            } else if (exception instanceof IOException) {
                // A timeout is checked before the general network case because it is a subclass of
                // IOException.
                if (exception instanceof SocketTimeoutException) {
                    error.put("error", CoreError.ERROR_TIMEOUT);
                } else {
                    error.put("error", CoreError.ERROR_NETWORK);
                }
                error.put("message", exception.getMessage());
            } else if (exception instanceof JsonIOException || exception instanceof JsonParseException ||
                    exception instanceof JsonSyntaxException) {
                error.put("error", CoreError.ERROR_JSON);
                error.put("message", exception.getMessage());
            } else if (exception instanceof ValidationException) {
                error.put("error", CoreError.VALIDATION_ERROR);
                error.put("message", exception.getMessage());
            } else {
                error.put("error", CoreError.ERROR_UNKNOWN);
                error.put("message", exception.getMessage());
            }
            AdminLogger.getInstance().log("Error to send is: " + error.get("error")
                    + " message: " + error.get("message"));
            throw new CoreException((CoreError) error.get("error"), (String) error.get("message"));
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            error.put("error", CoreError.ERROR_UNKNOWN);
            throw new CoreException(CoreError.ERROR_UNKNOWN, "ERROR_UNKNOWN");
        }
    }

    /**
     * Adds "?" before the first parameter and "&" after that, using whatever query the base URL
     * already has. When hashString is given, the value is added to the signed text as well. Values
     * are appended as given.
     */
    private static void appendParam(StringBuilder url, StringBuilder hashString, String name, String value) {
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
     * The checks run in a fixed order: null terminal, currency (unless ignored), secret, terminal
     * id, then type. Only the first failure is reported.
     */
    private static void validateTerminal(CoreTerminal coreTerminal, boolean ignoreCurrency) throws CoreException {
        if (coreTerminal == null) {
            throw new CoreException(CoreError.INCORRECT_SETTINGS_TERMINAL, "Terminal can not be null.");
        }

        if (!ignoreCurrency && coreTerminal.getCurrency() == null) {
            throw new CoreException(CoreError.ERROR_CURRENCY_NOT_SUPPORTED, "Currency can not be null.");
        }

        if (coreTerminal.getSecret() == null) {
            throw new CoreException(CoreError.INCORRECT_SETTINGS_SECRET, "Secret can not be null.");
        }

        if (coreTerminal.getTerminalId() == null) {
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null.");
        }

        if (coreTerminal.getTerminalType() == null) {
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalType can not be null.");
        }

    }

    /**
     * Default form used by transaction calls, which require a currency.
     */
    private static void validateTerminal(CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal, false);
    }

}
