/*
 * Base for the REST data objects, with two services: filling fields from JSON through Gson, and
 * building a colon-joined hash string. Subclasses build that string by appending field values one
 * by one in calcHash, then returning this class's calcHash.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.math.BigDecimal;

abstract class WNObject  {

    /**
     * Marked transient so neither Java serialization nor Gson writes or reads the partial hash.
     */
    protected transient StringBuilder hashString;

    public WNObject() {
    }

    /**
     * Fills the fields of this object from the given JSON text.
     */
    public WNObject(String initString) {
        // The instance creator returns this, so Gson fills the object under construction instead
        // of a new one; getClass() selects the subclass's fields.
        new GsonBuilder().registerTypeAdapter(getClass(), (InstanceCreator<WNObject>) type -> this).create().fromJson(initString, getClass());
    }

    public void appendStringToHash(String value) {
        // Null and empty strings add nothing, and later values are joined with ':'; appending "A",
        // "" and "B" yields "A:B".
        if (value == null || value.isEmpty()) {
            return;
        }
        if (hashString == null) {
            hashString = new StringBuilder(value);
        } else {
            hashString.append(":").append(value);
        }
    }

    public void appendBooleanToHash(Boolean value) {
        if (value == null) {
            return;
        }
        appendStringToHash(value ? "true" : "false");
    }

    public void appendNumberToHash(BigDecimal value, int decimalPlaces) {
        if (value == null) {
            return;
        }
        // Truncates rather than rounds: -1.239 with 2 places gives "-123".
        appendStringToHash((value.multiply(BigDecimal.TEN.pow(decimalPlaces))).toBigInteger().toString());
    }

    public void appendObjectToHash(Object value) {
        if (value == null) {
            return;
        }
        // Values that are neither enums nor WNObjects are ignored.
        if (value.getClass().isEnum()) {
            appendStringToHash(value.toString());
        } else if (value instanceof WNObject) {
            appendStringToHash(((WNObject) value).calcHash());
        }
    }

    public void appendIntegerToHash(Integer value) {
        if (value == null) {
            return;
        }
        appendStringToHash(value.toString());
    }

    public <T extends WNObject> void appendArrayToHash(WNArray<T> arrayValue) {
        if (arrayValue == null) {
            return;
        }
        for (WNObject obj : arrayValue) {
            appendObjectToHash(obj);
        }
    }

    public String calcHash() {
        return hashString == null ? "" : hashString.toString();
    }

}
