/*
 * Turns the SDK's Core request objects into REST calls against a cloud terminal and turns the
 * replies or failures back into Core results. Most public operations check the terminal, convert
 * their input with ParserUtil, and send it through doPost or doGet. Those two attach the header
 * parameters, run doHttpRequest and reject error JSON through processJsonErrors; the Gson result
 * is then parsed back into a Core response. Any exception inside those try blocks goes to
 * processException, which always throws a CoreException carrying a CoreError and the operation's
 * error type, so the trailing fallback returns are reached only for the compiler. All calls share
 * the static Gson instance and the connection timeout, and checkRequiredToken decides per path
 * whether the terminal's token must go with the request.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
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
import javax.net.ssl.SSLSocketFactory;

/**
 * Every member is static. validateTerminal, doHttpRequest, the ERROR_* type strings and
 * connectionTimeout are not declared here, so they are reached through RestConnectorBase.
 */
public class RestConnector extends RestConnectorBase{
    /**
     * A single Gson instance serialises every request body and parses every reply; Gson instances
     * can be shared between threads.
     */
    private static Gson gson = new Gson();

    /**
     * Changes the connection timeout in milliseconds if the entered value is at least 1000
     * @param connectionTimeout Connection timeout in milliseconds
     * @return true if the timeout was changed, false otherwise
     */
    public static boolean setConnectionTimeOut(int connectionTimeout){
        // Values under one second are rejected and leave the current timeout as it was. For
        // example, 500 returns false and changes nothing, while 1000 is stored and returns true.
        if(connectionTimeout >= 1000){
            RestConnector.connectionTimeout = connectionTimeout;
            return true;
        }
        return false;
    }

    /**
     * @return true if the SDK that's running is payconex, false otherwise
     */
    public static boolean isPayconexSDK(){
        // Always returns false in this connector.
        return false;
    }

    /**
     * Prepare a sale to be sent through RestConnector
     * @param jsonObject The Stringified sale details. The parameters available are the same as those available for
     *                   CoreSale, CoreSaleKeyed, CoreSaleTrack and CoreSaleEmv
     * @param coreTerminal the terminal representing the cloud terminal the sale will be sent through
     * @return Information on the processed sale
     */
    public static CoreSaleResponse sendSale(String jsonObject, CoreTerminal coreTerminal) throws CoreException {
        CoreSale sale;
        // The checks are plain substring tests on the whole text, so a key or a value containing
        // the word will match. Their order decides the type. Text holding both "tlvString" and
        // "cardNumber" is read as CoreSaleEmv, because the EMV test runs first. Text with none of
        // the markers becomes a plain CoreSale.
        if(jsonObject.contains("tlvString") || jsonObject.contains("emvTags")){
            sale = gson.fromJson(jsonObject, CoreSaleEmv.class);
        }else if(jsonObject.contains("encryptedTrackData")){
            sale = gson.fromJson(jsonObject, CoreSaleTrack.class);
        }else if(jsonObject.contains("cardNumber") || jsonObject.contains("encryptedData")){
            sale = gson.fromJson(jsonObject, CoreSaleKeyed.class);
        }else{
            sale = gson.fromJson(jsonObject, CoreSale.class);
        }
        // Field validation, sending and error mapping all happen in the typed overload.
        return sendSale(sale, coreTerminal);
    }

    /**
     * Prepare a sale to be sent through RestConnector
     * @param coreSale The core object containing the fields to be filled and sent through the terminal
     * @param coreTerminal the core object representing the cloud terminal the sale will be sent through
     * @return Information on the processed sale
     */
    public static CoreSaleResponse sendSale(final CoreSale coreSale, final CoreTerminal coreTerminal) throws CoreException {
        CoreUtil.Validator validator;
        // Required fields are checked before the terminal. A sale missing a field fails here with
        // the validator's error type and field name, and no network call is made.
        if((validator = CoreUtil.validateFields(coreSale)).isError()){
            throw new CoreException(validator.getErrorType(), "Missing field: " + validator.getMissingField(), ERROR_SALE);
        }
        // This throws straight to the caller and is outside the try block, so processException
        // never remaps it.
        validateTerminal(coreTerminal);

        try {
            // The request Sale is built before masking, so it carries the full card number and CVV
            // that the caller supplied.
            Sale sale = ParserUtil.parse(coreSale, coreTerminal);
            // The device type and firmware from the sale go into the request headers; see
            // doTransaction.
            TransactionResponse transactionResponse = doTransaction(coreTerminal, sale, coreSale.getDeviceType(), coreSale.getDeviceFirmware());
            // After sending, the caller's own CoreSaleKeyed object has its card number passed
            // through maskCardNumber and its CVV replaced with stars. This happens only for keyed
            // sales that actually had a card number.
            if(coreSale instanceof CoreSaleKeyed && ((CoreSaleKeyed) coreSale).getCardNumber() != null){
                ((CoreSaleKeyed) coreSale).setCardNumber(CoreUtil.maskCardNumber(((CoreSaleKeyed) coreSale).getCardNumber(), "####********####"));
                ((CoreSaleKeyed) coreSale).setCardCvv("***");
            }
            // ParserUtil builds the response from both the sent request and the server reply. The
            // cast assumes that a Sale request yields a CoreSaleResponse.
            CoreSaleResponse coreSaleResponse = (CoreSaleResponse) ParserUtil.parse(sale, transactionResponse);
            // The order id is copied from the outgoing request, not from the server reply.
            coreSaleResponse.setOrderId(sale.getOrderId());
            return coreSaleResponse;
        } catch (Exception e) {
            // processException always throws, so the return below it is never reached at run time.
            processException(e, ERROR_SALE);
        }
        return null;
    }

