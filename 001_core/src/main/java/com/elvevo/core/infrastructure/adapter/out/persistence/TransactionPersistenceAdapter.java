/*
 * Reads and writes transaction rows reactively: inserts go through R2dbcEntityTemplate, while
 * updates and lookups go to TransactionRepository. Each write logs its outcome, then re-emits any
 * error unchanged, so callers still fail after the log line. Lookups return the repository's Mono
 * untouched, with no logging or error handling added here.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence;

import com.elvevo.core.infrastructure.adapter.out.persistence.dto.TransactionWebhookUpdateDTO;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.TransactionRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Slf4j
@Component
@RequiredArgsConstructor
public class TransactionPersistenceAdapter {

    /**
     * Only insert uses this; template.insert always issues an INSERT, unlike a repository save
     * that chooses insert or update from the id.
     */
    private final R2dbcEntityTemplate template;
    private final TransactionRepository repository;

    public Mono<TransactionEntity> insert(TransactionEntity entity) {
        // The entity emitted by the template is the written row, so its id is logged along with
        // the devReference.
        return template.insert(entity)
                .doOnSuccess(saved -> log.info("Transaction inserted: devReference={} id={}",
                        saved.getDevReference(), saved.getId()))
                .onErrorResume(e -> {
                    // Only the message is logged, not the stack trace; the full exception stays
                    // with the subscriber.
                    log.error("Failed to insert transaction devReference={}: {}",
                            entity.getDevReference(), e.getMessage());
                    // Re-emitting the same error keeps the failure visible downstream; returning
                    // an empty Mono here would make a failed insert look like no result.
                    return Mono.error(e);
                });
    }

    /**
     * The returned Integer is the count the repository reports. A count of 0 still succeeds and is
     * only logged, so callers must check it themselves.
     */
    public Mono<Integer> updateFromWebhook(String devReference, TransactionWebhookUpdateDTO dto) {
        // Arguments are positional and must follow the repository method's parameter order
        // exactly; since nearly all are Strings, swapping two compiles and silently writes values
        // into the wrong columns.
        return repository.updateFromWebhook(
                        devReference,
                        dto.status(), dto.rawStatus(), dto.statusDetail(), dto.currentStatus(),
                        dto.paymentMessage(),
                        dto.authorizationCode(), dto.carrierCode(),
                        dto.paymentMethodType(), dto.installments(), dto.installmentsType(),
                        dto.stoken(), dto.lotNumber(), dto.traceNumber(), dto.bankName(),
                        dto.terminalCode(),
                        dto.paidDate(), dto.applicationCode(), dto.externalId(),
                        dto.cardBin(), dto.cardNumber(), dto.cardType(),
                        dto.cardHolderName(), dto.cardOrigin())
                .doOnSuccess(rows -> log.info("Transaction updated: devReference={} rows={}", devReference, rows))
                .onErrorResume(e -> {
                    log.error("Failed to update transaction devReference={}: {}", devReference, e.getMessage());
                    return Mono.error(e);
                });
    }

    /**
     * Matches rows by codTransaction rather than by id; the emitted count says how many rows the
     * repository updated.
     */
    public Mono<Integer> updateStatus(String codTransaction, String status) {
        return repository.updateStatusByCodTransaction(codTransaction, status)
                .doOnSuccess(rows -> log.info("Transaction status updated: codTransaction={} status={} rows={}",
                        codTransaction, status, rows))
                .onErrorResume(e -> {
                    log.error("Failed to update status for codTransaction={}: {}", codTransaction, e.getMessage());
                    return Mono.error(e);
                });
    }

    /**
     * Same as updateStatus but keyed by the primary key.
     */
    public Mono<Integer> updateStatusById(Long id, String status) {
        return repository.updateStatusById(id, status)
                .doOnSuccess(rows -> log.info("Transaction status updated by id: id={} status={} rows={}",
                        id, status, rows))
                .onErrorResume(e -> {
                    log.error("Failed to update status for id={}: {}", id, e.getMessage());
                    return Mono.error(e);
                });
    }

    public Mono<TransactionEntity> findByDevReference(String devReference) {
        // The derived query sorts by id descending and takes the first, so when several rows share
        // a devReference the newest wins: rows with ids 5 and 9 both match, and 9 is returned.
        return repository.findFirstByDevReferenceOrderByIdDesc(devReference);
    }

    public Mono<TransactionEntity> findById(Long id) {
        return repository.findById(id);
    }

    public Mono<TransactionEntity> findByCodTransaction(String codTransaction) {
        // Same newest-by-id rule as findByDevReference, applied to codTransaction.
        return repository.findFirstByCodTransactionOrderByIdDesc(codTransaction);
    }

    public Mono<TransactionEntity> findByCodTransactionOrExternalId(String transactionId) {
        // One identifier is checked against both the codTransaction and externalId columns by the
        // repository query.
        return repository.findByCodTransactionOrExternalId(transactionId);
    }

    public Mono<TransactionEntity> findByPaymentReference(String paymentReference) {
        // Same newest-by-id rule, applied to paymentReference.
        return repository.findFirstByPaymentReferenceOrderByIdDesc(paymentReference);
    }
}
