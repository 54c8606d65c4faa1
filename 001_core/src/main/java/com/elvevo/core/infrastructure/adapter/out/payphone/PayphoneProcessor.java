/*
 * PaymentProcessor registered as payphoneProcessor that answers every payment with an approved
 * response and rejects every refund.
 */
package com.elvevo.core.infrastructure.adapter.out.payphone;

import com.elvevo.core.application.port.out.PaymentProcessor;
import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.PaymentResponse;
import com.elvevo.core.infrastructure.adapter.out.payphone.dto.PayphoneRequest;

import java.util.UUID;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("payphoneProcessor")
public class PayphoneProcessor implements PaymentProcessor {

    @Override
    public Mono<PaymentResponse> refund(String transactionId, String amount, String clientCode) {
        // The error is delivered through the Mono rather than thrown, so callers only see it when
        // they subscribe.
        return Mono.error(new UnsupportedOperationException("Refund not implemented for Payphone"));
    }

    @Override
    public Mono<PaymentResponse> process(PaymentRequest request) {
        // Map Domain to Payphone DTO
        PayphoneRequest payphoneRequest = PayphoneMapper.map(request);

        // Simulating external API
        return Mono.just(callPayphone(payphoneRequest));
    }

    /**
     * Each response gets a fresh reference made of PP- and a random UUID. Its message carries the
     * order id taken from the mapped request.
     */
    private PaymentResponse callPayphone(PayphoneRequest payphoneRequest) {
        // Lógica simulada de integración con Payphone
        return PaymentResponse.builder()
                .success(true)
                .status("APPROVED")
                .data(PaymentResponse.PaymentData.builder()
                        .reference("PP-" + UUID.randomUUID())
                        .build())
                .message("Procesado por Payphone exitosamente orden: " + payphoneRequest.getOrderId())
                .integration("PAYPHONE")
                .build();
    }
}
