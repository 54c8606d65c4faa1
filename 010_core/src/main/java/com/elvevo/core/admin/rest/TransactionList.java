/*
 * Result holding a total count, a summary string and a list of TransactionSummary entries, which
 * calcHash appends in that order before delegating.
 */
package com.elvevo.core.admin.rest;

class TransactionList extends ProtectedMethod {		
    /**
     * Primitive int, so it reads 0 rather than null when never set.
     */
    protected int totalCount;
    protected String totalSummary;
    protected WNArray<TransactionSummary> transactionSummary;

    public TransactionList() {
        super();
    }

    public TransactionList(String initString) {
        super(initString);
    }

    public String calcHash() {
        appendIntegerToHash(this.totalCount);
        appendStringToHash(this.totalSummary);
        appendArrayToHash(this.transactionSummary);
        
        return super.calcHash();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int value) {
        this.totalCount = value;
    }

    public String getTotalSummary() {
        return totalSummary;
    }

    public void setTotalSummary(String value) {
        this.totalSummary = value;
    }

    /**
     * There is no setter for the list. It is created empty on the first call and filled through
     * the returned WNArray.
     */
    public WNArray<TransactionSummary> getTransactionSummary() {
        if (transactionSummary == null) {
            transactionSummary = new WNArray<TransactionSummary>();
        }
        return this.transactionSummary;
    }

}
