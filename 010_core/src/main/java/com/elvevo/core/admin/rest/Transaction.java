/*
 * Abstract base for transaction requests holding the account, amount, and optionally an auto-ready
 * flag, commerce type, customer and device. calcHash appends these six fields in declaration order
 * and then defers to ProtectedMethod.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.CommerceType;

abstract class Transaction extends ProtectedMethod {
    protected Account account;
    protected Amount amount;
    @Optional
    protected Boolean autoReady;
    @Optional
    protected CommerceType commerceType;
    @Optional
    protected Customer customer;
    @Optional
    protected Device device;

    public Transaction() {
        super();
    }

    public Transaction(String initString) {
        super(initString);
    }

    public String calcHash() {
        appendObjectToHash(this.account);
        appendObjectToHash(this.amount);
        // autoReady is a boxed Boolean and goes through appendBooleanToHash, while the other five
        // go through appendObjectToHash.
        appendBooleanToHash(this.autoReady);
        appendObjectToHash(this.commerceType);
        appendObjectToHash(this.customer);
        appendObjectToHash(this.device);
        
        return super.calcHash();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account value) {
        this.account = value;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount value) {
        this.amount = value;
    }

    public Boolean isAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean value) {
        this.autoReady = value;
    }

    public CommerceType getCommerceType() {
        return commerceType;
    }

    public void setCommerceType(CommerceType value) {
        this.commerceType = value;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer value) {
        this.customer = value;
    }

    /**
     * device has a setter but no getter in this class, so it can be set and hashed but not read
     * back here.
     */
    public void setDevice(Device value) {
        this.device = value;
    }

}
