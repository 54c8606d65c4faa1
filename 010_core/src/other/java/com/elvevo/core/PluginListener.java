package com.elvevo.core;

import java.util.ArrayList;

/**
 * A specific Listener responsible for connecting and handling events from
 * different WinPOS device Plugins.
 */
interface PluginListener {

  /**
   * Start processing an event forwarded by an Event Listener.
   *
   * @param evt The event to be processed.
   */
  public void handle(Event evt);

  /**
   * Terminate the current Plugin driver and clean all resources.
   */
  public void stop();

  /**
   * Returns information about the device.
   *
   * @return ArrayList of Strings.
   */
  public ArrayList<String> deviceInfo();

  /**
   * Initialize the driver and configure it with the provided set
   * of parameters.
   *
   * @param terminal The TerminalConfiguration object with the
   *                 current configuration parameters.
   */
  public void init(TerminalConfiguration terminal);

  /**
   * Interrupt the current Plugin operation if possible.
   */
  public void cancelTransaction();
}
