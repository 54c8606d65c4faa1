/*
 * Describes one tax line of a sale by amount, currency, name and percentage; calcHash appends them
 * in that order.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.Currency;
import java.math.BigDecimal;

/**
 * A tax applied to a sale.
 */
class Tax extends WNObject {
    protected BigDecimal amount;
    protected Currency currency;
    protected String name;
    protected BigDecimal percentage;

    @Override
    public String calcHash() {
        // The amount is appended with 2 as its second argument and the percentage with 4; keep
        // each number paired with its argument when editing.
        appendNumberToHash(amount, 2);
        appendObjectToHash(currency);
        appendStringToHash(name);
        appendNumberToHash(percentage, 4);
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

    public void setName(String name) {
        this.name = name;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
