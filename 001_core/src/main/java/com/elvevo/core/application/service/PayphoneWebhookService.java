/*
 * Processes an inbound Payphone webhook. The raw map is converted into a typed payload and a JSON
 * string, a WEBHOOK_RECEIVED event is recorded, and the transaction is looked up with
 * clientTransactionId as its dev reference. When a transaction is found, processFound updates it,
 * records a status-change event, saves a webhook log row and posts a summary to the transaction's
 * callback URL. When none is found, only the log row is saved. Failures to record events or
 * deliver the callback are logged and swallowed, while parse errors and failed update or log saves
 * propagate to the caller.
 */
package com.elvevo.core.application.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevo.core.domain.model.PaymentezStatus;
import com.elvevo.core.infrastructure.adapter.in.web.dto.PayphoneWebhookPayload;
import com.elvevo.core.infrastructure.adapter.out.persistence.TransactionPersistenceAdapter;
import com.elvevo.core.infrastructure.adapter.out.persistence.dto.TransactionWebhookUpdateDTO;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEventEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.WebhookLogEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.TransactionEventRepository;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.WebhookLogRepository;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class PayphoneWebhookService {

    private final WebhookLogRepository        webhookLogRepository;
    private final TransactionPersistenceAdapter transactionAdapter;
    private final TransactionEventRepository  transactionEventRepository;
    private final ObjectMapper                objectMapper;
    /**
     * Shared client used only by notifyCallback; the target URL comes from each transaction, not
     * from this client.
     */
    private final WebClient                   webClient;

    /**
     * Entry point: the returned Mono completes once the event, update, log and callback steps have
     * run, or errors if parsing or a persistence step fails.
     */
    public Mono<Void> process(Map<String, Object> rawPayload) {
        PayphoneWebhookPayload payload;
        String rawJson;
        try {
            // The typed payload drives all the logic, while the re-serialized map keeps every
            // original field for the rawPayload column of the log.
            payload = objectMapper.convertValue(rawPayload, PayphoneWebhookPayload.class);
            rawJson = objectMapper.writeValueAsString(rawPayload);
        } catch (Exception e) {
            log.error("Failed to parse Payphone webhook payload", e);
            // Both conversions share one catch, so a failure in either rejects the whole webhook
            // before anything is written.
            return Mono.error(new RuntimeException("Invalid Payphone webhook payload", e));
        }

        // Without a reference no event or transaction lookup is possible, so only an audit log row
        // is stored, with a null transaction id.
        if (payload.getClientTransactionId() == null) {
            log.warn("Payphone webhook received without clientTransactionId, skipping");
            return saveLog(payload, rawJson, null).then();
        }

        // The mapped status is computed here for the received event, and computed again inside
        // processFound and saveLog.
        PaymentezStatus status = payload.getMappedStatus();
        log.info("Payphone webhook: clientTransactionId={} transactionStatus={} mapped={}",
                payload.getClientTransactionId(), payload.getTransactionStatus(), status);

        // Written before the lookup, so it carries a dev reference but no transactionId. Because
        // recordEvent swallows save errors, the lookup still runs when this insert fails.
        return recordEvent(TransactionEventEntity.builder()
                .devReference(payload.getClientTransactionId())
                .eventType("WEBHOOK_RECEIVED")
                .toStatus(status.name())
                .source("PAYPHONE")
                .message("Notificación recibida. transactionStatus=" + payload.getTransactionStatus()
                        + " | authCode=" + payload.getAuthorizationCode())
                .eventAt(LocalDateTime.now())
                .build()
        ).then(
                // processFound completes empty, so emit a marker to keep the not-found branch from running too
                transactionAdapter.findByDevReference(payload.getClientTransactionId())
                        .flatMap(tx -> processFound(tx, payload, rawJson).thenReturn(Boolean.TRUE))
                        .switchIfEmpty(Mono.defer(() -> processNotFound(payload, rawJson).thenReturn(Boolean.FALSE)))
        ).then();
    }

    /**
     * Runs strictly in order: persist the update, record the status event, save the log, then
     * notify the callback. If updateFromWebhook completes empty, the event step is skipped but the
     * log and callback still run, because then() ignores emptiness.
     */
    private Mono<Void> processFound(TransactionEntity transaction,
                                     PayphoneWebhookPayload payload,
                                     String rawJson) {
        PaymentezStatus newStatus    = payload.getMappedStatus();
        // Captured before the setters below overwrite the status, so the event can record the real
        // fromStatus.
        String          previousStatus = transaction.getStatus();

        TransactionWebhookUpdateDTO dto = TransactionWebhookUpdateDTO.builder()
                .status(newStatus.name())
                .rawStatus(String.valueOf(payload.getStatusCode()))
                .currentStatus(newStatus.name())
                .paymentMessage(payload.getTransactionStatus())
                .authorizationCode(payload.getAuthorizationCode())
                .externalId(payload.getTransactionId() != null ? String.valueOf(payload.getTransactionId()) : null)
                .cardType(payload.getCardType())
                .build();

        // Keeps the in-memory entity in step with the dto. The database write itself happens only
        // through updateFromWebhook, keyed by dev reference rather than id.
        transaction.setStatus(dto.status());
        transaction.setRawStatus(dto.rawStatus());
        transaction.setCurrentStatus(dto.currentStatus());
        transaction.setPaymentMessage(dto.paymentMessage());
        transaction.setAuthorizationCode(dto.authorizationCode());
        transaction.setPaidDate(dto.paidDate());
        transaction.setExternalId(dto.externalId());
        transaction.setCardNumber(dto.cardNumber());
        transaction.setCardType(dto.cardType());

        return transactionAdapter.updateFromWebhook(transaction.getDevReference(), dto)
                .flatMap(updated -> recordEvent(TransactionEventEntity.builder()
                        .transactionId(transaction.getId())
                        .devReference(transaction.getDevReference())
                        .eventType(resolveEventType(newStatus))
                        .fromStatus(previousStatus)
                        .toStatus(newStatus.name())
                        .source("PAYPHONE")
                        .integration("PAYPHONE")
                        .message(buildMessage(newStatus, payload))
                        .eventAt(LocalDateTime.now())
                        .build()))
                .then(saveLog(payload, rawJson, transaction.getId()))
                .flatMap(webhookLog -> notifyCallback(transaction, payload, webhookLog))
                .then();
    }

    /**
     * An unknown reference is not treated as an error; the webhook is still logged so it can be
     * matched later.
     */
    private Mono<Void> processNotFound(PayphoneWebhookPayload payload, String rawJson) {
        log.warn("No transaction found for Payphone clientTransactionId={}", payload.getClientTransactionId());
        return saveLog(payload, rawJson, null).then();
    }

    /**
     * Unlike the callback body, null amount and status stay null here instead of being defaulted,
     * so the log reflects what actually arrived.
     */
    private Mono<WebhookLogEntity> saveLog(PayphoneWebhookPayload payload, String rawJson, Long transactionId) {
        WebhookLogEntity entity = WebhookLogEntity.builder()
                .transactionId(transactionId)
                .devReference(payload.getClientTransactionId())
                .amount(payload.getAmount() != null ? String.valueOf(payload.getAmount()) : null)
                .authorizationCode(payload.getAuthorizationCode())
                .message(payload.getTransactionStatus())
                .status(payload.getStatusCode() != null ? String.valueOf(payload.getStatusCode()) : null)
                .currentStatus(payload.getMappedStatus().name())
                .cardType(payload.getCardType())
                .rawPayload(rawJson)
                .build();
        return webhookLogRepository.save(entity);
    }

    /**
     * Always resolves to the given log entity, whether the callback is skipped, succeeds or fails,
     * so the webhook result never depends on the merchant endpoint.
     */
    private Mono<WebhookLogEntity> notifyCallback(TransactionEntity transaction,
                                                   PayphoneWebhookPayload payload,
                                                   WebhookLogEntity webhookLog) {
        // A null or whitespace-only URL means the transaction asked for no notification.
        if (transaction.getCallbackUrl() == null || transaction.getCallbackUrl().isBlank()) {
            return Mono.just(webhookLog);
        }

        log.info("Notifying callback: {} for clientTransactionId={}",
                transaction.getCallbackUrl(), payload.getClientTransactionId());

        // Every key is always present. Missing values become "" or 0, amount and statusCode are
        // sent as int and transactionId as long, so the receiver gets a fixed shape.
        Map<String, Object> body = new HashMap<>();
        body.put("cod_transaction",   transaction.getCodTransaction() != null ? transaction.getCodTransaction() : "");
        body.put("clientTransactionId", payload.getClientTransactionId());
        body.put("transactionStatus", payload.getTransactionStatus() != null ? payload.getTransactionStatus() : "");
        body.put("transactionId",     payload.getTransactionId() != null ? payload.getTransactionId().longValue() : 0L);
        body.put("amount",            payload.getAmount() != null ? payload.getAmount().intValue() : 0);
        body.put("authorizationCode", payload.getAuthorizationCode() != null ? payload.getAuthorizationCode() : "");
        body.put("statusCode",        payload.getStatusCode() != null ? payload.getStatusCode().intValue() : 0);
        body.put("currency",          payload.getCurrency() != null ? payload.getCurrency() : "");
        body.put("cardBrand",         payload.getCardBrand() != null ? payload.getCardBrand() : "");
        body.put("cardType",          payload.getCardType() != null ? payload.getCardType() : "");
        body.put("reference",         payload.getReference() != null ? payload.getReference() : "");
        body.put("email",             payload.getEmail() != null ? payload.getEmail() : "");
        body.put("phoneNumber",       payload.getPhoneNumber() != null ? payload.getPhoneNumber() : "");
        body.put("document",          payload.getDocument() != null ? payload.getDocument() : "");
        body.put("integration",       "PAYPHONE");

        // retrieve() signals an error on 4xx or 5xx responses, which onErrorResume below absorbs.
        // The response body is read and then discarded.
        return webClient.post()
                .uri(transaction.getCallbackUrl())
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .doOnSuccess(r -> log.info("Payphone callback sent for clientTransactionId={}", payload.getClientTransactionId()))
                .thenReturn(webhookLog)
                .onErrorResume(e -> {
                    // Only the exception message is logged, without the stack trace.
                    log.error("Payphone callback failed for clientTransactionId={}: {}",
                            payload.getClientTransactionId(), e.getMessage());
                    return Mono.just(webhookLog);
                });
    }

    /**
     * Event history is best-effort: a failed insert is logged and turned into an empty completion,
     * so then() chains continue and flatMap chains simply skip their next step.
     */
    private Mono<TransactionEventEntity> recordEvent(TransactionEventEntity event) {
        return transactionEventRepository.save(event)
                .onErrorResume(err -> {
                    log.error("Failed to record Payphone event type={} devRef={}: {}",
                            event.getEventType(), event.getDevReference(), err.getMessage());
                    return Mono.empty();
                });
    }

    /**
     * Four statuses get their own type, and any other value falls to STATUS_UNKNOWN. For example,
     * APPROVED yields STATUS_APPROVED.
     */
    private String resolveEventType(PaymentezStatus status) {
        return switch (status) {
            case APPROVED  -> "STATUS_APPROVED";
            case REJECTED  -> "STATUS_REJECTED";
            case PENDING   -> "STATUS_PENDING";
            case CANCELLED -> "STATUS_CANCELLED";
            default        -> "STATUS_UNKNOWN";
        };
    }

    /**
     * Only APPROVED and CANCELLED get fixed wording. REJECTED, PENDING and the rest use the
     * default branch, for example "Estado: Rejected | StatusCode: 2" when those are the payload
     * values.
     */
    private String buildMessage(PaymentezStatus status, PayphoneWebhookPayload payload) {
        return switch (status) {
            case APPROVED  -> "Transacción aprobada. Auth: " + payload.getAuthorizationCode();
            case CANCELLED -> "Transacción cancelada/reversada.";
            default        -> "Estado: " + payload.getTransactionStatus() + " | StatusCode: " + payload.getStatusCode();
        };
    }
}
