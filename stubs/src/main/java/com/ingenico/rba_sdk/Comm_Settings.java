// Stands for the Ingenico RBA SDK (com.ingenico.rba_sdk) and the Ingenico terminal behind it.
// A plain simulated terminal for runs and tests, not the vendor's code: only what the Ingenico
// plug-in (009_core Ingenico, IngenicoHelper, IngenicoDataParser) uses. See RBA_API.
package com.ingenico.rba_sdk;

/** Line settings for Connect; the simulated terminal keeps them for Reconnect and reads none. */
public class Comm_Settings {
    public int Interface_id;
    public String Com_Port;
    public int AutoDetect;
    public int BaudRate;
    public int DataBits;
    public int FlowControl;
    public int StopBits;
    public int Parity;
}
