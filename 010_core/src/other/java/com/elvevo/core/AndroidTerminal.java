/*
 * Android front end of the terminal: construction subscribes an AndroidPluginManager to
 * device-related controller events and wraps the API listener so callbacks reach the creating
 * thread. initWithConfiguration loads the server URL from a string resource and stores the Context
 * used by plugins and validateTests, after which initDevice builds a plugin. setMode keeps the
 * base class and the manager in step, and validateTests mails a hashed self-test report.
 */
package com.elvevo.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class AndroidTerminal extends Terminal {

    private AndroidPluginManager pluginManager;
    private Context context;
    private static String COREPAY_URL = "corePayUrl";
    private static String COREPAY_DEBUG_URL = "corePayDebugUrl";

    public AndroidTerminal(CoreAPIListener coreAPIListener) {
        CoreLogger.getInstance().sePath(Environment.getExternalStorageDirectory().getAbsolutePath()+"/core/");
        pluginManager = new AndroidPluginManager();
        addDeviceListeners(pluginManager);
        // Construct this terminal on a thread with a Looper, since AndroidListener makes a Handler
        // for the current thread.
        AndroidListener coreListener = new AndroidListener(coreAPIListener);
        addAPIListener(coreListener);
    }

    @Override
    void handle(Event event) {
        super.handle(event);
    }

    public void initWithConfiguration(Context context, String terminalId, String secret) {
        String url = retrieveUrlFromResourceFile(context);
        // On a missing resource an error event has already been queued, nothing is initialised and
        // context stays unset.
        if (url!=null) {
            Log.d("COREPAY URL ",url);
            pluginManager.setContext(context);
            this.context = context;
            super.init(terminalId, secret, url);
        }
    }

    public String retrieveUrlFromResourceFile(Context context) {
        String urlType = COREPAY_URL;
        // The mode at call time picks the resource, so setMode(DEMO) must come before
        // initWithConfiguration to load the debug URL.
        if(mode.equals(CoreMode.DEMO)) {
            urlType = COREPAY_DEBUG_URL;
        }
        int nameResourceID = context.getResources().getIdentifier(urlType, "string", context.getApplicationInfo().packageName);
        // getIdentifier returns 0 when the app defines no string resource with that name.
        if (nameResourceID == 0) {
            CoreLogger.getInstance().log("URL Host doesn't exists");
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM, "error", CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND);
            return null;
        }
        return context.getString(nameResourceID);
    }


    @Override
    public CoreSaleResponse processSale(CoreSale request) {
        // Records the connected device type, NODEVICE if none, before the base sale; this override
        // always returns null.
        this.setDevice(pluginManager.getConnectedDeviceType());
        super.processSale(request);
        return null;
    }

    public DeviceEnum getDevice() {
        return pluginManager.getConnectedDeviceType();
    }

    public void printReceipt(String receipt, Context context, Bitmap bitmap) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("context", context);
        data.put("receipt", receipt);
        data.put("bitmap", bitmap);

        // PRINT_RECEIPT is one of the manager's subscribed events, so the connected plugin and
        // powaDevice receive this map.
        CoreUtil.getInstance().sendToQueue(EventTypeEnum.PRINT_RECEIPT, data);
    }

    public List<String> listSupportedDevices() {
        return pluginManager.getPaymentDevices();
    }

    public List<String> getDeviceInfo() {
        CoreLogger.getInstance().log("getDeviceInfo1");
        return pluginManager.getDeviceInfo();
    }

    /**
     * Subscribes the manager to nine event types; a new device event must be added here for the
     * manager to receive it.
     */
    private void addDeviceListeners(EventListener deviceListener) {
        controller.addListener(EventTypeEnum.REQUEST_CARD, deviceListener);
        controller.addListener(EventTypeEnum.SIGNATURE_COMPLETED, deviceListener);
        controller.addListener(EventTypeEnum.SALE_RETRIEVED, deviceListener);
        controller.addListener(EventTypeEnum.ERROR_PERM, deviceListener);
        controller.addListener(EventTypeEnum.PRINT_RECEIPT, deviceListener);
        controller.addListener(EventTypeEnum.DEVICE_CONNECTED, deviceListener);
        controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, deviceListener);
        controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, deviceListener);
        controller.addListener(EventTypeEnum.SELECT_APPLICATION_COMPLETED, deviceListener);
    }

    /**
     * Stops only the current plugin; powaDevice and connection state are left as they are.
     */
    public void releaseResources() {
        pluginManager.stopDevice();
    }

    public void initDeviceWithBluetoothDeviceName(DeviceEnum device, String bluetoothAddress) {
        // The base device is set even when no plugin gets initialised.
        super.setDevice(device);

        // NODEVICE with settings present does nothing more; missing settings queue
        // SETTINGS_MISSING for any device.
        if(settings != null && (!device.equals(DeviceEnum.NODEVICE))) {
            this.pluginManager.initialize(getTerminalConfiguration(), device, bluetoothAddress);
        }
        else if (settings == null) {
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM, "error", CoreError.SETTINGS_MISSING);
        }
    }

    public void initDevice(DeviceEnum device) {
        initDeviceWithBluetoothDeviceName(device, null);
    }

    @Override
    public void setMode(CoreMode mode) {
        super.setMode(mode);
        // The manager checks its own copy for test plugins and self-test routing, so both must
        // change together.
        pluginManager.setMode(mode);
    }

    public void submitApplication(int application) {
        // The manager forwards this to the connected plugin, with the chosen index under
        // "application".
        CoreUtil.getInstance().sendToQueue(EventTypeEnum.SELECT_APPLICATION_COMPLETED, "application", application);
    }

    @Deprecated
    public void setDebug(boolean value) {
        // false selects LIVE, which also leaves SELFTEST.
        if(value) {
            setMode(CoreMode.DEMO);
        }
        else {
            setMode(CoreMode.LIVE);
        }
    }

    public JSONObject getSupportedTests(DeviceEnum device) {
        // Checks the terminal's mode, which matches the manager's only when set through setMode
        // here.
        if(getMode().equals(CoreMode.SELFTEST))
            return this.pluginManager.getSupportedTests(device);

        else {
            CoreUtil.getInstance().sendToQueue(EventTypeEnum.ERROR_PERM,
                    "error", CoreError.SELFTEST_MODE_NOT_SET);
        }
        return null;
    }

    public void validateTests() {

        // null when SELFTEST was never set, and then no report is sent.
        ArrayList<String> tests = this.pluginManager.validateTests();

        if(tests != null) {
            String hash = calcHash();

            // Report is terminal ID, one test per line, then the hash, split by blank lines.
            String message = "Terminal ID: " + getTerminalId() + "\n\n";
            message += "Tests: " + "\n\n";
            for(String test: tests) {
                message += test + "\n";
            }
            message += "\nHash: " + "\n\n" + hash + "\n";

            String[] TO = {""};
            String[] CC = {""};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");


            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_CC, CC);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Self Tests Validation");
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

            try {
                // Uses the Context stored by initWithConfiguration.
                context.startActivity(
                        Intent.createChooser(emailIntent, "Validate tests..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Calculate the hash
     * @return hex representation of the digest hash
     */
    private String calcHash()  {
        Hash hash = new Hash();
        hash.messageDigestAlgorithm = MessageDigestAlgorithm.SHA_256;

        StringBuilder hashString = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        try {
            // Second-resolution local time, so calls in different seconds give different hashes.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

            // Underscores in the algorithm value become hyphens before the lookup.
            MessageDigest md = MessageDigest.getInstance(hash.getMessageDigestAlgorithm().value().replaceAll("_", "-"));
            // Gives "::" then time, secret and terminal ID joined by colons, as insert into the
            // empty builder and the following append each add one colon.
            hashString.insert(0, ":").append(":").append(dateTime).append(":").append(getSecret()).append(":").append(getTerminalId());
            CoreLogger.getInstance().log("This hash string is: " + toString());
            md.update(hashString.toString().getBytes("UTF-8"));
            byte[] mdBytes = md.digest();

            for (byte mdByte : mdBytes) {
                // Adding 0x100 forces three hex digits and substring(1) keeps two, so byte 0x0a
                // gives "10a" then "0a", and byte -1 gives 511, "1ff", then "ff".
                sb.append(Integer.toString((mdByte & 0xff) + 0x100, 16).substring(1));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // After an exception the stack trace is printed and the still empty builder is returned.
        return sb.toString();

    }


}
