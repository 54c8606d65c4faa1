/*
 * Sends payment, refund, reversal, settings, reporting, terminal-update and secure-card requests
 * to a terminal's server as JSON over HTTP(S), and converts the replies back into core objects.
 * Each public method checks the terminal, converts its core object with ParserUtil, and calls a
 * private helper that goes through doPost or doGet. Those call doHttpRequest, screen the reply
 * with processJsonErrors and return the raw body for Gson to read into a response type. Any
 * failure on that path ends up in processException, which always throws a CoreException carrying a
 * CoreError. The only shared state is one static Gson; login and requestSettings first fetch a
 * temporary API key.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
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
     * One Gson instance serves every call; Gson keeps no per-call state, so concurrent static
     * calls can share it.
     */
    private static Gson gson = new Gson();

    /**
     * Send a sale to the server.
     *
     * @param coreSale CoreSale with transaction details.
     * @param coreTerminal CoreTerminal with terminal details.
     * @return Returns a<code>CoreSaleResponse</code> with details of sale. This could be null.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static CoreSaleResponse sendSale(CoreSale coreSale, CoreTerminal coreTerminal) throws CoreException {
        // Currency is checked here (ignoreCurrency false), so a terminal without a currency fails
        // before any network call with ERROR_CURRENCY_NOT_SUPPORTED.
        validateTerminal(coreTerminal);
        try {
            Sale sale = ParserUtil.parse(coreSale, coreTerminal);
            TransactionResponse result = doTransaction(coreTerminal, sale);
            // Masking runs only after doTransaction has returned, so the unmasked number and CVV
            // are what reach the server; afterwards the caller's object keeps only the first four
            // and last four digits, for example 4111111111111111 becomes 4111********1111.
            if (coreSale instanceof CoreSaleKeyed) { // Replace key card details
                ((CoreSaleKeyed) coreSale).setCardNumber(maskCardNumber(((CoreSaleKeyed) coreSale).getCardNumber(), "####********####"));
                ((CoreSaleKeyed) coreSale).setCardCvv("***");
            }
            // The response type depends on ParserUtil.parse; the cast assumes it yields a
            // CoreSaleResponse for a Sale.
            return (CoreSaleResponse) ParserUtil.parse(sale, result);
        } catch (Exception error) {
            // processException always throws, so the return null that follows never runs; it is
            // there only because the compiler needs a return after the catch.
            processException(error, false);
            return null;
        }
    }

    /**
     * Send an unreferenced refund to the server.
     */
    public static CoreRefundResponse requestUnreferencedRefund(CoreUnreferencedRefund coreUnreferencedRefund, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);
        try {
            Refund refund = ParserUtil.parse(coreUnreferencedRefund, coreTerminal);
            TransactionResponse result = doRefund(coreTerminal, refund);
            // Masking happens only when the parsed refund has an unreferenced method and the
            // caller supplied a card number; the masked value comes from the parsed refund's card
            // details, not from the caller's own field.
            if (refund.getRefundMethod().getUnreferenced() != null
                    && coreUnreferencedRefund.getCardNumber() != null) { // Replace card details
                coreUnreferencedRefund.setCardNumber(maskCardNumber(refund.getRefundMethod().getUnreferenced().getCardDetails().getCardNumber(), "####********####"));
            }
            return (CoreRefundResponse) ParserUtil.parse(refund, result);
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Send a referenced refund to the server.
     */
    public static CoreRefundResponse requestReferencedRefund(CoreRefund coreRefund, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);
        try {
            Refund refund = ParserUtil.parse(coreRefund, coreTerminal);
            TransactionResponse result = doRefund(coreTerminal, refund);
            return (CoreRefundResponse) ParserUtil.parse(refund, result);
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Send a reversal to the server.
     */
    public static CoreResponse requestReversal(CoreReversal reversalRequest, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);
        try {
            Reversal reversal = ParserUtil.parse(reversalRequest, coreTerminal);
            TransactionResponse result = doReversal(coreTerminal, reversal);
            return ParserUtil.parse(reversal, result);
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Get hosted application url.
     *
     * @param schema The schema that will redirect the response of the hosted webpage to the app.
     * @return A <code>String</code> with the URL that can be opened for hosted interface.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static String login(String schema, CoreTerminal coreTerminal) throws CoreException {
        // Passing true skips the currency check, so a terminal with no currency set can still get
        // a hosted login URL.
        validateTerminal(coreTerminal, true);
        try {
            AuthenticationRequest authenticationRequest = new AuthenticationRequest();
            Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            authenticationRequest.setAccount(account);
            authenticationRequest.setSecret(coreTerminal.getSecret());
            // The temporary API key is fetched with a separate GET before the authentication
            // request is posted, so login makes two round trips and fails if either one fails.
            authenticationRequest.setApiKey(getAPIKey(coreTerminal));
            // The returned key becomes part of both the URL and the digest input below.
            AuthenticationRequestKey authenticationKey = getAuthKey(coreTerminal, authenticationRequest);
            StringBuilder redirectionURL = new StringBuilder(coreTerminal.getAuthorizationUrl());
            // hashString collects the same values as the URL parameters, each prefixed with a
            // colon, so the server can rebuild the digest from the query string plus the secret it
            // already holds.
            StringBuilder hashString = new StringBuilder();
            // Locale.ENGLISH keeps the digits and format stable whatever the device locale; the
            // formatter uses the device time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // The order of these four calls fixes both the query order and the digest input order;
            // reordering them changes the digest.
            appendParam(redirectionURL, hashString, "terminalId", coreTerminal.getTerminalId());
            appendParam(redirectionURL, hashString, "authenticationRequestKey", authenticationKey.getKey());
            appendParam(redirectionURL, hashString, "redirectionURL", schema);
            appendParam(redirectionURL, hashString, "dateTime", formatter.format(new Date()));
            // After the loop the digest input looks like
            // ":T1:K1:myapp:2020-01-01T10:00:00:SECRET"; the secret is hashed but never put into
            // the URL.
            hashString.append(":").append(authenticationRequest.getSecret());
            // A null hashString keeps the algorithm name and the digest itself out of the hashed
            // text.
            appendParam(redirectionURL, null, "messageDigestAlgorithm", "SHA_512");
            // The result is a 128-character lowercase hex SHA-512 string; for base URL B the
            // returned value is
            // B?terminalId=…&authenticationRequestKey=…&redirectionURL=…&dateTime=…&messageDigestAlgorithm=SHA_512&digest=….
            appendParam(redirectionURL, null, "digest", calcHashDigest(hashString.toString(), "SHA-512"));
            return redirectionURL.toString();
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Get settings from server.
     *
     * @param coreTerminal CoreTerminal with terminal details.
     * @return<code>CoreSettings</code> with settings details.
     * @throws CoreException if something went wrong communicating with the server.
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
            // getSettings fetches a fresh API key before posting, so this is also two requests.
            TerminalConfiguration terminalConfiguration = getSettings(coreTerminal, configurationRequest);

            // Gson returns null for an empty reply body, and then null is returned to the caller
            // rather than an exception.
            if (terminalConfiguration == null) {
                return null;
            }
            // Flags the server leaves out are filled in before conversion: MSR fallback defaults
            // to true and every other flag to false, so ParserUtil.parse never sees a null Boolean
            // among these nine.
            if (terminalConfiguration.isAllowMsrFallback() == null) terminalConfiguration.setAllowMsrFallback(true);
            if (terminalConfiguration.isAllowKeyed() == null) terminalConfiguration.setAllowKeyed(false);
            if (terminalConfiguration.isAllowTip() == null) terminalConfiguration.setAllowTip(false);
            if (terminalConfiguration.isAllowTax() == null) terminalConfiguration.setAllowTax(false);
            if (terminalConfiguration.isAllowUnreferenced() == null) terminalConfiguration.setAllowUnreferenced(false);
            if (terminalConfiguration.isAvsEnable() == null) terminalConfiguration.setAvsEnabled(false);
            if (terminalConfiguration.isAvsCompulsory() == null) terminalConfiguration.setAvsCompulsory(false);
            if (terminalConfiguration.isAllowCardholderSignatureBypass() == null) terminalConfiguration.setAllowCardholderSignatureBypass(false);
            if (terminalConfiguration.getEnableCardHolderReceipt() == null) terminalConfiguration.setEnableCardHolderReceipt(false);
            return ParserUtil.parse(terminalConfiguration);
        } catch (Exception error) {
            // true selects the settings mapping in processException, where a server code of ERROR
            // or INVARGUMENT means a wrong terminal and any other code means a wrong secret.
            processException(error, true);
            return null;
        }
    }

    /**
     * Get a list of the transactions from the server.
     *
     * @param filter CoreTransactionFilter with filter details.
     * @param page number of the pages to send from the server response.
     * @return List of <code>CoreTransactionSummary</code> with all transactions from server.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static ArrayList<CoreTransactionSummary> requestTransactionList(CoreTransactionFilter filter, int page, CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal);
        try {
            // The page number and filter are encoded into a GET query string by listTransactions.
            TransactionList transactionList = listTransactions(coreTerminal, filter, page);
            if (transactionList == null) {
                return null;
            }
            // Only the summary list is converted; any paging details in TransactionList are
            // dropped.
            return ParserUtil.parse(transactionList.getTransactionSummary());
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Update a Terminal to the server.
     *
     * @param coreTerminalUpdate a CoreTerminalUpdate details.
     * @return <code>Boolean</code> with the result of the update.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static boolean updateTerminal(CoreTerminalUpdate coreTerminalUpdate, CoreTerminal coreTerminal) throws CoreException {
        // No validateTerminal call here, so a null coreTerminal surfaces as a NullPointerException
        // that processException reports as ERROR_UNKNOWN.
        try {
            TerminalUpdate terminalUpdate = new TerminalUpdate();
            // ParserUtil fills the existing terminalUpdate in place; account and secret are set
            // afterwards, so they override anything the parser put there.
            ParserUtil.parse(terminalUpdate, coreTerminalUpdate);
            Account account = new Account();
            account.setTerminalType(coreTerminal.getTerminalType());
            account.setTerminalId(coreTerminal.getTerminalId());
            terminalUpdate.setAccount(account);
            terminalUpdate.setSecret(coreTerminal.getSecret());
            // settings/update always needs a non-empty token in checkRequiredToken, so a terminal
            // without a token fails with ERROR_AUTHENTICATION_TOKEN before any request is sent.
            TerminalUpdateResponse result = updateTerminal(coreTerminal, terminalUpdate);
            // A null parse result reports false rather than throwing.
            if (result == null) {
                return false;
            }
            return true;
        } catch (Exception error) {
            processException(error, false);
            return false;
        }
    }

    /**
     * Update a Transaction with the server.
     *
     * @param coreUpdate details to be updated.
     * @param coreTerminal terminal of where to send update.
     * @param data contains the deviceId.
     * @return <code>Boolean</code> with the result of the update.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static boolean updateTransaction(CoreUpdate coreUpdate, CoreTerminal coreTerminal, HashMap<String, Object> data) throws CoreException {
        // data must be non-null and coreUpdate's email and mobile must be non-null strings, or the
        // calls below throw and the method reports ERROR_UNKNOWN through processException.
        try {
            TransactionUpdate updateRequest = new TransactionUpdate();
            Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            // deviceId is optional; when present it must be a String or the cast throws.
            if (data.get("deviceId") != null) {
                account.setDeviceId((String) data.get("deviceId"));
            }
            updateRequest.setAccount(account);
            updateRequest.setUniqueRef(coreUpdate.getUniqueRef());
            CustomerDetails customerDetails = new CustomerDetails();
            // An empty email or mobile leaves that field unset, but a CustomerDetails object is
            // always attached.
            if (!coreUpdate.getEmail().isEmpty()) {
                customerDetails.setEMail(coreUpdate.getEmail());
            }
            if (!coreUpdate.getMobile().isEmpty()) {
                customerDetails.setMobileNumber(coreUpdate.getMobile());
            }
            updateRequest.setCustomerDetails(customerDetails);
            updateRequest.setSecret(coreTerminal.getSecret());
            // An EMV tag is sent only when scriptResult is present; it then expects "decimal" as
            // an Integer and "description" as a String in the same map.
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
            // The reply body is checked by processJsonErrors inside doPost but otherwise ignored;
            // reaching the next line means no error was detected.
            updateTransaction(coreTerminal, updateRequest);
            return true;
        } catch (Exception error) {
            processException(error, false);
            return false;
        }
    }

    /**
     * Returns the lowercase hex digest of the UTF-8 bytes of hashString; an unknown algorithm name
     * yields an empty string instead of an exception.
     */
    private static String calcHashDigest(String hashString, String digestType) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance(digestType);
            md.update(hashString.getBytes("UTF-8"));
            byte[] mdbytes = md.digest();

            //convert the byte to hex format
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // each byte becomes exactly two digits: 0x0a gives 266, "10a", then "0a".
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * GETs security/temporaryKey/{terminalId} and returns its "key" member; a reply without "key"
     * throws a NullPointerException that is reported as ERROR_UNKNOWN.
     */
    private static String getAPIKey(CoreTerminal coreTerminal) throws Exception {
        JsonObject sessionKeyResponse = gson.fromJson(doGet(coreTerminal, "security/temporaryKey/" + coreTerminal.getTerminalId()), JsonObject.class);
        return sessionKeyResponse.get("key").getAsString();
    }

    private static TerminalConfiguration getSettings(CoreTerminal coreTerminal, ConfigurationRequest settings) throws Exception {
        // The key must be set before doPost, because doPost computes the request hash just before
        // it serializes the request.
        settings.setApiKey(getAPIKey(coreTerminal));
        String responseString = doPost(settings, coreTerminal, "settings/get");
        return gson.fromJson(responseString, TerminalConfiguration.class);
    }

    /**
     * Each private helper like this posts to one fixed path and reads the body into its response
     * type; error screening has already happened in doPost.
     */
    private static TransactionResponse doTransaction(CoreTerminal coreTerminal, Sale sale) throws Exception {
        String responseString = doPost(sale, coreTerminal, "payment/sale");
        return gson.fromJson(responseString, TransactionResponse.class);
    }

    private static TerminalUpdateResponse updateTerminal(CoreTerminal coreTerminal, TerminalUpdate terminalUpdate) throws Exception {
        String responseString = doPost(terminalUpdate, coreTerminal, "settings/update");
        return gson.fromJson(responseString, TerminalUpdateResponse.class);
    }

    private static AuthenticationRequestKey getAuthKey(CoreTerminal coreTerminal, AuthenticationRequest authenticationRequest) throws Exception {
        String responseString = doPost(authenticationRequest, coreTerminal, "security/authenticationRequest");
        return gson.fromJson(responseString, AuthenticationRequestKey.class);
    }

    /**
     * The reply is not read into any type; only doPost's error check applies.
     */
    private static void updateTransaction(CoreTerminal coreTerminal, TransactionUpdate updateRequest) throws Exception {
        doPost(updateRequest, coreTerminal, "payment/updateTransaction");
    }

    private static TransactionResponse doReversal(CoreTerminal coreTerminal, Reversal reversal) throws Exception {
        String responseString = doPost(reversal, coreTerminal, "payment/reversal");
        return gson.fromJson(responseString, TransactionResponse.class);
    }

    /**
     * Builds the whole query by hand, for example count 20, page 2, OPEN, no dates, order A1 gives
     * ?count=20&page=2&open=true&closed=false&startdate&enddate&orderId=A1.
     */
    private static TransactionList listTransactions(CoreTerminal coreTerminal, CoreTransactionFilter filter, int page) throws Exception {
        if (coreTerminal.getTerminalId() == null) {
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null.");
        }
        String parameters = "?";
        // A null page size still sends a bare "count" key, and the page number is always included.
        if (filter.getResultsPerPage() != null) {
            parameters += "count=" + filter.getResultsPerPage() + "&page=" + page;
        } else {
            parameters += "count&page=" + page;
        }
        // Any state other than ALL, OPEN or CLOSED, null included, asks for neither open nor
        // closed batches.
        if (filter.getState() == CoreTransactionState.ALL) {
            parameters += "&open=true&closed=true";
        } else if (filter.getState() == CoreTransactionState.OPEN) {
            parameters += "&open=true&closed=false";
        } else if (filter.getState() == CoreTransactionState.CLOSED) {
            parameters += "&open=false&closed=true";
        } else { // None
            parameters += "&open=false&closed=false";
        }
        // Empty or null dates are sent as bare keys rather than being left out; orderId, by
        // contrast, is omitted when empty.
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
        if (filter.getOrderId() != null && !filter.getOrderId().equals("")) {
            parameters += "&orderId=" + filter.getOrderId();
        }
        // Exactly one form of authentication is added: a digest when no reporting token is
        // required, or, through checkRequiredToken in doGet, the token header when it is.
        if (!coreTerminal.isRequiresTokenForReporting()) {
            TransactionListRequest request = new TransactionListRequest();
            request.setStartDate(filter.getStartDate());
            request.setEndDate(filter.getEndDate());
            request.setClosedBatch(filter.getState() == CoreTransactionState.CLOSED || filter.getState() == CoreTransactionState.ALL);
            request.setOpenBatch(filter.getState() == CoreTransactionState.OPEN || filter.getState() == CoreTransactionState.ALL);
            request.setCount(filter.getResultsPerPage());
            request.setPage(page);
            request.setSecret(coreTerminal.getSecret());
            request.setOrderId(filter.getOrderId());
            // The same filter values are copied into the request so calcHash can build the digest
            // and dateTime that are appended below.
            request.calcHash();
            parameters += "&digest=" + request.hash.getDigest() + "&messageDigestAlgorithm=" + request.hash.getMessageDigestAlgorithm() + "&dateTime=" + request.dateTime;
        }
        // The path starts with "reporting/list/", which is the prefix checkRequiredToken tests to
        // decide on the token.
        String allTransactions = doGet(coreTerminal, "reporting/list/" + coreTerminal.getTerminalId() +  parameters);
        return gson.fromJson(allTransactions, TransactionList.class);
    }

    private static TransactionResponse doRefund(CoreTerminal coreTerminal, Refund refund) throws Exception {
        String responseString = doPost(refund, coreTerminal, "payment/refund");
        return gson.fromJson(responseString, TransactionResponse.class);
    }

    /**
     * Throws AdminException for any reply carrying a "message" member, or a "code" outside A, D,
     * R, C, U and 00; otherwise returns the object unchanged. A null object, from an empty body,
     * throws a NullPointerException here.
     */
    private static JsonObject processJsonErrors(JsonObject obj) throws Exception {
        if (obj.has("message")) {
            throw new AdminException(obj);
        }
        if (obj.has("code")) {
            String responseCode = obj.get("code").getAsString();
            if (!responseCode.equals("A") && !responseCode.equals("D") && !responseCode.equals("R") && !responseCode.equals("C") && !responseCode.equals("U") && !responseCode.equals("00")) {
                throw new AdminException(obj);
            }
        }
        return obj;
    }

    /**
     * Prefixes the terminal URL, adds a token only when checkRequiredToken demands one, and
     * returns the raw body so each caller can read it into its own type.
     */
    private static String doGet(CoreTerminal coreTerminal, String uri) throws Exception {
        String url = coreTerminal.getTerminalUrl() + uri;
        AdminLogger.getInstance().log("doGet from " + url);
        String result = doHttpRequest(null, url, checkRequiredToken(uri, coreTerminal));
        // Parsing into JsonObject only screens for errors; a body that is not a JSON object throws
        // a Gson exception that is reported as ERROR_JSON.
        processJsonErrors(gson.fromJson(result, JsonObject.class));
        return result;
    }

    /**
     * Shared POST path for every request that has a hash.
     */
    private static String doPost(ProtectedMethod request, CoreTerminal coreTerminal, String uri) throws Exception {
        String url = coreTerminal.getTerminalUrl() + uri;
        AdminLogger.getInstance().log("doPost to " + url);
        // The hash must be computed before toJson so that its fields appear in the serialized
        // body.
        request.calcHash();
        String requestObject = gson.toJson(request);
        String result = doHttpRequest(requestObject, url, checkRequiredToken(uri, coreTerminal));
        processJsonErrors(gson.fromJson(result, JsonObject.class));
        return result;
    }

    /**
     * A non-null data means POST: setDoOutput(true) and getOutputStream make HttpURLConnection
     * switch from its GET default. On an HTTP error status the error body is returned like a
     * normal body, so error JSON still reaches processJsonErrors.
     */
    private static String doHttpRequest(String data, String url, String token) throws Exception {
        AdminLogger.getInstance().log("Request to " + url);

        URL httpUrl = new URL(url);
        HttpURLConnection urlConnection;
        if (url.startsWith("https")) {
            urlConnection = (HttpsURLConnection) httpUrl.openConnection();

            // Use TLS 1.2 with the default key and trust managers
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            AdminLogger.getInstance().log("Using HTTPS Connection");
        } else { // HTTP
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            AdminLogger.getInstance().log("Using HTTP Connection");
        }
        if (token != null) {
            urlConnection.setRequestProperty("authentication-token", token);
        }
        // Sent on every request made through this method, unlike the secure-card doGet below.
        urlConnection.setRequestProperty("sdk-version", "1_4_2");
        urlConnection.setConnectTimeout(30000); // 30 seconds timeout
        urlConnection.setReadTimeout(30000); // 30 seconds timeout

        // Without a body, doOutput stays false and the request goes out as GET.
        if (data != null) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        StringBuilder result = new StringBuilder();

        try {
            if (data != null) {
                // The writer is closed before the response is read; reading first would send the
                // request without its body.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                writer.write(data);
                wr.flush();
                writer.close();
                wr.close();
            }
            // getInputStream throws an IOException for HTTP error statuses, which sends control to
            // the error-stream branch below.
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            AdminLogger.getInstance().log("Response from " + url + " json is: " + result.toString());
        } catch (SocketTimeoutException ste) { // Timeout
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) { // Error
            InputStream is = urlConnection.getErrorStream();
            if (is == null) {
                // No error body, as when the connection itself failed, becomes {"server":"error"};
                // processException maps that to ERROR_CONNECTION for settings and to ERROR_SERVER
                // otherwise.
                throw new AdminException(gson.fromJson("{\"server\":\"error\"}", JsonObject.class));
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            AdminLogger.getInstance().log("Error Response from " + url + " json is: " + result.toString());
        } finally {
            urlConnection.disconnect();
        }
        // The body of a success and the body of an error come back the same way; the caller tells
        // them apart only through processJsonErrors.
        return result.toString();
    }

    /**
     * Takes a complete URL and sends a plain GET with no token or sdk-version header; only
     * getSecureCard uses it, and the caller has to screen the reply itself.
     */
    private static String doGet(String url) throws Exception {
        URL httpUrl = new URL(url);
        HttpURLConnection urlConnection;
        if (url.startsWith("https")) {
            urlConnection = (HttpsURLConnection) httpUrl.openConnection();

            // Use TLS 1.2 with the default key and trust managers
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            AdminLogger.getInstance().log("Using HTTPS Connection");
        } else { // HTTP
            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            AdminLogger.getInstance().log("Using HTTP Connection");
        }
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(30000); // 30 seconds timeout
        urlConnection.setReadTimeout(30000); // 30 seconds timeout

        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        StringBuilder result = new StringBuilder();

        try {
            // getResponseCode sends the request; a failing status then makes getInputStream throw
            // into the error branch, as in doHttpRequest.
            urlConnection.getResponseCode(); // Cause server to say hello.
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            AdminLogger.getInstance().log("Response from " + url + " json is: " + result.toString());
        } catch (SocketTimeoutException ste) { // Timeout
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) { // Error
            InputStream is = urlConnection.getErrorStream();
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
            urlConnection.disconnect();
        }
        return result.toString();
    }

    /**
     * Returns the terminal token when the path needs one, otherwise null, so no token header is
     * sent.
     */
    private static String checkRequiredToken(String url, CoreTerminal coreTerminal) throws AdminException {
        String token = coreTerminal.getToken();
        // Refunds and reporting need a token only when the terminal's flags say so;
        // settings/update always needs one.
        if (
                (url.startsWith("payment/refund") && coreTerminal.getRequiresTokenForRefunds()) ||
                        (url.startsWith("reporting/list/") && coreTerminal.isRequiresTokenForReporting()) ||
                        (url.startsWith("settings/update"))
                ) {
            // A missing token produces the same JSON shape as a server error; its message maps
            // through returnCoreErrorByName to ERROR_AUTHENTICATION_TOKEN before any connection is
            // opened.
            if (token == null || token.isEmpty()) {
                throw new AdminException(gson.fromJson("{\"message\":\"Authentication token is invalid\"}", JsonObject.class));
            } else {
                return token;
            }
        }
        return null;
    }

    /**
     * Walks the mask: each '#' copies the card character at that position and each '*' writes a
     * star. With "####********####", a 16-digit number keeps its first and last four digits, while
     * a 12-digit number yields its first four digits followed by eight stars, because the length
     * check skips positions past the end.
     */
    private static String maskCardNumber(String cardNumber, String mask) {
        int index = 0;
        StringBuilder maskedNumber = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                if (cardNumber.length()-1 >= i) {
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
     * Always throws: each branch fills in the error, the throw at the end of the try is rethrown
     * as is, and anything failing in between becomes ERROR_UNKNOWN.
     */
    private static void processException(Exception exception, boolean isRetrievingSettings) throws CoreException {
        HashMap<String, Object> error = new HashMap<>();
        try {
            if (exception instanceof AdminException) {
                JsonObject obj = ((AdminException) exception).getJson();
                // For settings the server's message is ignored and the type of failure decides the
                // error; the message passed on stays null.
                if (isRetrievingSettings) {
                    if (obj.has("code")) {
                        if (obj.get("code").getAsString().equals("ERROR") || obj.get("code").getAsString().equals("INVARGUMENT")) {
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
                    // A code, a message, both or neither may be present; returnCoreError resolves
                    // them in that order.
                    CoreError coreError = returnCoreError(obj.get("code"), obj.get("message"));
                    error.put("error", coreError);
                }
            } else if (exception instanceof IOException){
                // Timeout is tested inside the IOException branch because it is a subtype and
                // would otherwise be reported as ERROR_NETWORK.
                if (exception instanceof SocketTimeoutException) {
                    error.put("error", CoreError.ERROR_TIMEOUT);
                } else {
                    error.put("error", CoreError.ERROR_NETWORK);
                }
                error.put("message", exception.getMessage());
            } else if (exception instanceof JsonIOException || exception instanceof JsonParseException || exception instanceof JsonSyntaxException) {
                error.put("error", CoreError.ERROR_JSON);
                error.put("message", exception.getMessage());
            } else if (exception instanceof ValidationException) {
                error.put("error", CoreError.VALIDATION_ERROR);
                error.put("message", exception.getMessage());
            } else {
                error.put("error", CoreError.ERROR_UNKNOWN);
                error.put("message", exception.getMessage());
            }
            AdminLogger.getInstance().log("Error to send is: " + error.get("error") + " message: " + error.get("message"));
            // Only non-Admin errors carry a message; for AdminException the message is null.
            throw new CoreException((CoreError) error.get("error"), (String) error.get("message"));
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            /*
                Avoid unexpected exception when instantiating the CoreException.
                Here it could happen that the error is returned without any message or error code.
            */
            error.put("error", CoreError.ERROR_UNKNOWN);
            // Reached when reading the JSON fails, for example a code that getAsString cannot
            // convert, so the caller still gets a CoreException.
            throw new CoreException(CoreError.ERROR_UNKNOWN, "ERROR_UNKNOWN");
        }
    }

    /**
     * The first parameter gets "?" and later ones "&", so a base URL that already has a query
     * continues it; a non-null hashString also gets ":" plus the value.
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
     * Checks run in a fixed order, so a terminal missing both currency and secret reports the
     * currency error.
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
     * Payment, reporting and secure-card calls use this stricter form that requires a currency.
     */
    private static void validateTerminal(CoreTerminal coreTerminal) throws CoreException {
        validateTerminal(coreTerminal, false);
    }

    /**
     * Send a secure card request to the server.
     *
     * @param coreSecureCard CoreSecureCard details to be send.
     * @param coreTerminal CoreTerminal with terminal details.
     * @param action String with the action type; "get" reads the card, any other value is posted.
     * @return Returns a<code>CoreSecureCardResponse</code> with details of secure card request. This could be null.
     * @throws CoreException if something went wrong communicating with the server.
     */
    public static CoreSecureCardResponse requestSecureCard(CoreSecureCard coreSecureCard, CoreTerminal coreTerminal, String action) throws CoreException {
        validateTerminal(coreTerminal);
        try {
            SecureCard secureCard = ParserUtil.parse(coreSecureCard, coreTerminal);

            String url = coreTerminal.getTerminalUrl() + "securecard/";
            String responseString = null;
            // Only the exact, case-sensitive "get" builds a signed GET URL; any other action, null
            // included, is posted to securecard/ followed by the action.
            if ("get".equals(action)){
                responseString = getSecureCard(secureCard, coreTerminal, url);
            } else {
                // The url built above is used only by the GET branch; the POST path is built again
                // inside doPost from the terminal URL.
                responseString = doPost(secureCard, coreTerminal, "securecard/" + action);
            }

            SecureCardResponse result = gson.fromJson(responseString, SecureCardResponse.class);
            return ParserUtil.parse(result);
        } catch (Exception error) {
            processException(error, false);
            return null;
        }
    }

    /**
     * Builds
     * {terminalUrl}securecard/{merchantRef}?terminalId=…&digest=…&messageDigestAlgorithm=SHA_256&dateTime=…
     * and runs error screening itself, because doGet(String) does not.
     */
    private static String getSecureCard(SecureCard secureCard, CoreTerminal coreTerminal, String url) throws Exception{
        StringBuilder builder = new StringBuilder(url);
        if (secureCard.getMerchantReference() != null && !secureCard.getMerchantReference().isEmpty()){
            // The reference is trimmed before it goes into the path; a missing one leaves the path
            // ending in "securecard/".
            builder.append(secureCard.getMerchantReference().trim());
        }
        builder.append("?");
        if (coreTerminal.getTerminalId() != null && !coreTerminal.getTerminalId().isEmpty()) {
            builder.append("terminalId=");
            builder.append(coreTerminal.getTerminalId());
        }
        // getDateTime is read after calcHash, so whatever value that call leaves is the one sent
        // next to the digest.
        String hash = secureCard.calcHash();
        if (hash != null && !hash.isEmpty()) {
            builder.append("&digest=");
            builder.append(hash);
        }
        // The algorithm name is always appended, even when the digest is empty.
        builder.append("&messageDigestAlgorithm=SHA_256");

        if (secureCard.getDateTime() != null && !secureCard.getDateTime().isEmpty()) {
            builder.append("&dateTime=");
            builder.append(secureCard.getDateTime());
        }
        String response = doGet(builder.toString());
        // Error replies throw AdminException here, which requestSecureCard turns into a CoreError
        // through processException.
        processJsonErrors(gson.fromJson(response, JsonObject.class));

        return response;
    }

    /**
     * Maps a server message to a CoreError by its text, and the first match wins. Three messages
     * must match exactly, including case, and the tax and tip checks only need to be contained in
     * the text; null or unknown text gives ERROR_TRANSACTION.
     */
    private static CoreError returnCoreErrorByName(String stringCodeName) {
        if (stringCodeName == null) {
            return CoreError.ERROR_TRANSACTION;
        }
        if (stringCodeName.equals("Authentication token is invalid")) {
            return CoreError.ERROR_AUTHENTICATION_TOKEN;
        }
        else if (stringCodeName.equals("Currency not supported by terminal")) {
            return CoreError.ERROR_CURRENCY_NOT_SUPPORTED;
        }
        else if (stringCodeName.equalsIgnoreCase("order already processed")) {
            return CoreError.ERROR_ORDER_ALREADY_PROCESSED;
        }
        else if (stringCodeName.equals("Invalid account")) {
            return CoreError.INCORRECT_SETTINGS_TERMINAL;
        }
        else if (stringCodeName.equalsIgnoreCase("emv tag processing failed")) {
            return CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED;
        }
        else if (stringCodeName.equalsIgnoreCase("Can't refund transaction")) {
            return CoreError.CANT_REFUND_TRANSACTION;
        }
        else if (stringCodeName.equalsIgnoreCase("Terminal does not allow CHP")) {
            return CoreError.TERMINAL_DOES_NOT_ALLOW_CHP;
        }
        else if (stringCodeName.equalsIgnoreCase("Validation limit reached")) {
            return CoreError.VALIDATION_LIMIT_REACHED;
        }
        else if (stringCodeName.equalsIgnoreCase("Unreferenced refund should be enabled")) {
            return CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED;
        }
        else if (stringCodeName.equalsIgnoreCase("Invalid refund amount")) {
            return CoreError.INVALID_REFUND_AMOUNT;
        }
        else if(stringCodeName.contains("Invalid 'sale.arg0.taxes[0].amount'")) {
            return CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO;
        }
        else if(stringCodeName.contains("Invalid 'sale.arg0.tip.amount'")) {
            return CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO;
        }
        else if(stringCodeName.equalsIgnoreCase("User does not have the associated privilege")) {
            return CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE;
        }
        else if(stringCodeName.equalsIgnoreCase("Invalid Merchant Reference")) {
            return CoreError.INVALID_MERCHANT_REFERENCE;
        }
        return CoreError.ERROR_TRANSACTION;
    }

    /**
     * Matches by substring in a fixed order, so a code such as "X-G0002" still gives
     * ERROR_DIGEST_MISMATCH. Null gives ERROR_SERVER and an unknown code gives ERROR_GENERAL, both
     * of which returnCoreError treats as "try the message".
     */
    private static CoreError returnCoreErrorByCode(String stringCode) {
        if (stringCode == null) {
            return CoreError.ERROR_SERVER;
        }
        if (stringCode.contains("G0001")) {
            return CoreError.ERROR_GENERAL_COUNTRY_UNKNOWN;
        }
        else if (stringCode.contains("G0002")) {
            return CoreError.ERROR_DIGEST_MISMATCH;
        }
        else if (stringCode.contains("G0003")) {
            return CoreError.ERROR_INVALID_API_KEY;
        }
        else if (stringCode.contains("G0004")) {
            return CoreError.ERROR_AUTHENTICATION_TOKEN;
        }
        else if (stringCode.contains("G0005")) {
            return CoreError.ERROR_INVALID_USER_ACCESS;
        }
        else if (stringCode.contains("P0001")) {
            return CoreError.ERROR_METHOD_NOT_SUPPORTED;
        }
        else if (stringCode.contains("P0002")) {
            return CoreError.ERROR_VALIDATION_LIMIT_HIT;
        }
        else if (stringCode.contains("PST01")) {
            return CoreError.ERROR_SWIPE_WITHOUT_FALLBACK_NOT_ALLOWED;
        }
        else if (stringCode.contains("PST02")) {
            return CoreError.ERROR_INVALID_TRACK_DATA;
        }
        else if (stringCode.contains("PSE01")) {
            return CoreError.ERROR_INVALID_EMV_TAGS;
        }
        else if (stringCode.contains("PSA03")) {
            return CoreError.ERROR_INVALID_APPLE_PAYLOAD;
        }
        else if (stringCode.contains("EIA01")) {
            return CoreError.ERROR_INVALID_AMOUNT;
        }
        else if (stringCode.contains("EIA02")) {
            return CoreError.ERROR_INVALID_CURRENCY;
        }
        else if (stringCode.contains("INVARGUMENT")) {
            return CoreError.ERROR_INVALID_ARGUMENT;
        }
        return CoreError.ERROR_GENERAL;
    }

    /**
     * The code takes precedence over the message. For example, code "G0003" gives
     * ERROR_INVALID_API_KEY whatever the message says, and code "XYZ" with "Invalid refund amount"
     * first gives ERROR_GENERAL and then INVALID_REFUND_AMOUNT.
     */
    private static CoreError returnCoreError(JsonElement jsonCode, JsonElement jsonCodeName) {
        String stringCode = null;
        String stringCodeName = null;
        if (jsonCode != null) {
            stringCode = jsonCode.getAsString();
        }
        if (jsonCodeName != null) {
            stringCodeName = jsonCodeName.getAsString();
        }
        if (!ParserUtil.isNullOrEmpty(stringCode)) {
            CoreError error = returnCoreErrorByCode(stringCode);

            // Falling back to the message keeps a precise message-based error when the code is
            // unknown.
            return CoreError.ERROR_SERVER.equals(error) || CoreError.ERROR_GENERAL.equals(error) ?
                    returnCoreErrorByName(stringCodeName) : error;
        } else if (!ParserUtil.isNullOrEmpty(stringCodeName)) {
            return returnCoreErrorByName(stringCodeName);
        } else {
            // With neither a code nor a message, as for the {"server":"error"} placeholder outside
            // settings, the result is ERROR_SERVER.
            return CoreError.ERROR_SERVER;
        }
    }
}
