/*
 * Inbound port for stored-card operations: listing and deleting cards, charging a saved card token
 * and checking a transaction. Each call names a client code and an integration, and the
 * implementation uses the integration to pick the processor.
 */
package com.elvevo.core.application.port.in;

import com.elvevo.core.domain.model.Card;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CardUseCase {

    Flux<Card> listCards(String userId, String clientCode, String integration);

    Mono<Boolean> deleteCard(String userId, String token, String clientCode, String integration);

    Mono<Map<String, Object>> debitWithToken(String userId, String userEmail, String cardToken,
            Map<String, Object> order, String clientCode, String integration);

    Mono<Map<String, Object>> verifyTransaction(String transactionId, String type, String clientCode,
            String integration);
}
