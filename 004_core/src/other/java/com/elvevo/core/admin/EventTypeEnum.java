package com.elvevo.core.admin;

/**
 *  Callback information exchanged between the Core Terminal and the Device.
 */
enum EventTypeEnum {
    /**
     * Sale related events / callbacks
     */
    SALE,

    /**
     * Sale data have been retrieved by the Core Terminal
     */
    SALE_RETRIEVED,

    /**
     * Sale has finished (either successfully, or with an error)
     */
    TRANSACTION_FINISHED,

    /**
     * Refund related events / callbacks
     */
    REFUND,

    /**
     * No explicit values are given, so each constant's ordinal() is its position here; inserting
     * or reordering constants shifts every later ordinal, while appending at the end keeps them.
     */
    REFUND_RETRIEVED,

    /**
     * Callback in case of exchange of user messages
     */
    USER_MESSAGES,

    /**
     * Callback in case a signature is required
     */
    SIGNATURE_REQUIRED,

    /**
     * Events the showed that a device is initiating a sale
     */
    DEVICE_INIT,

    /**
     * Callback when a card is required
     */
    REQUEST_CARD,

    /**
     * Callback when a user must select an EMV application
     */
    SELECT_APPLICATION_REQUIRED,

    /**
     * Callback when a permanent error has occured
     */
    ERROR_PERM,

    /**
     * Callback when an error device has occured
     */
    ERROR_DEVICE,

    /**
     * Callback when a login is required
     */
    LOGIN_REQUIRED,

    /**
     * Callback when a login link is received
     */
    LOGIN_URL_RETRIEVED,

    /**
     * Callback when a list of current transactions is received
     */
    LIST_TRANSACTIONS,

    /**
     * Callback when a list of transactions is received
     */
    TRANSACTIONS_RETRIEVED,

    /**
     * Callback when the terminal settings are retrevied
     */
    RETRIEVE_SETTINGS,

    /**
     * Callback when terminal settings have been retrieved
     */
    SETTINGS_RETRIEVED,

    /**
     * Callback to update a transaction
     */
    UPDATE_TRANSACTION,

    /**
     * Callback to update terminal settings upon sale authorized
     */
    TERMINAL_UPDATE,

    /**
     * Callback when terminal settings have been retrieved & parsed.
     */
    SETTINGS_RETRIEVED_AND_PARSED,

    /**
     * Callback to print a transaction receipt
     */
    PRINT_RECEIPT,
    /**
     * Callback in case the device become disconnected to the Core Terminal
     */
    DEVICE_DISCONNECTED,
    /**
     * Callback in case the device become connected to the Core Terminal
     */
    DEVICE_CONNECTED,

    /**
     * A switch over this enum only handles the constants it lists; a newly added constant falls to
     * the default branch or is skipped.
     */
    CANCEL_TRANSACTION,

    SELECT_BLUETOOTH_REQUIRED,

    SELECT_SERIAL_REQUIRED,

    DEVICE_CONNECTION_ERROR,

    TRANSACTION_REVERSAL,

    TRANSACTION_REVERSAL_RETRIEVED,

    AUTO_CONFIG_PROGRESS_UPDATE,

    DEVICE_INFO_RETRIEVED,
    
    SECURE_CARD,
    
    /**
     * The name has no underscore between SECURE and CARD, unlike SECURE_CARD above; valueOf() and
     * name() comparisons must use this exact spelling.
     */
    SECURECARD_RESPONSE,

    /**
     * Callback to notify when an API request is made to an invalid
     * URL
     */
    INVALID_URL
}
