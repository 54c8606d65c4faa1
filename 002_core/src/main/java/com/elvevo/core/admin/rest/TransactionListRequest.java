/*
 * Signed filter for listing transactions by batch state, date range, order id and paging; calcHash
 * appends the seven filter fields in declaration order before ProtectedMethod's calcHash runs.
 */
package com.elvevo.core.admin.rest;

/**
 * The signed filter of a transaction list request.
 */
class TransactionListRequest extends ProtectedMethod {
    /**
     * Wrapper types keep unset filters null. The boolean and page setters take primitives, so
     * those filters can't be reset to null, while count and the string filters can.
     */
    protected Boolean closedBatch;
    protected Integer count;
    protected String endDate;
    protected Boolean openBatch;
    protected String orderId;
    protected Integer page;
    protected String startDate;

    @Override
    public String calcHash() {
        appendBooleanToHash(closedBatch);
        appendIntegerToHash(count);
        appendStringToHash(endDate);
        appendBooleanToHash(openBatch);
        appendStringToHash(orderId);
        appendIntegerToHash(page);
        appendStringToHash(startDate);
        return super.calcHash();
    }

    public void setClosedBatch(boolean closedBatch) {
        this.closedBatch = closedBatch;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setOpenBatch(boolean openBatch) {
        this.openBatch = openBatch;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
