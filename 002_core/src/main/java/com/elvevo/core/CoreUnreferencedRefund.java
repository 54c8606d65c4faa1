/*
 * Serializable refund request made without reference to an earlier transaction. It carries the
 * amount and order id, card details (holder, number, CVV, type, expiry), encrypted card data with
 * its KSN, a TLV string and input method, and terminal details such as serial, category and device
 * type. The amount and order id are fixed at construction because they have no setters. Every
 * other field is filled through a setter and starts as null, except firstDigitOfPan, which starts
 * at 0.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.TerminalCategory;

import java.io.Serializable;
import java.math.BigDecimal;

public class CoreUnreferencedRefund implements Serializable {

    /**
     * Has no setter, so the value a constructor assigns is the only one this object ever holds.
     */
    private BigDecimal amount;
    /**
     * Has no setter. The one-argument constructor leaves it null permanently.
     */
    private String orderId;
    private String cardHolderName;
    private String cardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;
    private String reason;
    /**
     * Boxed Boolean that is null until set. Using it directly in a condition before it is set
     * throws a NullPointerException.
     */
    private Boolean autoReady;
    private String operator;
    /**
     * Kept alongside ksn. The two are set separately, and nothing here checks that both are
     * present.
     */
    private String encryptedTrackData;
    private String ksn;

    private String tlvString;
    /**
     * A primitive int, so it reads as 0 until set. Nothing here checks it against cardNumber or
     * maskedPAN.
     */
    private int firstDigitOfPan;
    private String deviceType;

    private String encryptedPAN;
    private CoreTransactionInputMethod transactionInputMethod;

    private String serial;
    private TerminalCategory terminalCategory;

    /**
     * Protected, so subclasses can assign it directly as well as through setMaskedPAN.
     */
    protected String maskedPAN;

    /**
     * Only the amount is set. The order id stays null and cannot be assigned later.
     */
    public CoreUnreferencedRefund(BigDecimal amount) {
        this.amount = amount;
    }
    /**
     * The only way to give a refund an order id.
     */
    public CoreUnreferencedRefund(BigDecimal amount, String orderId) {
        this.amount = amount;
        this.orderId = orderId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
    public String getReason() {
        return reason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public Boolean getAutoReady() {
        return autoReady;
    }

    public void setAutoReady(Boolean autoReady) {
        this.autoReady = autoReady;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }
    public String getEncryptedTrackData() {
        return this.encryptedTrackData;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getKsn() {
        return this.ksn;
    }

    public CoreTransactionInputMethod getTransactionInputMethod() {
        return transactionInputMethod;
    }

    public void setTransactionInputMethod(CoreTransactionInputMethod transactionInputMethod) {
        this.transactionInputMethod = transactionInputMethod;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }

    public int getFirstDigitOfPan() {
        return firstDigitOfPan;
    }

    public void setFirstDigitOfPan(int firstDigitOfPan) {
        this.firstDigitOfPan = firstDigitOfPan;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public TerminalCategory getTerminalCategory() {
        return terminalCategory;
    }

    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setEncryptedPAN(String encryptedPAN) {
        this.encryptedPAN = encryptedPAN;
    }

    public String getEncryptedPAN() {
        return encryptedPAN;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }
}
