/*
 * Sale request that extends CoreSale with card-entry data, an operator, a device id, a card
 * account, a cash-back amount and a voucher. The constructors only forward the amount and order id
 * to CoreSale. All fields declared here start as null and are filled through setters before the
 * request is used.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CardAccount;

import java.math.BigDecimal;

public class CoreSaleEbt extends CoreSale {

    /**
     * Declared in this class and private to it, so it is separate from any card-number field a
     * superclass might have.
     */
    private String cardNumber;
    /**
     * Kept next to encryptedTrackData and encryptedPAN and set on its own. Nothing here checks
     * that these three values are consistent with each other.
     */
    private String ksn;
    private String encryptedTrackData;
    private String encryptedPAN;
    private String operator;
    private String deviceId;
    private CardAccount cardAccount;
    /**
     * Null until set. Nothing here compares it with the sale amount or requires it to be
     * non-negative.
     */
    private BigDecimal cashBackAmount;
    /**
     * Holds a reference to the caller's CoreVoucher as passed in, with no copy made.
     */
    private CoreVoucher voucher;


    public CoreSaleEbt() {
        super();
    }

    public CoreSaleEbt(BigDecimal amount) {
        super(amount);
    }

    /**
     * Forwards both the amount and the order id to CoreSale unchanged.
     */
    public CoreSaleEbt(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedPAN(String encryptedPAN) {
        this.encryptedPAN = encryptedPAN;
    }

    public String getEncryptedPAN() {
        return encryptedPAN;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getKsn() {
        return ksn;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

    public BigDecimal getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount(BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }

    public CoreVoucher getVoucher() {
        return voucher;
    }

    public void setVoucher(CoreVoucher voucher) {
        this.voucher = voucher;
    }
}
