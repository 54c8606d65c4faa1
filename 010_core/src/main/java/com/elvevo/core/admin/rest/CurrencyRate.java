package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

class CurrencyRate extends Amount {

    protected BigDecimal rate;

    @Override
    public String calcHash() {
        appendNumberToHash(rate, 4);
        return super.calcHash();
    }

    /**
     * Gets the value of the rate property.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getRate() {
        return rate;
    }

    /**
     * Sets the value of the rate property.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setRate(BigDecimal value) {
        this.rate = value;
    }

}
