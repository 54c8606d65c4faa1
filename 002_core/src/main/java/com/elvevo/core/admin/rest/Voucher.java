/*
 * Holds the details of a voucher transaction: card number and type, voucher number, its approval
 * code, and the card account. calcHash builds the hash in a fixed field order, so two vouchers
 * with equal values yield the same string.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CardAccount;

import java.io.Serializable;

class Voucher extends WNObject implements Serializable {

    protected String cardNumber;
    protected String cardType;
    protected String voucherApprovalCode;
    protected String voucherNumber;
    private CardAccount cardAccount;
    

    public Voucher() {
    }

    /**
     * Segments follow this order, and null or empty fields are left out. With no cardAccount,
     * cardNumber "A1", an empty cardType, voucherApprovalCode "C3" and voucherNumber "D4", the
     * result is "A1:C3:D4". The enum cardAccount contributes its toString value.
     */
    @Override
    public String calcHash() {
        appendObjectToHash(cardAccount);
        appendStringToHash(cardNumber);
        appendStringToHash(cardType);
        appendStringToHash(voucherApprovalCode);
        appendStringToHash(voucherNumber);
        return super.calcHash();
    }
    
    /**
     * @return the voucherApprovalCode
     */
    public String getVoucherApprovalCode() {
        return voucherApprovalCode;
    }

    /**
     * @param voucherApprovalCode set
     */
    public void setVoucherApprovalCode(String voucherApprovalCode) {
        this.voucherApprovalCode = voucherApprovalCode;
    }

    /**
     * @return cardNumber
     */
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String value) {
        this.cardNumber = value;
    }

    /**
     * @return cardType
     */
    public String getCardType() {
        return cardType;
    }

    public void setCardType(String value) {
        this.cardType = value;
    }

    /**
     * @return voucherNumber
     */
    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    /**
    * property cardAccount.
    *
    * @return value of property cardAccount
    */
    public CardAccount getCardAccount() {
        return cardAccount;
    }

    /**
    * property cardAccount.
    *
    * @param cardAccount of property cardAccount
    */
    public void setCardAccount (CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }
}
