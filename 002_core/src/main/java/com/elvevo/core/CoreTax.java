package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A tax of the terminal settings, or the tax of a sale.
 */
public class CoreTax extends CoreSetting {

    private String name;
    private BigDecimal percentage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
