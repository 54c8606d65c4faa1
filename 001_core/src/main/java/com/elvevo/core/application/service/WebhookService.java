/*
 * Handles one incoming payment-provider webhook: it parses the raw map, records an audit event,
 * finds the matching transaction by devReference, updates it, stores a webhook log and, when the
 * transaction has a callback URL, POSTs a summary to it. processWebhook drives the chain, and
 * processFound runs updateTransaction, a status event, saveWebhookLog and notifyCallback in that
 * order, each step feeding the next. A payload without a transaction or devReference, or with a
 * devReference that matches nothing, is still logged, with no transaction id. Failures in saving
 * events or in the callback are logged and swallowed, so only a payload that cannot be parsed
 * fails the returned Mono.
 */
package com.elvevo.core.application.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevo.core.domain.model.PaymentezStatus;
import com.elvevo.core.infrastructure.adapter.in.web.dto.WebhookPayload;
import com.elvevo.core.infrastructure.adapter.out.persistence.TransactionPersistenceAdapter;
import com.elvevo.core.infrastructure.adapter.out.persistence.dto.TransactionWebhookUpdateDTO;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEventEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.WebhookLogEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.TransactionEventRepository;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.WebhookLogRepository;

import ec.tws2.crypto.run.CryptoMain;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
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
public class WebhookService {

    /**
     * Day-first pattern with slashes, tried first by parseProviderDate.
     */
    private static final DateTimeFormatter PROVIDER_DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Year-first pattern with dashes, tried only when the day-first pattern fails.
     */
    private static final DateTimeFormatter PROVIDER_DATE_FORMAT_ALT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final WebhookLogRepository webhookLogRepository;
    private final TransactionPersistenceAdapter transactionAdapter;
    private final TransactionEventRepository transactionEventRepository;
    private final ObjectMapper objectMapper;
    /**
     * Used only by notifyCallback to POST to each transaction's callback URL.
     */
    private final WebClient webClient;
    /**
     * Backs encrypt and decrypt; its exceptions are caught there and never reach the reactive
     * chain.
     */
    private final CryptoMain cryptoService;

    /**
     * Completes empty on every path except a payload that cannot be converted, which yields an
     * error Mono wrapping the cause.
     */
    public Mono<Void> processWebhook(Map<String, Object> rawPayload) {
        WebhookPayload payload;
        String rawJson;
        try {
            // convertValue builds the typed view; writeValueAsString keeps the untouched JSON for
            // the log's rawPayload column, so extra fields the DTO ignores are still stored.
            payload = objectMapper.convertValue(rawPayload, WebhookPayload.class);
            rawJson = objectMapper.writeValueAsString(rawPayload);
        } catch (Exception e) {
            log.error("Failed to parse webhook payload", e);
            return Mono.error(new RuntimeException("Invalid webhook payload", e));
        }

        WebhookPayload.Transaction tx = payload.getTransaction();
        // Without a devReference there is nothing to look up, so only a log row with a null
        // transactionId is written and no events are recorded.
        if (tx == null || tx.getDevReference() == null) {
            log.warn("Webhook received without devReference, skipping transaction lookup");
            return saveWebhookLog(payload, rawJson, null).then();
        }

        log.info("Processing webhook: devReference={} status={} currentStatus={}",
                tx.getDevReference(), tx.getStatus(), tx.getCurrentStatus());

        // Prefers paidDate over date; if neither parses, eventAt is null and every event of this
        // webhook carries a null eventAt.
        LocalDateTime eventAt = parseProviderDate(
                tx.getPaidDate() != null ? tx.getPaidDate() : tx.getDate());

        // Built before the lookup, so it has a devReference but no transactionId; it is saved even
        // when no transaction matches.
        TransactionEventEntity receivedEvent = TransactionEventEntity.builder()
                .devReference(tx.getDevReference())
                .eventType("WEBHOOK_RECEIVED")
                .toStatus(tx.getMappedStatus().name())
                .source("NUVEI")
                .message("Webhook recibido. status=" + tx.getStatus() +
                        " currentStatus=" + tx.getCurrentStatus())
                .eventAt(eventAt)
                .build();

        // processFound completes empty, so emit a marker to keep switchIfEmpty from also firing
        return recordEvent(receivedEvent)
                .then(transactionAdapter.findByDevReference(tx.getDevReference())
                        .flatMap(transaction -> processFound(transaction, payload, rawJson, eventAt)
                                .thenReturn(Boolean.TRUE))
                        .switchIfEmpty(Mono.defer(() -> processNotFound(payload, rawJson)
                                .thenReturn(Boolean.FALSE))))
                .then();
    }

