package com.elvevo.core.admin.rest;

/**
 * The result code and description every gateway response carries.
 */
class Response extends ProtectedMethod {
    protected String code;
    protected String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
