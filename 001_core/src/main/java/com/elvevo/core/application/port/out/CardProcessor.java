/*
 * Outbound port that a card backend implements. Unlike the inbound card port it takes no
 * integration name, because the caller has already chosen the processor by that name.
 */
package com.elvevo.core.application.port.out;

import com.elvevo.core.domain.model.Card;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CardProcessor {

    Flux<Card> listCards(String userId, String clientCode);

    Mono<Boolean> deleteCard(String userId, String token, String clientCode);

    Mono<Map<String, Object>> debitWithToken(String userId, String userEmail, String cardToken,
            Map<String, Object> order, String clientCode);

    Mono<Map<String, Object>> verifyTransaction(String transactionId, String type, String clientCode);
}
