/*
 * Checks client management and integrations end to end over HTTP. A created client can be fetched
 * by its code and appears in the list, and an unknown code gives 404. An update changes the name
 * and active flag while keeping the code. Saving an integration a second time for the same client
 * updates the existing row instead of adding one.
 */
package com.elvevo.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Alta, consulta, listado y modificación de clientes, y sus integraciones, contra el PostgreSQL de application.yml.
 */
class ClientApiTest extends ApiTestBase {

    @Test
    void createdClientIsFoundByCodeAndListed() {
        // The random suffix keeps the code unique in the shared database, so the list filter below
        // matches only this client.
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

        // The JsonPath filter picks the entry with this code from the full list, since the listing
        // also returns every other stored client.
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

    @Test
    void updatedClientKeepsNewNameAndState() {
        String code = newClient();

        webTestClient.put().uri("/api/v1/clients/{code}", code)
                .bodyValue(Map.of("name", "Renamed", "active", false))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.code").isEqualTo(code);

        webTestClient.get().uri("/api/v1/clients/{code}", code)
                .exchange()
                .expectBody()
                .jsonPath("$.name").isEqualTo("Renamed")
                .jsonPath("$.active").isEqualTo(false);
    }

    @Test
    void savingAnIntegrationAgainUpdatesItsRow() {
        String code = newClient();
        String id = read(saveIntegration(code, "http://old.example"), "$.id");

        // Saving the same NUVEI dev integration again must return the same id, showing that the
        // row is updated rather than duplicated.
        assertThat(read(saveIntegration(code, "http://new.example"), "$.id")).isEqualTo(id);

        // Exactly one integration must remain, now carrying the second save's apiUrl, while the
        // fields that were identical in both saves are checked as stored.
        webTestClient.get().uri("/api/v1/clients/{code}/integrations", code)
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.length()").isEqualTo(1)
                .jsonPath("$[0].apiUrl").isEqualTo("http://new.example")
                .jsonPath("$[0].appCode").isEqualTo("APP-LOCAL")
                .jsonPath("$[0].callbackUrl").isEqualTo(standInUrl() + "/callbacks/" + code)
                .jsonPath("$[0].successUrl").isEqualTo("https://shop.test/ok")
                .jsonPath("$[0].failureUrl").isEqualTo("https://shop.test/fail");
    }
}
