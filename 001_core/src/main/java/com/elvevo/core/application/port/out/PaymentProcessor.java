/*
 * Outbound port that a payment backend implements, to charge a request and to refund a transaction
 * by its id.
 */
package com.elvevo.core.application.port.out;

import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.PaymentResponse;

import reactor.core.publisher.Mono;

public interface PaymentProcessor {

    Mono<PaymentResponse> process(PaymentRequest request);

    Mono<PaymentResponse> refund(String transactionId, String amount, String clientCode);
}
