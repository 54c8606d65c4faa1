/*
 * Turns queued events into HTTP calls to the payment backend and passes each outcome to
 * CoreUtil.sendToQueue as a new event. handle dispatches on the event type, calls one endpoint
 * method, and forwards either the parsed result or, on any exception, a CoreError chosen by
 * processException. Endpoint methods go through doGet or doPost, which share doHttpRequest for
 * transport and processJsonErrors for turning error bodies into CoreException. The token field is
 * shared state: events for token-protected endpoints set it before the request, and doHttpRequest
 * sends it as a header only for URIs that checkRequiredToken accepts. Card data in finished
 * transactions is masked before being sent on.
 */
package com.elvevo.core;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CoreConnector
 * <p>
 * This class handles the communication with the Core Pay Backend server.
 */
class CoreConnector extends EventListener {

    /**
     * Set by createURL and used by buildUrl as the prefix of the login redirection URL.
     */
    private String auth_url;
    /**
     * Stays null until createURL runs; handle checks it before doing anything else.
     */
    private String terminal_url;

    /**
     * Token is used for requests that need authentication
     */
    private String token;

    /**
     * Leaves both URLs null, so createURL must run before handle, or every event is answered with
     * RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND.
     */
    public CoreConnector() {

    }

    /**
     * Constructor
     *
     * @param url Server address
     */
    public CoreConnector(String url) {
        // Delegates to createURL, so both endpoint bases are set as soon as the object exists.
        createURL(url);
    }

    void createURL(String url) {
        // For a base B this gives B/authentication, to which buildUrl appends its query
        // parameters.
        auth_url = url + "/authentication";
        // The trailing slash lets callers pass relative URIs such as payment/sale, giving
        // B/terminal/payment/sale.
        terminal_url = url + "/terminal/";
    }