    /**
     * The transaction passed in is mutated by updateTransaction and reused as "updated"
     * downstream, so the ids and integration in later events come from this loaded entity.
     */
    private Mono<Void> processFound(
            TransactionEntity transaction, WebhookPayload payload, String rawJson, LocalDateTime eventAt) {

        // Read before updateTransaction overwrites the status on the same object; reading it later
        // would make fromStatus equal toStatus.
        String previousStatus = transaction.getStatus();

        return updateTransaction(transaction, payload)
                .flatMap(updated -> {
                    PaymentezStatus newStatus = payload.getTransaction().getMappedStatus();
                    String eventType = resolveStatusEventType(newStatus);
                    String message   = buildStatusMessage(newStatus, payload.getTransaction());

                    TransactionEventEntity statusEvent = TransactionEventEntity.builder()
                            .transactionId(updated.getId())
                            .devReference(updated.getDevReference())
                            .eventType(eventType)
                            .fromStatus(previousStatus)
                            .toStatus(newStatus.name())
                            .source("NUVEI")
                            .integration(updated.getIntegration())
                            .message(message)
                            .eventAt(eventAt)
                            .build();

                    // thenReturn emits the entity even when recordEvent completed empty after a
                    // save failure, so the log and callback steps still run.
                    return recordEvent(statusEvent).thenReturn(updated);
                })
                .flatMap(updated -> saveWebhookLog(payload, rawJson, updated.getId()))
                .flatMap(webhookLog -> notifyCallback(payload.getTransaction(), webhookLog, eventAt))
                .then();
    }

    /**
     * Called through Mono.defer, so this warning and the log save happen only when the lookup
     * really finds nothing.
     */
    private Mono<Void> processNotFound(WebhookPayload payload, String rawJson) {
        log.warn("No transaction found for devReference={}", payload.getTransaction().getDevReference());
        return saveWebhookLog(payload, rawJson, null).then();
    }

    /**
     * Sets every webhook field on the entity in memory and also sends the same values through the
     * DTO to updateFromWebhook; the returned entity is this in-memory copy, not a reloaded row.
     */
    private Mono<TransactionEntity> updateTransaction(
            TransactionEntity transaction, WebhookPayload payload) {

        var tx    = payload.getTransaction();
        PaymentezStatus mappedStatus = tx.getMappedStatus();
        var card  = payload.getCard();

        // Card bin and number pass through encrypt before reaching both the DTO and the entity;
        // the other card fields are copied as-is, and a missing card leaves all five null.
        var dto = TransactionWebhookUpdateDTO.of(
                mappedStatus.name(),
                tx.getStatus(), tx.getStatusDetail(), tx.getCurrentStatus(), tx.getMessage(),
                tx.getAuthorizationCode(), tx.getCarrierCode(), tx.getPaymentMethodType(),
                tx.getInstallments(), tx.getInstallmentsType(), tx.getStoken(),
                tx.getLotNumber(), tx.getTraceNumber(), tx.getBankName(), tx.getTerminalCode(),
                tx.getPaidDate(), tx.getApplicationCode(), tx.getId(),
                encrypt(card != null ? card.getBin()    : null),
                encrypt(card != null ? card.getNumber() : null),
                card != null ? card.getType()       : null,
                card != null ? card.getHolderName() : null,
                card != null ? card.getOrigin()     : null
        );

        // Overwrites unconditionally, so a field absent from the payload becomes null on the
        // entity rather than keeping its old value.
        transaction.setStatus(dto.status());
        transaction.setRawStatus(dto.rawStatus());
        transaction.setStatusDetail(dto.statusDetail());
        transaction.setCurrentStatus(dto.currentStatus());
        transaction.setPaymentMessage(dto.paymentMessage());
        transaction.setAuthorizationCode(dto.authorizationCode());
        transaction.setCarrierCode(dto.carrierCode());
        transaction.setPaymentMethodType(dto.paymentMethodType());
        transaction.setInstallments(dto.installments());
        transaction.setInstallmentsType(dto.installmentsType());
        transaction.setStoken(dto.stoken());
        transaction.setLotNumber(dto.lotNumber());
        transaction.setTraceNumber(dto.traceNumber());
        transaction.setBankName(dto.bankName());
        transaction.setTerminalCode(dto.terminalCode());
        transaction.setPaidDate(dto.paidDate());
        transaction.setApplicationCode(dto.applicationCode());
        transaction.setExternalId(dto.externalId());
        transaction.setCardBin(dto.cardBin());
        transaction.setCardNumber(dto.cardNumber());
        transaction.setCardType(dto.cardType());
        transaction.setCardHolderName(dto.cardHolderName());
        transaction.setCardOrigin(dto.cardOrigin());

        // The update is keyed by devReference, not by the entity id.
        return transactionAdapter.updateFromWebhook(transaction.getDevReference(), dto)
                .thenReturn(transaction);
    }

