package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

/**
 * A manually keyed card.
 * */
class KeyedCard extends CardDetails {

  /**
   * CVV code of the keyed card
   */
  @Optional
  protected String cvv;

  @Override
  public String calcHash() {
    appendStringToHash(this.cvv);

    return super.calcHash();
  }

  public String getCvv() {
    return this.cvv;
  }

  public void setCvv(String value) {
    this.cvv = value;
  }


}
