// Stands for the Ingenico RBA SDK (com.ingenico.rba_sdk) and the Ingenico terminal behind it.
// A plain simulated terminal for runs and tests, not the vendor's code: only what the Ingenico
// plug-in (009_core Ingenico, IngenicoHelper, IngenicoDataParser) uses. See RBA_API.
package com.ingenico.rba_sdk;

/** Messages the plug-in sends (ProcessMessage) or gets (PinPadMessageCallBack; switch labels). */
public enum MESSAGE_ID {
    M00_OFFLINE,
    M04_SET_PAYMENT_TYPE,
    M07_UNIT_DATA,
    M08_HEALTH_STAT,
    M09_SET_ALLOWED_PAYMENT,
    M10_HARD_RESET,
    M11_STATUS,
    M13_AMOUNT,
    M14_SET_TXN_TYPE,
    M16_CONTACTLESS_MODE,
    M19_BIN_LOOKUP,
    M20_SIGNATURE,
    M21_NUMERIC_INPUT,
    M23_CARD_READ,
    M24_FORM_ENTRY,
    M27_ALPHA_INPUT,
    M28_SET_VARIABLE,
    M29_GET_VARIABLE,
    M31_PIN_ENTRY,
    M33_00_EMV_TRANSACTION_INITIATION,
    M33_01_EMV_STATUS,
    M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE,
    M33_03_EMV_AUTHORIZATION_REQUEST,
    M33_04_EMV_AUTHORIZATION_RESPONSE,
    M33_05_EMV_AUTHORIZATION_CONFIRMATION,
    M33_06_EMV_TERMINATE,
    M33_07_EMV_TERMINAL_CAPABILITIES,
    M41_CARD_READ,
    M50_AUTHORIZATION,
    M51_BEEP,
    M58_DISCOVER_DEVICES,
    M60_CONFIGURATION_WRITE,
    M61_CONFIGURATION_READ,
    M63_FIND_FILE,
    M65_RETRIVE_FILE,
    M87_E2EE_CARD_READ,
    M95_BARCODE_GET,
    M97_REBOOT,
    FILE_WRITE
}
