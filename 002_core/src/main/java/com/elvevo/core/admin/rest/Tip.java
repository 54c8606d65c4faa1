/*
 * Describes a tip by amount, currency, percentage, the TipType enum and a free string type.
 * calcHash appends all five in that order, and getters expose the amount, percentage and tip type.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TipType;
import java.math.BigDecimal;

/**
 * A tip of a sale or a tip adjustment.
 */
class Tip extends WNObject {
    protected BigDecimal amount;
    protected Currency currency;
    protected BigDecimal percentage;
    /**
     * tipType is the enum and type is a plain string; both are kept, and both enter the hash, the
     * enum through appendObjectToHash.
     */
    protected TipType tipType;
    protected String type;

    @Override
    public String calcHash() {
        appendNumberToHash(amount, 2);
        appendObjectToHash(currency);
        appendNumberToHash(percentage, 4);
        appendObjectToHash(tipType);
        appendStringToHash(type);
        return super.calcHash();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public TipType getTipType() {
        return tipType;
    }

    public void setTipType(TipType tipType) {
        this.tipType = tipType;
    }

    public void setType(String type) {
        this.type = type;
    }
}
