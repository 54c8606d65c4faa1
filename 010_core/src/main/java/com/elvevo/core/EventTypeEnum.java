package com.elvevo.core;

/**
 * Enumeration of possible Event values
 * */
enum EventTypeEnum {
  /**
   * The event will include the CardDetails object when populated.
   * */
  REQUEST_CARD,

  /**
   * An event that indicates that a sale process has begun or completed, depending on the
   * association.
   * */
  SALE,

  /**
   * Constants are matched by name() and valueOf() exactly as spelled, and ordinal() follows
   * declaration order, so inserting or reordering entries shifts the ordinal of every later
   * constant.
   */
  SALE_RETRIEVED,

  /**
   * Identifies that the Event is related to a Refund process.
   * */
  REFUND,

  /**
   * Identifies that the Event is related to a previous Refund retrieval.
   * */
  REFUND_RETRIEVED,

  /**
   * Indicates that there are Messages to be displayed from the device.
   * */
  USER_MESSAGES,

  /**
   * Indicates a requirement for card signature.
   * */
  SIGNATURE_REQUIRED,

  /**
   * Indicates the completion of a signature capture.
   * */
  SIGNATURE_COMPLETED,

  /**
   * Indicates the user has to choose an application when a card with more than one application is
   * inserted into the terminal.
   * */
  SELECT_APPLICATION_REQUIRED,

  /**
   * Indicates that an application has been selected.
   * */
  SELECT_APPLICATION_COMPLETED,

  /**
   * When an error of class PERM occurs.
   * */
  ERROR_PERM,

  /**
   * When an error of class DEVICE occurs.
   * */
  ERROR_DEVICE,

  /**
   * Requests the user login via two factor authentication.
   * */
  LOGIN_REQUIRED,

  /**
   * Returns the URL on which the user is required to login.
   * */
  LOGIN_URL_RETRIEVED,

  /**
   * Returns the list of transactions.
   * */
  LIST_TRANSACTIONS,

  /**
   * The transactions are retrieved.
   * */
  TRANSACTIONS_RETRIEVED,

  /**
   * Retrieving the settings.
   * */
  RETRIEVE_SETTINGS,

  /**
   * The settings are retrieved.
   * */
  SETTINGS_RETRIEVED,

  /**
   * Transactions is updated.
   * */
  UPDATE_TRANSACTION,

  /**
   * Request updates.
   * */
  UPDATE_REQUEST,

  /**
   * Update the terminal.
   * */
  TERMINAL_UPDATE,

  /**
   * Settings are retrieved successfully and parsed into the terminal.
   * */
  SETINGS_RETRIEVED_AND_PARSED, PRINT_RECEIPT, DEVICE_DISCONNECTED, DEVICE_CONNECTED, DO_SALE, CANCEL_TRANSACTION
}
