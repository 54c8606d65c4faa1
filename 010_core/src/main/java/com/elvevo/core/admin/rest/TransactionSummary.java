/*
 * One row of a transaction listing, with every field optional: amount, commerce type, keyed card,
 * order id, date string, state, status, type, unique reference and three response strings.
 * calcHash appends the first nine in declaration order. code, approvalCode and description are
 * left out of the hash and have only getters.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.TransactionState;
import com.elvevo.core.TransactionStatus;
import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.CommerceType;
import com.elvevo.core.common.enums.TransactionType;

class TransactionSummary extends WNObject {
    @Optional
    protected Amount amount;
    @Optional
    protected CommerceType commerceType;
    @Optional
    protected KeyedCard keyedCard;
    @Optional
    protected String orderId;
    /**
     * Stored as a plain String, so this class checks no date format.
     */
    @Optional
    protected String transactionDate;
    /**
     * TransactionState and TransactionStatus come from com.elvevo.core and are appended as
     * objects, like the enum fields.
     */
    @Optional
    protected TransactionState transactionState;
    @Optional
    protected TransactionStatus transactionStatus;
    @Optional
    protected TransactionType transactionType;
    @Optional
    protected String uniqueRef;
    /**
     * These three strings are not passed to the hash and have no setters. They can only be written
     * from within the package or a subclass, and their values leave calcHash unaffected.
     */
    @Optional
    protected String code, approvalCode, description;

    public String calcHash() {
        appendObjectToHash(this.amount);
        appendObjectToHash(this.commerceType);
        appendObjectToHash(this.keyedCard);
        appendStringToHash(this.orderId);
        appendStringToHash(this.transactionDate);
        appendObjectToHash(this.transactionState);
        appendObjectToHash(this.transactionStatus);
        appendObjectToHash(this.transactionType);
        appendStringToHash(this.uniqueRef);
        
        return super.calcHash();
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount value) {
        this.amount = value;
    }

    public CommerceType getCommerceType() {
        return commerceType;
    }

    public void setCommerceType(CommerceType value) {
        this.commerceType = value;
    }

    public KeyedCard getKeyedCard() {
        return keyedCard;
    }

    public void setKeyedCard(KeyedCard value) {
        this.keyedCard = value;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String value) {
        this.orderId = value;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String value) {
        this.transactionDate = value;
    }

    public TransactionState getTransactionState() {
        return transactionState;
    }

    public void setTransactionState(TransactionState value) {
        this.transactionState = value;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatus value) {
        this.transactionStatus = value;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType value) {
        this.transactionType = value;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String value) {
        this.uniqueRef = value;
    }

    public String getCode() {
        return code;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getDescription() {
        return description;
    }

}
