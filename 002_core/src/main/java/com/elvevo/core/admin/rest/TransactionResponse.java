/*
 * Carries the result of a card transaction back to the caller: approval and bank codes, AVS and
 * CVV results, authorized and cash-back amounts, currency, EMV tags, taxes, tip, receipt fields,
 * stored-card references, and optional extra fields and balances. calcHash folds a fixed subset of
 * these fields into the WNObject hash string in a set order, then hands off to the parent
 * Response. List-valued fields are exposed through getters that create an empty WNArray on first
 * access, so callers fill them by adding to the returned array. The nested AvailableBalanceList
 * and AdditionalFields wrappers work the same way and hash their entries in insertion order.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.SaleRequestType;

import java.io.Serializable;
import java.math.BigDecimal;

class TransactionResponse extends Response {
    protected AvsResponseCode aVSResponseCode;
    protected String approvalCode;
    protected BigDecimal authorizedAmount;
    protected CvvResponseCode cVVResponseCode;
    protected BigDecimal cashBackAmount;
    protected Currency currency;
    protected WNArray<EmvTag> emvTags;
    protected WNArray<Tax> taxes;
    protected Tip tip;
    protected String uniqueRef;
    protected ReceiptFields receiptFields;
    protected String secureCardReference;
    protected String secureCardMerchantRef;
    protected String bankResponseCode;
    protected AdditionalFields additionalFields;
    protected SaleRequestType requestType;
    protected AvailableBalanceList availableBalanceList;
    

    public TransactionResponse() {
    }

    /**
     * The append order is part of the result: swapping two lines changes the string even when
     * every value is the same. Null or empty fields are skipped without a placeholder, so a
     * segment's source field cannot be told by position alone. cashBackAmount, the secure card
     * references, additionalFields, requestType and availableBalanceList are not appended here.
     */
    @Override
    public String calcHash() {
        appendObjectToHash(aVSResponseCode);
        appendStringToHash(approvalCode);
        // Scaled to minor units and truncated toward zero: 12.345 becomes 1234.5 and then "1234",
        // while 10 becomes "1000".
        appendNumberToHash(authorizedAmount, 2);
        appendStringToHash(bankResponseCode);
        appendObjectToHash(cVVResponseCode);
        appendObjectToHash(currency);
        appendArrayToHash(emvTags);
        appendArrayToHash(taxes);
        // tip and receiptFields each contribute their own calcHash output, which lands as
        // colon-joined segments inside this string.
        appendObjectToHash(tip);
        appendStringToHash(uniqueRef);
        appendObjectToHash(receiptFields);
        return super.calcHash();
    }

    /**
     * The AVS response 
     */
    public AvsResponseCode getAVSResponseCode() {
        return aVSResponseCode;
    }

    public void setAVSResponseCode(AvsResponseCode aVSResponseCode) {
        this.aVSResponseCode = aVSResponseCode;
    }

    /**
     * The approval code for the transaction
     */
    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    /**
     * The authorized amount
     */
    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(BigDecimal authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    /**
     * The CVV response
     */
    public CvvResponseCode getCVVResponseCode() {
        return cVVResponseCode;
    }

    public void setCVVResponseCode(CvvResponseCode cVVResponseCode) {
        this.cVVResponseCode = cVVResponseCode;
    }

    /**
     * The currency of the transaction
     */
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
    
    /**
     * @return the tags
     */
    public WNArray<EmvTag> getEmvTags() {
        // There is no setter for emvTags, so this lazy creation is how callers add tags, and the
        // getter never returns null. An empty array and a null field hash the same, since neither
        // adds a segment.
        if (emvTags == null) {
            emvTags = new WNArray<EmvTag> ();
        }
        return emvTags;
    }

    /**
     * @return WNArray of Taxes
     */
    public WNArray<Tax> getTaxes() {
        // Same lazy pattern as getEmvTags; taxes can only be filled through the returned array.
        if (taxes == null) {
            taxes = new WNArray<Tax> ();
        }
        return taxes;
    }

    /**
     * @return the tip
     */
    public Tip getTip() {
        return tip;
    }

    /**
     * @param tip the tip to set
     */
    public void setTip(Tip tip) {
        this.tip = tip;
    }

    /**
     * The unique reference for the transaction
     */
    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String uniqueRef) {
        this.uniqueRef = uniqueRef;
    }

    /**
    * 
    * @return ReceiptFields
    */
    public ReceiptFields getReceiptFields() {
        return receiptFields;
    }

    public void setReceiptFields(ReceiptFields receiptFields) {
        this.receiptFields = receiptFields;
    }

    /**
     * property secureCardReference.
     *
     * @return value of property secureCardReference
     */
    public String getSecureCardReference() {
        return secureCardReference;
    }

    /**
     * property secureCardReference.
     *
     * @param secureCardReference
     *            of property secureCardReference
     */
    public void setSecureCardReference (String secureCardReference) {
        this.secureCardReference = secureCardReference;
    }

    /**
     * property secureCardMerchantRef.
     *
     * @return value of property secureCardMerchantRef
     */
    public String getSecureCardMerchantRef() {
        return secureCardMerchantRef;
    }

    /**
     * property secureCardMerchantRef.
     *
     * @param secureCardMerchantRef
     *            of property secureCardMerchantRef
     */
    public void setSecureCardMerchantRef (String secureCardMerchantRef) {
        this.secureCardMerchantRef = secureCardMerchantRef;
    }
    
    /**
     * Bank Response Code
     */
    public String getBankResponseCode() {
        return bankResponseCode;
    }

    public void setBankResponseCode(String bankResponseCode) {
        this.bankResponseCode = bankResponseCode;
    }
    
    public AdditionalFields getAdditionalFields() {
        return additionalFields;
    }

    public void setAdditionalFields(AdditionalFields additionalFields) {
        this.additionalFields = additionalFields;
    }
    
    /**
     * property requestType.
     *
     * @return value of property requestType
     */
    public SaleRequestType getSaleRequestType() {
        return requestType;
    }

  
    public void setSaleRequestType (SaleRequestType requestType) {
        this.requestType = requestType;
    }
    /**
     * The cashBack amount.
     */
    public BigDecimal getCashBackAmount() {
        return cashBackAmount;
    }

    public void setCashBackAmount (BigDecimal cashBackAmount) {
        this.cashBackAmount = cashBackAmount;
    }
    

    /**
     * The available balance for the transaction
     */
    public AvailableBalanceList getAvailableBalanceList() {
        return availableBalanceList;
    }

    public void setAvailableBalanceList(AvailableBalanceList availableBalanceList) {
        this.availableBalanceList = availableBalanceList;
    }

    

    /**
     * Wraps the balances in an object of their own so they are hashed and serialized as one unit.
     */
    public static class AvailableBalanceList extends WNObject implements Serializable {
        protected WNArray<AvailableBalance> availableBalance;

        public AvailableBalanceList() {}

        public String calcHash () {
            appendArrayToHash(availableBalance);
            return super.calcHash();
        }

        /**
         * Adds one entry per call instead of replacing the list; calling it twice leaves two
         * balances.
         */
        public void setAvailableBalance (AvailableBalance value) {
            if(availableBalance == null)
                availableBalance= new WNArray<AvailableBalance> ();

            availableBalance.add(value);
        }

        /**
         * Creates the array on first read so callers can iterate or add to it without a null
         * check.
         */
        public WNArray<AvailableBalance> getAvaiableBalance() {
            if(availableBalance == null)
                availableBalance= new WNArray<AvailableBalance> ();

            return availableBalance;
        }
    }
    public static class AdditionalFields extends WNObject implements Serializable {
        protected WNArray<AdditionalField> additionalField;

        public AdditionalFields() {}

        /**
         * Each field's hash is appended in list order; null entries are skipped by
         * appendObjectToHash.
         */
        public String calcHash () {
            appendArrayToHash(additionalField);
            return super.calcHash();
        }

        /**
         * Appends one entry per call, as setAvailableBalance does.
         */
        public void setAdditionalField (AdditionalField value) {
            if(additionalField == null)
                additionalField= new WNArray<AdditionalField> ();

            additionalField.add(value);
        }

        public WNArray<AdditionalField> getAdditionalField() {
            if(additionalField == null)
                additionalField= new WNArray<AdditionalField> ();

            return additionalField;
        }
    }
    
}
