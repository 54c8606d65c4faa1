/*
 * Result object for a card transaction, extending ResponseJson and marked Serializable. It holds
 * card details, approval and authorization data, AVS and CVV outcomes, reference numbers, the sale
 * request type and a list of available balances. There is no explicit constructor, so every field
 * starts as null and is filled one at a time through its setter. Callers read the values back
 * through the matching getters. Nothing is checked or derived here: each getter returns exactly
 * the value the last setter stored.
 */
package com.elvevo.core;

import com.elvevo.core.common.ResponseJson;
import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.SaleRequestType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class CoreResponse extends ResponseJson implements Serializable {

    private String cardHolderName;
    private String cardNumber;

    private String expiryDate;

    /**
     * Read through getAVSResponseCode and written through setAvsResponseCode. Those two names
     * differ in letter case, so renaming one of them does not rename the other, and anything that
     * matches getters to setters by name will not pair them.
     */
    private AvsResponseCode avsResponseCode;
    private String approvalCode;
    /**
     * Stored exactly as given, with no scale or rounding applied, and null until a caller sets it.
     */
    private BigDecimal authorizedAmount;
    /**
     * Like the AVS code, this is read through getCVVResponseCode but written through
     * setCvvResponseCode, whose name differs in case.
     */
    private CvvResponseCode cvvResponseCode;
    private String currency;
    private String uniqueRef;

    private String dateTime;
    private String description;
    private String code;

    private String cardType;
    private String cardReferenceNumber;
    private String bankResponseCode;
    private String secureCardMerchantRef;

    private String orderNumber;

    private SaleRequestType saleRequestType;

    /**
     * Exposed as the balanceAmount property, not balances. It stays null until setBalanceAmount is
     * called, so callers must check for null before iterating.
     */
    private ArrayList<CoreAvailableBalance> balances;


    public AvsResponseCode getAVSResponseCode() {
        return avsResponseCode;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public CvvResponseCode getCVVResponseCode() {
        return cvvResponseCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setAvsResponseCode(AvsResponseCode avsResponseCode) {
        this.avsResponseCode = avsResponseCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public void setAuthorizedAmount(BigDecimal authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public void setCvvResponseCode(CvvResponseCode cvvResponseCode) {
        this.cvvResponseCode = cvvResponseCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardReferenceNumber() {
        return cardReferenceNumber;
    }

    public void setCardReferenceNumber(String cardReferenceNumber) {
        this.cardReferenceNumber = cardReferenceNumber;
    }

    public String getSecureCardMerchantRef() {
        return secureCardMerchantRef;
    }

    public void setSecureCardMerchantRef(String secureCardMerchantRef) {
        this.secureCardMerchantRef = secureCardMerchantRef;
    }

    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public void setBankResponseCode(String bankResponseCode) {
        this.bankResponseCode = bankResponseCode;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public SaleRequestType getSaleRequestType() {
        return saleRequestType;
    }

    public void setSaleRequestType(SaleRequestType saleRequestType) {
        this.saleRequestType = saleRequestType;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through the result
     * changes this response.
     */
    public ArrayList<CoreAvailableBalance> getBalanceAmount() {
        return balances;
    }

    /**
     * Keeps a reference to the list the caller passes in, so later changes the caller makes to
     * that list show up here.
     */
    public void setBalanceAmount(ArrayList<CoreAvailableBalance> balances) {
        this.balances = balances;
    }
}
