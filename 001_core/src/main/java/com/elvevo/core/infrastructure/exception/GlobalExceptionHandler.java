/*
 * Turns a ValidationException thrown by any controller into HTTP 400, with a JSON body holding
 * success set to false, the message and the error map.
 */
package com.elvevo.core.infrastructure.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Errores de validación (y de integración no soportada) → 400 {success:false, message, errors}.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<Map<String, Object>> handleValidation(ValidationException e) {
        // LinkedHashMap keeps success, message and errors in that order in the serialized JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("message", e.getMessage());
        body.put("errors", e.getErrors());
        return ResponseEntity.badRequest().body(body);
    }
}
