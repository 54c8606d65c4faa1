package com.elvevo.core;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Alta, consulta y listado de clientes contra el PostgreSQL de application.yml.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClientApiTest {

    @Autowired
    private WebTestClient webTestClient;

    @Test
    void createdClientIsFoundByCodeAndListed() {
        String code = "test-" + UUID.randomUUID().toString().substring(0, 8);

        webTestClient.post().uri("/api/v1/clients")
                .bodyValue(Map.of("code", code, "name", "Test Shop", "active", true))
                .exchange()
                .expectStatus().isCreated()
                .expectBody()
                .jsonPath("$.id").isNotEmpty()
                .jsonPath("$.code").isEqualTo(code);

        webTestClient.get().uri("/api/v1/clients/{code}", code)
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.code").isEqualTo(code)
                .jsonPath("$.name").isEqualTo("Test Shop")
                .jsonPath("$.active").isEqualTo(true);

        webTestClient.get().uri("/api/v1/clients")
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$[?(@.code == '" + code + "')].name").isEqualTo("Test Shop");
    }

    @Test
    void unknownCodeIsNotFound() {
        webTestClient.get().uri("/api/v1/clients/{code}", "missing-" + UUID.randomUUID())
                .exchange()
                .expectStatus().isNotFound();
    }
}
