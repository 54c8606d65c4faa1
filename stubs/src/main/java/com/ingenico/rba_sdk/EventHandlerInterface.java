// Stands for the Ingenico RBA SDK (com.ingenico.rba_sdk) and the Ingenico terminal behind it.
// A plain simulated terminal for runs and tests, not the vendor's code: only what the Ingenico
// plug-in (009_core Ingenico, IngenicoHelper, IngenicoDataParser) uses. See RBA_API.
package com.ingenico.rba_sdk;

/** Gets every message the terminal sends on its own (card read, EMV steps, key pressed, ...). */
public interface EventHandlerInterface {
    void PinPadMessageCallBack(MESSAGE_ID msgID);
}
