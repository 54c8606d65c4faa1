/*
 * Request that changes a terminal's tax and tip settings for an account. Creations and updates are
 * lists of TaxOrTip, and deletions are a list of TaxOrTipUid, each in its own WNArray subclass.
 * calcHash appends the account and then the create, delete and update lists in that order before
 * delegating to ProtectedMethod.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;

class TerminalUpdate extends ProtectedMethod {
    /**
     * Empty subclasses give each list a distinct type while keeping WNArray behaviour; create and
     * update share one element type.
     */
    public static class SettingCreate extends WNArray<TaxOrTip> {
    }

    public static class SettingDelete extends WNArray<TaxOrTipUid> {		
    }

    public static class SettingUpdate extends WNArray<TaxOrTip> {		
    }

    protected Account account;
    @Optional
    protected SettingCreate settingCreate;
    @Optional
    protected SettingDelete settingDelete;
    @Optional
    protected SettingUpdate settingUpdate;

    public TerminalUpdate() {
        super();
    }

    public TerminalUpdate(String initString) {
        super(initString);
    }

    /**
     * Unlike the response's nested groups, there is no null check here, so an absent list reaches
     * appendArrayToHash as null.
     */
    public String calcHash() {
        appendObjectToHash(this.account);
        appendArrayToHash(this.settingCreate);
        appendArrayToHash(this.settingDelete);
        appendArrayToHash(this.settingUpdate);
        
        return super.calcHash();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account value) {
        this.account = value;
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
