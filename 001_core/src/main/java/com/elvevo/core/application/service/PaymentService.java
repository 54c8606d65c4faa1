/*
 * Routes payment and refund calls to a PaymentProcessor bean named after the integration: the
 * lowercased integration plus "Processor". Both calls are deferred, so the lookup runs at
 * subscription, and an unsupported name arrives as a ValidationException error signal.
 */
package com.elvevo.core.application.service;

import com.elvevo.core.application.port.in.ProcessPaymentUseCase;
import com.elvevo.core.application.port.out.PaymentProcessor;
import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.PaymentResponse;
import com.elvevo.core.infrastructure.exception.ValidationException;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Elige el procesador por el nombre de la integración: NUVEI → "nuveiProcessor", PAYPHONE → "payphoneProcessor".
 */
@Service
@RequiredArgsConstructor
public class PaymentService implements ProcessPaymentUseCase {

    private final Map<String, PaymentProcessor> processors;

    @Override
    public Mono<PaymentResponse> process(PaymentRequest request) {
        // For process the integration comes from the request itself, so a request without one
        // fails inside resolve.
        return Mono.defer(() -> resolve(request.getIntegration()).process(request));
    }

    @Override
    public Mono<PaymentResponse> refund(String transactionId, String amount, String clientCode, String integration) {
        return Mono.defer(() -> resolve(integration).refund(transactionId, amount, clientCode));
    }

    private PaymentProcessor resolve(String integration) {
        // Example: "PAYPHONE" becomes "payphoneProcessor". The suffix differs from CardService's
        // "CardProcessor", so a payment bean and a card bean for the same integration have
        // different names.
        PaymentProcessor processor = processors.get(integration.toLowerCase() + "Processor");
        if (processor == null) {
            throw new ValidationException("Unsupported integration: " + integration,
                    Map.of("integration", "Unsupported integration: " + integration));
        }
        return processor;
    }
}
