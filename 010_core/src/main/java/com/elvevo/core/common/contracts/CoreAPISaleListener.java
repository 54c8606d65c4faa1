package com.elvevo.core.common.contracts;

import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.common.enums.RequestPinType;

import java.util.HashMap;

/**
 * Callbacks of a sale and of the prompts that come up while it runs.
 */
public interface CoreAPISaleListener extends CoreAPIErrorListener {

    void onSaleResponse(CoreSaleResponse response);

    /** The sale needs the cardholder's signature: answer with {@code submitSignature(signature)}. */
    void onSignatureRequired(CoreSignature signature);

    /** The device read a card for a delayed-auth sale: answer with {@code submitAmount(sale, doSale)}. */
    void onRequestSetAmount(CoreSale sale);

    void onGiftCardDataReturned(HashMap<String, String> data);

    /** The terminal is offline: the sale was not sent and is handed back to be stored. */
    void onOfflineSaleRequest(CoreSale sale);

    void onBalanceInquiryRetrieved(CoreResponse response);

    void onRequestPin(RequestPinType type);

    void onRequestExpiryDate();
}
