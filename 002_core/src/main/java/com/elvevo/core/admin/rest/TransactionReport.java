/*
 * Holds the criteria and results of a transaction report: a balance inquiry count, a criterion
 * type and value, a settlement date, and a list of per-account summaries. The nested
 * CardAccountSummaryList wraps a WNArray of summaries. It creates that array lazily on first add
 * or read, and feeds each entry into the shared WNObject hash in insertion order.
 */
package com.elvevo.core.admin.rest;

import java.io.Serializable;

public class TransactionReport extends ProtectedMethod  {

    /**
     * Stored as a primitive int, so a report that never sets it returns 0 rather than null.
     */
    private int balanceInquiryCount =0;
    private String criterionType;
    private String criterionValue;
    private String settlementDate;
    protected CardAccountSummaryList cardAccountSummaryList;

    /**
     * @return number of balance inquiries
     */
    public Integer getBalanceInquiryCount() {
        return balanceInquiryCount;
    }
  
    /**
     * Passing null throws a NullPointerException when the Integer is unboxed into the int field.
     */
    public void setBalanceInquiryCount(Integer balanceInquiryCount) {
        this.balanceInquiryCount = balanceInquiryCount;
    }

    /**
     * @return the criterion Type requested for
     */
    public String getCriterionType() {
        return criterionType;
    }

    public void setCriterionType(String criterionType) {
        this.criterionType = criterionType;
    }

    /**
     * @return the criterion value requested for
     */
    public String getCriterionValue() {
        return criterionValue;
    }

    public void setCriterionValue(String criterionValue) {
        this.criterionValue = criterionValue;
    }

    /**
     * @return the settlement date requested for
     */
    public String getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(String settlementDate) {
        this.settlementDate = settlementDate;
    }

    /**
     * @return the cardAccountSummaryList
     */
    public CardAccountSummaryList getCardAccountSummaryList() {
        return cardAccountSummaryList;
    }

    /**
     * @param cardAccountSummaryList the cardAccountSummaryList to set
     */
    public void setCardAccountSummaryList(CardAccountSummaryList cardAccountSummaryList) {
        this.cardAccountSummaryList = cardAccountSummaryList;
    }

    public static class CardAccountSummaryList extends WNObject implements Serializable {
        protected WNArray<CardAccountSummary>  cardAccountSummary;

        public CardAccountSummaryList () {}

        /**
         * Each summary's own hash is appended in list order, joined by colons; a null list and an
         * empty list add nothing, so both hash the same.
         */
        public String calcHash () {
            appendArrayToHash(cardAccountSummary);
            return super.calcHash();
        }

        /**
         * Adds rather than replaces: two calls leave two entries in the list.
         */
        public void setCardAccountSummary (CardAccountSummary value) {
            if(cardAccountSummary == null)
                cardAccountSummary= new WNArray<CardAccountSummary> ();

            cardAccountSummary.add(value);
        }

        public WNArray<CardAccountSummary> getCardAccountSummary() {
            if(cardAccountSummary == null)
                cardAccountSummary= new WNArray<CardAccountSummary> ();

            return cardAccountSummary;
        }
    }
}
