/*
 * Android terminal front end that routes payment, secure-card and self-test requests either to the
 * base terminal logic or to a connected card device. setUp wires up an AndroidPluginManager, a
 * SelfTestListener subscribed to controller events and an AndroidListener that passes callbacks on
 * to client listeners. setUp runs only from the listener constructor or from
 * initSingletonListener, so an instance from getInstance needs initSingletonListener before other
 * calls. initWithConfiguration reads the gateway URL and regional debit BIN ranges from app
 * resources, choosing the URL by the current mode. The action field carries a pending secure-card
 * operation from the request to onCompleteReadSecureCard.
 */
package com.elvevo.core.admin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.Required;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class AndroidTerminal extends TerminalBase {


    private static String LOG_NAME = "AndroidTerminal: ";

    private AndroidPluginManager pluginManager;
    private CoreSelfTest selfTest;
    private Context context;

    private SelfTestListener selfTestListener;

    private AndroidListener androidListener;

    private static AndroidTerminal singleton = null;


    /**
     * Creates the shared instance on first call with the no-argument constructor, which skips
     * setUp, so pluginManager and androidListener stay null until initSingletonListener runs.
     */
    public static AndroidTerminal getInstance() {
        if(singleton == null) {
            singleton = new AndroidTerminal();
        }
        return singleton;

    }

    public AndroidTerminal(CoreAPIListener listener) {
        super(listener);
        setUp(listener);
    }

    private AndroidTerminal() {
    }

    public void initSingletonListener(CoreAPIListener coreAPIListener) {
        super.initListener(coreAPIListener);
        setUp(coreAPIListener);
    }

    /**
     * Turns off debug file logging and points the logger at a core folder on external storage.
     * selfTest may still be null here, so the SelfTestListener gets the real instance later
     * through setSelfTest in setMode.
     */
    private void setUp(CoreAPIListener listener) {
        AdminLogger.getInstance().setPrintToFileDebug(false);
        AdminLogger.getInstance().sePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/core/");
        pluginManager = new AndroidPluginManager(this);

        selfTestListener = new SelfTestListener(this, selfTest, pluginManager);
        addSelfTestlistener(selfTestListener);
        androidListener = new AndroidListener(listener);
        addAPIListener(androidListener);
    }

    @Override
    public void addListener(CoreAPIListener listener) {
        // Registers with both the base class and androidListener so the client is reached on
        // either dispatch path.
        super.addListener(listener);
        androidListener.addListener(listener);
    }

    @Override
    public void removeListener(CoreAPIListener listener) {
        super.removeListener(listener);
        androidListener.removeListener(listener);
    }

    /**
     * Passes -1, the marker for no custom resource ID, so the URL is looked up by resource name
     * according to the mode.
     */
    public void initWithConfiguration(Context context, String terminalId, String secret) {
        log(LOG_NAME + " initWithConfiguration");
        initWithConfiguration(context, terminalId, secret, -1);
    }

    /**
     *
     * @param customUrlResourceID Custom key for value that contains gateway URL.
     */
    public void initWithConfiguration(Context context, String terminalId, String secret, int customUrlResourceID) {
        String url;

        // A failed lookup returns null, which the String overload then also reports as INVALID_URL
        // after the resource-not-found error.
        if (customUrlResourceID != -1) {
            url = retrieveUrlFromResourceFile(context, customUrlResourceID);
        } else {
            url = retrieveUrlFromResourceFile(context);
        }

        initWithConfiguration(context, terminalId, secret, url);
    }

    /**
     *
     * @param customUrl URL to be used as the gateway URL. If null or blank an invalid URL error is sent.
     */
    public void initWithConfiguration(Context context, String terminalId, String secret, String customUrl) {
        log(LOG_NAME + " initWithConfiguration");

        // A null URL skips both setContext and the base initialisation. A blank URL still
        // initialises with the terminal ID and secret but does not call setUrl, and it sends
        // INVALID_URL.
        if (customUrl != null) {
            log("COREPAY URL " + customUrl);
            setContext(context);
            if (!"".equals(customUrl.trim())) {
                setUrl(customUrl);
            } else {
                sendCallback(EventTypeEnum.INVALID_URL, "error", CoreError.ERROR_INVALID_URL);
            }
            super.initWithConfiguration(terminalId, secret);

        } else {
            sendCallback(EventTypeEnum.INVALID_URL, "error", CoreError.ERROR_INVALID_URL);
        }

        // getIdentifier returns 0 when the app defines no array named regionalDebitBinRanges, and
        // in that case CoreUtil.customBinRanges keeps its previous value.
        int customBinRangesArrayID = context.getResources().getIdentifier("regionalDebitBinRanges", "array", context.getApplicationInfo().packageName);

        if (customBinRangesArrayID != 0) {
            CoreUtil.customBinRanges = context.getResources().getStringArray(customBinRangesArrayID);
        }

    }

    /**
     * Rejects a null device and records any other device. When settings are loaded and the device
     * is not NODEVICE, it posts a DEVICE_INIT event with the device, connection type and Bluetooth
     * address. NODEVICE with settings present posts nothing and sends no error; missing settings
     * give SETTINGS_MISSING.
     */
    public void initDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothAddress) {
        if(device == null) {
            sendPermissionError(CoreError.DEVICE_CANNOT_BE_NULL);
            return;
        }
        log(LOG_NAME + " initDevice " + device.toString());
        super.setDevice(device);
        if(this.settings != null && !device.equals(DeviceEnum.NODEVICE)) {
            HashMap<String, Object> dataToSend = new HashMap<String, Object>();
            dataToSend.put("device", device);
            dataToSend.put("connectionType", connectionType);
            dataToSend.put("bluetoothAddress", bluetoothAddress);
            sendCallback(EventTypeEnum.DEVICE_INIT, dataToSend);
        }
        else {
            if(this.settings == null) {
                sendPermissionError(CoreError.SETTINGS_MISSING);
            }
        }
    }

    @Override
    public void startInitDevice(DeviceEnum device, DeviceConnectionType connectionType, String bluetoothAddress) {
        // Unlike initDevice, this calls the plugin manager directly instead of posting an event;
        // the same settings and NODEVICE rules apply.
        super.setDevice(device);
        if(this.settings != null && !device.equals(DeviceEnum.NODEVICE)) {
            pluginManager.initialize(device, bluetoothAddress, connectionType);
        }
        else {
            if(this.settings == null) {
                sendPermissionError(CoreError.SETTINGS_MISSING);
            }
        }
    }

    @Override
    public void processSale(CoreSale request) {

        log(LOG_NAME + " processSale ");
        // After validation there are three routes. With no device and not in self-test, only
        // track, EMV, keyed or wallet sales go to the base class and others get
        // DEVICE_NOT_CONNECTED. Self-test mode hands the sale to CoreSelfTest. Otherwise a
        // REQUEST_CARD event is posted, but only if a plugin callback is set.
        if(validateFields(request)) {


            log("Connected device is " + connectedDevice);

            if(connectedDevice.equals(DeviceEnum.NODEVICE) && !mode.equals(CoreMode.SELFTEST)) {
                if(request instanceof CoreSaleTrack || request instanceof CoreSaleEmv
                        || request instanceof CoreSaleKeyed || request instanceof CoreAndroidWallet) {
                    super.processSale(request);
                }
                else {
                    log("processSale: device is not connected");
                    sendPermissionError(CoreError.DEVICE_NOT_CONNECTED);
                }
            }
            else if(mode.equals(CoreMode.SELFTEST)) {
                selfTest.onRequestCard(request, device);
            }
            else {
                if(pluginCallBack != null) {
                    HashMap<String, Object> dataToSend = new HashMap<String, Object>();
                    dataToSend.put("coreSale", request);
                    sendCallback(EventTypeEnum.REQUEST_CARD, dataToSend);
                }
            }
        }
    }

    boolean validateFields(CoreSale sale) {
        // do field validation
        for (Field f : sale.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object v = f.get(sale);
                // Because of the else-if, an orderId marked @Required is only checked for null,
                // never for length.
                if (f.isAnnotationPresent(Required.class)) {
                    if (v == null) {
                        HashMap<String, Object> eventData = new HashMap<String, Object>();
                        eventData.put("error", CoreError.VALIDATION_ERROR);
                        eventData.put("message", "Missing field: " + f.getName());

                        controller.sendToQueue(EventTypeEnum.ERROR_PERM, eventData);
                        return false;
                    }
                }
                else if (f.getName().equals("orderId") && v != null) {
                    if (String.valueOf(v).length() < 3 || String.valueOf(v).length() > 24) {
                        HashMap<String, Object> eventData = new HashMap<String, Object>();
                        eventData.put("error", CoreError.ORDER_ID_WRONG_LENGTH);
                        controller.sendToQueue(EventTypeEnum.ERROR_PERM, eventData);
                        return false;
                    }
                }
            }
            catch (IllegalAccessException e) {
                // ignore
            }
        }
        return true;
    }


    @Override
    public void submitSignature(CoreSignature coreSignature) {
        // Only a ready signature is passed on: to CoreSelfTest in self-test mode, otherwise to the
        // plugin callback if one is set. A signature that is not ready gives ERROR_SIGNATURE_NULL.
        if(coreSignature.isReady()) {
            if(mode.equals(CoreMode.SELFTEST)) {
                selfTest.onSignatureCompleted();
            }
            else {
                if(pluginCallBack != null) {
                    pluginCallBack.onSignatureCompleted(coreSignature);
                }
            }
        }
        else {
            sendPermissionError(CoreError.ERROR_SIGNATURE_NULL);
        }
    }

    /**
     * Builds a plain-text report of the terminal ID, one test result per line and a SHA-256 hash,
     * then opens an email chooser to a fixed recipient. If no app can send it, a short toast says
     * so. Nothing happens when selfTest or its result is null. It uses the context stored by
     * initWithConfiguration.
     */
    public void validateTests() {

        log(LOG_NAME + " validateTests ");
        ArrayList<String> tests;
        if(selfTest != null) {
            tests = selfTest.validateTests();
        }
        else {
            tests = null;
        }
        if(tests != null) {
            String hash = calcHash();
            String message = "Terminal ID: " + getTerminalId() + "\n\n";

            message += "Tests: \n\n";
            for (String s : tests) {
                message += s + "\n";

            }

            message += "\nHash: \n\n";
            message += hash + "\n";

            String[] TO = {"support@vendor.example"};
            String[] CC = {""};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_CC, CC);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Self Tests Validation");
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

            try {
                context.startActivity(Intent.createChooser(emailIntent, "Validate tests..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(context,
                        "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Puts context, receipt text and bitmap into a PRINT_RECEIPT event, a type the
     * SelfTestListener is also subscribed to.
     */
    public void printReceipt(String receipt, Context context, Bitmap bitmap) {
        log(LOG_NAME + " printReceipt ");
        HashMap<String, Object> data = new HashMap<>();
        data.put("context", context);
        data.put("receipt", receipt);
        data.put("bitmap", bitmap);

        sendCallback(EventTypeEnum.PRINT_RECEIPT, data);
    }

    public LinkedHashMap<String, String> listSupportedDevices() {
        return pluginManager.getPaymentDevices();
    }
    @Override
    public void setMode(CoreMode mode) {
        log(LOG_NAME + " setMode ");
        super.setMode(mode);
        if(mode.equals(CoreMode.SELFTEST)) {
            log("Self test mode");
            if(selfTest == null) {
                selfTest = new CoreSelfTest(this);
                selfTestListener.setSelfTest(selfTest);
            }
        }
        pluginManager.setMode(mode);
    }

    public JsonObject getSupportedTests(DeviceEnum device) {
        log(LOG_NAME + " getSupportedTests ");
        // Returns null unless the mode is SELFTEST and CoreSelfTest exists. The missing-instance
        // case reports through the plugin manager; the wrong-mode case sends a permission error.
        if(getMode().equals(CoreMode.SELFTEST)) {
            if(selfTest != null) {
                return selfTest.getSupportedTests(device);
            }
            else {
                pluginManager.sendDeviceNotSupportedMessage("Device not initialised for self-testing.");
                return null;
            }
        }
        else {
            sendPermissionError(CoreError.SELFTEST_MODE_NOT_SET);
            return null;
        }
    }


    /**
     * Obtains resource file with the name provided. If the name of resource not specified searches for specific names
     * to retrieve custom API URL, according to the mode.
     */
    private String retrieveUrlFromResourceFile(Context context, int customUrlResourceID) {
        int nameResourceID = 0;
        try {
            if (customUrlResourceID != -1) {
                nameResourceID = customUrlResourceID;
            } else {
                nameResourceID = getResourceIfExists(context);
            }
        } catch (Exception error) {
            log("URL Host doesn't exists");
            sendPermissionError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND);
        }
        if (nameResourceID == 0) {
            log("URL Host doesn't exists");
            sendPermissionError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND);
            return null;
        } else {
            return context.getString(nameResourceID);
        }

    }

    private String retrieveUrlFromResourceFile(Context context) {
        return retrieveUrlFromResourceFile(context, -1);
    }

    /**
     * TEST mode prefers gatewayDebugUrl and falls back to gatewayTestUrl. DEV uses only
     * gatewayDevUrl. Every other mode prefers gatewayUrl, then gatewayLiveUrl. Returns 0 when no
     * name matches.
     */
    private int getResourceIfExists(Context context) {
        int resourceId;
        if (getMode().equals(CoreMode.TEST)) {
            resourceId = context.getResources().getIdentifier("gatewayDebugUrl", "string", context.getApplicationInfo().packageName);
            if (resourceId == 0) {
                resourceId = context.getResources().getIdentifier("gatewayTestUrl", "string", context.getApplicationInfo().packageName);
            }

        } else if (getMode().equals(CoreMode.DEV)) {
            resourceId = context.getResources().getIdentifier("gatewayDevUrl", "string", context.getApplicationInfo().packageName);
        } else {
            resourceId = context.getResources().getIdentifier("gatewayUrl", "string", context.getApplicationInfo().packageName);
            if (resourceId == 0) {
                resourceId = context.getResources().getIdentifier("gatewayLiveUrl", "string", context.getApplicationInfo().packageName);
            }
        }

        return resourceId;
    }

    /**
     * Hashes ":<timestamp>:<secret>:<terminalId>" as UTF-8 with SHA-256 and returns lowercase hex.
     * The leading colon comes from inserting at index 0 of the empty builder. If any exception
     * occurs before digesting, an empty string is returned.
     */
    private String calcHash()  {

        StringBuilder hashString = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        try {
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            hashString.insert(0, ":").append(":").append(dateTime).append(":").append(getSecret()).append(":").append(this.getTerminalId());
            log("This hash string is: " + this.toString());
            md.update(hashString.toString().getBytes("UTF-8"));
            byte[] mdBytes = md.digest();
            for (byte b : mdBytes) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps two, with a leading
                // zero where needed: byte 0x0a gives 0x10a, "10a", "0a"; byte -1 gives 0xff +
                // 0x100 = 0x1ff, "1ff", "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Subscribes the self-test listener to seven controller event types: settings, permission
     * errors, sales, connect, disconnect, cancellation and receipt printing.
     */
    private void addSelfTestlistener(SelfTestListener selfTestListener) {
        controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED, selfTestListener);
        controller.addListener(EventTypeEnum.ERROR_PERM, selfTestListener);
        controller.addListener(EventTypeEnum.SALE_RETRIEVED, selfTestListener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTED, selfTestListener);
        controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, selfTestListener);
        controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, selfTestListener);
        controller.addListener(EventTypeEnum.PRINT_RECEIPT, selfTestListener);
    }

    Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }



    @Override
    public void registerSecureCard(CoreSecureCard coreSecureCard) {
        // Records the register action first so onCompleteReadSecureCard knows which base call to
        // finish with. With a device connected and not in self-test, the device reads the card
        // through the plugin callback and the base call comes later. With no device the base class
        // handles it at once. In self-test with a device connected, neither path runs.
        this.action = "register";
        log("Connected device is " + connectedDevice);
        HashMap<String, Object>data = new HashMap<>();
        data.put("coreSecureCard", coreSecureCard);
        if(!connectedDevice.equals(DeviceEnum.NODEVICE)) {
            if(pluginCallBack != null && !mode.equals(CoreMode.SELFTEST)) {
                pluginCallBack.onRequestSecureCard(coreSecureCard);
            }
        }
        else {
            super.registerSecureCard(coreSecureCard);
        }
    }

    @Override
    public void editSecureCard(CoreSecureCard coreSecureCard) {
        // Same routing as registerSecureCard, but marks the pending action as update.
        this.action = "update";
        log("Connected device is " + connectedDevice);
        HashMap<String, Object>data = new HashMap<>();
        data.put("coreSecureCard", coreSecureCard);
        if(!connectedDevice.equals(DeviceEnum.NODEVICE)) {
            if(pluginCallBack != null && !mode.equals(CoreMode.SELFTEST)) {
                pluginCallBack.onRequestSecureCard(coreSecureCard);
            }
        }
        else {
            super.editSecureCard(coreSecureCard);
        }
    }

    @Override
    public void retrieveSecureCard(String merchantReference) {
        // onCompleteReadSecureCard has no case for get, so a device read that follows this
        // finishes nothing.
        this.action = "get";
        super.retrieveSecureCard(merchantReference);
    }

    @Override
    public void deleteSecureCard(CoreSecureCard secureCard) {
        super.deleteSecureCard(secureCard);
    }

    @Override
    public void onCompleteReadSecureCard(CoreSecureCard coreSecureCard) {
        // Called after a device read. It uses the action left by registerSecureCard or
        // editSecureCard to call the matching base method with the card. A null, empty or other
        // action does nothing. The action is not cleared, so a later read repeats it.
        if(action != null && !action.isEmpty()) {
            switch (action) {
                case "register":
                    super.registerSecureCard(coreSecureCard);
                    break;
                case "update":
                    super.editSecureCard(coreSecureCard);
                    break;
                default:
                    break;
            }
        }
    }
}