    /**
     * Prepare an unreferenced refund to be sent through RestConnector
     * @param coreUnreferencedRefund The core object containing the fields to be filled and sent through the terminal
     * @param coreTerminal the core object representing the cloud terminal the refund will be sent through
     * @return Information on the processed refund
     */
    public static CoreRefundResponse requestUnreferencedRefund(final CoreUnreferencedRefund coreUnreferencedRefund, final CoreTerminal coreTerminal) throws CoreException {
        // Unlike sendSale, no CoreUtil.validateFields check runs before the refund is built.
        validateTerminal(coreTerminal);

        try{
            final Refund refund = ParserUtil.parse(coreUnreferencedRefund, coreTerminal);

            // The refund is posted to payment/refund. checkRequiredToken adds the terminal token
            // there only when the terminal requires tokens for refunds, and a missing token then
            // fails before the request is sent.
            TransactionResponse transactionResponse = doRefund(coreTerminal, refund);
            // The masking source is the card number inside the built refund's unreferenced card
            // details. The result is written back into the caller's object, and only when both the
            // unreferenced details and the caller's card number are present.
            if(refund.getRefundMethod().getUnreferenced() != null && coreUnreferencedRefund.getCardNumber() != null){
                coreUnreferencedRefund.setCardNumber(CoreUtil.maskCardNumber(refund.getRefundMethod().getUnreferenced().getCardDetails().getCardNumber(), "####********####"));
            }

            return (CoreRefundResponse) ParserUtil.parse(refund, transactionResponse);
        } catch (Exception e) {
            processException(e, ERROR_REFUND);
        }
        return null;
    }

    /**
     * Prepare a referenced refund to be sent through RestConnector
     * @param coreReferencedRefund The core object containing the fields to be filled and sent through the terminal
     * @param coreTerminal the core object representing the cloud terminal the refund will be sent through
     * @return Information on the processed refund
     */
    public static CoreRefundResponse requestReferencedRefund(CoreRefund coreReferencedRefund, CoreTerminal coreTerminal) throws CoreException {
        // Referenced refunds skip field validation and card masking; otherwise they follow the
        // same path as unreferenced ones.
        validateTerminal(coreTerminal);

        try {
            final Refund refund = ParserUtil.parse(coreReferencedRefund, coreTerminal);

            TransactionResponse transactionResponse = doRefund(coreTerminal, refund);
            // The cast assumes that ParserUtil returns a CoreRefundResponse for a Refund request.
            return (CoreRefundResponse) ParserUtil.parse(refund, transactionResponse);
        } catch (Exception e) {
            processException(e, ERROR_REFUND);
        }
        return null;
    }

    /**
     * Prepare a reversal to be sent through RestConnector
     * @param coreReversal The core object containing the fields to be filled and sent through the terminal
     * @param coreTerminal the core object representing the cloud terminal the reversal will be sent through
     * @return Information on the processed reversal
     */
    public static CoreResponse requestReversal(final CoreReversal coreReversal, final CoreTerminal coreTerminal) throws CoreException {
        // Reversals go to payment/reversal and return the general CoreResponse produced by
        // ParserUtil.
        validateTerminal(coreTerminal);

        try {
            final Reversal reversal = ParserUtil.parse(coreReversal, coreTerminal);

            TransactionResponse transactionResponse = doReversal(coreTerminal, reversal);
            return ParserUtil.parse(reversal, transactionResponse);
        } catch (Exception e) {
            processException(e, ERROR_REVERSAL);
        }
        return null;
    }

    /**
     * Provides a URL for the customer to complete authentication.
     * @param redirectUrl the URL to be redirected to.
     * @param coreTerminal The terminal to be used for authentication
     * @return Authentication URL
     * @throws CoreException
     */
    public static String login(String redirectUrl, CoreTerminal coreTerminal) throws  CoreException {
        // This builds a signed authentication URL in three steps. It fetches a temporary API key,
        // then asks the server for an authentication request key, then appends the parameters and
        // a SHA-512 digest to the terminal's authorization URL.
        validateTerminal(coreTerminal, true);
        try {
            final AuthenticationRequest authenticationRequest = new AuthenticationRequest();
            final Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            authenticationRequest.setAccount(account);
            authenticationRequest.setSecret(coreTerminal.getSecret());
            // getAPIKey makes its own GET call before the POST below, so login makes two network
            // round trips.
            authenticationRequest.setApiKey(getAPIKey(coreTerminal));
            // The POST sends the account, the secret and the fresh API key; the key it returns
            // goes into the URL.
            final AuthenticationRequestKey authenticationRequestKey = getAuthKey(coreTerminal, authenticationRequest);

            StringBuilder url = new StringBuilder(coreTerminal.getAuthorizationUrl());
            StringBuilder hash = new StringBuilder();

            // SimpleDateFormat uses the JVM's default time zone, and the pattern has no zone
            // field, so the dateTime value is local time without an offset.
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // The four parameters are passed to appendParam with the same hash builder as the URL.
            // Their order here is the order in which they reach both builders.
            CoreUtil.appendParam(url, hash, "terminalId", coreTerminal.getTerminalId());
            CoreUtil.appendParam(url, hash, "authenticationRequestKey", authenticationRequestKey.getKey());
            CoreUtil.appendParam(url, hash, "redirectionURL", redirectUrl);
            CoreUtil.appendParam(url, hash, "dateTime", simpleDate.format(new Date()));
            // The secret is appended to the digest input after a colon. It is only hashed, never
            // added to the URL.
            hash.append(":").append(authenticationRequest.getSecret());
            String messageDigestAlgorithm = "SHA_512";
            // The algorithm name and the digest itself are appended with no hash builder, because
            // the digest input is already complete at this point.
            CoreUtil.appendParam(url, null, "messageDigestAlgorithm", messageDigestAlgorithm);
            // calcHashDigest gets the JCA name SHA-512, while the URL carries the text set just
            // above.
            CoreUtil.appendParam(url, null, "digest", calcHashDigest(hash.toString(), "SHA-512"));

            return url.toString();
        } catch (Exception e) {
            processException(e, ERROR_REPORTING);
        }
        return null;
    }

