/*
 * Unchecked exception carrying a message and a per-field error map, which GlobalExceptionHandler
 * returns as errors.
 */
package com.elvevo.core.infrastructure.exception;

import java.util.Map;

import lombok.Getter;

@Getter
public class ValidationException extends RuntimeException {

    private final Map<String, String> errors;

    public ValidationException(String message, Map<String, String> errors) {
        super(message);
        this.errors = errors;
    }
}
