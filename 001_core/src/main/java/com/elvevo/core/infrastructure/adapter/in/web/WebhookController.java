/*
 * Receives webhook notifications at POST /api/webhook/payhook as a generic JSON map and hands them
 * to WebhookService. The response is 200 "OK" both when processing completes and when it fails, so
 * the sender never sees an error status.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.service.WebhookService;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/webhook")
@AllArgsConstructor
public class WebhookController {

    private final WebhookService webhookService;

    @PostMapping("/payhook")
    public Mono<ResponseEntity<String>> handleWebhook(@RequestBody Map<String, Object> payload) {
        log.info("Webhook received from Paymentez :{}", payload);

        // thenReturn waits for processing to complete and discards any emitted value before
        // building the reply.
        return webhookService.processWebhook(payload)
                .thenReturn(ResponseEntity.ok("OK"))
                .onErrorResume(e -> {
                    // Only the exception message is logged, without a stack trace, so failures
                    // leave little detail in the logs.
                    log.error("Webhook processing error (acknowledged): {}", e.getMessage());
                    // Siempre devolvemos 200 OK
                    return Mono.just(ResponseEntity.ok("OK"));
                });
    }
}
