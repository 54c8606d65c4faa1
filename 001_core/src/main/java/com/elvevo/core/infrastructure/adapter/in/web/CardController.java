/*
 * Provides REST endpoints under /api/v1/cards to list and delete saved card tokens, charge a token
 * and verify a transaction. Each endpoint passes a client code and an integration name to
 * CardUseCase, and the integration falls back to a default value when the request leaves it out.
 * The list and delete results are wrapped in small maps before the 200 response. The debit and
 * verify endpoints return the use case's map unchanged. Card domain objects become CardDTO only
 * through toDTO, so card data reaches the response solely through the fields that method copies.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.port.in.CardUseCase;
import com.elvevo.core.domain.model.Card;
import com.elvevo.core.infrastructure.adapter.in.web.dto.CardDTO;
import com.elvevo.core.infrastructure.adapter.in.web.dto.DebitRequest;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/v1/cards")
@AllArgsConstructor
public class CardController {

    private final CardUseCase cardUseCase;

    @GetMapping("/{userId}")
    public Mono<ResponseEntity<Map<String, Object>>> listCards(
            @PathVariable String userId,
            @RequestParam String clientCode,
            @RequestParam(defaultValue = "NUVEI") String integration
    ) {
        log.info("Listing cards for user={} client={}", userId, clientCode);

        // collectList waits for the whole Flux, so a user with no cards still gets 200 with
        // {"cards": []}.
        return cardUseCase.listCards(userId, clientCode, integration)
                .map(this::toDTO)
                .collectList()
                .map(cards -> {
                    Map<String, Object> response = new HashMap<>();
                    response.put("cards", cards);
                    return ResponseEntity.ok(response);
                });
    }


    @DeleteMapping("/{userId}/{token}")
    public Mono<ResponseEntity<Map<String, Object>>> deleteCard(
            @PathVariable String userId,
            @PathVariable String token,
            @RequestParam String clientCode,
            @RequestParam(defaultValue = "NUVEI") String integration
    ) {
        log.info("Deleting card token={} user={}", token, userId);

        return cardUseCase.deleteCard(userId, token, clientCode, integration)
                .map(success -> {
                    Map<String, Object> response = new HashMap<>();
                    response.put("success", success);
                    // The message is derived from the boolean alone. A false result is still sent
                    // with status 200, so callers must read the success field.
                    response.put("message", success ? "card deleted" : "error deleting card");
                    return ResponseEntity.ok(response);
                });
    }

    @PostMapping("/debit")
    public Mono<ResponseEntity<Map<String, Object>>> debitWithToken(
            @Valid @RequestBody DebitRequest request
    ) {
        // @Valid has already checked the body against DebitRequest's constraints before this line
        // runs, and getUser() is dereferenced here without a null check.
        log.info("Debit with token for user={}", request.getUser().getId());

        // The nested order object is flattened into a map whose keys are the names the use case
        // reads, including the snake_case "dev_reference". Renaming a key here changes what the
        // use case sees.
        Map<String, Object> order = new HashMap<>();
        order.put("amount", request.getOrder().getAmount());
        order.put("description", request.getOrder().getDescription());
        order.put("dev_reference", request.getOrder().getDevReference());
        order.put("vat", request.getOrder().getVat());

        // The arguments are positional Strings, so their order (user id, email, card token, order,
        // client code, integration) must match the use case signature.
        return cardUseCase.debitWithToken(
                        request.getUser().getId(),
                        request.getUser().getEmail(),
                        request.getCardToken(),
                        order,
                        request.getClientCode(),
                        request.getIntegration()
                )
                .map(ResponseEntity::ok);
    }

    /**
     * type defaults to "transaction" when the query string omits it.
     */
    @PostMapping("/verify")
    public Mono<ResponseEntity<Map<String, Object>>> verifyTransaction(
            @RequestParam String transactionId,
            @RequestParam(defaultValue = "transaction") String type,
            @RequestParam String clientCode,
            @RequestParam(defaultValue = "NUVEI") String integration
    ) {
        log.info("Verifying transaction={}", transactionId);

        return cardUseCase.verifyTransaction(transactionId, type, clientCode, integration)
                .map(ResponseEntity::ok);
    }
    /**
     * Nine fields are copied one by one, so any new Card field stays out of the API until it is
     * added here.
     */
    private CardDTO toDTO(Card card) {
        CardDTO dto = new CardDTO();
        dto.setToken(card.getToken());
        dto.setStatus(card.getStatus());
        dto.setBin(card.getBin());
        dto.setLastFour(card.getLastFour());
        dto.setBrand(card.getBrand());
        dto.setHolderName(card.getHolderName());
        dto.setExpiryMonth(card.getExpiryMonth());
        dto.setExpiryYear(card.getExpiryYear());
        dto.setType(card.getType());
        return dto;
    }
}