    /**
     * Tolerates a null transaction, user or card because the missing-devReference path calls it
     * with whatever the payload held.
     */
    private Mono<WebhookLogEntity> saveWebhookLog(
            WebhookPayload payload, String rawJson, Long transactionId) {

        var tx   = payload.getTransaction();
        var user = payload.getUser();
        var card = payload.getCard();

        // User id, email, order description, card bin and card number are passed through encrypt;
        // blank or null values stay as they are.
        var logEntity = WebhookLogEntity.builder()
                .transactionId(transactionId)
                .userId(encrypt(user != null ? user.getId() : null))
                .userEmail(encrypt(user != null ? user.getEmail() : null))
                .devReference(tx != null ? tx.getDevReference() : null)
                .amount(tx != null ? tx.getAmount() : null)
                .transactionDate(tx != null ? tx.getDate() : null)
                .orderDescription(encrypt(tx != null ? tx.getOrderDescription() : null))
                .paidDate(tx != null ? tx.getPaidDate() : null)
                .stoken(tx != null ? tx.getStoken() : null)
                .applicationCode(tx != null ? tx.getApplicationCode() : null)
                .paymentMethodType(tx != null ? tx.getPaymentMethodType() : null)
                .authorizationCode(tx != null ? tx.getAuthorizationCode() : null)
                .installments(tx != null ? tx.getInstallments() : null)
                .message(tx != null ? tx.getMessage() : null)
                .carrierCode(tx != null ? tx.getCarrierCode() : null)
                .lotNumber(tx != null ? tx.getLotNumber() : null)
                .currentStatus(tx != null ? tx.getCurrentStatus() : null)
                .status(tx != null ? tx.getStatus() : null)
                .statusDetail(tx != null ? tx.getStatusDetail() : null)
                .traceNumber(tx != null ? tx.getTraceNumber() : null)
                .installmentsType(tx != null ? tx.getInstallmentsType() : null)
                .bankName(tx != null ? tx.getBankName() : null)
                .terminalCode(tx != null ? tx.getTerminalCode() : null)
                .cardBin(encrypt(card != null ? card.getBin() : null))
                .cardNumberLast4(encrypt(card != null ? card.getNumber() : null))
                .cardType(card != null ? card.getType() : null)
                .cardHolderName(card != null ? card.getHolderName() : null)
                .cardOrigin(card != null ? card.getOrigin() : null)
                .rawPayload(rawJson)
                .build();

        return webhookLogRepository.save(logEntity);
    }

