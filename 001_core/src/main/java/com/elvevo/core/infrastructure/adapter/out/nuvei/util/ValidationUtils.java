/*
 * Checks a PaymentRequest field by field, collects every problem into one map and throws a single
 * ValidationException that carries them all. Only a null request stops at once. Nested checks run
 * only when their parent object exists, so a missing payload or order reports just that one key
 * and none of its fields.
 */
package com.elvevo.core.infrastructure.adapter.out.nuvei.util;

import com.elvevo.core.domain.model.OrderInfo;
import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.UserInfo;
import com.elvevo.core.infrastructure.exception.ValidationException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ValidationUtils {

    /**
     * Validates a PaymentRequest object.
     * Throws ValidationException if any field is invalid.
     *
     * @param request The payment request to validate
     */
    public static void validatePaymentRequest(PaymentRequest request) {
        // Maps dotted field paths such as payload.user.email to their messages.
        Map<String, String> errors = new HashMap<>();
        
        if (request == null) {
            errors.put("request", "Payment Request cannot be null");
            throw new ValidationException("Data validation failed", errors);
        }

        if (isEmpty(request.getClientCode())) {
            errors.put("clientCode", "Client Code is required");
        }

        if (isEmpty(request.getIntegration())) {
            errors.put("integration", "Integration is required");
        }

        if (request.getPayload() == null) {
            errors.put("payload", "Payload is required");
        } else {
            if (request.getPayload().getUser() != null) {
                UserInfo user = request.getPayload().getUser();
                if (isEmpty(user.getId())) {
                    errors.put("payload.user.id", "User ID is required");
                }
                if (isEmpty(user.getEmail())) {
                    errors.put("payload.user.email", "User email is required");
                }
            } else {
                errors.put("payload.user", "User object is required in payload");
            }

            if (request.getPayload().getOrder() == null) {
                errors.put("payload.order", "Order object is required in payload");
            } else {
                OrderInfo order = request.getPayload().getOrder();
                
                // Null, zero or negative amounts fail here. Only positive amounts reach the
                // upper-limit check, so one amount yields at most one message.
                if (order.getAmount() == null || order.getAmount().doubleValue() <= 0) {
                    errors.put("payload.order.amount", "Amount is required and must be greater than zero");
                } else if (order.getAmount().compareTo(new BigDecimal("5000.00")) > 0) {
                    errors.put("payload.order.amount", "El monto no puede superar 5000.00");
                }
                
                if (isEmpty(order.getCurrency())) {
                    errors.put("payload.order.currency", "Currency is required");
                }
                if (isEmpty(order.getDescription())) {
                    errors.put("payload.order.description", "Description is required");
                }
                if (isEmpty(order.getDevReference())) {
                    errors.put("payload.order.devReference", "Dev reference is required");
                }
            }
        }

        // An empty map means every check passed, and the method returns normally.
        if (!errors.isEmpty()) {
            throw new ValidationException("Data validation failed", errors);
        }
    }

    /**
     * Whitespace-only strings count as empty: a string of spaces trims to nothing and is rejected
     * just like null.
     */
    private static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
}
