/*
 * Android entry point of the payment core. It takes app requests such as sales, refunds,
 * reversals, transaction lists and settings updates, packs each into a keyed HashMap and posts it
 * as an event to the shared AdminUtil queue, whose Controller hands it to the listeners registered
 * per event type in the constructor. Request events go to a RestConnectorListener, while results
 * and device events go to TerminalListener, SelfTestListener and an AndroidListener wrapping the
 * app's CoreAPIListener. Card-reader plugins report back through the TerminalConnector callbacks,
 * which update connectedDevice and post further events. Call setMode before initWithConfiguration,
 * because the URL choice depends on mode, and call initDevice only after setSettings has stored
 * settings.
 */
package com.elvevo.core.admin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.elvevo.core.CoreApplication;
import com.elvevo.core.CoreCaCertificate;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.contracts.PluginListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TerminalType;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class AndroidTerminal extends CoreTerminal implements TerminalConnector
{

	/**
	 * Set only by initWithConfiguration; validateTests needs it to start the email chooser and to
	 * show its toast.
	 */
	private Context context;
	/**
	 * Created in the constructor while selfTest is still null; setMode later hands it the
	 * CoreSelfTest through setSelfTest.
	 */
	private SelfTestListener selfTestListener;
	private AndroidPluginManager pluginManager; // manage the Plugins
	/**
	 * Stays null until setMode(SELFTEST) is called; the self-test branches in processSale and
	 * submitSignature dereference it without a check.
	 */
	private CoreSelfTest selfTest;
	/**
	 * The device the app asked to initialise, which is not necessarily connected; processSale
	 * checks connectedDevice, not this field.
	 */
	private DeviceEnum device = DeviceEnum.NODEVICE; // device with plugin. if no plugin selected is no device
	/**
	 * Null until setSettings runs. initDeviceWithBluetoothDeviceName refuses to start a plugin
	 * without it, and getApplications, getCertificates and getEmvTags dereference it directly.
	 */
	protected CoreSettings settings; // Settings retrieved for the terminal
	/**
	 * Plugin hooks for the active reader; when it is null, every forwarding method here silently
	 * does nothing.
	 */
	private PluginListener pluginCallBack; // Instance of the device Plugin with callbacks to send
	private static String COREPAY_URL = "corePayUrl";
	private static String COREPAY_DEBUG_URL = "corePayDebugUrl";
	/**
	 * Read by processSale, submitSignature, getSupportedTests and retrieveUrlFromResourceFile to
	 * choose between the self-test path, the plugin path and the debug or live URL.
	 */
	private CoreMode mode = CoreMode.LIVE; // Mode SELFTEST ,DEMO( Test against Pre Production ), LIVE ( Test against Live mode)
	/**
	 * Changed only by sendDeviceConnected and sendDeviceDisconnected; NODEVICE makes processSale
	 * send the sale online instead of asking a reader for a card.
	 */
	private DeviceEnum connectedDevice = DeviceEnum.NODEVICE; // connected Device type, returned by getDevice()

	/**
	 * Event router that is shared through AdminUtil, so every sendToQueue call in this class ends
	 * up dispatched by this instance.
	 */
	Controller controller;

	/**
	 * Constructor.
	 * @param listener listener that receive the responses
	 */
	public AndroidTerminal(CoreAPIListener listener)
	{
		// The base receives no initial values; the URL, terminal ID and secret are filled in later
		// by initWithConfiguration.
		super(null, null, null);

		// Must exist before the four add*Listener calls below, since each of them registers on
		// this controller.
		controller = new Controller();

		AdminUtil.getInstance().setController(controller);

		// RestConnectorListener takes the outbound request events: SALE, REFUND, LOGIN_REQUIRED,
		// LIST_TRANSACTIONS, RETRIEVE_SETTINGS, UPDATE_TRANSACTION, TERMINAL_UPDATE and
		// TRANSACTION_REVERSAL.
		addConnectorListener(new RestConnectorListener());
		addCoreAPIBaseListener(new TerminalListener(this));
		addAPIListener(new AndroidListener(listener));

		AdminLogger.getInstance().setPrintToFileDebug(false);
		// Sets the log folder to a core subfolder of external storage; file output was switched
		// off on the line above.
		AdminLogger.getInstance().sePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/core/");

		pluginManager = new AndroidPluginManager(this);

		// selfTest is still null at this point; see setMode.
		selfTestListener = new SelfTestListener(this, selfTest, pluginManager);
		addSelfTestlistener(selfTestListener);
	}

	public void initWithConfiguration(Context context, String terminalId, String secret)
	{
		// Returns null when the string resource is missing, and in that case a permission error
		// has already been sent, so nothing below runs.
		String url = retrieveUrlFromResourceFile(context);

		if (url != null)
		{
			Log.d("COREPAY URL ", url);

			pluginManager.setContext(context);
			// Context needed
			this.context = context;

			// The URL, ID and secret must be stored before retrieveSettings, because the settings
			// request carries this terminal in its payload.
			setUrl(url);
			setTerminalId(terminalId);
			setSecret(secret);
			setTerminalType(TerminalType.CHP);

			if (controller != null)
			{
				retrieveSettings();
			}
		}
	}

	/**
	 * Initialise the device without a bluetooth address.
	 *
	 * @param device device to initialise
	 */
	public void initDevice(DeviceEnum device)
	{
		initDeviceWithBluetoothDeviceName(device, null);
	}

	/**
	 * With settings present and a real device, the plugin manager starts initialising. With
	 * NODEVICE and settings present the call only records the device. Without settings a
	 * SETTINGS_MISSING error is posted, whatever the device.
	 */
	public void initDeviceWithBluetoothDeviceName(DeviceEnum device, String bluetoothAddress)
	{
		this.device = device;
		// Before to initialise the device verify if we have the settings
		if (settings != null && !device.equals(DeviceEnum.NODEVICE))
		{
			pluginManager.initialize(device, bluetoothAddress);
		}
		else if (settings == null)
		{
			sendPermissionError(CoreError.SETTINGS_MISSING);
		}
	}

	public void retrieveSettings()
	{

		// The queued event carries this terminal so the listener that fetches settings can act on
		// it.
		HashMap<String, Object> data = new HashMap<>();
		data.put("coreTerminal", this);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.RETRIEVE_SETTINGS, data);
	}

	/**
	 * Silently does nothing when validateFields rejects the request.
	 */
	public void processSale(CoreSale request)
	{
		if (AdminUtil.getInstance().validateFields(request, true))
		{

			log("Connected device is " + connectedDevice);
			// With no reader connected outside SELFTEST, the sale goes online as a SALE event.
			// Otherwise the card is requested from the self test or from the plugin.
			if (connectedDevice.equals(DeviceEnum.NODEVICE) && !mode.equals(CoreMode.SELFTEST))
			{
				// No device connected: send the sale online
				HashMap<String, Object> data = new HashMap<>();
				data.put("coreTerminal", this);
				data.put("coreSale", request);

				sendCallback(EventTypeEnum.SALE, data);
			}
			else
			{
				HashMap<String, Object> data = new HashMap<>();

				// The map is passed only to the plugin; the self-test branch uses the request and
				// device instead.
				data.put("sendSaleOnline", request);
				// Sales flags to send
				if (request.getContactlessTransaction())
				{
					data.put("contactLess", request.getContactlessTransaction());
				}

				// enableEmv is forwarded only when both the terminal settings and the request
				// define it; either being null leaves the key out.
				if (settings != null && settings.getEnableEmv() != null && request.getEnableEmv() != null)
				{
					data.put("enableEmv", request.getEnableEmv());
				}

				if (request.getmsrOnly() != null)
				{
					data.put("msrOnly", request.getmsrOnly());
				}
				// When the mode is not SELFTEST and pluginCallBack is null, the request is dropped
				// with no error.
				if (mode.equals(CoreMode.SELFTEST))
				{
					// call the card requested in the selftest
					selfTest.onRequestCard(request, device);
				}
				else if (pluginCallBack != null)
				{
					pluginCallBack.onRequestCard(request, data);
				}

			}
		}
	}

	/**
	 * Shares the REFUND event with processUnreferencedRefund; the unreferenced flag is what tells
	 * the two apart.
	 */
	public void processRefund(CoreRefund request)
	{
		HashMap<String, Object> data = new HashMap<>();

		data.put("refund", request);
		data.put("coreTerminal", this);
		data.put("unreferenced", false);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.REFUND, data);

	}

	public void processReversal(CoreReversal reversal)
	{
		sendTransactionReversal(reversal);
	}

	public void processUnreferencedRefund(CoreUnreferencedRefund request)
	{
		HashMap<String, Object> data = new HashMap<>();

		data.put("refund", request);
		data.put("coreTerminal", this);
		data.put("unreferenced", true);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.REFUND, data);
	}

	/**
	 * Sent as TERMINAL_UPDATE, which the constructor routes to the connector listener.
	 */
	public void updateSettings(CoreTerminalUpdate terminal)
	{

		HashMap<String, Object> data = new HashMap<>();
		data.put("updateTerminal", terminal);
		data.put("coreTerminal", this);
		sendCallback(EventTypeEnum.TERMINAL_UPDATE, data);
	}


	/**
	 * Requires an auth token; without one an ERROR_AUTHENTICATION_TOKEN permission error is posted
	 * instead of a request.
	 */
	public void getTransactions(int page, CoreTransactionFilter filter)
	{

		if (getToken() != null)
		{
			HashMap<String, Object> data = new HashMap<>();
			data.put("filter", filter);
			data.put("page", page);
			data.put("coreTerminal", this);
			// Send to online service to connect
			sendCallback(EventTypeEnum.LIST_TRANSACTIONS, data);
		}
		else
		{
			sendCallback(EventTypeEnum.ERROR_PERM, "error", CoreError.ERROR_AUTHENTICATION_TOKEN);
		}
	}



	/**
	 * Default query: page 1, 10 results per page, empty start and end dates and state ALL, guarded
	 * by the same token check as the paged version.
	 */
	public void getTransactions()
	{
		if (getToken() != null)
		{
			CoreTransactionFilter filter = new CoreTransactionFilter();
			filter.setResultsPerPage(10);
			filter.setStartDate("");
			filter.setEndDate("");
			filter.setState(CoreTransactionState.ALL);
			HashMap<String, Object> data = new HashMap<>();
			data.put("filter", filter);
			data.put("page", 1);
			data.put("coreTerminal", this);

			sendCallback(EventTypeEnum.LIST_TRANSACTIONS, data);
		}
		else
		{
			sendCallback(EventTypeEnum.ERROR_PERM, "error", CoreError.ERROR_AUTHENTICATION_TOKEN);
		}
	}

	public void submitSignature(CoreSignature coreSignature)
	{
		// A signature that is not ready gets an ERROR_SIGNATURE_NULL permission error; a ready one
		// goes to the self test or to the plugin.
		if (coreSignature.isReady())
		{
			if (mode.equals(CoreMode.SELFTEST))
			{
				selfTest.onSignatureCompleted();
			}
			else if(  pluginCallBack != null)
			{
				pluginCallBack.onSignatureCompleted(coreSignature);
			}
		}
		else
		{
			sendPermissionError(CoreError.ERROR_SIGNATURE_NULL);
		}
	}

	/**
	 * Posts LOGIN_REQUIRED with the schema for the connector listener; the result comes back as
	 * LOGIN_URL_RETRIEVED to the app listener.
	 */
	public void requestSecuredUrl(String schema)
	{
		HashMap<String, Object> data = new HashMap<>();
		data.put("coreTerminal", this);
		data.put("schema", schema);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.LOGIN_REQUIRED, data);
	}

	public void updateTransaction(CoreUpdate update)
	{

		HashMap<String, Object> data = new HashMap<>();
		data.put("coreUpdate", update);
		data.put("coreTerminal", this);
		// Send to online service to connect
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.UPDATE_TRANSACTION, data);
	}

	public void cancelTransaction()
	{
		// Unlike the other requests, this posts through sendToStartQueue with no payload;
		// TerminalListener and SelfTestListener are registered for CANCEL_TRANSACTION.
		AdminUtil.getInstance().sendToStartQueue(EventTypeEnum.CANCEL_TRANSACTION);
	}

	@Override
	public void sendDeviceNotSupportedError(HashMap<String, Object> map)
	{
		sendCallback(EventTypeEnum.ERROR_DEVICE, map);
	}

	@Override
	public void setPluginCallBack(PluginListener pluginCallBack)
	{
		this.pluginCallBack = pluginCallBack;
	}

	/**
	 * Copies the currency into the base terminal before storing the settings that unlock
	 * initDevice.
	 */
	@Override
	public void setSettings(CoreSettings settings)
	{
		setCurrency(settings.getCurrency());
		this.settings = settings;
	}

	/**
	 * Plugin-side path to the same SALE event that processSale posts when no reader is connected.
	 */
	@Override
	public void sendSaleOnline(CoreSale coreSale)
	{
		HashMap<String, Object> data = new HashMap<>();
		data.put("coreTerminal", this);
		data.put("coreSale", coreSale);
		sendCallback(EventTypeEnum.SALE, data);
	}

	@Override
	public void sendDeviceError(Object message)
	{
		sendCallback(EventTypeEnum.ERROR_DEVICE, "error", message);
	}

	@Override
	public void sendUserMessages(Object message)
	{
		sendCallback(EventTypeEnum.USER_MESSAGES, "message", message);
	}

	@Override
	public void sendDeviceDisconnected(DeviceEnum device)
	{
		connectedDevice = DeviceEnum.NODEVICE;
		sendCallback(EventTypeEnum.DEVICE_DISCONNECTED, "device", device);
	}

	/**
	 * The map must carry a DeviceEnum under "device", which becomes the value getDevice returns;
	 * the whole map is then forwarded unchanged.
	 */
	@Override
	public void sendDeviceConnected(HashMap<String, Object> data)
	{
		connectedDevice = (DeviceEnum) data.get("device");
		sendCallback(EventTypeEnum.DEVICE_CONNECTED, data);
	}

	@Override
	public void sendSignatureRequired(CoreSale coreSale)
	{
		sendCallback(EventTypeEnum.SIGNATURE_REQUIRED, "sendSaleOnline", coreSale);
	}


	/**
	 * Adds coreUpdate and coreTerminal to the caller's own map before queueing it. uniqueRef stays
	 * null when the key is absent, and the other two CoreUpdate arguments are empty.
	 */
	@Override
	public void sendUpdateRequest(HashMap<String, Object> data)
	{
		String uniqueRef = null;
		if(data.get("uniqueRef") != null)
		{
			uniqueRef = (String)data.get("uniqueRef");
		}
		CoreUpdate coreUpdate = new CoreUpdate(uniqueRef,"","");
		data.put("coreUpdate",coreUpdate);
		data.put("coreTerminal", this);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.UPDATE_TRANSACTION, data);
	}

	/**
	 * The app answers by calling submitApplication with the chosen index.
	 */
	@Override
	public void sendSelectApplicationRequired(ArrayList<String> applications)
	{
		sendCallback(EventTypeEnum.SELECT_APPLICATION_REQUIRED, "applications", applications);
		/*
		 * Start sending the list of applications and wait for UI implementation to select
		 * call the method submitApplication with the index selected
		 */
	}


	/**
	 * All three settings getters need setSettings to have run, since getSettings returns the field
	 * as is.
	 */
	@Override
	public ArrayList<CoreApplication> getApplications()
	{
		return getSettings().getApplications();
	}

	@Override
	public ArrayList<CoreCaCertificate> getCertificates()
	{
		return getSettings().getCaCertificates();
	}

	@Override
	public ArrayList<CoreEmvTag> getEmvTags()
	{
		return getSettings().getEmvTags();
	}

	@Override
	public void sendPermissionError(Object error)
	{
		sendCallback(EventTypeEnum.ERROR_PERM, "error", error);
	}

	@Override
	public void sendConnectionError(Object error)
	{
		sendCallback(EventTypeEnum.DEVICE_CONNECTION_ERROR, "connection", error);
	}


	@Override
	public void sendAutoConfigProgressUpdate(String progress)
	{
		sendCallback(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, "progress", progress);
	}

	@Override
	public void sendTransactionFinished(CoreSaleResponse transaction)
	{
		sendCallback(EventTypeEnum.TRANSACTION_FINISHED, "response", transaction);
	}

	/**
	 * processReversal delegates here, so app reversals and plugin reversals share one
	 * TRANSACTION_REVERSAL event.
	 */
	@Override
	public void sendTransactionReversal(CoreReversal reversal)
	{
		HashMap<String, Object> data = new HashMap<>();

		data.put("reversal", reversal);
		data.put("coreTerminal", this);
		AdminUtil.getInstance().sendToQueue(EventTypeEnum.TRANSACTION_REVERSAL, data);
	}

	@Override
	public void log(String message)
	{
		AdminLogger.getInstance().log(message);
	}

	/**
	 * Select the bluetooth Device before to initialise the Device
	 * @param pairedDevices list of paired devices with the Android
	 */
	@Override
	public void sendSelectBluetoothRequired(ArrayList<String> pairedDevices)
	{
		sendCallback(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, "devices", pairedDevices);
	}


	/**
	 * Does nothing unless a self test exists and returns a list. The email body holds the terminal
	 * ID, one line per test result and the calcHash digest, and it is sent through the system
	 * chooser. Needs the context set by initWithConfiguration.
	 */
	public void validateTests()
	{
		String hash;
		ArrayList<String> tests = null;

		if(selfTest != null)
		{
			tests = selfTest.validateTests();
		}


		if (tests != null)
		{
			hash = calcHash();

			String message = "Terminal ID: " + getTerminalId() + "\n\n";

			message += "Tests: " + "\n\n";
			for (String s: tests)
			{
				message += s + "\n";
			}
			message += "\n";

			message += "Hash: " + "\n\n";
			message += hash + "\n";

			String[] TO = {""};
			String[] CC = {""};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			emailIntent.putExtra(Intent.EXTRA_CC, CC);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Self Tests Validation");
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);

			try
			{
				context.startActivity(Intent.createChooser(emailIntent, "Validate tests..."));
			}
			catch (ActivityNotFoundException ex)
			{
				Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stops the plugin and drops the reference, so later forwarding calls such as
	 * submitApplication become no-ops until a new callback is set.
	 */
	public void releaseResources()
	{
		if (pluginCallBack != null)
		{
			pluginCallBack.stop();
			pluginCallBack = null;
		}
	}

	public void printReceipt(String receipt, Context context, Bitmap bitmap)
	{
		HashMap<String, Object> data = new HashMap<>();
		data.put("context", context);
		data.put("receipt", receipt);
		data.put("bitmap", bitmap);

		sendCallback(EventTypeEnum.PRINT_RECEIPT, data);
	}


	public void submitApplication(int app)
	{
		if (pluginCallBack != null)
		{
			pluginCallBack.onSelectApplicationCompleted(app);
		}
	}

	public void startAutoConfig()
	{
		if (pluginCallBack != null)
		{
			pluginCallBack.startAutoConfig();
		}
	}

	public void selectBTDevice(int device)
	{
		if (pluginCallBack != null)
		{
			pluginCallBack.onSelectedBluetoothCompleted(device);
		}
	}

	public LinkedHashMap<String, String> listSupportedDevices()
	{
		return pluginManager.getPaymentDevices();
	}


	// Deprecated for the new method for setMode()
	@Deprecated
	public void setDebug(boolean debug)
	{
		setMode(debug ? CoreMode.DEMO : CoreMode.LIVE);
	}

	/**
	 * Passes the mode to the logger and the plugin manager. On the first switch to SELFTEST a
	 * CoreSelfTest is created and given to the listener; it is kept when the mode changes again,
	 * and later switches reuse it.
	 */
	public void setMode(CoreMode mode)
	{
		this.mode = mode;
		AdminLogger.getInstance().setDebug(mode);
		if (mode.equals(CoreMode.SELFTEST))
		{
			log("Self test mode");
			if (selfTest == null)
			{
				selfTest = new CoreSelfTest();
				selfTestListener.setSelfTest(selfTest);
			}
		}
		pluginManager.setMode(mode);
	}

	@Override
	public CoreMode getMode()
	{
		return mode;
	}

	/**
	 * Returns null when no plugin callback is set.
	 */
	public List<String> getDeviceInfo()
	{
		log("getDeviceInfo1");
		if (pluginCallBack != null)
		{
			return pluginCallBack.deviceInfo();
		}
		return null;
	}

	/**
	 * Returns null in both error cases: a wrong mode posts SELFTEST_MODE_NOT_SET, and a missing
	 * self test posts a device-not-supported message.
	 */
	public JsonObject getSupportedTests(DeviceEnum device)
	{
		if (getMode().equals(CoreMode.SELFTEST))
		{
			if (selfTest != null)
			{
				return selfTest.getSupportedTests(device);
			}
			else
			{
				pluginManager.sendDeviceNotSupportedMessage("Device not initialised for self-testing.");
			}
		}
		else
		{
			sendPermissionError(CoreError.SELFTEST_MODE_NOT_SET);
		}
		return null;
	}

	public String getSdkVersion()
	{
		return "1_2_1";
	}

	@Override
	public CoreSettings getSettings()
	{
		return settings;
	}

	@Override
	public PluginListener getPluginCallBack()
	{
		return pluginCallBack;
	}

	/**
	 * Gives the connected device, not the one requested through initDevice.
	 */
	@Override
	public DeviceEnum getDevice()
	{
		return connectedDevice;
	}

	void setDevice(DeviceEnum device)
	{
		this.device = device;
	}

	/**
	 * Reads the string resource corePayDebugUrl in DEMO and corePayUrl in every other mode,
	 * including SELFTEST, from the host app's package.
	 */
	private String retrieveUrlFromResourceFile(Context context)
	{
		String urlType = COREPAY_URL;
		if (getMode().equals(CoreMode.DEMO))
		{
			urlType = COREPAY_DEBUG_URL;
		}
		int nameResourceID = context.getResources().getIdentifier(urlType, "string", context.getApplicationInfo().packageName);
		// getIdentifier returns 0 when no resource with that name and type exists.
		if (nameResourceID == 0)
		{
			log("URL Host doesn't exists");
			sendPermissionError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND);
			return null;
		}
		return context.getString(nameResourceID);
	}



	/*
	Create the SHA-256 hash for the Self Test Validations
	@Date format: yyyy-MM-dd'T'HH:mm:ss
	*/
	private String calcHash()
	{
		StringBuilder hashString = new StringBuilder();

		StringBuilder sb = new StringBuilder();

		try
		{
			String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// The builder starts empty, so the input becomes two colons, then the timestamp, the
			// secret and the terminal ID, each after a colon.
			hashString.insert(0, ":").append(":").append(dateTime).append(":").append(getSecret()).append(":").append(getTerminalId());
			log("This hash string is: " + toString());

			md.update(hashString.toString().getBytes("UTF-8"));

			byte[] mdBytes = md.digest();


			for (byte b : mdBytes)
			{
				// Two lowercase hex digits per byte, with a leading zero kept. For byte 0x0A: 10 +
				// 256 = 266, giving "10a", and substring(1) gives "0a". A SHA-256 digest gives 64
				// characters.
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}



		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Holds whatever was appended before any exception, which is nothing if the digest or the
		// encoding fails.
		return sb.toString();
	}


	// method to send the callback to the queue
	private void sendCallback(EventTypeEnum eventType, HashMap<String, Object> map)
	{
		AdminUtil.getInstance().sendToQueue(eventType, map);
	}

	private void sendCallback(EventTypeEnum eventType, String type, Object message)
	{
		AdminUtil.getInstance().sendToQueue(eventType, type, message);
	}

	/**
	 * Events handed to the app's CoreAPIListener through AndroidListener. Several types, such as
	 * ERROR_PERM and DEVICE_CONNECTED, are also registered to the other listeners, so one event
	 * reaches more than one handler.
	 */
	private void addAPIListener(AdminListenerBase coreListener)
	{
		controller.addListener(EventTypeEnum.USER_MESSAGES, coreListener);
		controller.addListener(EventTypeEnum.TRANSACTION_FINISHED, coreListener);
		controller.addListener(EventTypeEnum.SALE_RETRIEVED, coreListener);
		controller.addListener(EventTypeEnum.SIGNATURE_REQUIRED, coreListener);
		controller.addListener(EventTypeEnum.LOGIN_URL_RETRIEVED, coreListener);
		controller.addListener(EventTypeEnum.TRANSACTIONS_RETRIEVED, coreListener);
		controller.addListener(EventTypeEnum.REFUND_RETRIEVED, coreListener);
		controller.addListener(EventTypeEnum.ERROR_PERM, coreListener);
		controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, coreListener);
		controller.addListener(EventTypeEnum.DEVICE_CONNECTED, coreListener);
		controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, coreListener);
		controller.addListener(EventTypeEnum.ERROR_DEVICE, coreListener);
		controller.addListener(EventTypeEnum.SELECT_APPLICATION_REQUIRED, coreListener);
		controller.addListener(EventTypeEnum.SELECT_BLUETOOTH_REQUIRED, coreListener);
		controller.addListener(EventTypeEnum.DEVICE_CONNECTION_ERROR, coreListener);
		controller.addListener(EventTypeEnum.AUTO_CONFIG_PROGRESS_UPDATE, coreListener);
		controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreListener);

	}


	/**
	 * Internal reactions of TerminalListener; it is the only handler here for SETTINGS_RETRIEVED,
	 * while SelfTestListener also receives it.
	 */
	private void addCoreAPIBaseListener(EventListener coreApiListener)
	{
		controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED, coreApiListener);
		controller.addListener(EventTypeEnum.ERROR_PERM, coreApiListener);
		controller.addListener(EventTypeEnum.SALE_RETRIEVED, coreApiListener);
		controller.addListener(EventTypeEnum.DEVICE_CONNECTED, coreApiListener);
		controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, coreApiListener);
		controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, coreApiListener);
		controller.addListener(EventTypeEnum.PRINT_RECEIPT, coreApiListener);
		controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL_RETRIEVED,coreApiListener);

	}

	private void addConnectorListener(EventListener connectorListener)
	{
		controller.addListener(EventTypeEnum.SALE, connectorListener);
		controller.addListener(EventTypeEnum.REFUND, connectorListener);
		controller.addListener(EventTypeEnum.LOGIN_REQUIRED, connectorListener);
		controller.addListener(EventTypeEnum.LIST_TRANSACTIONS, connectorListener);
		controller.addListener(EventTypeEnum.RETRIEVE_SETTINGS, connectorListener);
		controller.addListener(EventTypeEnum.UPDATE_TRANSACTION, connectorListener);
		controller.addListener(EventTypeEnum.TERMINAL_UPDATE, connectorListener);
		controller.addListener(EventTypeEnum.TRANSACTION_REVERSAL, connectorListener);
	}

	/**
	 * Same set as addCoreAPIBaseListener except TRANSACTION_REVERSAL_RETRIEVED, so the self-test
	 * listener never sees reversal results.
	 */
	private void addSelfTestlistener(SelfTestListener listener)
	{
		controller.addListener(EventTypeEnum.SETTINGS_RETRIEVED, listener);
		controller.addListener(EventTypeEnum.ERROR_PERM, listener);
		controller.addListener(EventTypeEnum.SALE_RETRIEVED, listener);
		controller.addListener(EventTypeEnum.DEVICE_CONNECTED, listener);
		controller.addListener(EventTypeEnum.DEVICE_DISCONNECTED, listener);
		controller.addListener(EventTypeEnum.CANCEL_TRANSACTION, listener);
		controller.addListener(EventTypeEnum.PRINT_RECEIPT, listener);
	}
}
