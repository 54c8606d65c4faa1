package com.elvevo.core.common.enums;

import com.elvevo.core.common.contracts.Accessory;
import com.elvevo.core.common.contracts.TestPlugin;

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
  POWA("Powa"),

  /**
   * IDTech card reader, plug-in com.elvevo.core.Idtech.
   *
   **/
  IDTECH("Idtech"),

  /**
   * Ingenico card reader, plug-in com.elvevo.core.Ingenico.
   *
   **/
  INGENICO("Ingenico");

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

  /**
   * @return the name of the device's plug-in class in package com.elvevo.core
   */
  public String getPluginName() {
    return deviceType;
  }

  /**
   * @return the name to show for the device
   */
  public String getDisplayName() {
    return deviceType;
  }
}
