/*
 * Per-account, per-currency summary row for a transaction report. It holds a count and a monetary
 * total for each kind of transaction: purchases, purchase reversals, refunds, refund reversals,
 * alternate purchases, alternate refunds, withdrawals and a subtotal. Every value is stored
 * exactly as set. None is computed from another, so setting purchaseCount does not change
 * subTotalCount or any other total. All fields start as null.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CardAccount;
import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;

public class CoreTransactionReportSummary {

    /**
     * Unlike the other fields, cardAccount and currency have no access modifier. Code in the same
     * package can read and assign them directly, without going through the setters.
     */
    CardAccount cardAccount;
    Currency currency;

    /**
     * Counts are boxed Integer values and stay null until set. Unboxing an unset count into an int
     * throws a NullPointerException.
     */
    private Integer purchaseCount;
    /**
     * Totals are BigDecimal values stored without rounding and stay null until set. Adding an
     * unset total to another value throws a NullPointerException.
     */
    private BigDecimal purchaseTotal;

    private Integer purchaseReversalCount;
    private BigDecimal purchaseReversalTotal;

    private Integer refundCount;
    private BigDecimal refundTotal;

    private Integer refundReversalCount;
    private BigDecimal refundReversalTotal;

    /**
     * The alt counters follow the same count-plus-total pattern as the regular purchase and refund
     * counters, but they are held and set completely separately from them.
     */
    private Integer altPurchaseCount;
    private BigDecimal altPurchaseTotal;

    private Integer altRefundCount;
    private BigDecimal altRefundTotal;

    /**
     * The subtotal is supplied by the caller and is not worked out from the other counters. For
     * example, with purchaseCount 3 and refundCount 1, subTotalCount remains whatever was last
     * set, or null.
     */
    private Integer subTotalCount;
    /**
     * Exposed through getSubTotal and setSubTotal, so the property name differs from the field
     * name.
     */
    private BigDecimal subTotalAmount;

    private Integer withdrawalCount;
    private BigDecimal withdrawalTotal;

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Integer getAltPurchaseCount() {
        return altPurchaseCount;
    }

    public void setAltPurchaseCount(Integer altPurchaseCount) {
        this.altPurchaseCount = altPurchaseCount;
    }

    public BigDecimal getAltPurchaseTotal() {
        return altPurchaseTotal;
    }

    public void setAltPurchaseTotal(BigDecimal altPurchaseTotal) {
        this.altPurchaseTotal = altPurchaseTotal;
    }

    public Integer getAltRefundCount() {
        return altRefundCount;
    }

    public void setAltRefundCount(Integer altRefundCount) {
        this.altRefundCount = altRefundCount;
    }

    public BigDecimal getAltRefundTotal() {
        return altRefundTotal;
    }

    public void setAltRefundTotal(BigDecimal altRefundTotal) {
        this.altRefundTotal = altRefundTotal;
    }

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

    public Integer getPurchaseCount() {
        return purchaseCount;
    }

    public void setPurchaseCount(Integer purchaseCount) {
        this.purchaseCount = purchaseCount;
    }

    public BigDecimal getPurchaseTotal() {
        return purchaseTotal;
    }

    public void setPurchaseTotal(BigDecimal purchaseTotal) {
        this.purchaseTotal = purchaseTotal;
    }

    public Integer getPurchaseReversalCount() {
        return purchaseReversalCount;
    }

    public void setPurchaseReversalCount(Integer purchaseReversalCount) {
        this.purchaseReversalCount = purchaseReversalCount;
    }

    public BigDecimal getPurchaseReversalTotal() {
        return purchaseReversalTotal;
    }

    public void setPurchaseReversalTotal(BigDecimal purchaseReversalTotal) {
        this.purchaseReversalTotal = purchaseReversalTotal;
    }

    public Integer getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(Integer refundCount) {
        this.refundCount = refundCount;
    }

    public BigDecimal getRefundTotal() {
        return refundTotal;
    }

    public void setRefundTotal(BigDecimal refundTotal) {
        this.refundTotal = refundTotal;
    }

    public Integer getRefundReversalCount() {
        return refundReversalCount;
    }

    public void setRefundReversalCount(Integer refundReversalCount) {
        this.refundReversalCount = refundReversalCount;
    }

    public BigDecimal getRefundReversalTotal() {
        return refundReversalTotal;
    }

    public void setRefundReversalTotal(BigDecimal refundReversalTotal) {
        this.refundReversalTotal = refundReversalTotal;
    }

    public Integer getSubTotalCount() {
        return subTotalCount;
    }

    public void setSubTotalCount(Integer subTotalCount) {
        this.subTotalCount = subTotalCount;
    }

    /**
     * Returns subTotalAmount. Callers use this name and not getSubTotalAmount.
     */
    public BigDecimal getSubTotal() {
        return subTotalAmount;
    }

    public void setSubTotal(BigDecimal subTotalAmount) {
        this.subTotalAmount = subTotalAmount;
    }

    public Integer getWithdrawalCount() {
        return withdrawalCount;
    }

    public void setWithdrawalCount(Integer withdrawalCount) {
        this.withdrawalCount = withdrawalCount;
    }

    public BigDecimal getWithdrawalTotal() {
        return withdrawalTotal;
    }

    public void setWithdrawalTotal(BigDecimal withdrawalTotal) {
        this.withdrawalTotal = withdrawalTotal;
    }
}
