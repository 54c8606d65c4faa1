package com.elvevo.core.admin.rest;

/**
 * The uid of a tax or tip setting to delete from the terminal.
 */
class TaxOrTipUid extends WNObject {
    protected String tax;
    protected String tip;

    @Override
    public String calcHash() {
        appendStringToHash(tax);
        appendStringToHash(tip);
        return super.calcHash();
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