    /**
     * Event Handler
     *
     * @param event Event
     */
    @Override
    void handle(Event event) {
        CoreLogger.getInstance().log("Connector handle: " + event.getEnumType().name());
        // Only createURL sets terminal_url, so a connector built with the no-arg constructor ends
        // handling here with an error event.
        if (terminal_url == null) {
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM, "error", CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND);
            return;
        }
        // Endpoint failures, including CoreException from error bodies, timeouts and JSON parse
        // errors, land in the catch below and become one ERROR_PERM event via processException.
        try {
            if (event.getEnumType().equals(EventTypeEnum.SALE)) {
                Sale sale = (Sale) event.getEventData().get("sale");
                TransactionResponse result = doTransaction(sale);
                // transactionFinished masks the card data inside sale before request and response
                // are sent under SALE_RETRIEVED.
                transactionFinished(sale, result, EventTypeEnum.SALE_RETRIEVED);
            } else if (event.getEnumType().equals(EventTypeEnum.REFUND)) {
                // The token comes from this event because payment/refund is one of the URIs
                // checkRequiredToken marks; if the event holds no token, doHttpRequest throws
                // before connecting.
                token = (String) event.getEventData().get("token");
                Refund refund = (Refund) event.getEventData().get("refund");
                TransactionResponse result = doRefund((Refund) event.getEventData().get("refund"));
                transactionFinished(refund, result, EventTypeEnum.REFUND_RETRIEVED);
            } else if (event.getEnumType().equals(EventTypeEnum.LOGIN_REQUIRED)) {
                // buildUrl handles its own exceptions and returns null, so on failure only its
                // error event is sent and no LOGIN_URL_RETRIEVED follows.
                String url = buildUrl(event);
                if (url != null) {
                    CoreUtil.getInstance().sendToQueue(EventTypeEnum.LOGIN_URL_RETRIEVED, "url", url);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.LIST_TRANSACTIONS)) {
                // reporting/list/ URIs also need the token header, so it is refreshed from the
                // event first.
                token = (String) event.getEventData().get("token");
                TransactionList transactionList = listTransactions((String) event.getEventData().get("terminalId"));
                if (transactionList != null) {
                    CoreUtil.getInstance().sendToQueue(EventTypeEnum.TRANSACTIONS_RETRIEVED, "transactions", transactionList.getTransactionSummary());
                }
            } else if (event.getEnumType().equals(EventTypeEnum.RETRIEVE_SETTINGS)) {
                // No token is needed here; getSettings fetches a temporary API key before posting
                // instead.
                TerminalConfiguration terminalConfiguration = getSettings((ConfigurationRequest) event.getEventData().get("settings"));
                if (terminalConfiguration != null) {
                    CoreUtil.getInstance().sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalConfiguration", terminalConfiguration);
                }
            } else if (event.getEnumType().equals(EventTypeEnum.UPDATE_TRANSACTION)) {
                updateTransaction((TransactionUpdate) event.getEventData().get("updateRequest"));
                // Reached only when updateTransaction returns normally; any exception skips this
                // success message and goes to processException.
                CoreUtil.getInstance().sendToQueue(EventTypeEnum.USER_MESSAGES, "message", CoreMessage.TRANSATION_UPDATE_SUCCESSFUL);
            } else if (event.getEnumType().equals(EventTypeEnum.TERMINAL_UPDATE)) {
                token = (String) event.getEventData().get("token");
                TerminalUpdateResponse result = updateTerminal((TerminalUpdate) event.getEventData().get("updateTerminal"));
                // Reuses SETTINGS_RETRIEVED, but under the key terminalUpdateResponse rather than
                // terminalConfiguration.
                CoreUtil.getInstance().sendToQueue(EventTypeEnum.SETTINGS_RETRIEVED, "terminalUpdateResponse", result);
            }

        } catch (Exception e) {
            processException(e, event);
        }
    }


    /**
     * build URL for Authentication
     *
     * @param event Event
     */
    private String buildUrl(Event event) {
        try {
            AuthenticationRequest authenticationRequest = (AuthenticationRequest) event.getEventData().get("authentication");
            // The temporary API key must be set before getAuthKey, because doPost computes the
            // request hash and serializes the request at call time.
            authenticationRequest.setApiKey(getAPIKey(authenticationRequest.getAccount().getTerminalId()));
            AuthenticationRequestKey authenticationKey = getAuthKey(authenticationRequest);
            String schema = (String) event.getEventData().get("schema");
            StringBuilder redirectionURL = new StringBuilder(auth_url);
            StringBuilder hashString = new StringBuilder();

            // Formats the current local time to the second, with no zone suffix.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

            // The order of these four calls fixes both the query order and the hash input: for
            // terminal T, key K, schema S and time D the hash string becomes :T:K:S:D, then gets
            // the request's secret appended after one more colon.
            appendParam(redirectionURL, hashString, "terminalId", authenticationRequest.getAccount().getTerminalId());
            appendParam(redirectionURL, hashString, "authenticationRequestKey", authenticationKey.getKey());
            appendParam(redirectionURL, hashString, "redirectionURL", schema);
            appendParam(redirectionURL, hashString, "dateTime", formatter.format(new Date()));
            hashString.append(":").append(authenticationRequest.getSecret());
            // A null hash builder keeps the algorithm name and the digest out of the hashed text;
            // the URL names the algorithm SHA_512 while calcHashDigest needs the Java name
            // SHA-512.
            appendParam(redirectionURL, null,"messageDigestAlgorithm", "SHA_512");
            // The result has the form
            // B/authentication?terminalId=T&authenticationRequestKey=K&redirectionURL=S&dateTime=D&messageDigestAlgorithm=SHA_512&digest=
            // followed by 128 hex characters.
            appendParam(redirectionURL, null,"digest", calcHashDigest(hashString.toString(), "SHA-512"));

            return redirectionURL.toString();
        } catch (Exception e) {
            processException(e, event);
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes of param and renders the digest as lowercase hex, two characters per
     * byte, so SHA-512 yields 128 characters.
     */
    public String calcHashDigest(String param, String algorithm){
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(param.getBytes("UTF-8"));
            byte[] mdbytes = md.digest();
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 forces a three-digit hex string that substring(1) trims to two,
                // keeping leading zeros: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511,
                // "1ff", then "ff".
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Call the temp API_KEY endpoint
     *
     * @param terminalId String
     * @return API key
     * @throws Exception
     */
    public String getAPIKey(String terminalId) throws Exception {
        // doGet has already rejected error bodies; getString throws JSONException when the reply
        // has no key field, which processException reports as ERROR_JSON.
        JSONObject sessionKeyResponse = new JSONObject(doGet("security/temporaryKey/" + terminalId));
        return sessionKeyResponse.getString("key");
    }

    /**
     * Call the configuration endpoint
     *
     * @param settings ConfigurationRequest
     * @return Settings found from the terminal
     * @throws Exception
     */
    public TerminalConfiguration getSettings(ConfigurationRequest settings) throws Exception {

        // Set before doPost so the key is part of the request when doPost calls calcHash and
        // getAsJSONObject.
        settings.setApiKey(getAPIKey(settings.getAccount().getTerminalId()));

        String responseString = doPost(settings, "settings/get");
        return new TerminalConfiguration(responseString);
    }

    /**
     * Call the transaction endpoint
     *
     * @param sale Sale
     * @return Transaction response
     * @throws Exception
     */
    public TransactionResponse doTransaction(Sale sale) throws Exception {
        // doPost throws CoreException for an error body, so only replies with no message and a
        // code of A, D, R or none reach the TransactionResponse constructor.
        String responseString = doPost(sale, "payment/sale");
        return new TransactionResponse(responseString);
    }

    /**
     * Call the terminal/update endpoint
     *
     * @param terminalUpdate TerminalUpdate
     * @return Transaction Response
     * @throws Exception
     */
    public TerminalUpdateResponse updateTerminal(TerminalUpdate terminalUpdate) throws Exception {
        // Sent with the authentication-token header, since settings/update is listed in
        // checkRequiredToken.
        String responseString = doPost(terminalUpdate, "settings/update");
        return new TerminalUpdateResponse(responseString);
    }

    /**
     * Call the authenticationRequest endpoint
     *
     * @param authenticationRequest AuthenticationRequest
     * @return Authentication request key for the successful transaction
     * @throws Exception
     */
    public AuthenticationRequestKey getAuthKey(AuthenticationRequest authenticationRequest) throws Exception {

        // This URI is not in checkRequiredToken, so no token is needed.
        String responseString = doPost(authenticationRequest, "security/authenticationRequest");
        return new AuthenticationRequestKey(responseString);
    }

    /**
     * Call the updateTransaction endpoint
     *
     * @param updateRequest TransactionUpdate
     * @throws Exception
     */
    public void updateTransaction(TransactionUpdate updateRequest) throws Exception {
        // The response body is only checked for errors and otherwise discarded.
        doPost(updateRequest, "payment/updateTransaction");
    }

    /**
     * Call the reporting list endpoint
     *
     * @param terminalId String
     * @return TransactionList corresponding to input terminalId
     * @throws Exception
     */
    public TransactionList listTransactions(String terminalId) throws Exception {
        // The terminalId becomes the last path segment, e.g. reporting/list/T, which the prefix
        // check in checkRequiredToken matches.
        String allTransactions = doGet("reporting/list/" + terminalId);
        return new TransactionList(allTransactions);
    }

    /**
     * Call the payment/refund endpoint
     *
     * @param refund Refund
     * @return Result
     * @throws Exception
     */
    public TransactionResponse doRefund(Refund refund) throws Exception {
        // Relies on the token that handle took from the REFUND event.
        String responseString = doPost(refund, "payment/refund");
        return new TransactionResponse(responseString);
    }

    /**
     * Process JSON errors from response
     *
     * @param obj JSONObject
     * @return Result
     * @throws Exception
     */
    private JSONObject processJsonErrors(JSONObject obj) throws Exception {
        // Any message field counts as an error, whatever its value and whether or not a code is
        // present; processException then maps it by its text.
        if (obj.has("message")) {
            throw new CoreException(obj);
        }

        if (obj.has("code")) {
            String responseCode = obj.getString("code");
            // Only codes A, D and R pass: {"code":"D"} is returned unchanged while {"code":"X"}
            // throws; a body with neither field also passes.
            if (!responseCode.equals("A") && !responseCode.equals("D") && !responseCode.equals("R")) {
                throw new CoreException(obj);
            }
        }

        return obj;
    }

    private String doGet(String uri) throws Exception {
        CoreLogger.getInstance().log("doGet from " + terminal_url + uri);
        // Built only to throw MalformedURLException early; that is an IOException, so
        // processException reports it as ERROR_NETWORK.
        new URL(terminal_url + uri); // check url is valid
        String result = doHttpRequest(null, uri);
        // Returns the re-serialized JSON, so field order and spacing may differ from the server's
        // text; doPost returns the raw body instead.
        return processJsonErrors(new JSONObject(result)).toString();
    }

    private String doPost(ProtectedMethod request, String uri) throws Exception {
        CoreLogger.getInstance().log("doPost to " + terminal_url + uri);
        // calcHash runs before getAsJSONObject, so the serialized request reflects whatever
        // calcHash sets on it.
        request.calcHash();
        JSONObject requestObject = request.getAsJSONObject(); // convert request to JSONObject
        String result = doHttpRequest(requestObject.toString(), uri);
        // Parsed only to throw on error bodies; a body that is not a JSON object throws
        // JSONException here.
        processJsonErrors(new JSONObject(result)); // The response is JSONObject
        return result;
    }

    /**
     * Do HTTP(s) request
     *
     * @param data JSON data (can be null)
     * @param uri  URI ("method url")
     * @return result from server
     * @throws Exception
     */
    private String doHttpRequest(String data, String uri) throws Exception {
        CoreLogger.getInstance().log("Request to " + terminal_url + uri);
        HttpURLConnection urlConnection;
        URL url = new URL(terminal_url + uri);

        // check for HTTPS protocol
        if (terminal_url.startsWith("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();
            // A TLSv1.2 context initialized with three nulls uses the platform's default key
            // managers, trust managers and random source; only the https branch installs it.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            CoreLogger.getInstance().log("Using HTTPS Connection");
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
            CoreLogger.getInstance().log("Using HTTP Connection");
        }

        // Set connection timeout
        urlConnection.setConnectTimeout(15000);
        // Connecting and each read wait up to 15 seconds; a timeout surfaces as
        // SocketTimeoutException and ends up as ERROR_TIMEOUT.
        urlConnection.setReadTimeout(15000);

        // Output is enabled only when there is a body; without one the connection keeps its
        // default GET method, and writing a body turns it into a POST.
        if (data != null) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }

        // set headers
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json");

        // Checked before any bytes are sent: a protected URI with no token throws a CoreException
        // whose message processException maps to ERROR_AUTHENTICATION_TOKEN.
        if (checkRequiredToken(uri)) {
            if (token != null) {
                urlConnection.setRequestProperty("authentication-token", token);
            } else {
                throw new CoreException(new JSONObject("{\"message\":\"Authentication token is invalid\"}"));
            }
        }

        StringBuilder result = new StringBuilder();
        try {
            if (data != null) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // Encodes the body as UTF-8; closing the writer flushes it through to the
                // connection stream.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                writer.write(data);
                wr.flush();
                writer.close();
                wr.close();
            }
            // getInputStream throws IOException for HTTP error statuses, which sends control to
            // the error-stream branch below.
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                // Lines are joined without separators, which keeps a JSON document intact.
                result.append(line);
            }
            CoreLogger.getInstance().log("Response from " + terminal_url + uri + " received");

        } catch (SocketTimeoutException e) {
            // Must stay before the IOException catch, since SocketTimeoutException is a subclass;
            // the new exception carries the fixed message Socket Timeout.
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) {
            // For an error status the body is read from the error stream and returned like a
            // normal result, so processJsonErrors in the caller turns it into a CoreException.
            InputStream is = urlConnection.getErrorStream();
            if (is == null) {
                // With no error body, the server field makes processException report
                // ERROR_CONNECTION for settings requests and ERROR_SERVER otherwise.
                throw new CoreException(new JSONObject("{\"server\":\"error\"}"));
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            CoreLogger.getInstance().log("Error Response from " + terminal_url + uri + " json is: " + result.toString());
        } finally {
            // Runs after success, an error body or a timeout, releasing the connection.
            urlConnection.disconnect();
        }

        return result.toString();
    }

    /**
     * Determines based on URL if a token is needed for the request
     *
     * @param url String
     * @return True if token is needed, otherwise False
     */
    private boolean checkRequiredToken(String url) {
        // Exact matches for the two fixed URIs and a prefix match for the terminal-specific
        // listing: reporting/list/T gives true, payment/sale gives false.
        return url.equals("payment/refund") || url.startsWith("reporting/list/") || url.equals("settings/update");
    }

    /**
     * Masks card number with * string.
     *
     * @param cardNumber String
     * @param mask       String
     * @return Masked card number
     */
    public static String maskCardNumber(String cardNumber, String mask) {
        // index advances with every # or * in the mask while other mask characters are skipped, so
        // with a mask of only # and * it equals i.
        int index = 0;
        StringBuilder maskedNumber = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                // Card positions past the card's end are dropped: with mask ####********#### the
                // card 1234567890123456 becomes 1234********3456, while 123456789012 becomes
                // 1234******** because positions 12 to 15 lie beyond its length.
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
     * Process Exceptions
     *
     * @param exception Exception
     */
    public void processException(Exception exception, Event event) {
        // Fills the map with an error CoreError and, in most branches, a message, then sends it as
        // one ERROR_PERM event.
        HashMap<String, Object> error = new HashMap<>();
        try {
            if (exception instanceof CoreException) {
                JSONObject obj = ((CoreException) exception).getJson();

                // Settings requests get their own mapping, checked before any message text and
                // adding no message: {"code":"ERROR"} gives INCORRECT_SETTINGS_TERMINAL and any
                // other code INCORRECT_SETTINGS_SECRET.
                if (event.getEnumType().equals(EventTypeEnum.RETRIEVE_SETTINGS)) {
                    if (obj.has("code")){
                        if(obj.getString("code").equals("ERROR")){
                            error.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                        } else {
                            error.put("error", CoreError.INCORRECT_SETTINGS_SECRET);
                        }
                    } else if (obj.has("server")){
                        error.put("error", CoreError.ERROR_CONNECTION);
                    } else {
                        error.put("error", CoreError.INCORRECT_SETTINGS);
                    }
                } else if (obj.has("message")) {
                    // The first four comparisons are exact and case-sensitive through
                    // Object.equals, the later ones ignore case; the first match wins and
                    // ERROR_TRANSACTION covers all other texts.
                    if (obj.get("message").equals("Authentication token is invalid")) {
                        error.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);

                    } else if (obj.get("message").equals("Currency not supported by terminal")) {
                        error.put("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);

                    } else if (obj.get("message").equals("errorpage.orderalreadyprocessed")){
                        error.put("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);

                    } else if (obj.get("message").equals("Invalid account")){
                        error.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);

                    } else if (obj.get("message").toString().equalsIgnoreCase("emv tag processing failed")){
                        error.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);

                    } else if (obj.get("message").toString().equalsIgnoreCase("Can't refund transaction")) {
                        error.put("error", CoreError.CANT_REFUND_TRANSACTION);
                    } else if (obj.get("message").toString().equalsIgnoreCase("Terminal does not allow CHP")) {
                        error.put("error", CoreError.TERMINAL_DOES_NOT_ALLOW_CHP);

                    } else {
                        error.put("error", CoreError.ERROR_TRANSACTION);
                    }
                    // Set error message
                    error.put("message", obj.get("message"));
                } else if (obj.has("code")) {
                    // Only PST02 gets its own error; any other code, such as one rejected by
                    // processJsonErrors, becomes ERROR_SERVER with a generic message.
                    if (obj.get("code").equals("PST02")) {
                        error.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                    } else {
                        error.put("error", CoreError.ERROR_SERVER);
                        error.put("message", "Unknown server error.");
                    }
                } else {
                    error.put("error", CoreError.ERROR_SERVER);
                    error.put("message", "Unknown server error.");
                }
            } else if (exception instanceof IOException) { // The connection failed
                // The timeout check comes before the generic network case because
                // SocketTimeoutException is an IOException.
                if (exception instanceof SocketTimeoutException) {
                    error.put("error", CoreError.ERROR_TIMEOUT);
                } else {
                    error.put("error", CoreError.ERROR_NETWORK);
                }
                // set connection error message
                error.put("message", exception.getMessage());
            } else if (exception instanceof JSONException) {
                error.put("error", CoreError.ERROR_JSON);
                // Set JSON error message
                error.put("message", exception.getMessage());
            } else if (exception instanceof ValidationException) {
                error.put("error", CoreError.VALIDATION_ERROR);
                error.put("message", exception.getMessage());
            } else {
                error.put("error", CoreError.ERROR_UNKNOWN);
                error.put("message", exception.getMessage());
            }
            CoreLogger.getInstance().log("Error to send is: " + error.get("error") + " message: " + error.get("message"));
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM, error);
        } catch (JSONException e) {
            // Unknown JSON error
            error.put("error", CoreError.ERROR_UNKNOWN);
            // Fallback when reading the error JSON fails; entries already put in the map stay, and
            // only error is overwritten.
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM, error);
        }
    }

    /**
     * Transaction finished, return response via HashMap
     *
     * @param request Transaction
     * @param response TransactionResponse
     * @param responseCallback EventTypeEnum
     */
    public void transactionFinished(Transaction request, TransactionResponse response, EventTypeEnum responseCallback) {

        // Masking changes the request objects in place, so listeners receiving transaction get the
        // masked card number and a CVV of ***.
        if (request instanceof Sale) {
            Sale sale = (Sale) request;
            // Mask card number
            if (sale.getPaymentMethod().getKeyedCard() != null) {
                sale.getPaymentMethod().getKeyedCard().setCardNumber(maskCardNumber(sale.getPaymentMethod().getKeyedCard().getCardNumber(), "####********####"));
                sale.getPaymentMethod().getKeyedCard().setCvv("***");
            }
        } else {

            // Any request that is not a Sale is cast to Refund; handle passes only Sale and Refund
            // here.
            Refund r = (Refund) request;
            // Mask card number
            if (r.getRefundMethod().getUnreferenced() != null) {
                // Only unreferenced refunds carry card details to mask, and only the card number
                // is replaced.
                r.getRefundMethod().getUnreferenced().getCardDetails().setCardNumber(maskCardNumber(r.getRefundMethod().getUnreferenced().getCardDetails().getCardNumber(), "####********####"));
            }
        }

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("transaction", request);
        obj.put("transactionResponse", response);
        // Request and response travel together under responseCallback, which handle sets to
        // SALE_RETRIEVED or REFUND_RETRIEVED.
        CoreUtil.getInstance().sendToQueue(responseCallback, obj);

    }

    /**
     * Append parameter to URL string
     * It is mainly used for Authentication url
     * @param url StringBuilder The URL
     * @param hashString StringBuilder Add parameter value to hash string for digest
     * @param name String Parameter name
     * @param value String Parameter value
     */
    private static void appendParam(StringBuilder url, StringBuilder hashString, String name, String value){

        // Whether a ? is already present picks the separator, so the first call adds ? and later
        // ones add &.
        if (!url.toString().contains("?")) {
            url.append("?");
        } else {
            url.append("&");
        }

        if(hashString != null){
            // Each hashed value is prefixed with a colon, so the hash string itself starts with
            // one.
            hashString.append(":").append(value);
        }

        url.append(name).append("=").append(value);
    }

}
