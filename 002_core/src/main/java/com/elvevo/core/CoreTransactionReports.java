/*
 * Transaction report response that extends ResponseJson. It holds a list of summary rows, a
 * balance-inquiry count, the criterion type and value used for the report, and a settlement date.
 * The summary list starts empty and the count starts at zero.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;

import java.io.Serializable;
import java.util.ArrayList;

public class CoreTransactionReports extends ResponseJson implements Serializable {

    private ArrayList<CoreTransactionReportSummary> transactionSummary;
    /**
     * Stored as a primitive int, so it reads as 0 when never set, but the getter and setter use
     * Integer.
     */
    private int balanceInquiryCount = 0;
    private String criterionType;
    private String criterionValue;
    private String settlementDate;

    public CoreTransactionReports(){
        // The list starts empty, so a report with no rows returns an empty list instead of null.
        transactionSummary = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, so adding rows through the result changes this report.
     */
    public ArrayList<CoreTransactionReportSummary> getTransactionSummary() {
        return transactionSummary;
    }
    public void setTransactionSummary(ArrayList<CoreTransactionReportSummary> transactionSummary) {
        this.transactionSummary = transactionSummary;
    }

    public Integer getBalanceInquiryCount() {
        return balanceInquiryCount;
    }
    /**
     * The Integer argument is unboxed into the int field, so passing null throws a
     * NullPointerException.
     */
    public void setBalanceInquiryCount(Integer balanceInquiryCount) {
        this.balanceInquiryCount = balanceInquiryCount;
    }

    public String getCriterionType() {
        return criterionType;
    }
    public void setCriterionType(String criterionType) {
        this.criterionType = criterionType;
    }

    public String getCriterionValue() {
        return criterionValue;
    }
    public void setCriterionValue(String criterionValue) {
        this.criterionValue = criterionValue;
    }

    public String getSettlementDate() {
        return settlementDate;
    }
    public void setSettlementDate(String settlementDate) {
        this.settlementDate = settlementDate;
    }
}
