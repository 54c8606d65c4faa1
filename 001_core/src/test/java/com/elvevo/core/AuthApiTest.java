/*
 * Exercises /v1/token through four shapes of the Basic Authorization header. Valid merchant
 * credentials yield a Bearer access_token, and a wrong password or a missing header give 401. A
 * header whose decoded value lacks a colon gives 400 with the fixed text Authorization malformado.
 */
package com.elvevo.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * POST /v1/token: credenciales Basic → password grant de Keycloak (el stand-in).
 */
class AuthApiTest extends ApiTestBase {

    @Test
    void validCredentialsGetToken() {
        webTestClient.post().uri("/v1/token")
                .headers(h -> h.setBasicAuth("merchant", "merchant-pass"))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.access_token").isNotEmpty()
                .jsonPath("$.token_type").isEqualTo("Bearer");
    }

    @Test
    void wrongPasswordIsUnauthorized() {
        webTestClient.post().uri("/v1/token")
                .headers(h -> h.setBasicAuth("merchant", "wrong-pass"))
                .exchange()
                .expectStatus().isUnauthorized();
    }

    @Test
    void missingHeaderIsUnauthorized() {
        webTestClient.post().uri("/v1/token")
                .exchange()
                .expectStatus().isUnauthorized();
    }

    @Test
    void headerWithoutPasswordIsBadRequest() {
        // Base64 of the username alone, with no colon separator, so the server cannot split the
        // user from the password.
        String noColon = Base64.getEncoder().encodeToString("merchant".getBytes(StandardCharsets.UTF_8));
        webTestClient.post().uri("/v1/token")
                .header("Authorization", "Basic " + noColon)
                .exchange()
                .expectStatus().isBadRequest()
                .expectBody(String.class).isEqualTo("Authorization malformado");
    }
}
