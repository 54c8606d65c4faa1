package com.elvevo.core.common.enums;

/**
 * The response code.
 */
public enum CvvResponseCode {

  /**
   * Matches.
   */
  M,

  /**
   * Doesn't match.
   */
  N,

  /**
   * Processor error, fee would be charged.
   */
  P,

  /**
   *  Data isn't available – no fee would be charged.
   */
  U;

  /**
   * Gets the enumValue value.
   *
   * @return String - The Enum field value
   */
  public String value() {
    return name();
  }

  /**
   * Gets the fromValue field.
   *
   * @param v String - The from value
   * @return CvvResponseCode - The code matching the value
   */
  public static CvvResponseCode fromValue(String v) {
    return valueOf(v);
  }

}
