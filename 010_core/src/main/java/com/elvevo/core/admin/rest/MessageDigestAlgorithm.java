package com.elvevo.core.admin.rest;

enum MessageDigestAlgorithm {

  SHA_256,

  SHA_384,

  SHA_512;

  /**
   * get the value of enum field
   *
   * @return A String value with field name
   * */
  public String value() {
    return name();
  }

  /**
   * Gets the fromValue field.
   *
   * @param v The from value
   */
  public static MessageDigestAlgorithm fromValue(String v) {
    return valueOf(v);
  }
}