    /**
     * Always emits the webhook log, whether the callback is skipped, succeeds or fails, so the
     * caller's chain never errors here.
     */
    private Mono<WebhookLogEntity> notifyCallback(
            WebhookPayload.Transaction tx, WebhookLogEntity webhookLog, LocalDateTime eventAt) {

        // A null id means the log was saved without a linked transaction, so there is nobody to
        // notify.
        Long txId = webhookLog.getTransactionId();

        if (txId == null) {
            return Mono.just(webhookLog);
        }

        // The transaction is loaded again by id to read callbackUrl, integration and
        // codTransaction; an empty lookup falls through to switchIfEmpty below.
        return transactionAdapter.findById(txId).flatMap(transaction -> {
            if (transaction.getCallbackUrl() == null || transaction.getCallbackUrl().isBlank()) {
                log.debug("No callbackUrl configured for devReference={}", tx.getDevReference());
                return Mono.just(webhookLog);
            }

            log.info("Notifying callback: {} for devReference={}",
                    transaction.getCallbackUrl(), tx.getDevReference());

            // LinkedHashMap keeps insertion order, so the JSON keys go out in the order written
            // here; transaction fields come straight from the payload.
            Map<String, Object> txMap = new LinkedHashMap<>();
            txMap.put("dev_reference",        tx.getDevReference());
            txMap.put("id",                   tx.getId());
            txMap.put("status",               tx.getStatus());
            txMap.put("status_detail",        tx.getStatusDetail());
            txMap.put("amount",               tx.getAmount());
            txMap.put("date",                 tx.getDate());
            txMap.put("order_description",    decrypt(tx.getOrderDescription()));
            txMap.put("paid_date",            tx.getPaidDate());
            txMap.put("payment_method_type",  tx.getPaymentMethodType());
            txMap.put("authorization_code",   tx.getAuthorizationCode());
            txMap.put("installments",         tx.getInstallments());
            txMap.put("message",              tx.getMessage());
            txMap.put("carrier_code",         tx.getCarrierCode());
            txMap.put("lot_number",           tx.getLotNumber());
            txMap.put("current_status",       tx.getCurrentStatus());
            txMap.put("trace_number",         tx.getTraceNumber());
            txMap.put("installments_type",    tx.getInstallmentsType());
            txMap.put("bank_name",            tx.getBankName());
            txMap.put("terminal_code",        tx.getTerminalCode());

            // User and card values are read from the saved log, where they were encrypted, and
            // decrypted back for the receiver.
            Map<String, Object> userMap = new LinkedHashMap<>();
            userMap.put("id",    decrypt(webhookLog.getUserId()));
            userMap.put("email", decrypt(webhookLog.getUserEmail()));

            Map<String, Object> cardMap = new LinkedHashMap<>();
            cardMap.put("bin",    decrypt(webhookLog.getCardBin()));
            cardMap.put("number", decrypt(webhookLog.getCardNumberLast4()));
            cardMap.put("type",   webhookLog.getCardType());

            // Top-level body has four keys: cod_transaction from the stored transaction plus the
            // transaction, user and card maps.
            Map<String, Object> callbackBody = new LinkedHashMap<>();
            callbackBody.put("cod_transaction", transaction.getCodTransaction());
            callbackBody.put("transaction",     txMap);
            callbackBody.put("user",            userMap);
            callbackBody.put("card",            cardMap);

            // retrieve turns a 4xx or 5xx reply into an error, which lands in onErrorResume;
            // defaultIfEmpty makes an empty 2xx body still reach the flatMap so CALLBACK_SENT is
            // recorded.
            return webClient.post()
                    .uri(transaction.getCallbackUrl())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(callbackBody)
                    .retrieve()
                    .bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .doOnSuccess(r -> log.info("Callback sent successfully for devReference={}",
                            tx.getDevReference()))
                    .flatMap(r -> recordEvent(TransactionEventEntity.builder()
                            .transactionId(txId)
                            .devReference(tx.getDevReference())
                            .eventType("CALLBACK_SENT")
                            .toStatus(tx.getMappedStatus().name())
                            .source("NUVEI")
                            .integration(transaction.getIntegration())
                            .message("Callback comunicado exitosamente a: " + transaction.getCallbackUrl())
                            .eventAt(eventAt)
                            .build()))
                    .thenReturn(webhookLog)
                    .onErrorResume(e -> {
                        // Network errors and error statuses both end here: a CALLBACK_FAILED event
                        // with the exception message is recorded, and the log is still returned so
                        // the webhook counts as handled.
                        log.error("Callback failed for devReference={}: {}",
                                tx.getDevReference(), e.getMessage());
                        return recordEvent(TransactionEventEntity.builder()
                                .transactionId(txId)
                                .devReference(tx.getDevReference())
                                .eventType("CALLBACK_FAILED")
                                .toStatus(tx.getMappedStatus().name())
                                .source("NUVEI")
                                .integration(transaction.getIntegration())
                                .message("Error al comunicar callback a " +
                                        transaction.getCallbackUrl() + ": " + e.getMessage())
                                .eventAt(eventAt)
                                .build())
                                .thenReturn(webhookLog);
                    });

        }).switchIfEmpty(Mono.just(webhookLog));
    }

