package com.elvevo.core;

/**
 * A tax or tip setting of the terminal, identified at the gateway by its uid.
 */
public class CoreSetting {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
