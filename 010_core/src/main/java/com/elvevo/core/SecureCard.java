package com.elvevo.core;

class SecureCard {

  protected String merchantRef;

  public String getMerchantRef() {
    return this.merchantRef;
  }

  public void setMerchantRef(String value) {
    this.merchantRef = value;
  }

}
