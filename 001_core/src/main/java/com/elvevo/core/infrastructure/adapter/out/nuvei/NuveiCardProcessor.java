/*
 * Calls a card-payment API on behalf of one client at a time. Each public operation first looks up
 * the client's NUVEI integration config for the active Spring profile and fails with a
 * RuntimeException if none exists. It then generates an auth token from the config's app code and
 * key, and calls an endpoint under the config's API URL with that token in an Auth-Token header.
 * listCards maps the returned JSON list into Card objects and deleteCard reduces the reply to a
 * boolean. debitWithToken and verifyTransaction share callApi, which returns the raw JSON as a
 * map.
 */
package com.elvevo.core.infrastructure.adapter.out.nuvei;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevo.core.application.port.out.CardProcessor;
import com.elvevo.core.domain.model.Card;
import com.elvevo.core.infrastructure.adapter.out.nuvei.auth.NuveiAuthService;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.ClientIntegrationRepository;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementation of card tokenization operations using Nuvei API
 */
@Slf4j
@Component("nuveiCardProcessor")
@RequiredArgsConstructor
public class NuveiCardProcessor implements CardProcessor {

    private final ClientIntegrationRepository integrationRepository;
    private final NuveiAuthService authService;
    private final WebClient webClient;
    private final ObjectMapper objectMapper;

    /**
     * Falls back to dev when no profile is set; the value is passed to every config lookup, so
     * each profile selects its own stored configuration.
     */
    @Value("${spring.profiles.active:dev}")
    private String activeProfile;

    @Override
    public Flux<Card> listCards(String userId, String clientCode) {
        return integrationRepository.findConfig(clientCode, "NUVEI", activeProfile)
                .switchIfEmpty(Mono.error(new RuntimeException("Configuration not found for client: " + clientCode)))
                .flatMapMany(config -> {
                    // The token is produced synchronously inside the operator, once per call,
                    // before the request is built; nothing is reused between calls.
                    String authToken = authService.generateAuthToken(config.getAppCode(), config.getAppKey())
                            .getToken();

                    // userId is expanded as a URI variable so it gets encoded
                    return webClient.get()
                            .uri(config.getApiUrl() + "/v2/card/list?uid={uid}", userId)
                            .header("Auth-Token", authToken)
                            .retrieve()
                            .bodyToMono(JsonNode.class)
                            .flatMapMany(response -> {
                                log.info("listCards response for user={}: {}", userId, response);

                                // A reply without a cards field yields an empty stream, so it
                                // looks the same to callers as a user with no cards.
                                if (!response.has("cards")) {
                                    return Flux.empty();
                                }

                                // Text fields are read through path(), so a missing field becomes
                                // an empty string. Expiry month and year become null when absent,
                                // keeping "unknown" distinct from a number.
                                return Flux.fromIterable(response.get("cards"))
                                        .map(node -> Card.builder()
                                                .token(node.path("token").asText())
                                                .status(node.path("status").asText())
                                                .bin(node.path("bin").asText())
                                                .lastFour(node.path("last_four").asText())
                                                .brand(node.path("brand").asText())
                                                .holderName(node.path("holder_name").asText(""))
                                                .expiryMonth(node.has("expiry_month") ? node.get("expiry_month").asInt()
                                                        : null)
                                                .expiryYear(node.has("expiry_year") ? node.get("expiry_year").asInt()
                                                        : null)
                                                .type(node.path("type").asText(""))
                                                .build());
                            });
                });
    }

    @Override
    public Mono<Boolean> deleteCard(String userId, String token, String clientCode) {
        return integrationRepository.findConfig(clientCode, "NUVEI", activeProfile)
                .switchIfEmpty(Mono.error(new RuntimeException("Configuration not found for client: " + clientCode)))
                .flatMap(config -> {
                    String authToken = authService.generateAuthToken(config.getAppCode(), config.getAppKey())
                            .getToken();

                    // Map.of rejects null values, so a null userId or token throws here inside
                    // flatMap and surfaces as an error signal.
                    Map<String, Object> body = Map.of(
                            "user", Map.of("id", userId),
                            "card", Map.of("token", token));

                    return webClient.post()
                            .uri(config.getApiUrl() + "/v2/card/delete/")
                            .header("Content-Type", "application/json")
                            .header("Auth-Token", authToken)
                            .bodyValue(body)
                            .retrieve()
                            .bodyToMono(JsonNode.class)
                            .map(response -> {
                                log.info("deleteCard response: {}", response);
                                // Success is decided only by the message being exactly "card
                                // deleted"; any other reply gives false. HTTP errors are not
                                // caught here and propagate as errors, unlike in callApi.
                                return "card deleted".equals(response.path("message").asText());
                            });
                });
    }

    @Override
    public Mono<Map<String, Object>> debitWithToken(String userId, String userEmail, String cardToken,
            Map<String, Object> order, String clientCode) {
        // A missing config still fails the Mono with an error; only failures of the HTTP call
        // itself are turned into a result map by callApi.
        return integrationRepository.findConfig(clientCode, "NUVEI", activeProfile)
                .switchIfEmpty(Mono.error(new RuntimeException("Configuration not found for client: " + clientCode)))
                .flatMap(config -> {
                    String authToken = authService.generateAuthToken(config.getAppCode(), config.getAppKey())
                            .getToken();

                    // The outer map is a HashMap, so a null order is accepted, whereas the nested
                    // Map.of calls throw on a null user id, email or card token.
                    Map<String, Object> body = new HashMap<>();
                    body.put("user", Map.of("id", userId, "email", userEmail));
                    body.put("card", Map.of("token", cardToken));
                    body.put("order", order);

                    return callApi(config.getApiUrl() + "/v2/transaction/debit/", authToken, body);
                });
    }

    @Override
    public Mono<Map<String, Object>> verifyTransaction(String transactionId, String type, String clientCode) {
        return integrationRepository.findConfig(clientCode, "NUVEI", activeProfile)
                .switchIfEmpty(Mono.error(new RuntimeException("Configuration not found for client: " + clientCode)))
                .flatMap(config -> {
                    String authToken = authService.generateAuthToken(config.getAppCode(), config.getAppKey())
                            .getToken();

                    // The type string is forwarded unchecked; a null transactionId or type makes
                    // Map.of throw before any request is sent.
                    Map<String, Object> body = Map.of(
                            "transaction", Map.of("id", transactionId),
                            "type", type);

                    return callApi(config.getApiUrl() + "/v2/transaction/verify/", authToken, body);
                });
    }

    /**
     * Posts the JSON body and converts the reply into a generic Map via the ObjectMapper, so
     * nested objects become nested maps and arrays become lists. Any failure in the request or
     * conversion is caught and replaced by a map with success=false and the exception message
     * under error. Callers must therefore inspect the map rather than rely on error signals. An
     * empty reply body completes without a value.
     */
    private Mono<Map<String, Object>> callApi(String url, String authToken, Map<String, Object> body) {
        return webClient.post()
                .uri(url)
                .header("Content-Type", "application/json")
                .header("Auth-Token", authToken)
                .bodyValue(body)
                .retrieve()
                .bodyToMono(JsonNode.class)
                .map(response -> {
                    log.info("API response from {}: {}", url, response);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> result = objectMapper.convertValue(response, Map.class);
                    return result;
                })
                .onErrorResume(e -> {
                    log.error("Error calling {}: {}", url, e.getMessage());
                    Map<String, Object> err = new HashMap<>();
                    err.put("success", false);
                    err.put("error", e.getMessage());
                    return Mono.just(err);
                });
    }
}
