/*
 * Sends a payhook webhook for a dev_reference that has two PENDING orders, then checks the effects
 * directly in the database through DatabaseClient. Only the newest transaction must become
 * APPROVED, and events for receipt, approval and callback must be recorded. One webhook log must
 * store the raw status, and NuveiStandIn must receive exactly one callback on the client's path
 * carrying the user's email.
 */
package com.elvevo.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.r2dbc.core.DatabaseClient;

/**
 * Webhook de Paymentez: actualiza la transacción más reciente, registra evento y log, y avisa al comercio.
 */
class WebhookApiTest extends ApiTestBase {

    @Autowired
    private DatabaseClient db;

    @Test
    void webhookUpdatesNewestTransactionAndCallsMerchantBack() {
        String code = newNuveiClient();
        String devReference = unique("wh");
        // Two orders with the same dev_reference create two rows, so the test can tell whether the
        // webhook picks the newest one.
        for (int i = 0; i < 2; i++) {
            webTestClient.post().uri("/api/pay/init-order")
                    .bodyValue(initOrder(code, "NUVEI", devReference, "eva@mail.test"))
                    .exchange()
                    .expectStatus().isOk();
        }

        webTestClient.post().uri("/api/webhook/payhook")
                .bodyValue(Map.of(
                        "transaction", Map.of("id", "PR-1", "status", "1", "status_detail", "3",
                                "current_status", "APPROVED", "dev_reference", devReference, "amount", "25.5"),
                        "user", Map.of("id", "u-1", "email", "eva@mail.test"),
                        "card", Map.of("bin", "411111", "number", "1111", "type", "vi")))
                .exchange()
                .expectStatus().isOk()
                .expectBody(String.class).isEqualTo("OK");

        // Ordered by id, the older row must stay PENDING and only the newer one become APPROVED.
        assertThat(column("SELECT status FROM transactions WHERE dev_reference = :ref ORDER BY id", devReference))
                .containsExactly("PENDING", "APPROVED");
        assertThat(column("SELECT event_type FROM transaction_events WHERE dev_reference = :ref", devReference))
                .contains("WEBHOOK_RECEIVED", "STATUS_APPROVED", "CALLBACK_SENT");
        // The webhook log must keep the transaction's status field as sent, 1, and exactly one log
        // row must exist for the reference.
        assertThat(column("SELECT status FROM webhook_logs WHERE dev_reference = :ref", devReference))
                .containsExactly("1");
        assertThat(STAND_IN.callbacks()).filteredOn(c -> c.path().equals("/callbacks/" + code)).singleElement()
                .satisfies(c -> assertThat(c.body().getAsJsonObject().getAsJsonObject("user").get("email")
                        .getAsString()).isEqualTo("eva@mail.test"));
    }

    private List<String> column(String sql, String devReference) {
        // Binds the reference to :ref, reads the first column of each row as a String, and blocks
        // until the whole list is collected.
        return db.sql(sql).bind("ref", devReference).map(row -> row.get(0, String.class)).all().collectList().block();
    }
}
