package com.elvevo.core.admin.rest;

/**
 * A tax or a tip setting to create or update on the terminal.
 */
class TaxOrTip extends WNObject {
    protected TerminalTax tax;
    protected TerminalTip tip;

    @Override
    public String calcHash() {
        appendObjectToHash(tax);
        appendObjectToHash(tip);
        return super.calcHash();
    }

    public void setTax(TerminalTax tax) {
        this.tax = tax;
    }

    public void setTip(TerminalTip tip) {
        this.tip = tip;
    }
}
