package com.elvevo.core.common;

import com.google.gson.Gson;

public class ResponseJson {

  /**
   * WinPOS Gson parser.
   */
  private static Gson gson = new Gson();

  /**
   * Serializes this object to a JSON string.
   */
  public String getAsJsonObject() {
    return gson.toJson(this, this.getClass());
  }
}
