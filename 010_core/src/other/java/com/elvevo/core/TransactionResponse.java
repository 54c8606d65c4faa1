/*
 * Carries a transaction's outcome (authorized amount, approval code, address and card-verification
 * results, currency, taxes, tip, EMV tags and receipt fields) on top of the shared Response base.
 * calcHash feeds every field into the base hash in declaration order and then delegates to
 * Response.calcHash. The two list fields have no setters; their getters create them on first use,
 * so callers add elements through getEmvTags and getTaxes.
 */
package com.elvevo.core;

import java.math.BigDecimal;

class TransactionResponse extends Response {
    @Optional
    protected AvsResponseCode aVSResponseCode;
    @Optional
    protected String approvalCode;
    protected BigDecimal authorizedAmount;
    @Optional
    protected CvvResponseCode cVVResponseCode;
    @Optional
    protected Currency currency;
    @Optional
    protected WNArray<EmvTag> emvTags;
    @Optional
    protected WNArray<Tax> taxes;
    @Optional
    protected Tip tip;
    protected String uniqueRef;
    @Optional
    protected ReceiptFields receiptFields;

    public TransactionResponse() {
        super();
    }

    /**
     * Leaves all handling of the initial string to Response's constructor.
     */
    public TransactionResponse(String initString) {
        super(initString);
    }

    public String calcHash() {
        appendObjectToHash(this.aVSResponseCode);
        appendStringToHash(this.approvalCode);
        // The amount is the only field sent to the numeric helper, with 2 as its extra argument.
        appendNumberToHash(this.authorizedAmount, 2);
        appendObjectToHash(this.cVVResponseCode);
        appendObjectToHash(this.currency);
        // These read the fields directly, not through the getters, so a list that no getter has
        // touched is still null here rather than empty.
        appendArrayToHash(this.emvTags);
        appendArrayToHash(this.taxes);
        appendObjectToHash(this.tip);
        appendStringToHash(this.uniqueRef);
        appendObjectToHash(this.receiptFields);

        return super.calcHash();
    }

    public AvsResponseCode getAVSResponseCode() {
        return aVSResponseCode;
    }

    public void setAVSResponseCode(AvsResponseCode value) {
        this.aVSResponseCode = value;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String value) {
        this.approvalCode = value;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(BigDecimal value) {
        this.authorizedAmount = value;
    }

    public CvvResponseCode getCVVResponseCode() {
        return cVVResponseCode;
    }

    public void setCVVResponseCode(CvvResponseCode value) {
        this.cVVResponseCode = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency value) {
        this.currency = value;
    }

    public WNArray<EmvTag> getEmvTags() {
        // Creating the list here means the first call changes emvTags from null to an empty list,
        // which calcHash then receives instead of null.
        if (emvTags == null) {
            emvTags = new WNArray<EmvTag>();
        }
        return this.emvTags;
    }

    public WNArray<Tax> getTaxes() {
        // Same lazy creation as getEmvTags, with the same effect on what calcHash receives.
        if (taxes == null) {
            taxes = new WNArray<Tax>();
        }
        return this.taxes;
    }

    public Tip getTip() {
        return tip;
    }

    public void setTip(Tip value) {
        this.tip = value;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String value) {
        this.uniqueRef = value;
    }

    public ReceiptFields getReceiptFields() {
        return receiptFields;
    }

    public void setReceiptFields(ReceiptFields receiptFields) {
        this.receiptFields = receiptFields;
    }
}
