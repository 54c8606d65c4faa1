package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A sale with card data keyed in, either plain (card number, expiry, CVV) or encrypted by a device (encrypted data, KSN).
 */
public class CoreSaleKeyed extends CoreSale {

    private String cardNumber;
    private String cardCvv;
    private String encryptedData;
    private String ksn;
    private String avsAddress1;
    private String avsPostCode;

    /**
     * @param amount  the amount to charge
     * @param orderId the merchant's order id, or null to have one generated
     */
    public CoreSaleKeyed(BigDecimal amount, String orderId) {
        super(amount, orderId);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public void setCardCvv(String cardCvv) {
        this.cardCvv = cardCvv;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getAvsAddress1() {
        return avsAddress1;
    }

    public void setAvsAddress1(String avsAddress1) {
        this.avsAddress1 = avsAddress1;
    }

    public String getAvsPostCode() {
        return avsPostCode;
    }

    public void setAvsPostCode(String avsPostCode) {
        this.avsPostCode = avsPostCode;
    }
}
