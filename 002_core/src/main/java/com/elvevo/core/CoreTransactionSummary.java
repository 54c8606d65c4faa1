/*
 * Holds one row of the transaction list as fifteen mutable fields, all strings except the
 * BigDecimal amount, stored as given and null until set. No field is parsed or checked here, so
 * dates, states and codes keep whatever text they were given. The class has no behaviour beyond
 * its accessors.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A transaction of the transaction list.
 */
public class CoreTransactionSummary {

    /**
     * A String like the uniqueRef of CoreRefund, which a referenced refund uses to name the
     * transaction it refunds.
     */
    private String uniqueRef;
    private BigDecimal amount;
    /**
     * A String here, not the Currency enum that CoreSettings and CoreTerminal use, so comparing it
     * with them needs a conversion.
     */
    private String currency;
    private String cardHolderName;
    private String cardNumber;
    private String cardType;
    private String expiryDate;
    private String orderId;
    /**
     * Kept as text, so sorting rows by this field sorts the strings rather than the dates unless
     * the caller parses them.
     */
    private String transactionDate;
    /**
     * State and status are two separate strings; nothing here links either to the
     * CoreTransactionState enum that the filter uses.
     */
    private String transactionState;
    private String transactionStatus;
    private String transactionType;
    /**
     * The code and approvalCode fields are kept apart, and either may be null while the other is
     * set.
     */
    private String code;
    private String approvalCode;
    private String description;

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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionState() {
        return transactionState;
    }

    public void setTransactionState(String transactionState) {
        this.transactionState = transactionState;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
