/*
 * Groups the settings to create, update and delete in one request, as three independent lists that
 * stay null until set and are stored by reference.
 */
package com.elvevo.core;

import java.util.ArrayList;

/**
 * Changes to the tax and tip settings of the terminal.
 */
public class CoreTerminalUpdate {

    /**
     * Nothing here stops one setting, identified by its uid, from appearing in more than one of
     * the three lists.
     */
    private ArrayList<CoreSetting> settingCreate;
    private ArrayList<CoreSetting> settingUpdate;
    private ArrayList<CoreSetting> settingDelete;

    public ArrayList<CoreSetting> getSettingCreate() {
        return settingCreate;
    }

    public void setSettingCreate(ArrayList<CoreSetting> settingCreate) {
        this.settingCreate = settingCreate;
    }

    public ArrayList<CoreSetting> getSettingUpdate() {
        return settingUpdate;
    }

    public void setSettingUpdate(ArrayList<CoreSetting> settingUpdate) {
        this.settingUpdate = settingUpdate;
    }

    public ArrayList<CoreSetting> getSettingDelete() {
        return settingDelete;
    }

    public void setSettingDelete(ArrayList<CoreSetting> settingDelete) {
        this.settingDelete = settingDelete;
    }
}