    /**
     * Returns the the terminal's settings
     * @param coreTerminal the terminal to fetch the settings
     * @return Object containing the settings
     */
    public static CoreSettings requestSettings(CoreTerminal coreTerminal) throws CoreException {
        // This fetches the terminal settings, then replaces any missing boolean flags with
        // defaults before converting them to CoreSettings.
        validateTerminal(coreTerminal, true);

        try {
            final ConfigurationRequest configurationRequest = new ConfigurationRequest();
            final Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());
            configurationRequest.setAccount(account);
            configurationRequest.setSecret(coreTerminal.getSecret());
            // The device type is sent only when the terminal has one; otherwise the request field
            // stays unset.
            if(coreTerminal.getDeviceType() != null){
                configurationRequest.setDeviceType(coreTerminal.getDeviceType());
            }
            // getSettings fetches its own temporary API key first, so this also makes two
            // requests.
            TerminalConfiguration configuration = RestConnector.getSettings(coreTerminal, configurationRequest);

            // A null parse result is passed to the caller as null, not turned into an error.
            if(configuration == null) return null;

            // Flags the server leaves out default to false, with two exceptions: MSR fallback and
            // automatic settle default to true. For example, a reply without allowTip and without
            // enableAutomaticSettle ends up with tips off and automatic settle on.
            if(configuration.isAllowMsrFallback() == null) configuration.setAllowMsrFallback(true);
            if(configuration.isAllowKeyed() == null) configuration.setAllowKeyed(false);
            if(configuration.isAllowTip() == null) configuration.setAllowTip(false);
            if(configuration.isAllowTax() == null) configuration.setAllowTax(false);
            if(configuration.isAllowUnreferenced() == null) configuration.setAllowUnreferenced(false);
            if(configuration.isAvsEnable() == null) configuration.setAvsEnabled(false);
            if(configuration.isAvsCompulsory() == null) configuration.setAvsCompulsory(false);
            if(configuration.isAllowCardholderSignatureBypass() == null) configuration.setAllowCardholderSignatureBypass(false);
            if(configuration.getEnableCardHolderReceipt() == null) configuration.setEnableCardHolderReceipt(false);
            if(configuration.getEnableAutomaticSettle() == null) configuration.setEnableAutomaticSettle(true);

            return ParserUtil.parse(configuration);
        } catch (Exception e) {
            processException(e, ERROR_SETTINGS);
        }
        return null;
    }

    /**
     * Allows the list of transactions from this terminal to be viewed
     * @param coreTransactionFilter Contains information used to filter results
     * @param resultsPage Which page of results
     * @param coreTerminal the core object representing the terminal whose transactions should be listed
     * @return List containing the transaction summaries that correspond to the filters
     */
    public static ArrayList<CoreTransactionSummary> requestTransactionList(final CoreTransactionFilter coreTransactionFilter, int resultsPage, final CoreTerminal coreTerminal) throws CoreException {
        // Reporting needs a valid terminal; the query string and signing are built in
        // listTransactions.
        validateTerminal(coreTerminal);

        try {
            // A missing terminal id throws inside listTransactions. That exception is caught below
            // and passed through processException like any other.
            final TransactionList transactionList = listTransactions(coreTerminal, coreTransactionFilter, resultsPage);
            // A null list from the parser is returned as null, not as an empty list.
            if(transactionList == null) {
                return null;
            }else{
                return ParserUtil.parse(transactionList.getTransactionSummary());
            }
        } catch (Exception e) {
            processException(e, ERROR_REPORTING);
        }
        return null;
    }

    /**
     * Updates the settings for this terminal.
     * @param coreTerminalUpdate the core object that contains all the terminal settings to be updated
     * @param coreTerminal the core object representing the terminal whose settings should be updated
     * @return true if the update was successful, else false
     */
    public static boolean updateTerminal(CoreTerminalUpdate coreTerminalUpdate, CoreTerminal coreTerminal) throws CoreException {
        // No validateTerminal call runs here, so a null terminal fails inside the try block and
        // comes out through processException as an update error.
        try {
            final TerminalUpdate terminalUpdate = new TerminalUpdate();
            // The return value of this parse is not used; only terminalUpdate goes on to be sent.
            ParserUtil.parse(terminalUpdate, coreTerminalUpdate);
            final Account account = new Account();
            account.setTerminalType(coreTerminal.getTerminalType());
            account.setTerminalId(coreTerminal.getTerminalId());
            terminalUpdate.setAccount(account);
            terminalUpdate.setSecret(coreTerminal.getSecret());
            // The private overload posts to settings/update. That path needs the terminal token
            // when getRequiresTokenForTerminalUpdate is set.
            final TerminalUpdateResponse terminalUpdateResponse = RestConnector.updateTerminal(coreTerminal, terminalUpdate);
            // Any reply that parses to an object counts as success. Server error replies have
            // already thrown inside doPost.
            if(terminalUpdateResponse == null) return false;
            return true;
        } catch (Exception e) {
            processException(e, ERROR_UPDATE);
        }
        return false;
    }

    /**
     * Closes the transactions batch for this terminal
     * @param coreTerminal the core object representing the terminal whose batch should be closed
     * @return CoreCloseBatchResponse
     */
    public static CoreCloseBatchResponse closeTransactionsBatch(CoreTerminal coreTerminal) throws CoreException {
        // The batch close is signed with the terminal secret and posted to common/closeBatch.
        // Failures are reported with the reporting error type.
        validateTerminal(coreTerminal);

        try {
            CloseBatchRequest closeBatchRequest = new CloseBatchRequest();
            final Account account = new Account();
            account.setTerminalType(coreTerminal.getTerminalType());
            account.setTerminalId(coreTerminal.getTerminalId());
            closeBatchRequest.setAccount(account);
            closeBatchRequest.setSecret(coreTerminal.getSecret());
            // closeTransactionBatch goes through doPost, so error codes in the reply throw before
            // ParserUtil runs.
            final CloseBatchResponse closeBatchResponse = closeTransactionBatch(coreTerminal, closeBatchRequest);
            return ParserUtil.parse(closeBatchResponse);
        } catch (Exception e) {
            processException(e, ERROR_REPORTING);
        }
        return null;
    }

    /**
     * Update a processed transaction.
     * @param coreUpdate the core object that contains the transaction details to be updated
     * @param coreTerminal the core object representing the terminal whose transaction should be updated
     * @param extras optional values such as the device id and the issuer script result
     * @return the response of the update
     */
    public static CoreResponse updateTransaction(CoreUpdate coreUpdate, CoreTerminal coreTerminal, HashMap<String, Object> extras) throws CoreException {
        // No terminal validation is done here. Each optional part of the update (signature,
        // customer details, issuer script result, tip) is attached only when its input is present.
        try {
            final TransactionUpdate transactionUpdate = new TransactionUpdate();
            final Account account = new Account();
            account.setTerminalId(coreTerminal.getTerminalId());
            account.setTerminalType(coreTerminal.getTerminalType());

            // extras may be null. A deviceId entry is cast to String and put on the account.
            if(extras != null && extras.get("deviceId") != null) account.setDeviceId((String) extras.get("deviceId"));

            transactionUpdate.setAccount(account);
            transactionUpdate.setUniqueRef(coreUpdate.getUniqueRef());

            // signatureText is called first and its return value is not used; getSignature is read
            // afterwards.
            if (coreUpdate.getSignature() != null) {
                coreUpdate.getSignature().signatureText();
                CustomerSignature signature = new CustomerSignature();
                signature.setSignature(coreUpdate.getSignature().getSignature());
                transactionUpdate.setCustomerSignature(signature);
            }

            // Customer details are added only when email or mobile is non-empty. Inside that block
            // each field is set only if it is non-empty, so an empty email with a mobile number
            // sends only the mobile.
            if((coreUpdate.getEmail() != null && !coreUpdate.getEmail().isEmpty()) || coreUpdate.getMobile() != null && !coreUpdate.getMobile().isEmpty()){
                CustomerDetails customerDetails = new CustomerDetails();
                if(coreUpdate.getEmail() != null && !coreUpdate.getEmail().isEmpty()){
                    customerDetails.setEMail(coreUpdate.getEmail());
                }
                if(coreUpdate.getMobile() != null && !coreUpdate.getMobile().isEmpty()){
                    customerDetails.setMobileNumber(coreUpdate.getMobile());
                }
                transactionUpdate.setCustomerDetails(customerDetails);
            }

            // The secret is set on the request; doPost later calls calcHash on the request.
            transactionUpdate.setSecret(coreTerminal.getSecret());
            // A scriptResult entry builds one EMV tag from the decimal, description and
            // scriptResult extras. decimal is cast to Integer, and a missing entry leaves it null.
            if(extras != null && extras.get("scriptResult") != null) {
                Emv emv = new Emv();
                transactionUpdate.setIssuerScriptResults(emv);
                WNArray<EmvTag> emvTags = new WNArray<>();
                EmvTag emvTag = new EmvTag();
                emvTag.setDecimal((Integer) extras.get("decimal"));
                emvTag.setDescription((String) extras.get("description"));
                emvTag.setValue((String) extras.get("scriptResult"));
                emvTags.add(emvTag);
                emv.setEmvTags(emvTags);
            }

            // Stays false unless a tip is supplied, and is passed to ParserUtil to shape the
            // response.
            boolean isAmountAdjustment = false;
            if (coreUpdate.getTip() != null) {
                Tip tip = new Tip();
                tip.setPercentage(coreUpdate.getTip().getPercentage());
                tip.setTipType(coreUpdate.getTip().getTipType());
                tip.setAmount(coreUpdate.getTip().getAmount());
                tip.setCurrency(coreTerminal.getCurrency());
                tip.setType("tip");
                // The tip's currency always comes from the terminal, and its type is fixed to the
                // text "tip".
                isAmountAdjustment = coreUpdate.getTip().getIsAmountAdjustment();
                transactionUpdate.setTipAdjustment(tip);
            }

            // This calls the private overload, which posts to payment/updateTransaction.
            final TransactionResponse transactionResponse = RestConnector.updateTransaction(coreTerminal, transactionUpdate);

            // ParserUtil gets the sent update, the reply and the adjustment flag together.
            return ParserUtil.parse(transactionUpdate, transactionResponse, isAmountAdjustment);
        } catch (Exception e) {
            processException(e, ERROR_UPDATE);
        }
        return null;
    }

    /**
     * Returns true if the server is responding and false otherwise. It checks if the health-check server is responding. If not, it checks if the terminal server
     * is running.
     * @param coreTerminal the core object representing the terminal whose server should be checked
     * @param timeout the time in milliseconds that the SDK will wait for a response until returning false
     * @return true or false
     */
    public static boolean healthCheck(CoreTerminal coreTerminal, final int timeout){
        // The timeout applies separately to connecting and to reading on each of up to two pings,
        // so the whole call can take several times timeout. Any exception, such as a null
        // terminal, results in false.
        try {
            String healthCheckUrl = "http://health-check.example/healthCheck";
            String terminalUrl =  coreTerminal.getTerminalUrl() +"common/healthCheck";
            // The terminal's own health endpoint is tried only when this first URL does not answer
            // with 200.
            boolean isUp = pingServer(healthCheckUrl, timeout);
            if(isUp){
                return true;
            }else{
                // The fallback URL is the terminal URL with common/healthCheck appended. The
                // terminal URL is expected to end in a slash, as every other path here assumes.
                AdminLogger.getInstance().log("Server "+healthCheckUrl+" is not responding. Checking "+terminalUrl, LogLevel.LEVEL_INFO);
                return pingServer(terminalUrl, timeout);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A server counts as up only when it answers HTTP 200. Any other status, including 204 or a
     * redirect status, and any exception return false.
     */
    private static boolean pingServer(String serverUrl, int timeout) {
        HttpURLConnection connection;
        int resultCode;
        try {

            URL url = new URL(serverUrl);
            // HTTPS URLs get a TLSv1.2 socket factory; plain HTTP uses the default connection.
            if(serverUrl.startsWith("https")){
                connection = (HttpsURLConnection) url.openConnection();
                // init(null, null, null) makes the context use the platform default key managers,
                // trust managers and random source.
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, null, null);
                SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }else{
                connection = (HttpURLConnection)url.openConnection();
            }

            // The same value is used for the connect timeout and the read timeout.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // getResponseCode opens the connection and sends the request.
            resultCode = connection.getResponseCode();
            switch (resultCode){
                case HttpURLConnection.HTTP_OK:
                    return true;
                default:
                    return false;
            }
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * This hashes the UTF-8 bytes of the input with the named algorithm and returns lowercase hex,
     * two characters per byte. If the algorithm or the encoding is unavailable, it prints the
     * stack trace and returns an empty string.
     */
    private static String calcHashDigest(String valueToDigest, String messageDigestAlgorithm) {
        StringBuilder digest = new StringBuilder();

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(messageDigestAlgorithm);
            messageDigest.update(valueToDigest.getBytes("UTF-8"));
            for (byte digestByte : messageDigest.digest()) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which keeps zero padding. For example, byte 0x0a gives 266, then "10a", then
                // "0a"; byte -1 gives 511, then "1ff", then "ff".
                digest.append(Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }

        return digest.toString();
    }

    /**
     * This calls GET security/temporaryKey/{terminalId} and returns the "key" member of the reply.
     * It runs before every settings fetch and every login.
     */
    private static String getAPIKey(CoreTerminal coreTerminal) throws Exception {
        String json = doGet(coreTerminal, "security/temporaryKey/" + coreTerminal.getTerminalId());
        final JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        return jsonObject.get("key").getAsString();
    }

    /**
     * A fresh API key is fetched and set on the request before posting, so the key is covered when
     * doPost calls calcHash.
     */
    private static TerminalConfiguration getSettings(CoreTerminal coreTerminal, ConfigurationRequest configurationRequest) throws Exception{
        configurationRequest.setApiKey(getAPIKey(coreTerminal));
        String response = doPost(configurationRequest, coreTerminal, "settings/get", null);
        return gson.fromJson(response, TerminalConfiguration.class);
    }

    private static TransactionResponse doTransaction(CoreTerminal coreTerminal, Sale sale, String deviceType, String deviceFirmware) throws Exception {
        // checkRequiredToken always returns null for payment/sale, because sales are not among its
        // token-guarded paths; only the ISV token is sent. This method builds its own headers so
        // it can add the device fields, and doPost then uses them as given.
        HeaderParameters headerParameters = new HeaderParameters(checkRequiredToken("payment/sale", coreTerminal), coreTerminal.getIsvToken());
        headerParameters.setDeviceName(deviceType);
        headerParameters.setDeviceFirmwareVersion(deviceFirmware);
        String response = doPost(sale, coreTerminal, "payment/sale", headerParameters);
        return gson.fromJson(response, TransactionResponse.class);
    }

    /**
     * settings/update is one of the token-guarded paths, so a terminal that requires the token for
     * updates fails here when it has none.
     */
    private static TerminalUpdateResponse updateTerminal(CoreTerminal coreTerminal, TerminalUpdate terminalUpdate) throws Exception {
        String response = doPost(terminalUpdate, coreTerminal, "settings/update", null);
        return gson.fromJson(response, TerminalUpdateResponse.class);
    }

    /**
     * This posts the authentication request and returns the key object that login puts in its URL.
     */
    private static AuthenticationRequestKey getAuthKey(CoreTerminal coreTerminal, AuthenticationRequest authenticationRequest) throws Exception {
        String response = doPost(authenticationRequest, coreTerminal, "security/authenticationRequest", null);
        return gson.fromJson(response, AuthenticationRequestKey.class);
    }

    private static TransactionResponse updateTransaction(CoreTerminal coreTerminal, TransactionUpdate transactionUpdate) throws Exception{
        String response = doPost(transactionUpdate, coreTerminal, "payment/updateTransaction", null);
        return gson.fromJson(response, TransactionResponse.class);
    }

    private static TransactionResponse doReversal(CoreTerminal coreTerminal, Reversal reversal) throws Exception {
        String response = doPost(reversal, coreTerminal, "payment/reversal", null);
        return gson.fromJson(response, TransactionResponse.class);
    }

    private static CloseBatchResponse closeTransactionBatch(CoreTerminal coreTerminal, CloseBatchRequest closeBatchRequest) throws Exception {
        String response = doPost(closeBatchRequest, coreTerminal, "common/closeBatch", null);
        return gson.fromJson(response, CloseBatchResponse.class);
    }

    /**
     * This builds the query string for GET reporting/list/{terminalId}. The parameters always come
     * in the order count, page, open/closed flags, startdate, enddate and then, optionally,
     * orderId. Filter values are appended as given.
     */
    private static TransactionList listTransactions(CoreTerminal coreTerminal, CoreTransactionFilter coreTransactionFilter, int resultsPage) throws Exception {
        TransactionList response;
        // This check happens before any request is built, so a missing id never reaches the
        // network.
        if(coreTerminal.getTerminalId() == null){
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null.", ERROR_REPORTING);
        }
        // A null resultsPerPage sends a bare "count" key. For example, 10 per page on page 2 gives
        // "?count=10&page=2", while null gives "?count&page=2".
        String requestString = "?";
        if (coreTransactionFilter.getResultsPerPage() != null) {
            requestString += "count=" + coreTransactionFilter.getResultsPerPage() + "&page=" + resultsPage;
        } else {
            requestString += "count&page=" + resultsPage;
        }
        // Each state sets two flags: ALL sets both true, OPEN sets only open, and CLOSED sets only
        // closed. A null state, or any other value, sends both as false.
        if (coreTransactionFilter.getState() == CoreTransactionState.ALL) {
            requestString += "&open=true&closed=true";
        } else if (coreTransactionFilter.getState() == CoreTransactionState.OPEN) {
            requestString += "&open=true&closed=false";
        } else if (coreTransactionFilter.getState() == CoreTransactionState.CLOSED) {
            requestString += "&open=false&closed=true";
        } else {
            requestString += "&open=false&closed=false";
        }
        // Empty or null dates still send the bare key, such as "&startdate", while an empty
        // orderId leaves that key out entirely. So OPEN with 10 per page, page 2 and no dates
        // gives "?count=10&page=2&open=true&closed=false&startdate&enddate".
        if (coreTransactionFilter.getStartDate() != null && !coreTransactionFilter.getStartDate().equals("")) {
            requestString += "&startdate=" + coreTransactionFilter.getStartDate();
        } else {
            requestString += "&startdate";
        }
        if (coreTransactionFilter.getEndDate() != null && !coreTransactionFilter.getEndDate().equals("")) {
            requestString += "&enddate=" + coreTransactionFilter.getEndDate();
        } else {
            requestString += "&enddate";
        }
        if (coreTransactionFilter.getOrderId() != null && !coreTransactionFilter.getOrderId().equals("")) {
            requestString += "&orderId=" + coreTransactionFilter.getOrderId();
        }

        // Terminals that do not need a token for reporting sign the query instead. A request
        // object is filled with the same filter values and the secret, hashed, and its digest,
        // algorithm and dateTime are appended. Token terminals get the token header from doGet.
        if(!coreTerminal.isRequiresTokenForReporting()){
            TransactionListRequest transactionListRequest = new TransactionListRequest();
            transactionListRequest.setStartDate(coreTransactionFilter.getStartDate());
            transactionListRequest.setEndDate(coreTransactionFilter.getEndDate());
            transactionListRequest.setClosedBatch(coreTransactionFilter.getState() == CoreTransactionState.CLOSED || coreTransactionFilter.getState() == CoreTransactionState.ALL);
            transactionListRequest.setOpenBatch(coreTransactionFilter.getState() == CoreTransactionState.OPEN || coreTransactionFilter.getState() == CoreTransactionState.ALL);
            transactionListRequest.setCount(coreTransactionFilter.getResultsPerPage());
            transactionListRequest.setPage(resultsPage);
            transactionListRequest.setSecret(coreTerminal.getSecret());
            transactionListRequest.setOrderId(coreTransactionFilter.getOrderId());
            // calcHash must run before the hash and dateTime fields are read, or those fields
            // would not be filled for the three parameters below.
            transactionListRequest.calcHash();
            requestString += "&digest=" + transactionListRequest.hash.getDigest();
            requestString += "&messageDigestAlgorithm=" + transactionListRequest.hash.getMessageDigestAlgorithm();
            requestString += "&dateTime=" + transactionListRequest.dateTime;
        }

        // doGet adds the token header when this terminal requires one for reporting, because the
        // path starts with reporting/list/.
        String json = doGet(coreTerminal, "reporting/list/" + coreTerminal.getTerminalId() + requestString);
        response = gson.fromJson(json, TransactionList.class);
        return response;
    }

    private static TransactionResponse doRefund(CoreTerminal coreTerminal, Refund refund) throws Exception {
        String response = doPost(refund, coreTerminal, "payment/refund", null);
        return gson.fromJson(response, TransactionResponse.class);
    }

    /**
     * This sends a GET to the terminal URL plus path, with the token that checkRequiredToken picks
     * for the path and the ISV token. It then requires the reply to parse as a JSON object that
     * passes processJsonErrors before returning the raw text.
     */
    private static String doGet(CoreTerminal coreTerminal, String path) throws Exception {
        String urlString = coreTerminal.getTerminalUrl() + path;

        String response;

        AdminLogger.getInstance().log("doGet", LogLevel.LEVEL_INFO);
        response = doHttpRequest(null, urlString, new HeaderParameters(checkRequiredToken(path, coreTerminal), coreTerminal.getIsvToken()), false, false);
        // A reply that is not valid JSON throws a Gson parse exception here, which
        // processException maps to ERROR_JSON.
        final JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
        processJsonErrors(jsonObject);

        return response;
    }

    /**
     * This is the shared POST path for every signed request. It hashes the request, serialises it,
     * sends it to the terminal URL plus path, and rejects error replies the same way doGet does.
     */
    private static String doPost(ProtectedMethod protectedMethod, CoreTerminal coreTerminal, String path, HeaderParameters headerParameters) throws Exception {
        String urlString = coreTerminal.getTerminalUrl() + path;

        AdminLogger.getInstance().log("doPost ", LogLevel.LEVEL_INFO);

        String response;
        // calcHash runs before toJson, so whatever it sets on the request is part of the body.
        protectedMethod.calcHash();
        String postData = gson.toJson(protectedMethod);
        // Callers that pass their own headers, such as doTransaction, skip the token check here.
        if(headerParameters == null) headerParameters = new HeaderParameters(checkRequiredToken(path, coreTerminal), coreTerminal.getIsvToken());
        response = doHttpRequest(postData, urlString, headerParameters, false, false);
        final JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
        processJsonErrors(jsonObject);
        return response;
    }

    /**
     * Interact with the cloud secure card service.
     * Returns a CoreSecureCardResponse object representing the result of the request.
     * @param coreSecureCard Represents the secure card request to be sent.
     * @param coreTerminal the terminal to be used in the request.
     * @param operation the operation to be executed.
     * @return a CoreSecureCardResponse
     */
    public static CoreSecureCardResponse requestSecureCard(final CoreSecureCard coreSecureCard, final CoreTerminal coreTerminal, String operation) throws CoreException {

        // The operation string picks the endpoint. "get" is sent as a signed GET query, and any
        // other value is posted to securecard/{operation}.
        validateTerminal(coreTerminal);

        try {
            final SecureCard secureCard = ParserUtil.parse(coreSecureCard, coreTerminal);

            String secureCardUrl = coreTerminal.getTerminalUrl() + "securecard/";
            String response;
            // The comparison is exact and case-sensitive, so "GET" is posted to securecard/GET
            // instead.
            if("get".equals(operation)){
                response = getSecureCard(secureCard, coreTerminal, secureCardUrl);
            } else {
                response = doPost(secureCard, coreTerminal, "securecard/" + operation, null);
            }
            // The GET branch returns the raw reply without processJsonErrors, so its error bodies
            // reach SecureCardResponse parsing directly. The POST branch has already thrown on
            // them.
            final SecureCardResponse securePayResponse = gson.fromJson(response, SecureCardResponse.class);
            return ParserUtil.parse(securePayResponse);
        } catch (Exception e) {
            processException(e, ERROR_SECURE_CARD);
        }
        return null;
    }

    /**
     * This builds a GET URL from the base plus the trimmed merchant reference, then terminalId,
     * digest, messageDigestAlgorithm and dateTime. For example, reference " R1 " and terminal T1
     * give ".../securecard/R1?terminalId=T1&digest=...".
     */
    private static String getSecureCard(SecureCard secureCard, CoreTerminal coreTerminal, String urlString) throws Exception{
        StringBuilder url = new StringBuilder(urlString);
        // When there is no merchant reference, the query starts directly after "securecard/".
        if(secureCard.getMerchantReference() != null && !secureCard.getMerchantReference().isEmpty()) url.append(secureCard.getMerchantReference().trim());
        url.append("?");
        // When the terminal id is empty, the query starts as "?&digest=", because the next
        // parameter always begins with "&".
        if(coreTerminal.getTerminalId() != null && !coreTerminal.getTerminalId().isEmpty()){
            url.append("terminalId=");
            url.append(coreTerminal.getTerminalId());
        }

        // calcHash runs before getDateTime is read, so any dateTime it sets goes into the URL. An
        // empty digest leaves the parameter out.
        String digest = secureCard.calcHash();
        if(digest != null && !digest.isEmpty()){
            url.append("&digest=");
            url.append(digest);
        }
        // The algorithm name is always appended, even when there is no digest.
        url.append("&messageDigestAlgorithm=");
        url.append("SHA_256");

        if(secureCard.getDateTime() != null && !secureCard.getDateTime().isEmpty()){
            url.append("&dateTime=");
            url.append(secureCard.getDateTime());
        }
        // No token is passed; only the ISV token goes with this request.
        HeaderParameters headerParameters = new HeaderParameters(null, coreTerminal.getIsvToken());
        return doHttpRequest(null, url.toString(), headerParameters, true, false);
    }

    /**
     * An error is any object with a "message" member, whatever its code, or one with a "code"
     * outside A, D, R, C, U and 00. For example, {"code":"A"} passes, {"code":"05"} throws, and
     * {"code":"A","message":"x"} throws because message is checked first.
     */
    private static JsonObject processJsonErrors(JsonObject jsonObject) throws Exception {
        if(jsonObject.has("message")){
            throw new AdminException(jsonObject);
        }else if(jsonObject.has("code")) {
            String code = jsonObject.get("code").getAsString();
            // The codes are compared case-sensitively, so "a" or "0" counts as an error.
            if ((!code.equals("A") && !code.equals("D") && !code.equals("R") && !code.equals("C") && !code.equals("U") && !code.equals("00"))){
                throw new AdminException(jsonObject);
            }
        }
        return jsonObject;
    }

    /**
     * A token is required only for three kinds of path: refunds when getRequiresTokenForRefunds is
     * set, reporting lists when isRequiresTokenForReporting is set, and settings updates when
     * getRequiresTokenForTerminalUpdate is set. Every other path gets null.
     */
    private static String checkRequiredToken(String path, CoreTerminal coreTerminal) throws AdminException {
        String currentToken = coreTerminal.getToken();

        // The tests use startsWith, so paths with query strings such as
        // "reporting/list/T1?count..." still match.
        if((path.startsWith("payment/refund") && coreTerminal.getRequiresTokenForRefunds()) ||
                (path.startsWith("reporting/list/") && coreTerminal.isRequiresTokenForReporting()) ||
                (path.startsWith("settings/update") && coreTerminal.getRequiresTokenForTerminalUpdate())){
            if(currentToken != null && !currentToken.isEmpty()){
                return currentToken;
            }else{
                // The error is built as a server-style message. processException then handles it
                // like a real reply, and returnErrorByMessage maps this exact text to
                // ERROR_AUTHENTICATION_TOKEN.
                throw new AdminException(gson.fromJson("{\"message\":\"Authentication token is invalid\"}", JsonObject.class));
            }
        }

        return null;
    }

    /**
     * This always throws a CoreException. It maps the exception to a CoreError and a message in a
     * map, logs it, and throws with the caller's error type.
     */
    private static void processException(Exception e, String errorType) throws CoreException {
        HashMap<String, Object> hashMap = new HashMap<>();
        try{
            // Server errors are mapped from their JSON. The settings error type switches
            // parseServerError to its own coarser mapping.
            if(e instanceof AdminException){
                AdminException adminException = (AdminException) e;
                hashMap = parseServerError(adminException.getJson(), errorType.equalsIgnoreCase(ERROR_SETTINGS));
            }else if(e instanceof IOException){
                // SocketTimeoutException and SSLHandshakeException are both IOException
                // subclasses, so they must be tested inside this branch before the general network
                // case.
                if(e instanceof SocketTimeoutException) {
                    hashMap.put("error", CoreError.ERROR_TIMEOUT);
                    hashMap.put("message", "Timeout has occurred while waiting for the response");
                }else if(e instanceof SSLHandshakeException) {
                    hashMap.put("error", CoreError.ERROR_NETWORK);
                    hashMap.put("message", "SSLHandshakeException please make sure you are using TLS1.2 and the appropriate certificates are installed.");
                }else{
                    hashMap.put("error", CoreError.ERROR_NETWORK);
                    hashMap.put("message", "Problem communicating with the server.");
                }
            }else if(e instanceof JsonIOException || e instanceof JsonParseException){
                hashMap.put("error", CoreError.ERROR_JSON);
                hashMap.put("message", "Network couldn't be reach");
            }else if(e instanceof ValidationException){
                hashMap.put("error", CoreError.VALIDATION_ERROR);
                hashMap.put("message", "Validation error has occurred");
            }else{
                hashMap.put("error", CoreError.ERROR_UNKNOWN);
                hashMap.put("message", "Unknown error has occurred");
            }
            // The log line shows only the mapped error and message, not the original exception.
            AdminLogger.getInstance().log("Error to send is: "+hashMap.get("error")+" message: "+hashMap.get("message"), LogLevel.LEVEL_ERROR);

            // The cast is valid because every branch puts a CoreError under "error".
            throw new CoreException((CoreError) hashMap.get("error"), (String) hashMap.get("message"), errorType);
        }catch (CoreException coreException){
            throw  coreException;
        }catch (Exception ex){
            throw new CoreException(CoreError.ERROR_UNKNOWN, "Unknown error has occurred", errorType);
        }
    }

    /**
     * This turns a server error body into an "error"/"message" map. For settings calls, the
     * message is always "Incorrect settings" and only the error kind varies.
     */
    private static HashMap<String, Object> parseServerError(JsonObject jsonObject, boolean isSettings){
        HashMap<String, Object> serverError = new HashMap<>();
        // In settings mode, codes ERROR and INVARGUMENT mean the terminal is wrong, and any other
        // code means the secret is wrong. A "server" member with no code means a connection error,
        // and anything else is generic incorrect settings.
        if(isSettings){
            if(jsonObject.has("code")){
                if(jsonObject.get("code").getAsString().equals("ERROR") || jsonObject.get("code").getAsString().equals("INVARGUMENT")){
                    serverError.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                }else{
                    serverError.put("error", CoreError.INCORRECT_SETTINGS_SECRET);
                }
            }else if(jsonObject.has("server")){
                serverError.put("error", CoreError.ERROR_CONNECTION);
            }else{
                serverError.put("error", CoreError.INCORRECT_SETTINGS);
            }
            serverError.put("message", "Incorrect settings");
        }else{
            // With no code, or an empty one, the mapping falls back to the message text.
            if(!jsonObject.has("code")) return returnErrorByMessage(jsonObject);
            String code = jsonObject.get("code").getAsString();
            if(code == null || code.equals("")) return returnErrorByMessage(jsonObject);

            // Codes are matched with contains in this order, and the first match wins. For
            // example, a code containing both G0002 and P0001 maps to ERROR_DIGEST_MISMATCH.
            if(code.contains("G0001")){
                serverError.put("error", CoreError.ERROR_GENERAL_COUNTRY_UNKNOWN);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Country unknown");
            }else if(code.contains("G0002")){
                serverError.put("error", CoreError.ERROR_DIGEST_MISMATCH);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Request was unsuccessful");
            }else if(code.contains("G0003")){
                serverError.put("error", CoreError.ERROR_INVALID_API_KEY);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid API key");
            }else if(code.contains("G0004")){
                serverError.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid authentication token");
            }else if(code.contains("G0005")){
                serverError.put("error", CoreError.ERROR_INVALID_USER_ACCESS);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid user access");
            }else if(code.contains("P0001")){
                serverError.put("error", CoreError.ERROR_METHOD_NOT_SUPPORTED);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Method not supported");
            }else if(code.contains("P0002")){
                serverError.put("error", CoreError.ERROR_VALIDATION_LIMIT_HIT);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Validation limit hit");
            }else if(code.contains("PST01")){
                serverError.put("error", CoreError.ERROR_SWIPE_WITHOUT_FALLBACK_NOT_ALLOWED);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Swipe without fallback is not allowed");
            }else if(code.contains("PST02")){
                serverError.put("error", CoreError.ERROR_INVALID_TRACK_DATA);
                // The decryption errors here and in the EII02, EDF01, EDA01 and PSE01 branches use
                // fixed text instead of the server's message. The other branches prefer the
                // server's message when there is one.
                serverError.put("message", "Invalid track data. Decryption on the server has failed");
            }else if(code.contains("PSE01")){
                serverError.put("error", CoreError.ERROR_INVALID_EMV_TAGS);
                serverError.put("message", "Invalid EMV tags. Decryption on the server has failed");
            }else if(code.contains("PSA03")){
                serverError.put("error", CoreError.ERROR_INVALID_APPLE_PAYLOAD);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid apple pay payload");
            }else if(code.contains("PSA04")){
                serverError.put("error", CoreError.ERROR_INVALID_ANDROID_PAYLOAD);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid android pay payload");
            }else if(code.contains("EIA01")){
                serverError.put("error", CoreError.ERROR_INVALID_AMOUNT);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid amount");
            }else if(code.contains("EIA02")){
                serverError.put("error", CoreError.ERROR_INVALID_CURRENCY);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid currency");
            }else if(code.contains("EII01")){
                serverError.put("error", CoreError.ERROR_INVALID_INTEGRATION);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid integration");
            } else if (code.contains("INVARGUMENT")){
                serverError.put("error", CoreError.ERROR_INVALID_ARGUMENT);
                serverError.put("message", jsonObject.has("message") ? jsonObject.get("message").getAsString() : "Invalid argument. Request was unsuccessful");
            }else if(code.contains("EII02")){
                serverError.put("error", CoreError.ERROR_INVALID_KSN_RANGE);
                serverError.put("message", "Decryption on the server has failed. The KSN range does not exist.");
            }else if(code.contains("EDF01")){
                serverError.put("error", CoreError.ERROR_DEVICE_NOT_FOUND);
                serverError.put("message", "Decryption on the server has failed. Device not found in decryptx.");
            }else if(code.contains("EDA01")){
                serverError.put("error", CoreError.ERROR_DEVICE_NOT_ACTIVATED);
                serverError.put("message", "Decryption on the server has failed. Device is not activated in decryptx.");
            }else{
                // Codes not listed here are mapped by their message instead.
                return returnErrorByMessage(jsonObject);
            }
        }
        return serverError;
    }

    /**
     * This maps a server message to a CoreError by exact text. Some texts are compared
     * case-sensitively, others ignoring case, and the tax and tip cases by substring.
     */
    private static HashMap<String, Object> returnErrorByMessage(JsonObject jsonObject){
        HashMap<String, Object> serverError = new HashMap<>();
        if(jsonObject.has("message")){
            String message = jsonObject.get("message").getAsString();
            // A present but empty message is treated like a missing one.
            if(message == null || message.equals("")){
                serverError.put("error", CoreError.ERROR_UNKNOWN);
                serverError.put("message", "Unknown error has occurred");
                return serverError;
            }

            // The first three comparisons, and "Invalid account", are case-sensitive. So "invalid
            // account" is not matched and falls through to ERROR_GENERAL.
            if(message.equals("Authentication token is invalid")){
                serverError.put("error", CoreError.ERROR_AUTHENTICATION_TOKEN);
                serverError.put("message", message);
            } else if(message.equals("Currency not supported by terminal")){
                serverError.put("error", CoreError.ERROR_CURRENCY_NOT_SUPPORTED);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("order already processed")){
                serverError.put("error", CoreError.ERROR_ORDER_ALREADY_PROCESSED);
                serverError.put("message", message);
            } else if(message.equals("Invalid account")){
                serverError.put("error", CoreError.INCORRECT_SETTINGS_TERMINAL);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("emv tag processing failed")){
                serverError.put("error", CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED);
                serverError.put("message", "Invalid EMV tags. Decryption on the server has failed");
            } else if(message.equalsIgnoreCase("Can't refund transaction")){
                serverError.put("error", CoreError.CANT_REFUND_TRANSACTION);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Terminal does not allow CHP")){
                serverError.put("error", CoreError.TERMINAL_DOES_NOT_ALLOW_CHP);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Validation limit reached")){
                serverError.put("error", CoreError.VALIDATION_LIMIT_REACHED);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Unreferenced refund should be enabled")){
                serverError.put("error", CoreError.UNREFERENCED_REFUND_SHOULD_BE_ENABLED);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Invalid refund amount")){
                serverError.put("error", CoreError.INVALID_REFUND_AMOUNT);
                serverError.put("message", message);
            } else if(message.contains("Invalid 'sale.arg0.taxes[0].amount'")){
                serverError.put("error", CoreError.TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                serverError.put("message", "Tax amount must be greater than 0");
            } else if(message.contains("Invalid 'sale.arg0.tip.amount'")){
                serverError.put("error", CoreError.TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO);
                serverError.put("message", "Tip amount must be greater than 0");
            } else if(message.equalsIgnoreCase("User does not have the associated privilege")){
                serverError.put("error", CoreError.USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Invalid Merchant Reference")){
                serverError.put("error", CoreError.INVALID_MERCHANT_REFERENCE);
                serverError.put("message", message);
            } else if(message.equalsIgnoreCase("Order is already in progress, please wait.")) {
                serverError.put("error", CoreError.ERROR_ORDER_ALREADY_IN_PROGRESS);
                serverError.put("message", message);
            }else{
                // Any other non-empty message becomes ERROR_GENERAL and keeps the server's text.
                serverError.put("error", CoreError.ERROR_GENERAL);
                serverError.put("message", message);
            }
        }else{
            // A body without a message maps to ERROR_UNKNOWN.
            serverError.put("error", CoreError.ERROR_UNKNOWN);
            serverError.put("message", "Unknown error has occurred");
        }
        return serverError;
    }
}
