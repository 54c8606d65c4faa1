/*
 * Exchanges a username and password for an OAuth2 token by posting a password-grant form to a
 * token endpoint read from the Spring Environment, and returns the endpoint's reply as a
 * ResponseEntity. Every outcome arrives as a value rather than an error signal: missing
 * configuration becomes a 500, a 4xx reply is passed through with its status and body, and any
 * other failure is logged and becomes a 500 carrying the exception message.
 */
package com.elvevo.core.infrastructure.adapter.out.keycloak;

import com.elvevo.core.application.port.in.AuthUseCase;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Slf4j
@Component
@RequiredArgsConstructor
public class KeycloakAuthAdapter implements AuthUseCase {

    private final Environment env;
    private final WebClient.Builder webClientBuilder;

    @Override
    public Mono<ResponseEntity<Object>> getTokenWithPasswordGrant(String username, String password) {
        // Both values are looked up on every call rather than cached; if either is absent the
        // request is never sent.
        String tokenUrl = env.getProperty("token.url");
        String clientId = env.getProperty("spring.security.oauth2.client.registration.keycloak.client-id");

        if (tokenUrl == null || clientId == null) {
            return Mono.just(ResponseEntity.internalServerError()
                    .body("Configuración de Keycloak incompleta en application.yml"));
        }

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "password");
        formData.add("client_id", clientId);
        formData.add("username", username);
        formData.add("password", password);
        formData.add("scope", "openid");

        // A fresh client is built from the shared builder on each call.
        WebClient client = webClientBuilder.build();

        return client.post()
                .uri(tokenUrl)
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData(formData))
                .retrieve()
                .toEntity(Object.class)
                .map(response -> ResponseEntity.status(response.getStatusCode()).body(response.getBody()))
                .onErrorResume(e -> {
                    // retrieve() signals any non-2xx reply as a WebClientResponseException; a 4xx
                    // such as 401 is returned with that same status and the endpoint's body as
                    // text.
                    if (e instanceof WebClientResponseException wcre && wcre.getStatusCode().is4xxClientError()) {
                        return Mono.just(ResponseEntity.status(wcre.getStatusCode())
                                .body(wcre.getResponseBodyAsString()));
                    }
                    // Everything else, including 5xx replies and connection failures, is flattened
                    // into a 500.
                    log.error("Error solicitando token a Keycloak: {}", e.getMessage());
                    return Mono.just(ResponseEntity.status(500).body("Error solicitando token: " + e.getMessage()));
                });
    }
}
