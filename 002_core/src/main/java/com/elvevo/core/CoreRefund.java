/*
 * Collects the inputs of a referenced refund as plain mutable fields, each null until its setter
 * runs and none checked here.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A referenced refund: refunds (part of) the transaction with the given unique reference.
 */
public class CoreRefund {

    private String uniqueRef;
    /**
     * BigDecimal keeps the refund amount exact, so a value such as 10.10 is not rounded the way a
     * double might round it.
     */
    private BigDecimal amount;
    private String reason;
    private String operator;
    /**
     * A boxed Boolean, so it can be null as well as true or false; a caller that unboxes
     * getAutoReady() before it is set gets a NullPointerException.
     */
    private Boolean autoReady;

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Boolean getAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }
}
