/*
 * Sends one HTTP or HTTPS request per call and returns the response body as a string, and also
 * checks terminal settings. doHttpRequest applies a TLS 1.2 context to https URLs and sets headers
 * from HeaderParameters, or sets a content type chosen by forceJson when no parameters are given.
 * It writes the body for non-GET calls, then returns the success body or, after an I/O error, any
 * error body the server sent. The connect timeout is static and shared by all calls, and
 * validateTerminal throws CoreException on the first missing setting.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class RestConnectorBase {

    private static Gson gson = new Gson();

    /**
     * Connect timeout in milliseconds, shared by all requests; the read timeout is set separately
     * to a fixed 30000 ms.
     */
    protected static int connectionTimeout = 30000;
    /**
     * Each error code string equals its own name, and validateTerminal passes the same text as a
     * literal.
     */
    protected static String ERROR_SALE = "ERROR_SALE";
    protected static String ERROR_REFUND = "ERROR_REFUND";
    protected static String ERROR_REVERSAL = "ERROR_REVERSAL";
    protected static String ERROR_REPORTING = "ERROR_REPORTING";
    protected static String ERROR_SETTINGS = "ERROR_SETTINGS";
    protected static String ERROR_UPDATE = "ERROR_UPDATE";
    protected static String ERROR_SECURE_CARD = "ERROR_SECURE_CARD";

    /**
     * Accepts only values of at least 1000 ms. setConnectionTimeOut(500) returns false and keeps
     * the old timeout, while 5000 is stored, returns true and applies to every later request.
     */
    public static boolean setConnectionTimeOut(int timeout) {
        if (timeout >= 1000) {
            connectionTimeout = timeout;
            return true;
        }
        return false;
    }

    static String doHttpRequest(String jsonInput, String baseUrl, RestConnectorBase.HeaderParameters headerParameters, boolean doGet, boolean forceJson) throws Exception {
        // Logs the request body by default; call the six-argument form with logInput false to keep
        // the body out of the log.
        return doHttpRequest(jsonInput, baseUrl, headerParameters, doGet, forceJson, true);
    }

    static String doHttpRequest(String jsonInput, String baseUrl, RestConnectorBase.HeaderParameters headerParameters, boolean doGet, boolean forceJson, boolean logInput) throws Exception {
        if(logInput)AdminLogger.getInstance().log("Request to " + baseUrl + " json is: " + jsonInput, LogLevel.LEVEL_FULL);

        URL url = new URL(baseUrl);
        HttpURLConnection urlConnection;

        if (baseUrl.startsWith("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Use an explicit TLS 1.2 context for HTTPS connections
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null arguments make the context use the default key managers, trust managers and
            // random source, so only the protocol version differs from the default.
            sc.init(null, null, null);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
            AdminLogger.getInstance().log("Using HTTPS Connection",LogLevel.LEVEL_INFO );
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
            AdminLogger.getInstance().log("Using HTTP Connection",LogLevel.LEVEL_INFO );
        }

        if (headerParameters != null) {
            // The literal is turned into dotted form before being sent as the sdk-version header.
            urlConnection.setRequestProperty("sdk-version", "1_5_5_1".replace("_","."));
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Each optional header is sent only when its value is neither null nor empty, so an
            // empty token adds no authentication-token header.
            if (headerParameters.getToken() != null && headerParameters.getToken().length() != 0) {
                urlConnection.setRequestProperty("authentication-token", headerParameters.getToken());
            }
            if(headerParameters.getIsvToken()!= null && headerParameters.getIsvToken().length()!=0){
                urlConnection.setRequestProperty("isv-integration-token", headerParameters.getIsvToken());
            }
            if (headerParameters.getDeviceFirmwareVersion() != null && headerParameters.getDeviceFirmwareVersion().length() != 0) {
                urlConnection.setRequestProperty("pinpad-firmware-version", headerParameters.getDeviceFirmwareVersion());
            }
            if (headerParameters.getDeviceName() != null && headerParameters.getDeviceName().length() != 0) {
                urlConnection.setRequestProperty("pinpad-model", headerParameters.getDeviceName());
            }
        } else {
            // forceJson is read only when no header parameters are given; with parameters, the
            // JSON content headers are always set.
            if (forceJson) {
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/json");
            } else {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
        }

        // Without this call the method stays at the default GET unless a body is written. Writing
        // to the output stream with doOutput set makes HttpURLConnection send a POST.
        if (doGet) {
            urlConnection.setRequestMethod("GET");
        }

        urlConnection.setConnectTimeout(connectionTimeout);
        urlConnection.setReadTimeout(30000);

        if (jsonInput != null) urlConnection.setDoInput(true);
        if (jsonInput != null) urlConnection.setDoOutput(true);

        StringBuilder stringBuilder = new StringBuilder();

        try {
            // A GET never sends a body, even when jsonInput is given.
            if (jsonInput != null && !doGet) {
                // Send the POST out if inputJSON is set
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                BufferedWriter httpRequestBodyWriter = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                httpRequestBodyWriter.write(jsonInput);

                wr.flush();
                httpRequestBodyWriter.close();
                wr.close();
            }
            if (doGet) urlConnection.getResponseCode();
            // if responseCode >= 400 urlConnection.getInputStream() will throw an IOException
            InputStream in = urlConnection.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops line breaks, so a body spread over the lines {, "a":1 and } comes
            // back as {"a":1}.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            AdminLogger.getInstance().log("Response from " + baseUrl + " json is: " + stringBuilder.toString(), LogLevel.LEVEL_FULL);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException must be caught before IOException, its superclass. It is
            // rethrown with a fixed message so that timeouts reach the caller as timeouts.
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) {
            // Exceptions thrown with a response code of >= 400
            InputStream error = urlConnection.getErrorStream();
            // An error body sent by the server is read and returned like a normal response. A
            // caller gets, say, a 401 body as a string with no exception and must inspect it; when
            // there is no error stream, the original exception propagates.
            if (error != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(error));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                AdminLogger.getInstance().log("Error Response from " + baseUrl + " json is: " + stringBuilder.toString(), LogLevel.LEVEL_ERROR);
            } else throw e;
        } finally {
            urlConnection.disconnect();
        }
        return stringBuilder.toString();
    }

    static void validateTerminal(CoreTerminal terminal, boolean allowNullCurrency) throws CoreException {
        // Checks run in this order and the first failure throws, so a terminal with an empty
        // secret and no terminal type reports only the secret error.
        if (terminal == null) throw new CoreException(CoreError.INCORRECT_SETTINGS_TERMINAL, "Terminal can not be null.", "ERROR_SETTINGS");

        if (terminal.getSecret() == null || terminal.getSecret().isEmpty())
            throw new CoreException(CoreError.INCORRECT_SETTINGS_SECRET, "Secret can not be null or empty.", "ERROR_SETTINGS");
        if (terminal.getTerminalId() == null || terminal.getTerminalId().isEmpty())
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null or empty.", "ERROR_SETTINGS");
        // Currency is checked only when allowNullCurrency is false, and the one-argument overload
        // always passes false.
        if(!allowNullCurrency) {
            if (terminal.getCurrency() == null) {
                throw new CoreException(CoreError.ERROR_CURRENCY_NOT_SUPPORTED, "Currency can not be null.", "ERROR_SETTINGS");
            }
        }
        if (terminal.getTerminalType() == null)
            throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalType can not be null.", "ERROR_SETTINGS");
    }

    static void validateTerminal(CoreTerminal terminal) throws CoreException {
        validateTerminal(terminal, false);
    }

    /**
     * Token and ISV token come from the constructor. Device name and firmware version stay null
     * unless set, and their headers are then omitted.
     */
    static class HeaderParameters {
        String token = null;
        String isvToken = null;
        String deviceFirmwareVersion = null;
        String deviceName = null;

        HeaderParameters(String token, String isvToken) {
            this.token = token;
            this.isvToken = isvToken;
        }

        String getToken() {
            return token;
        }

        String getIsvToken() {
            return isvToken;
        }

        String getDeviceName() {
            return deviceName;
        }

        String getDeviceFirmwareVersion() {
            return deviceFirmwareVersion;
        }

        void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
            this.deviceFirmwareVersion = deviceFirmwareVersion;
        }
    }
}
