/*
 * Drives the payment endpoints through webTestClient: init-order for the NUVEI and PAYPHONE
 * integrations, request validation, and refund. The Nuvei order test follows the answer's checkout
 * link through its redirect, decodes the configuration carried in the redirect, and fetches the
 * checkout page. It then reads the stored TransactionEntity back through the repository and
 * decrypts its personal fields with CryptoMain. Helpers such as newNuveiClient, saveIntegration,
 * initOrder, unique, read, debit and newCardHolder are inherited from ApiTestBase and prepare the
 * client codes that each request names.
 */
package com.elvevo.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.TransactionRepository;

import ec.tws2.crypto.run.CryptoMain;

import java.net.URI;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Órdenes (init-order) por Nuvei y Payphone, validación y reembolso.
 */
class PaymentApiTest extends ApiTestBase {

    /**
     * Reads stored transactions back by payment reference, so the test can check their status and
     * encrypted fields.
     */
    @Autowired
    private TransactionRepository transactions;

    /**
     * Decrypts the user fields that the order flow stored, so they can be compared with the values
     * sent in the request.
     */
    @Autowired
    private CryptoMain crypto;

    @Test
    void nuveiOrderIsPendingWithShortLinkToCheckout() throws Exception {
        String code = newNuveiClient();
        var body = webTestClient.post().uri("/api/pay/init-order")
                .bodyValue(initOrder(code, "NUVEI", unique("ord"), "ana@mail.test"))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.success").isEqualTo(true)
                .jsonPath("$.status").isEqualTo("PENDING");
        // This reference ties together the answer, the checkout redirect and the stored row.
        String reference = read(body, "$.data.reference");

        // Only the path of checkout_url is requested, so the short link resolves on the test
        // server whatever host the answer names. A 302 Found is expected, and its Location header
        // is kept.
        URI location = webTestClient.get().uri(URI.create(read(body, "$.data.checkout_url")).getPath())
                .exchange()
                .expectStatus().isFound()
                .returnResult(Void.class).getResponseHeaders().getLocation();
        assertThat(location.toString()).startsWith(standInUrl() + "/checkout/?reference=" + reference);
        // The checkout configuration travels Base64url-encoded in the c= parameter. The greedy
        // regex drops everything up to and including the last c= before decoding.
        String checkoutConfig = new String(Base64.getUrlDecoder().decode(location.getQuery().replaceAll(".*c=", "")));
        // The decoded configuration must contain APP-LOCAL and must not contain app-key-local.
        assertThat(checkoutConfig).contains("APP-LOCAL").doesNotContain("app-key-local");
        assertThat(WebClient.create().get().uri(location).retrieve().bodyToMono(String.class).block())
                .contains("Reference: " + reference);

        // OrderByIdDesc with findFirst picks the newest row for the reference, so older rows with
        // the same reference do not affect the checks.
        TransactionEntity tx = transactions.findFirstByPaymentReferenceOrderByIdDesc(reference).block();
        assertThat(tx.getStatus()).isEqualTo("PENDING");
        // The stored email differs from the one sent, yet decrypts back to it, so the column holds
        // ciphertext.
        assertThat(tx.getUserEmail()).isNotEqualTo("ana@mail.test");
        assertThat(crypto.decrypt(tx.getUserEmail())).isEqualTo("ana@mail.test");
        assertThat(crypto.decrypt(tx.getUserLastName())).isEqualTo("Pérez");
    }

    @Test
    void nuveiAnswerWithoutReferenceIsNotSuccess() {
        // api_url hacia /callbacks/…: el stand-in responde 200 {"received":true}, sin referencia
        String code = newClient();
        saveIntegration(code, standInUrl() + "/callbacks/no-reference");

        // The HTTP status stays 200; the failure shows only as success false and status ERROR in
        // the body.
        webTestClient.post().uri("/api/pay/init-order")
                .bodyValue(initOrder(code, "NUVEI", unique("ord"), "ana@mail.test"))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.success").isEqualTo(false)
                .jsonPath("$.status").isEqualTo("ERROR");
    }

    @Test
    void payphoneOrderIsApproved() {
        String devReference = unique("pp");
        // For PAYPHONE the client code any is accepted. The message echoes the dev reference, and
        // the answer's own reference starts with PP-.
        webTestClient.post().uri("/api/pay/init-order")
                .bodyValue(initOrder("any", "PAYPHONE", devReference, "ana@mail.test"))
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.success").isEqualTo(true)
                .jsonPath("$.integration").isEqualTo("PAYPHONE")
                .jsonPath("$.message").isEqualTo("Procesado por Payphone exitosamente orden: " + devReference)
                .jsonPath("$.data.reference").value(ref -> assertThat(ref.toString()).startsWith("PP-"));
    }

    @Test
    void invalidOrderAnswersItsErrors() {
        // The body lacks clientCode, the user email and the order. The 400 answer maps each
        // failing field, by its dotted path, to a message.
        webTestClient.post().uri("/api/pay/init-order")
                .bodyValue(Map.of("integration", "NUVEI", "payload", Map.of("user", Map.of("id", "u-1"))))
                .exchange()
                .expectStatus().isBadRequest()
                .expectBody()
                .jsonPath("$.success").isEqualTo(false)
                .jsonPath("$.errors.clientCode").isEqualTo("Client Code is required")
                .jsonPath("$.errors['payload.user.email']").isEqualTo("User email is required")
                .jsonPath("$.errors['payload.order']").isNotEmpty();
    }

    @Test
    void refundOfDebitedTransactionSucceeds() {
        String code = newNuveiClient();
        // A 10.00 debit gives the transaction id. The refund then names that id, together with the
        // client code, as query parameters.
        String txId = read(debit(code, newCardHolder(), "10.00"), "$.transaction.id");

        // The refund answer carries status REFUND and returns the transaction id as its reference.
        webTestClient.post()
                .uri(b -> b.path("/api/pay/refund").queryParam("transactionId", txId)
                        .queryParam("clientCode", code).build())
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.success").isEqualTo(true)
                .jsonPath("$.status").isEqualTo("REFUND")
                .jsonPath("$.data.reference").isEqualTo(txId);
    }
}
