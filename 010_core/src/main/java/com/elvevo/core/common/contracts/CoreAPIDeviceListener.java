package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks about the payment device: connection, selection prompts, device errors.
 */
public interface CoreAPIDeviceListener extends CoreAPIErrorListener {

    void onDeviceConnected(DeviceEnum device, HashMap<String, String> deviceInfo);

    void onDeviceDisconnected(DeviceEnum device);

    void onDeviceError(CoreDeviceError error, String message);

    /** The card holds several applications: answer with {@code submitApplication(index)}. */
    void onSelectApplication(ArrayList<HashMap<String, String>> applications);

    /** Several Bluetooth devices were found: answer with {@code selectBTDevice(index)}. */
    void onSelectBTDevice(ArrayList<HashMap<String, String>> devices);

    void onDeviceConnectionError();

    void onAutoConfigProgressUpdate(String progress);

    /** The device is on a serial port: answer with {@code submitPort(name)}. */
    void onSelectSerialPort(ArrayList<HashMap<String, String>> ports);

    void onDeviceInfoReturned(HashMap<String, String> deviceInfo);

    void onButtonPressed(Button button);
}
