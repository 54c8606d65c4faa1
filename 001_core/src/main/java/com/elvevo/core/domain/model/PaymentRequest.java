/*
 * Payment request: the client code, the integration that PaymentService routes on, and the
 * payload.
 */
package com.elvevo.core.domain.model;

import lombok.Data;

@Data
public class PaymentRequest {

    private String clientCode;
    private String integration;
    private Payload payload;
}
