/*
 * Holds the details of a paper voucher as five mutable fields, each null until set: an account
 * enum and four strings.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CardAccount;

/**
 * A paper voucher of an EBT transaction that was authorised by phone.
 */
public class CoreVoucher {

    /**
     * A CardAccount enum value, so only the constants that enum defines can be stored, or null.
     */
    private CardAccount cardAccount;
    private String cardNumber;
    private String cardType;
    /**
     * The approval code and voucher number are separate strings with no format check; both are
     * stored exactly as given.
     */
    private String voucherApprovalCode;
    private String voucherNumber;

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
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

    public String getVoucherApprovalCode() {
        return voucherApprovalCode;
    }

    public void setVoucherApprovalCode(String voucherApprovalCode) {
        this.voucherApprovalCode = voucherApprovalCode;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }
}
