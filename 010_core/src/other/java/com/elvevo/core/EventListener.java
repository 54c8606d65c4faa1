package com.elvevo.core;

/**
 * Almost all WinPos Core functions are empowered by the Event system. All processes are initialized
 * with the Core where all necessary information is stored within the Session, then forwarded to a
 * driver associated with the specified device and the result is returned back via Event. The
 * EventListener is used for receiving those events and handle all actions from there.
 * Instantiate and run this class within a thread to handle all results from the functions (e.g. Sale, Refund) being run from the WinPosSession.
 * */
abstract class EventListener {
  /**
   * Listen to the identified WinPos Event
   *
   * @param evt The Event object to be received and processed.
   * */
  abstract void handle(Event evt);
}
