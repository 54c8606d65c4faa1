package com.elvevo.core;

/**
 * The device related information.
 **/
public enum DeviceEnum {
  /**
   * No device.
   *
   **/
  NODEVICE("NoDevice"),

  /**
   * Walker Device from WinPos.
   *
   **/
  WALKER("Walker"),

  /**
   * Rambler Device from WinPos.
   *
   **/
  RAMBLER("Rambler"),

  /**
   * Bluepad Device from WinPos.
   *
   **/
  BLUEPAD("Bluepad"),

  /**
   * Nomad Device from WinPos.
   *
   **/
  NOMAD("Nomad"),

  /**
   * Dspread Accessory Device from WinPos.
   *
   **/
  @TestPlugin
  DSPREAD("Dspread"),

  /**
   * POWA P200 Accessory Device from WinPos.
   *
   **/
  @Accessory
  @TestPlugin
  POWA("Powa");

  private final String deviceType;

  DeviceEnum(String deviceType) {
    this.deviceType = deviceType;
  }

  /**
   * Return device type as string.
   *
   * @return device type as string
   */
  @Override
  public String toString() {
    return deviceType;
  }
}