    /**
     * Swallows save errors and completes empty, so callers must chain with then or thenReturn
     * rather than depend on an emitted event.
     */
    private Mono<TransactionEventEntity> recordEvent(TransactionEventEntity event) {
        return transactionEventRepository.save(event)
                .doOnSuccess(e -> log.debug("Event recorded: type={} devRef={} toStatus={}",
                        e.getEventType(), e.getDevReference(), e.getToStatus()))
                .onErrorResume(err -> {
                    log.error("Failed to record event type={} devRef={}: {}",
                            event.getEventType(), event.getDevReference(), err.getMessage());
                    return Mono.empty();
                });
    }

    /**
     * Any status constant not listed, including those added later to the enum, maps to
     * STATUS_UNKNOWN.
     */
    private String resolveStatusEventType(PaymentezStatus status) {
        return switch (status) {
            case APPROVED  -> "STATUS_APPROVED";
            case REJECTED  -> "STATUS_REJECTED";
            case PENDING   -> "STATUS_PENDING";
            case REVIEW    -> "STATUS_REVIEW";
            case CANCELLED -> "STATUS_CANCELLED";
            case REFUNDED  -> "STATUS_REFUNDED";
            default        -> "STATUS_UNKNOWN";
        };
    }

    /**
     * Text goes into the event message; a null field concatenates as the word "null", for example
     * an approved payload with no bank name.
     */
    private String buildStatusMessage(PaymentezStatus status, WebhookPayload.Transaction tx) {
        return switch (status) {
            case APPROVED  -> "Transacción aprobada. Auth: " + tx.getAuthorizationCode() +
                    " | Banco: " + tx.getBankName();
            case REJECTED  -> "Transacción rechazada. Detalle: " + tx.getStatusDetail() +
                    " | Mensaje: " + tx.getMessage();
            case PENDING   -> "Transacción pendiente de confirmación del proveedor.";
            case REVIEW    -> "Transacción en revisión manual.";
            case CANCELLED -> "Transacción cancelada.";
            case REFUNDED  -> "Transacción anulada/reembolsada. Detalle: " + tx.getStatusDetail();
            default        -> "Estado desconocido: " + tx.getStatus();
        };
    }

    /**
     * Null or blank input is returned as-is without calling the crypto service; if encryption
     * throws, the original value is returned and only the message is logged.
     */
    private String encrypt(String value) {
        if (value == null || value.isBlank()) return value;
        try {
            return cryptoService.encriptar(value);
        } catch (Exception e) {
            log.warn("Failed to encrypt value: {}", e.getMessage());
            return value;
        }
    }

    /**
     * Mirror of encrypt: null or blank passes through, and a value that cannot be decrypted comes
     * back unchanged, so callback fields still get a value.
     */
    private String decrypt(String value) {
        if (value == null || value.isBlank()) return value;
        try {
            return cryptoService.decrypt(value);
        } catch (Exception e) {
            log.warn("Failed to decrypt value: {}", e.getMessage());
            return value;
        }
    }

    /**
     * Input is trimmed and tried against each pattern in turn; for example, a value with slashes
     * and the day first matches the first pattern, while a dash-separated, year-first value fails
     * it and matches the second.
     */
    private LocalDateTime parseProviderDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        for (DateTimeFormatter fmt : new DateTimeFormatter[]{PROVIDER_DATE_FORMAT, PROVIDER_DATE_FORMAT_ALT}) {
            try {
                return LocalDateTime.parse(dateStr.trim(), fmt);
            } catch (DateTimeParseException ignored) {
                // try the next format
            }
        }
        // Reached only when both patterns fail; callers then get null rather than an exception.
        log.warn("Unable to parse provider date: '{}'", dateStr);
        return null;
    }
}
