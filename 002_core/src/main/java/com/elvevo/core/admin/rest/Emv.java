/*
 * Bundles an EMV card type, a list of EmvTag entries and a KSN; calcHash appends the tag array as
 * a whole between the two strings.
 */
package com.elvevo.core.admin.rest;

/**
 * EMV card data sent as a list of tags.
 */
class Emv extends WNObject {
    protected String cardType;
    protected WNArray<EmvTag> emvTags;
    protected String ksn;

    @Override
    public String calcHash() {
        appendStringToHash(cardType);
        appendArrayToHash(emvTags);
        appendStringToHash(ksn);
        return super.calcHash();
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public WNArray<EmvTag> getEmvTags() {
        // Creates an empty array on first access so callers can add tags without a null check;
        // calcHash reads the field directly, so it stays null until this getter or the setter
        // runs.
        if (emvTags == null) {
            emvTags = new WNArray<EmvTag>();
        }
        return emvTags;
    }

    public void setEmvTags(WNArray<EmvTag> emvTags) {
        this.emvTags = emvTags;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
}
