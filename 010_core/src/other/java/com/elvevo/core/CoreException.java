/*
 * Checked exception carrying either a JSON error payload or a wrapped cause; getJson returns null
 * when built from a cause.
 */
package com.elvevo.core;

import org.json.JSONObject;

@SuppressWarnings("serial")
class CoreException extends Exception {

    private JSONObject jsonError;

    public CoreException(final JSONObject jsonError) {
        this.jsonError = jsonError;
    }

    public CoreException(final Throwable cause) {
        super(cause);
    }

    public JSONObject getJson() {
        return jsonError;
    }
}
