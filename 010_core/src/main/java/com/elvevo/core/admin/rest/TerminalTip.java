/*
 * Holds one tip option: a required TipType plus an optional Amount, an optional percentage and an
 * optional uid. calcHash appends all four in field order, whatever the tip type, then returns the
 * base hash.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;

class TerminalTip extends WNObject {
    @Optional
    protected Amount amount;
    @Optional
    protected BigDecimal percentage;
    protected TipType tipType;
    @Optional
    protected String uid;

    public String calcHash() {
        // amount and tipType go through appendObjectToHash, percentage through appendNumberToHash
        // with 4, and uid as a string. Reordering these calls changes the sequence fed to the
        // hash.
        appendObjectToHash(this.amount);
        appendNumberToHash(this.percentage, 4);
        appendObjectToHash(this.tipType);
        appendStringToHash(this.uid);
        
        return super.calcHash();
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount value) {
        this.amount = value;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal value) {
        this.percentage = value;
    }

    public TipType getTipType() {
        return tipType;
    }

    public void setTipType(TipType value) {
        this.tipType = value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

}
