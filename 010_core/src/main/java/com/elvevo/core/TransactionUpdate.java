package com.elvevo.core;

class TransactionUpdate extends ProtectedMethod {
    protected Account account;
    protected String uniqueRef;
    @Optional
    protected CustomerDetails customerDetails;
    @Optional
    protected Emv issuerScriptResults;

    public TransactionUpdate() {
        super();
    }

    public TransactionUpdate(String initString) {
        super(initString);
    }

    public String calcHash() {
        appendObjectToHash(this.account);
        appendStringToHash(this.uniqueRef);
        appendObjectToHash(this.issuerScriptResults);
        appendObjectToHash(this.customerDetails);
        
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

}
