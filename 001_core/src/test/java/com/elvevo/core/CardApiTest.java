/*
 * Runs the tokenized-card endpoints against a fresh client that has a NUVEI integration and one
 * card registered in NuveiStandIn per test. Listing must return exactly that card, and deleting it
 * twice must first succeed and then fail. A debit must be approved or declined according to its
 * amount, and verify must report an earlier debit by its transaction id.
 */
package com.elvevo.core;

import org.junit.jupiter.api.Test;

/**
 * Tarjetas tokenizadas en Nuvei: listado, borrado, cobro y verificación.
 */
class CardApiTest extends ApiTestBase {

    @Test
    void listsUserCards() {
        String code = newNuveiClient();
        String uid = newCardHolder();

        webTestClient.get().uri("/api/v1/cards/{uid}?clientCode={code}", uid, code)
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.cards.length()").isEqualTo(1)
                .jsonPath("$.cards[0].token").isEqualTo("tok-" + uid)
                .jsonPath("$.cards[0].lastFour").isEqualTo("1111")
                .jsonPath("$.cards[0].expiryYear").isEqualTo(2030);
    }

    @Test
    void deletesCardThenReportsItGone() {
        String code = newNuveiClient();
        String uid = newCardHolder();

        // The same delete is sent twice. The first must report success with card deleted, and the
        // second, for a token already gone, must report false with error deleting card. Both still
        // answer HTTP 200.
        for (boolean deleted : new boolean[] {true, false}) {
            webTestClient.delete().uri("/api/v1/cards/{uid}/{token}?clientCode={code}", uid, "tok-" + uid, code)
                    .exchange()
                    .expectStatus().isOk()
                    .expectBody()
                    .jsonPath("$.success").isEqualTo(deleted)
                    .jsonPath("$.message").isEqualTo(deleted ? "card deleted" : "error deleting card");
        }
    }

    @Test
    void debitIsApprovedAndDeclinePassesThrough() {
        String code = newNuveiClient();
        String uid = newCardHolder();

        debit(code, uid, "10.00")
                .jsonPath("$.transaction.status").isEqualTo("success")
                .jsonPath("$.transaction.authorization_code").isNotEmpty();
        // This amount is expected back as failure with message Not Authorized, still as HTTP 200,
        // so a provider refusal travels in the body rather than as an error status.
        debit(code, uid, "10.51")
                .jsonPath("$.transaction.status").isEqualTo("failure")
                .jsonPath("$.transaction.message").isEqualTo("Not Authorized");
    }

    @Test
    void verifyReportsDebitedTransaction() {
        String code = newNuveiClient();
        // The transaction id from the debit response is the key that verify looks up.
        String txId = read(debit(code, newCardHolder(), "12.00"), "$.transaction.id");

        webTestClient.post().uri("/api/v1/cards/verify?transactionId={id}&clientCode={code}", txId, code)
                .exchange()
                .expectStatus().isOk()
                .expectBody()
                .jsonPath("$.transaction.id").isEqualTo(txId)
                .jsonPath("$.transaction.status").isEqualTo("success");
    }
}
