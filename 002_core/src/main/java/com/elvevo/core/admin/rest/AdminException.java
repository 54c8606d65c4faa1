package com.elvevo.core.admin.rest;

import com.google.gson.JsonObject;

/**
 * Thrown when the gateway answers with an error; carries the JSON it answered.
 */
class AdminException extends Exception {
    private final JsonObject json;

    public AdminException(JsonObject json) {
        super(json.toString());
        this.json = json;
    }

    public JsonObject getJson() {
        return json;
    }
}
