/*
 * Holds the fields of a balance inquiry request: how the card was read, the device, currency,
 * account, customer, commerce type and two Boolean flags, each with a getter and setter. calcHash
 * reads the fields at call time, passes seven of them to the inherited append helpers in a fixed
 * order, and returns whatever the parent ProtectedMethod's calcHash produces. Callers should
 * therefore finish setting fields before calling it.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CommerceType;
import com.elvevo.core.common.enums.Currency;

import java.io.Serializable;

class BalanceInquiry extends ProtectedMethod implements Serializable {

    protected CardReadMethod cardReadMethod;
    protected Device device;
    protected Currency currency;
    protected Account account;
    /**
     * Boolean wrappers here are null until set, not false, and unboxing an unset value throws
     * NullPointerException.
     */
    protected Boolean autoReady;
    protected CommerceType commerceType;
    protected Boolean receiptDetailsRequired;

    protected Customer customer;

    public BalanceInquiry() {

    }

    @Override
    public String calcHash() {

        // receiptDetailsRequired is not appended, so only these seven fields, in this order, reach
        // the parent's calcHash.
        appendObjectToHash(account);
        appendBooleanToHash(autoReady);
        appendObjectToHash(commerceType);
        appendObjectToHash(customer);
        appendObjectToHash(cardReadMethod);
        appendObjectToHash(currency);
        appendObjectToHash(device);

        return super.calcHash();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Returns the wrapper unchanged, so the result is null when the flag was never set.
     */
    public Boolean isAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }

    public CommerceType getCommerceType() {
        return commerceType;
    }

    public void setCommerceType(CommerceType commerceType) {
        this.commerceType = commerceType;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Boolean getReceiptDetailsRequired() {
        return receiptDetailsRequired;
    }

    public void setReceiptDetailsRequired(Boolean receiptDetailsRequired) {
        this.receiptDetailsRequired = receiptDetailsRequired;
    }

    public CardReadMethod getCardReadMethod() {
        return cardReadMethod;
    }

    public void setCardReadMethod(CardReadMethod cardReadMethod) {
        this.cardReadMethod = cardReadMethod;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
