/*
 * Exposes two payment endpoints under /api/pay. init-order validates the body with
 * ValidationUtils, then hands it to ProcessPaymentUseCase. refund passes the transaction id, an
 * optional amount, the client code and the integration name straight through. Validation runs
 * synchronously before any Mono is built, so if it throws, the use case is never called.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.port.in.ProcessPaymentUseCase;
import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.PaymentResponse;
import com.elvevo.core.infrastructure.adapter.out.nuvei.util.ValidationUtils;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/pay")
@AllArgsConstructor
public class PaymentController {

    private final ProcessPaymentUseCase processPaymentUseCase;

    @PostMapping("/init-order")
    public Mono<ResponseEntity<PaymentResponse>> processPayment(@RequestBody PaymentRequest request) {
        // Because this call sits outside the reactive chain, its exceptions go to the framework's
        // error handling, not to an operator on the returned Mono.
        ValidationUtils.validatePaymentRequest(request);

        return processPaymentUseCase.process(request)
                .map(ResponseEntity::ok);
    }

    @PostMapping("/refund")
    public Mono<ResponseEntity<PaymentResponse>> refund(
            @RequestParam String transactionId,
            @RequestParam(required = false) String amount,
            @RequestParam String clientCode,
            @RequestParam(defaultValue = "NUVEI") String integration) {

        // amount may be null when the parameter is absent, and it is passed on as a String without
        // parsing.
        return processPaymentUseCase.refund(transactionId, amount, clientCode, integration)
                .map(ResponseEntity::ok);
    }

}
