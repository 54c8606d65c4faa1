/*
 * Routes each card operation to a CardProcessor bean chosen by integration name. Spring injects
 * every CardProcessor bean into the map, keyed by bean name. To find one, resolve lowercases the
 * integration and appends "CardProcessor". Each call is deferred, so the lookup and any error it
 * raises happen at subscription and reach the subscriber as an error signal; they are not thrown
 * to the caller.
 */
package com.elvevo.core.application.service;

import com.elvevo.core.application.port.in.CardUseCase;
import com.elvevo.core.application.port.out.CardProcessor;
import com.elvevo.core.domain.model.Card;
import com.elvevo.core.infrastructure.exception.ValidationException;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Elige el procesador de tarjetas por el nombre de la integración: NUVEI → "nuveiCardProcessor".
 */
@Service
@RequiredArgsConstructor
public class CardService implements CardUseCase {

    /**
     * Keyed by bean name. A processor is reachable only if its bean name is the lowercased
     * integration followed by CardProcessor.
     */
    private final Map<String, CardProcessor> processors;

    @Override
    public Flux<Card> listCards(String userId, String clientCode, String integration) {
        return Flux.defer(() -> resolve(integration).listCards(userId, clientCode));
    }

    @Override
    public Mono<Boolean> deleteCard(String userId, String token, String clientCode, String integration) {
        return Mono.defer(() -> resolve(integration).deleteCard(userId, token, clientCode));
    }

    @Override
    public Mono<Map<String, Object>> debitWithToken(String userId, String userEmail, String cardToken,
            Map<String, Object> order, String clientCode, String integration) {
        return Mono.defer(() -> resolve(integration).debitWithToken(userId, userEmail, cardToken, order, clientCode));
    }

    @Override
    public Mono<Map<String, Object>> verifyTransaction(String transactionId, String type, String clientCode,
            String integration) {
        return Mono.defer(() -> resolve(integration).verifyTransaction(transactionId, type, clientCode));
    }

    private CardProcessor resolve(String integration) {
        // Example: "NUVEI" or "Nuvei" both give the key "nuveiCardProcessor". A null integration
        // fails here with a NullPointerException, not with a ValidationException.
        CardProcessor processor = processors.get(integration.toLowerCase() + "CardProcessor");
        if (processor == null) {
            // An unknown name becomes a ValidationException. When it reaches a controller,
            // GlobalExceptionHandler answers 400, with the integration key in errors.
            throw new ValidationException("Unsupported integration: " + integration,
                    Map.of("integration", "Unsupported integration: " + integration));
        }
        return processor;
    }
}
