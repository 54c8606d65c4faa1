/*
 * Extends CoreSetting, so a tip also carries the gateway uid, and adds an amount, a percentage, a
 * tip type and an adjustment flag, each settable on its own.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

/**
 * A tip of the terminal settings, the tip of a sale, or an amount adjustment.
 */
public class CoreTip extends CoreSetting {

    private BigDecimal amount;
    /**
     * Amount and percentage may both be set at once; nothing here chooses between them.
     */
    private BigDecimal percentage;
    private TipType tipType;
    /**
     * A primitive boolean, so it reads false until set, while the other fields read null.
     */
    private boolean isAmountAdjustment;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public boolean getIsAmountAdjustment() {
        return isAmountAdjustment;
    }

    public void setIsAmountAdjustment(boolean isAmountAdjustment) {
        this.isAmountAdjustment = isAmountAdjustment;
    }
}
