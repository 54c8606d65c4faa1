/*
 * Request that amends an existing transaction identified by account and uniqueRef. It can
 * optionally carry customer details, EMV issuer script results, a customer signature or a tip
 * adjustment. calcHash appends account and uniqueRef, then the four optional parts, before
 * delegating.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

class TransactionUpdate extends ProtectedMethod {
    protected Account account;
    protected String uniqueRef;
    @Optional
    protected CustomerDetails customerDetails;
    @Optional
    protected Emv issuerScriptResults;
    @Optional
    protected CustomerSignature customerSignature;
    @Optional
    protected Tip tipAdjustment;

    public TransactionUpdate() {
        super();
    }

    public TransactionUpdate(String initString) {
        super(initString);
    }

    public String calcHash() {
        appendObjectToHash(this.account);
        appendStringToHash(this.uniqueRef);
        // issuerScriptResults is appended before customerDetails, the reverse of the field
        // declarations; swapping these lines changes the order of hash input.
        appendObjectToHash(this.issuerScriptResults);
        appendObjectToHash(this.customerDetails);
        appendObjectToHash(this.customerSignature);
        appendObjectToHash(this.tipAdjustment);
        
        return super.calcHash();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account value) {
        this.account = value;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public void setUniqueRef(String value) {
        this.uniqueRef = value;
    }

    public CustomerDetails getCustomerDetails() {
        return customerDetails;
    }

    public void setCustomerDetails(CustomerDetails value) {
        customerDetails = value;
    }

    public Emv getIssuerScriptResults() {
        return issuerScriptResults;
    }

    public void setIssuerScriptResults(Emv value) {
        issuerScriptResults = value;
    }

    /**
     * customerSignature and tipAdjustment have setters only, so they are written and hashed but
     * cannot be read back through this class.
     */
    public void setCustomerSignature(CustomerSignature value) {
        customerSignature = value;
    }

    public void setTipAdjustment(Tip value) {
        tipAdjustment = value;
    }

}
