/*
 * Declares the callbacks for core results: user messages, sale and refund responses, transaction
 * lists, the login URL, signature and application-selection prompts, retrieved settings, general
 * and device errors each with a message text, and device connection changes.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashMap;

public interface CoreAPIListener {

    void onMessage(CoreMessage coreMessage);

    void onSaleResponse(CoreSaleResponse saleResponse);

    void onRefundResponse(CoreRefundResponse refundResponse);

    void onTransactionListResponse(CoreTransactions transactions);

    void onLoginUrlRetrieved(String url);

    void onSignatureRequired(CoreSignature signature);

    void onError(CoreError error, String message);

    void onDeviceError(CoreDeviceError deviceError, String message);

    void onSettingsRetrieved(CoreSettings settings);

    void onDeviceConnected(DeviceEnum device, HashMap<String, String> values);

    void onDeviceDisconnected(DeviceEnum device);

    void onSelectApplication(ArrayList<String> applications);
}
