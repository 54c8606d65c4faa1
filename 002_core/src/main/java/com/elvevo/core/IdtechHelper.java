package com.elvevo.core;

import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class IdtechHelper {

	static private String LOG = "IdtechHelper";
	/** Setting (system property): the comma-separated hosts the internet check pings */
	static final String INTERNET_CHECK_HOSTS = "idtech.internetCheckHosts";
	private TerminalConnector terminal = null;
	private IdtechCallback idtech;

	IdtechHelper(TerminalConnector terminal, IdtechCallback idtech) {
		this.terminal = terminal;
		this.idtech = idtech;
	}

	void displayMessage(String message) {
		displayMessage(message, 2);
	}

	void displayMessage(String message, int lineNumber) {
		final byte[] commandOut = new byte[512];
		final IntByReference outputSize = new IntByReference(512);
		byte[] data = CoreUtil.stringToBytes(CoreUtil.convertAsciiToHex(message));
		int subCommand = lineNumber == 1 ? 0xFC : 0xFD;
		int ret = IDTechSDK.controller
				.device_SendDataCommandNEO(0xF0, subCommand, data, data.length, commandOut, outputSize);

		if (ret == 0x0000 || ret == 0x0D63) {
			terminal.log(LOG + " displayMessage successful.", LogLevel.LEVEL_FULL);
		}
	}

	void clearLCDDisplay() {
		final byte[] commandOut = new byte[512];
		final IntByReference outputSize = new IntByReference(512);
		int ret = IDTechSDK.controller
				.device_SendDataCommandNEO(0xF0, 0xF9, null, 0, commandOut, outputSize);

		if (ret == 0x0000 || ret == 0x0D63) {
			terminal.log(LOG + " clearLCDDisplay successful.", LogLevel.LEVEL_INFO);
		} else {
			terminal.log(LOG + " clearLCDDisplay failed - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
		}
	}

	void delay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
			//ignore
		}
	}

	boolean checkInternet() {
		if(!checkForInternetConnection()) {
			terminal.sendDeviceError(CoreDeviceError.NETWORK_NOT_AVAILABLE);
			declineOffline();
			return false;
		}
		return true;
	}

	String getIDGMessage(int rt)
	{
		Memory m = new Memory(100);
		IDTechSDK.controller.device_getIDGStatusCodeString(rt, m.share(0));
		String s = m.getString(0, "ASCII");
		Memory.disposeAll();
		return s;

	}


	String parseEntryMode(Map<String, Map<String, String>> groupedTags){

		String tag9f39 = "";
		// get entry mode details from encrypted tags.
		if(groupedTags.get("encrypted") != null &&
				groupedTags.get("encrypted").containsKey("9F39")) {
			tag9f39 = groupedTags.get("encrypted").get("9F39");
		} else if(groupedTags.get("unencrypted") != null &&
				groupedTags.get("unencrypted").containsKey("9F39")){
			tag9f39 = groupedTags.get("unencrypted").get("9F39");
		}

		return tag9f39;
	}

	byte[][] convertAIDList(byte[] hexData, int datalen)
	{
		if(hexData == null || datalen == 0)
			return null;
		int i = 0, j = 0, idx = 2;
		int AIDCount = hexData[1] << 8 | hexData[0];
		byte[][] ret = new byte[AIDCount][];

		for (; i < AIDCount; ++i)
		{
			int AIDLen = hexData[idx + 1] << 8 | hexData[idx];
			idx += 2;
			ret[i] = new byte[AIDLen];

			for (j = 0; j < AIDLen; ++j)
				ret[i][j] = hexData[idx + j];

			idx += AIDLen;
		}

		return ret;
	}

	private void declineOffline() {
		new Timer().schedule( new TimerTask() {
			@Override
			public void run() {

				terminal.log(LOG + "declineOffline no internet", LogLevel.LEVEL_FULL);

				byte[] authCode = { 0x5A, 0x33 };
				byte[] tags = CoreUtil.hexStringToByteArray("DFEE1B08303030315A330000");

				int ret = IDTechSDK.controller.
						emv_completeTransaction(false, authCode, authCode.length, null, 0,
						null, 0, tags, tags.length);
				if(ret == 0)
				{
					terminal.log(LOG + "emv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
				} else {

					idtech.resetData();
					byte[] auth = CoreUtil.hexStringToByteArray("3035");
					int rt = IDTechSDK.controller.
							emv_completeTransaction(false, auth, auth.length, null, 0,
									null, 0, null, 0);
					if(rt == 0)
					{
						terminal.log(LOG + "emv_completeTransaction SUCCESSFUL", LogLevel.LEVEL_INFO);
					} else {
						terminal.log(LOG + "emv_completeTransaction error - " + getReturnMessage(rt), LogLevel.LEVEL_ERROR);
					}
				}
			}
		}, 1000);
	}

	String getDeviceNameString(int deviceType) {

		Memory m = new Memory(100);
		IDTechSDK.controller.device_getDeviceName(deviceType, m.share(0));
		String deviceName = m.getString(0, "ASCII");
		Memory.disposeAll();
		return deviceName;
	}

	String getFirmwareString(int deviceType) {
		int result = 10;
		String firmwareVersion = "";
		byte[] firmwareOutput = new byte[64];
		IntByReference outputSize = new IntByReference(firmwareOutput.length);
		if (isAugustaHID(deviceType) || deviceType == 7) {
			byte[] command = CoreUtil.hexStringToByteArray("7831");
			result = IDTechSDK.controller.
					device_SendDataCommand(command, command.length, null, 0, firmwareOutput, outputSize);
			if (result == 0) {
				try {
					firmwareVersion = new String(firmwareOutput, "ASCII").replaceAll("\u0000", "").replaceAll("\u0006", "");//remove ACK & null bytes
					terminal.log(LOG + " - Got extended firmware successfully", LogLevel.LEVEL_INFO);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					terminal.log(LOG + " - Failed to get extended firmware: " + e.getMessage(), LogLevel.LEVEL_INFO);
				}
			} else {
				terminal.log(LOG + " - Failed to get extended firmware: " + getReturnMessage(result), LogLevel.LEVEL_INFO);
			}
		} else if (deviceType == 6) {
			Memory m = new Memory(100);
			result = IDTechSDK.controller
					.device_getFirmwareVersion(m.share(0));
			if (result == 0) {
				firmwareVersion = m.getString(0, "ASCII");
				Memory.disposeAll();
				terminal.log(LOG + " - Got extended firmware successfully", LogLevel.LEVEL_INFO);
			} else {
				terminal.log(LOG + " - Failed to get extended firmware: " + getReturnMessage(result), LogLevel.LEVEL_INFO);
			}
		} else {
			result = IDTechSDK.controller.
					device_SendDataCommandNEO(0x29, 0x00, null, 0, firmwareOutput, outputSize);
			if (result == 0) {
				terminal.log(LOG + " - Got extended firmware successfully", LogLevel.LEVEL_INFO);
				String extendedFirmwareHex = CoreUtil.toHexString(firmwareOutput, firmwareOutput.length);
				firmwareVersion = CoreUtil.convertHexStringToAscii(extendedFirmwareHex).replaceAll("\u0000", "");
			} else {
				terminal.log(LOG + " - Failed to get extended firmware: " + getReturnMessage(result), LogLevel.LEVEL_INFO);
			}
		}

		return firmwareVersion;
	}

	String getReturnMessage(int rt)
	{
		Memory m = new Memory(100);
		IDTechSDK.controller.device_getResponseCodeString(rt, m.share(0));
		String s = m.getString(0, "ASCII");
		Memory.disposeAll();
		return s;

	}

	boolean checkForInternetConnection() {
		try {
			boolean isInternetAvailable = false;
			for (String host : System.getProperty(INTERNET_CHECK_HOSTS, "google.com,amazon.com,facebook.com,apple.com").split(",")) {
				isInternetAvailable = isInternetAvailable || isHostAvailable(host.trim());
			}
			return isInternetAvailable;
		} catch (IOException e) {
			AdminLogger.getInstance().log("Is internet available  false", LogLevel.LEVEL_INFO);
			return false;
		}
	}

	private boolean isHostAvailable(String hostName) throws IOException {

		try {
			String cmd = "";
			if (System.getProperty("os.name").startsWith("Windows")) {
				// For Windows
				cmd = "ping -n 1 " + hostName;
			} else {
				// For Linux and OSX
				cmd = "ping -c 1 " + hostName;
			}

			Process myProcess = Runtime.getRuntime().exec(cmd);
			myProcess.waitFor();

			if (myProcess.exitValue() == 0) {

				return true;
			} else {

				return false;
			}

		} catch (Exception e) {

			return false;
		}
	}

	ArrayList<String> retrieveAppList(IDTechSDK.Controller.EMVCallbackData emvCallback){

		byte[] language = emvCallback.language;
		byte[] message = emvCallback.lcd_messages;
		ArrayList<String> list = new ArrayList<>();

		if(message == null) {
			return list;
		}
		int position = 0;
		while (position < message.length && message[position] != 0x00) {

			byte line = message[position++];
			if((line & 0x80) != 0x80) {
				StringBuilder tmp = new StringBuilder();

				while (position < message.length && message[position] != 0x1C) {
					byte[] byteToConvert = new byte[] { message[position++] };
					try {
						tmp.append(new String(byteToConvert, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						tmp.append(new String(byteToConvert));
					}
				}
				position++;
				list.add(tmp.toString());

				terminal.log(LOG + "Display - " + tmp.toString(), LogLevel.LEVEL_INFO);
			}
		}
		return list;
	}

	void performBeep(ControlUIBeepIndicator beepIndicator) {
		byte[] values = new byte[4];
		values[0] = (byte) 0xFF;
		values[1] = beepIndicator.getValue();
		values[2] = (byte) 0xFF;
		values[3] = (byte) 0x01;

		int ret = IDTechSDK.controller.device_controlUserInterface(values);

		if (ret == 0) {
			terminal.log(LOG + "device_controlUserInterface successful", LogLevel.LEVEL_INFO);
		}else {
			terminal.log(LOG + "device_controlUserInterface failed", LogLevel.LEVEL_ERROR);
		}
	}

	void reportButtonPressed(byte[] keyCode){

		if(keyCode != null){

			byte[][] keys = {
					{0x02, 0x02, 0x5b, 0x2f},
					{0x02, 0x03, 0x4b, 0x0e}
			};

			int i = 0;
			for(;i < 2 && !Arrays.equals(keys[i], keyCode); i++) {}

			switch(i){

				case 0:
				terminal.setButtonPressed(Button.CANCEL);
				break;
				case 1:
				terminal.setButtonPressed(Button.ENTER);
				break;
				default:

				break;
			}
		}

	}

	void setSupportedInputMethods(int deviceTypeInt, int neo2DeviceTypeInt, List<CoreTransactionInputMethod> supportedInputMethods) {
		switch (deviceTypeInt) {
			case 6:
				supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
				break;
			case 21:
				supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
				if(neo2DeviceTypeInt != 102) {
					supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
				}
				break;
			case 7:
				supportedInputMethods.add(CoreTransactionInputMethod.INSERT);
				break;
			default:
				if (isAugustaHID(deviceTypeInt)) {
					supportedInputMethods.add(CoreTransactionInputMethod.SWIPE);
					supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
				} else if(isVP3300(deviceTypeInt)) {
					supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
					supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
				}
				break;
		}
	}

	static String getSupportedInputMethodsAsStr(List<CoreTransactionInputMethod> supportedInputMehods) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nSupported input methods: \n");
		for (CoreTransactionInputMethod inputMethod : supportedInputMehods) {
			sb.append(inputMethod.name()).append(" \n");
		}
		return sb.toString();
	}

	public boolean isCardAlreadyExpired(String expirationDate) {

		try {

			if (CoreUtil.isNullOrEmpty(expirationDate)) {
				terminal.log(LOG + " isCardAlreadyExpired - no expiry date provided", LogLevel.LEVEL_ERROR);
				return false;
			}

			boolean isLongFormat = expirationDate.length() == 6;
			String format = isLongFormat ? "yyMMdd" : "yyMM";

			SimpleDateFormat df = new SimpleDateFormat(format);
			df.setLenient(false);

			Calendar now = Calendar.getInstance();
			Calendar expiryDt = Calendar.getInstance();

			Calendar startOf2DigitYear = Calendar.getInstance();
			int centuryPart = startOf2DigitYear.get(Calendar.YEAR) / 100;
			startOf2DigitYear.set(Calendar.YEAR, centuryPart * 100);
			df.set2DigitYearStart(startOf2DigitYear.getTime());

			expiryDt.setTime(df.parse(expirationDate));

			if (!isLongFormat) { //if full expiry date provided, we check if the date will expire before this date, otherwise we check against the last day of the month
				expiryDt.add(Calendar.MONTH, 1); //add one month to get to first day of next month
				expiryDt.add(Calendar.DATE, -1); // one day back to the last day of the expiry month
			}
			expiryDt.add(Calendar.DATE, 1); // the card stays valid until the end of its expiry date
			expiryDt.add(Calendar.MILLISECOND, -1);
			// expired if card expiry date is before today
			if (expiryDt.before(now)) {
				terminal.log(LOG + " Card is already expired - " + expirationDate, LogLevel.LEVEL_INFO);
				return true;
			}
			return false;

		 } catch (ParseException e) {
			terminal.log(LOG + " checkExpirationDate exception: " + e.getMessage(), LogLevel.LEVEL_ERROR);
			return false;
		}
	}

	public String getExpiryDateFromTrackData(String track1, String track2) {
		String expiryDate = null;
		if (!CoreUtil.isNullOrEmpty(track2)) {
			String[] track2Arr = track2.split("=");

			if (track2Arr.length == 2) {
				expiryDate = track2Arr[1].substring(0, 4);
			} // else null expiry date
		}

		if (CoreUtil.isNullOrEmpty(expiryDate) && !CoreUtil.isNullOrEmpty(track1)) {
			String[] track1Arr = track1.split("\\^");
			if (track1Arr.length == 3 && track1Arr[2].length() >= 4) {
				expiryDate = track1Arr[2].substring(0, 4);
			} // else null expiry date
		}

		// parse expiry date to make sure it's valid.
		if (expiryDate != null) {
			try {
				DateFormat format = new SimpleDateFormat("yyMM");
				format.setLenient(false);
				format.parse(expiryDate);
			} catch (ParseException e) {
				terminal.log(LOG + " Failed to get valid expiration date", LogLevel.LEVEL_ERROR);
				expiryDate = null;
			}
		}
		return expiryDate;
	}

	String getDeviceDateTimeStr() {
		String deviceDateStr = "";
		Date deviceDate = getDeviceDateTime();
		if(deviceDate != null) {
			try {
				DateFormat newFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
				deviceDateStr = newFormat.format(deviceDate);
			} catch(Exception pe){
				deviceDateStr = "";
			}
		}
		return deviceDateStr;
	}

	Date getDeviceDateTime() {
		final byte[] commandOut = new byte[6];
		final IntByReference outputSize = new IntByReference(6);

		Date deviceDate = null;

		int ret = IDTechSDK.controller
				.device_SendDataCommandNEO(0x25, 0x06, null, 0, commandOut, outputSize);

		if (ret == 0x0000 || ret == 0x0D63) {
			String deviceDateResult = CoreUtil.toHexString(commandOut);
			if(!CoreUtil.isNullOrEmpty(deviceDateResult)) {
				DateFormat deviceFormat = new SimpleDateFormat("yyMMddHHmmss");
				try {
					deviceDate = deviceFormat.parse(deviceDateResult);
				} catch(ParseException pe) {
					terminal.log(LOG + " Failed to parse device date time.", LogLevel.LEVEL_ERROR);
				}
			}
		} else {
			terminal.log(LOG + " getDeviceDateTime failed - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
		}

		return deviceDate;
	}

	SelfCheckTimeResult isSelfCheckRebootNearInvocation(String deviceSelfCheckTime) {
		SelfCheckTimeResult selfCheckTimeResult = new SelfCheckTimeResult();

		Date deviceDateTime = getDeviceDateTime();
		if (deviceDateTime == null) {
			terminal.log(LOG + " isSelfCheckRebootNearInvocation - device date time not available", LogLevel.LEVEL_ERROR);
			return selfCheckTimeResult;
		}
		Calendar deviceDateTimeCalendar = Calendar.getInstance();
		deviceDateTimeCalendar.setTime(deviceDateTime);

		try {
			// parse the self-check time
			Date selfCheckDate = new SimpleDateFormat("HHmm").parse(deviceSelfCheckTime);
			Calendar selfCheckDateCalendar = Calendar.getInstance();
			selfCheckDateCalendar.setTime(selfCheckDate);

			//set the self-check date time from device date time
			Calendar selfCheckDateTimeCalendar = Calendar.getInstance();
			selfCheckDateTimeCalendar.set(Calendar.YEAR, deviceDateTimeCalendar.get(Calendar.YEAR));
			selfCheckDateTimeCalendar.set(Calendar.MONTH, deviceDateTimeCalendar.get(Calendar.MONTH));
			selfCheckDateTimeCalendar.set(Calendar.DATE, deviceDateTimeCalendar.get(Calendar.DATE));
			selfCheckDateTimeCalendar.set(Calendar.HOUR_OF_DAY, selfCheckDateCalendar.get(Calendar.HOUR_OF_DAY));
			selfCheckDateTimeCalendar.set(Calendar.MINUTE, selfCheckDateCalendar.get(Calendar.MINUTE));
			selfCheckDateTimeCalendar.set(Calendar.SECOND, 0);

			// if self check time is before device date time increase the self-check date by 1 day
			if (selfCheckDateTimeCalendar.before(deviceDateTimeCalendar)) {
				selfCheckDateTimeCalendar.add(Calendar.DATE, 1);
			}

			Calendar safeThresholdDateTime = Calendar.getInstance(); //the time while it is still safe to start a transaction
			safeThresholdDateTime.setTime(selfCheckDateTimeCalendar.getTime());
			safeThresholdDateTime.add(Calendar.SECOND, -120);

			boolean blockTransaction = deviceDateTimeCalendar.before(selfCheckDateTimeCalendar)
					&& (safeThresholdDateTime.before(deviceDateTimeCalendar) || safeThresholdDateTime.equals(deviceDateTimeCalendar));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			terminal.log(LOG + "\n------- Self-Check Reboot Time Status Check -------\n\n"
					+ "Device Time: " + sdf.format(deviceDateTimeCalendar.getTime()) + "\n"
					+ "Self-check Time: "
					+ sdf.format(selfCheckDateTimeCalendar.getTime()) + "\n"
					+ "Safe to start transaction before: " + sdf.format(safeThresholdDateTime.getTime()) + "\n", LogLevel.LEVEL_FULL);

			// if the transaction should be blocked, check how many seconds remain before reboot
			// and return it along with the result of the self-check

			if(blockTransaction) {

				long secondsBeforeReboot = TimeUnit.MILLISECONDS.toSeconds(selfCheckDateTimeCalendar.getTimeInMillis() -
						deviceDateTimeCalendar.getTimeInMillis());

				terminal.log(LOG + " Device self-check reboot will commence in roughly " +
						secondsBeforeReboot + " seconds", LogLevel.LEVEL_INFO);

				selfCheckTimeResult.setSecondsBeforeReboot(secondsBeforeReboot);
				selfCheckTimeResult.setNearInvocation(true);
			}

		} catch(ParseException pe) {
			terminal.log(LOG + " isSelfCheckRebootNearInvocation error occurred during parsing: " + pe.getMessage(), LogLevel.LEVEL_ERROR);
		}

		return selfCheckTimeResult;

	}

	private Map<TimeUnit,Long> getNeo2DeviceTimeDifference() {
		Date startDate = getDeviceDateTime();
		if (startDate == null) {
			return null;
		}
		Date endDate = new Date();
		long diffInMillis = endDate.getTime() - startDate.getTime();
		List<TimeUnit> units = new ArrayList<>();
		units.add(TimeUnit.HOURS);
		units.add(TimeUnit.MINUTES);
		units.add(TimeUnit.SECONDS);
		Map<TimeUnit,Long> result = new LinkedHashMap<>();
		result.put(TimeUnit.MILLISECONDS, diffInMillis);
		long millisRest = diffInMillis;

		for ( TimeUnit unit : units ) {
			long diff = unit.convert(millisRest,TimeUnit.MILLISECONDS);
			long diffInMillisForUnit = unit.toMillis(diff);
			millisRest = millisRest - diffInMillisForUnit;
			result.put(unit,diff);
		}
		return result;
	}

	void displayNeo2TimeDiff() {
		Map<TimeUnit, Long> timeDiff = getNeo2DeviceTimeDifference();
		if (timeDiff == null) {
			terminal.log(LOG + " displayNeo2TimeDiff - device date time not available", LogLevel.LEVEL_ERROR);
			return;
		}
		String description = timeDiff.get(TimeUnit.MILLISECONDS) > 0 ? "ahead" : "late";
		String spanStr = String.format(Locale.US," Device time is %1$d hour(s), %2$s minute(s) and %3$d second(s) %4$s.\n",
				timeDiff.get(TimeUnit.HOURS),
				timeDiff.get(TimeUnit.MINUTES),
				timeDiff.get(TimeUnit.SECONDS), description);

		terminal.log(LOG + spanStr.replaceAll("-",""), LogLevel.LEVEL_INFO);
	}

	void disableAugustaICCNotification() {
		IntByReference iccEnabled = new IntByReference();
		IntByReference withNotification = new IntByReference();

		int ret = IDTechSDK.controller.icc_getFunctionStatus(iccEnabled, withNotification);

		boolean iccWithnotif = true;
		if(ret == 0 || ret == 0x0D63) {
			iccWithnotif = withNotification.getValue() == 1;
		}

		if(iccWithnotif) {
			ret = IDTechSDK.controller.icc_enable(0);
			if(ret == 0 || ret == 0x0D63) {
				terminal.log(LOG + " disableAugustaICCNotification successful", LogLevel.LEVEL_FULL);
			} else {
				terminal.log(LOG + " disableAugustaICCNotification error - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
			}
		}
	}

	void setAugustaLEDControls() {
		IntByReference isMsrLEDFWControl = new IntByReference();
		IntByReference isIccLEDFWControl = new IntByReference();

		int ret = IDTechSDK.controller.config_getLEDController(isMsrLEDFWControl, isIccLEDFWControl);

		boolean isMsrLEDFW = false;
		boolean isIccLEDSW = false;

		if(ret == 0x0000 || ret == 0x0D63) {
			isMsrLEDFW = isMsrLEDFWControl.getValue() == 1;
			isIccLEDSW = isIccLEDFWControl.getValue() == 0;
		}

		if(!isMsrLEDFW || !isIccLEDSW) { //set the necessary values!
			// msr control - 0 - on SDK, 1 - on firmware
			// icc control - 0 - on SDK, 1 - on firmware
			ret = IDTechSDK.controller.config_setLEDController(1, 0);

			if(ret == 0 || ret == 0x0D63) {
				terminal.log(LOG + " setAugustaLEDControls successful", LogLevel.LEVEL_FULL);
			} else {
				terminal.log(LOG + " setAugustaLEDControls error - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
			}
		}

	}

	static boolean isVP3300(int deviceType) {
		return (deviceType == 10
				|| deviceType == 17
				|| deviceType == 15);
	}

	static boolean isAugustaHID(int deviceType){
		return deviceType == 1
				|| deviceType == 3
				|| deviceType == 5;
	}

	static class IterateTLVResult {

		private Boolean askForSignature = null;
		private Boolean isCardSupported = null;
		private Boolean isCardExpired = null;

		public Boolean getAskForSignature() {
			return askForSignature;
		}

		public void setAskForSignature(Boolean askForSignature) {
			this.askForSignature = askForSignature;
		}

		public Boolean getCardSupported() {
			return isCardSupported;
		}

		public void setCardSupported(Boolean cardSupported) {
			isCardSupported = cardSupported;
		}

		public Boolean getCardExpired() {
			return isCardExpired;
		}

		public void setCardExpired(Boolean cardExpired) {
			isCardExpired = cardExpired;
		}
	}

	static class LCDModeMessageResult {

		private String message;
		private CoreMessage coreMessage;

		LCDModeMessageResult() {
			this.message = "";
			this.coreMessage = CoreMessage.NULL;
		}

		LCDModeMessageResult(String message, CoreMessage coreMessage) {
			this.message = message;
			this.coreMessage = coreMessage;
		}

		String getMessage() {
			return message;
		}

		void setMessage(String message) {
			this.message = message;
		}

		CoreMessage getCoreMessage() {
			return coreMessage;
		}

		void setCoreMessage(CoreMessage coreMessage) {
			this.coreMessage = coreMessage;
		}
	}

	static class SelfCheckTimeResult {

		private boolean isNearInvocation;
		private Long secondsBeforeReboot = null;

		SelfCheckTimeResult() {

		}

		boolean isNearInvocation() {
			return isNearInvocation;
		}

		void setNearInvocation(boolean nearInvocation) {
			isNearInvocation = nearInvocation;
		}

		Long getSecondsBeforeReboot() {
			return secondsBeforeReboot;
		}

		void setSecondsBeforeReboot(long secondsBeforeReboot) {
			this.secondsBeforeReboot = secondsBeforeReboot;
		}

	}

	String getSelfCheckTime() {

		final byte[] commandOut = new byte[512];
		final IntByReference outputSize = new IntByReference(512);

		int ret = IDTechSDK.controller
				.device_SendDataCommandNEO(0x25, 0x07, null, 0, commandOut, outputSize);

		if (ret == 0x0000) {
			terminal.log(LOG + " Get self-check time command successful.", LogLevel.LEVEL_INFO);
			String outputTime = CoreUtil.toHexString(commandOut, 2);
			if(!CoreUtil.isNullOrEmpty(outputTime) && outputTime.length() == 4) {
				return outputTime;
			} else {
				terminal.log(LOG + " Get self-check time - failed to parse command output ", LogLevel.LEVEL_ERROR);
				return null;
			}
		} else {
			terminal.log(LOG + " Get self-check time command failed - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
		}

		return null;
	}

	int setSelfCheckTime(String time) {
		final byte[] commandOut = new byte[2];
		final IntByReference outputSize = new IntByReference(commandOut.length);

		byte[] data = CoreUtil.stringToBytes(time);

		int ret = IDTechSDK.controller
				.device_SendDataCommandNEO(0x25, 0x07, data, data.length, commandOut, outputSize);

		if (ret == 0x0000) {
			terminal.log(LOG + " Set self-check time command successful.", LogLevel.LEVEL_INFO);
		} else {
			terminal.log(LOG + " Set self-check time command failed - " + getReturnMessage(ret), LogLevel.LEVEL_ERROR);
		}

		return ret;
	}

	enum ControlUIBeepIndicator {
		NO_BEEP((byte) 0x00),
		SINGLE_BEEP((byte) 0x01),
		DOUBLE_BEEP((byte) 0x02),
		THREE_SHORT_BEEPS((byte) 0x03),
		FOUR_SHORT_BEEPS((byte) 0x04),
		ONE_200MS_BEEP((byte) 0x05),
		ONE_400MS_BEEP((byte) 0x06),
		ONE_600MS_BEEP((byte) 0x07),
		ONE_800MS_BEEP((byte) 0x08);

		private byte value;

		ControlUIBeepIndicator(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	public interface IdtechCallback {
		void resetData();
	}
}
