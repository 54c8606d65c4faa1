/*
 * Reactive queries and updates on the transactions table. Rows are found by dev reference,
 * transaction code, payment reference or external id. Where several rows share a value, the
 * lookups and the webhook update pick the highest id. Each update is a @Modifying query that
 * returns the number of rows changed, so 0 tells the caller that nothing matched.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.repository;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

public interface TransactionRepository extends ReactiveCrudRepository<TransactionEntity, Long> {

    // Solo la transacción más reciente de ese dev_reference
    @Modifying
    @Query("UPDATE transactions SET status = :status, raw_status = :rawStatus, status_detail = :statusDetail, "
            + "current_status = :currentStatus, payment_message = :paymentMessage, "
            + "authorization_code = :authorizationCode, carrier_code = :carrierCode, "
            + "payment_method_type = :paymentMethodType, installments = :installments, "
            + "installments_type = :installmentsType, stoken = :stoken, lot_number = :lotNumber, "
            + "trace_number = :traceNumber, bank_name = :bankName, terminal_code = :terminalCode, "
            + "paid_date = :paidDate, application_code = :applicationCode, external_id = :externalId, "
            + "card_bin = :cardBin, card_number = :cardNumber, card_type = :cardType, "
            + "card_holder_name = :cardHolderName, card_origin = :cardOrigin "
            + "WHERE id = (SELECT max(id) FROM transactions WHERE dev_reference = :devReference)")
    Mono<Integer> updateFromWebhook(String devReference, String status, String rawStatus, String statusDetail,
            String currentStatus, String paymentMessage, String authorizationCode, String carrierCode,
            String paymentMethodType, String installments, String installmentsType, String stoken,
            String lotNumber, String traceNumber, String bankName, String terminalCode, String paidDate,
            String applicationCode, String externalId, String cardBin, String cardNumber, String cardType,
            String cardHolderName, String cardOrigin);

    /**
     * Unlike the webhook update, this changes every row with the transaction code, not only the
     * newest one.
     */
    @Modifying
    @Query("UPDATE transactions SET status = :status WHERE cod_transaction = :codTransaction")
    Mono<Integer> updateStatusByCodTransaction(String codTransaction, String status);

    @Modifying
    @Query("UPDATE transactions SET status = :status WHERE id = :id")
    Mono<Integer> updateStatusById(Long id, String status);

    /**
     * Derived query that sorts by id descending and keeps the first row, giving the newest
     * transaction for that reference.
     */
    Mono<TransactionEntity> findFirstByDevReferenceOrderByIdDesc(String devReference);

    Mono<TransactionEntity> findFirstByCodTransactionOrderByIdDesc(String codTransaction);

    Mono<TransactionEntity> findFirstByPaymentReferenceOrderByIdDesc(String paymentReference);

    /**
     * The single parameter is compared against both columns, so a value can match as a transaction
     * code or as an external id. The newest matching row is returned.
     */
    @Query("SELECT * FROM transactions WHERE cod_transaction = :transactionId OR external_id = :transactionId "
            + "ORDER BY id DESC LIMIT 1")
    Mono<TransactionEntity> findByCodTransactionOrExternalId(String transactionId);
}
