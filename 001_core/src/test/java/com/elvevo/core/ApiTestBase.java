/*
 * Shared fixture for the API tests. It boots the full application on a random port and starts
 * NuveiStandIn once per JVM in a static initializer. Before the context starts, it points
 * token.url at NuveiStandIn and app.path-logos at a temp directory. Helpers then build data only
 * through the public endpoints: newClient creates a client, saveIntegration attaches a NUVEI dev
 * integration, newCardHolder registers a card in NuveiStandIn, and debit charges that card. Random
 * suffixes from unique keep codes and references from colliding in the shared database.
 */
package com.elvevo.core;

import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import stubs.nuvei.NuveiStandIn;

/**
 * Base de las pruebas de API: el servicio en un puerto libre contra el PostgreSQL de application.yml,
 * el stand-in de Nuvei/Keycloak en el mismo proceso y los logos en una carpeta temporal.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ApiTestBase {

    static final NuveiStandIn STAND_IN;
    static final Path LOGOS;

    static {
        try {
            // start(0) is followed by reading port() for every URL, so the port actually used is
            // whatever the server reports. Running in the static block makes the server exist
            // before @DynamicPropertySource reads its URL.
            STAND_IN = NuveiStandIn.start(0);
            LOGOS = Files.createTempDirectory("logos");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, hence the wrapping. If this
            // happens the class fails to load, and every test extending it errors.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // The suppliers are evaluated when Spring resolves the properties, so the token endpoint
        // behind /v1/token is NuveiStandIn's realm path.
        registry.add("token.url", () -> standInUrl() + "/realms/elvevo/protocol/openid-connect/token");
        // A trailing slash is appended to the temp directory path; LogoApiTest writes <code>.png
        // into that same directory so the logo endpoint can find it.
        registry.add("app.path-logos", () -> LOGOS + "/");
    }

    @Autowired
    WebTestClient webTestClient;

    static String standInUrl() {
        return "http://localhost:" + STAND_IN.port();
    }

    static String unique(String prefix) {
        // The prefix is followed by a dash and the first eight hex characters of a random UUID,
        // for example shop-3f2a9c1b.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static String read(WebTestClient.BodyContentSpec body, String path) {
        // Decodes the raw response bytes as UTF-8, evaluates the JsonPath on them and calls
        // toString on the match, so numeric ids come back as their decimal text.
        return JsonPath.read(new String(body.returnResult().getResponseBody(), StandardCharsets.UTF_8), path).toString();
    }

    String newClient() {
        String code = unique("shop");
        // Expects 201 Created, so a client that cannot be created stops the calling test here.
        webTestClient.post().uri("/api/v1/clients")
                .bodyValue(Map.of("code", code, "name", "Shop", "active", true))
                .exchange()
                .expectStatus().isCreated();
        return code;
    }

    WebTestClient.BodyContentSpec saveIntegration(String code, String apiUrl) {
        // Saves a NUVEI integration for environment dev. Its callbackUrl is NuveiStandIn's
        // /callbacks/<code>, which is where WebhookApiTest later looks for the merchant callback.
        // The body is returned so callers can read the saved id.
        return webTestClient.post().uri("/api/v1/clients/{code}/integrations", code)
                .bodyValue(Map.of("integrationType", "NUVEI", "environment", "dev", "appCode", "APP-LOCAL",
                        "appKey", "app-key-local", "apiUrl", apiUrl, "callbackUrl", standInUrl() + "/callbacks/" + code,
                        "successUrl", "https://shop.test/ok", "failureUrl", "https://shop.test/fail"))
                .exchange()
                .expectStatus().isOk()
                .expectBody();
    }

    /** Cliente con su integración NUVEI (ambiente dev) apuntando al stand-in. */
    String newNuveiClient() {
        String code = newClient();
        // apiUrl is NuveiStandIn's root, so Nuvei calls made for this client reach it.
        saveIntegration(code, standInUrl());
        return code;
    }

    /** Usuario nuevo con una tarjeta en el stand-in, de token "tok-" + id. */
    static String newCardHolder() {
        String uid = unique("user");
        // The card token is tok-<uid>, the same value debit sends as cardToken, so these two
        // helpers must keep that pattern in step.
        STAND_IN.addCard(uid, "tok-" + uid, "411111", "1111", "visa", "Ana Pérez", 12, 2030);
        return uid;
    }

    static Map<String, Object> initOrder(String code, String integration, String devReference, String email) {
        // The order is amount 25.5 with vat 0 in USD, and devReference is repeated in the
        // description. The user id is fixed at u-1, while the email varies per test.
        return Map.of("clientCode", code, "integration", integration, "payload", Map.of(
                "user", Map.of("id", "u-1", "email", email, "name", "Ana", "last_name", "Pérez"),
                "order", Map.of("amount", 25.5, "vat", 0, "description", "Pedido " + devReference,
                        "dev_reference", devReference, "currency", "USD")));
    }

    WebTestClient.BodyContentSpec debit(String code, String uid, String amount) {
        // Each call gets a fresh dev_reference from unique, so two debits on one card never share
        // a reference. The amount is sent as text, and the CardApiTest cases decide their expected
        // outcome by it.
        return webTestClient.post().uri("/api/v1/cards/debit")
                .bodyValue(Map.of("clientCode", code, "cardToken", "tok-" + uid,
                        "user", Map.of("id", uid, "email", uid + "@mail.test"),
                        "order", Map.of("amount", amount, "description", "Cobro", "dev_reference", unique("dbt"))))
                .exchange()
                .expectStatus().isOk()
                .expectBody();
    }
}
