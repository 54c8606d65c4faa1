/*
 * Holds one tax entry: a name, a BigDecimal percentage and an optional uid. The three are appended
 * to the hash in that order before WNObject's calcHash.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

import java.math.BigDecimal;

class TerminalTax extends WNObject {
    protected String name;
    protected BigDecimal percentage;
    @Optional
    protected String uid;

    public String calcHash() {
        appendStringToHash(this.name);
        // The percentage goes through appendNumberToHash with the argument 4, while name and uid
        // are appended as strings; uid may be null since it is optional.
        appendNumberToHash(this.percentage, 4);
        appendStringToHash(this.uid);
        
        return super.calcHash();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal value) {
        this.percentage = value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

}
