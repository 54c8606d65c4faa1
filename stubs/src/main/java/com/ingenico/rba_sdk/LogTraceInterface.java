// Stands for the Ingenico RBA SDK (com.ingenico.rba_sdk) and the Ingenico terminal behind it.
// A plain simulated terminal for runs and tests, not the vendor's code: only what the Ingenico
// plug-in (009_core Ingenico, IngenicoHelper, IngenicoDataParser) uses. See RBA_API.
package com.ingenico.rba_sdk;

public interface LogTraceInterface {
    void Log(String message);
}
