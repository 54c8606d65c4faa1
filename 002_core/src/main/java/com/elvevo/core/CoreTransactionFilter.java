/*
 * Carries the optional criteria of a transaction list request; each field is null until set, and
 * nothing here validates them.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionState;

/**
 * Filter of the transaction list.
 */
public class CoreTransactionFilter {

    /**
     * A boxed Integer, so unboxing getResultsPerPage() to int before it is set throws a
     * NullPointerException, and zero or negative values are not rejected here.
     */
    private Integer resultsPerPage;
    /**
     * Dates are plain strings with no parsing, and nothing here checks that startDate falls before
     * endDate.
     */
    private String startDate;
    private String endDate;
    private CoreTransactionState state;
    private String orderId;

    public Integer getResultsPerPage() {
        return resultsPerPage;
    }

    public void setResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public CoreTransactionState getState() {
        return state;
    }

    public void setState(CoreTransactionState state) {
        this.state = state;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
