/*
 * Response to a terminal setting change, grouping the created, deleted and updated taxes and tips.
 * SettingCreate and SettingUpdate carry TerminalTax and TerminalTip lists, while SettingDelete
 * carries plain string lists. Each group's calcHash appends taxes before tips and skips any null
 * list. The outer calcHash appends none of the three groups before delegating.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

import java.util.ArrayList;

class TerminalUpdateResponse extends ProtectedMethod {
    /**
     * Fields are declared tip then tax, but hashing runs tax then tip. Changing that order in
     * calcHash changes the appended sequence.
     */
    public static class SettingCreate extends WNObject {
        @Optional
        protected WNArray<TerminalTip> tip;
        @Optional
        protected WNArray<TerminalTax> tax;

        public String calcHash() {
            // The null checks interact with the lazy getters. A list no getter has touched is
            // skipped, while one created by getTax or getTip is appended even when empty.
            if (this.tax != null) {
                appendArrayToHash(this.tax);
            }
            if (this.tip != null) {
                appendArrayToHash(this.tip);
            }
            
            return super.calcHash();
        }

        public WNArray<TerminalTax> getTax() {
            // First access stores an empty WNArray so the caller can add entries that remain in
            // this object.
            if (tax == null) {
                tax = new WNArray<TerminalTax>();
            }
            return tax;
        }

        public WNArray<TerminalTip> getTip() {
            if (tip == null) {
                tip = new WNArray<TerminalTip>();
            }
            return tip;
        }
    }
    
    /**
     * Holds strings instead of TerminalTax or TerminalTip objects. Each string is appended on its
     * own, taxes first, so entry order affects the hash. Example: tax [a, b] and tip [c] append a,
     * b, c.
     */
    public static class SettingDelete extends WNObject {
        @Optional
        protected ArrayList<String> tip;
        @Optional
        protected ArrayList<String> tax;

        public String calcHash() {
            if (this.tax != null) {
                for (String s : this.tax) {
                    appendStringToHash(s);
                }
            }
            if (this.tip != null) {
                for (String s : this.tip) {
                    appendStringToHash(s);
                }
            }
            
            return super.calcHash();
        }

        /**
         * Calling this getter makes the field non-null, so from then on the tax list is hashed
         * even if nothing is added.
         */
        public ArrayList<String> getTax() {
            if (tax == null) {
                tax = new ArrayList<String>();
            }
            return tax;
        }

        public ArrayList<String> getTip() {
            if (tip == null) {
                tip = new ArrayList<String>();
            }
            return tip;
        }
    }
    
    /**
     * Same shape, null handling and hashing order as SettingCreate; only the type differs.
     */
    public static class SettingUpdate extends WNObject {
        @Optional
        protected WNArray<TerminalTip> tip;
        @Optional
        protected WNArray<TerminalTax> tax;

        public String calcHash() {
            if (this.tax != null) {
                appendArrayToHash(this.tax);
            }
            if (this.tip != null) {
                appendArrayToHash(this.tip);
            }
            
            return super.calcHash();
        }

        public WNArray<TerminalTax> getTax() {
            if (tax == null) {
                tax = new WNArray<TerminalTax>();
            }
            return tax;
        }

        public WNArray<TerminalTip> getTip() {
            if (tip == null) {
                tip = new WNArray<TerminalTip>();
            }
            return tip;
        }
    }

    @Optional
    protected SettingCreate settingCreate;
    @Optional
    protected SettingDelete settingDelete;
    @Optional
    protected SettingUpdate settingUpdate;

    public TerminalUpdateResponse() {
        super();
    }

    public TerminalUpdateResponse(String initString) {
        super(initString);
    }

    /**
     * Appends nothing from settingCreate, settingDelete or settingUpdate, so their own calcHash
     * methods are not reached from here.
     */
    @Override
    public String calcHash() {
        return super.calcHash();
    }

    public SettingCreate getSettingCreate() {
        return settingCreate;
    }

    public void setSettingCreate(SettingCreate value) {
        this.settingCreate = value;
    }

    public SettingDelete getSettingDelete() {
        return settingDelete;
    }

    public void setSettingDelete(SettingDelete value) {
        this.settingDelete = value;
    }

    public SettingUpdate getSettingUpdate() {
        return settingUpdate;
    }

    public void setSettingUpdate(SettingUpdate value) {
        this.settingUpdate = value;
    }

}
