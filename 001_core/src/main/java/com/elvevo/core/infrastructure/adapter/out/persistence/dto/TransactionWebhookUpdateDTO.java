/*
 * Carries the 23 values that a webhook writes onto an existing transaction row, passed as one unit
 * to the persistence adapter. Every field is a String, including installments and paidDate, so any
 * parsing happens elsewhere.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.dto;

/**
 * The builder lets callers set fields by name; any field left unset stays null and is passed to
 * the repository update as null.
 */
@lombok.Builder
public record TransactionWebhookUpdateDTO(
        String status,
        String rawStatus,
        String statusDetail,
        String currentStatus,
        String paymentMessage,
        String authorizationCode,
        String carrierCode,
        String paymentMethodType,
        String installments,
        String installmentsType,
        String stoken,
        String lotNumber,
        String traceNumber,
        String bankName,
        String terminalCode,
        String paidDate,
        String applicationCode,
        String externalId,
        String cardBin,
        String cardNumber,
        String cardType,
        String cardHolderName,
        String cardOrigin
) {
    /**
     * Takes all 23 values positionally in the same order as the record components; because they
     * are all Strings, a call such as of(status, statusDetail, rawStatus, ...) compiles and stores
     * statusDetail in rawStatus.
     */
    public static TransactionWebhookUpdateDTO of(String status, String rawStatus, String statusDetail,
                                                 String currentStatus, String paymentMessage,
                                                 String authorizationCode, String carrierCode,
                                                 String paymentMethodType, String installments,
                                                 String installmentsType, String stoken,
                                                 String lotNumber, String traceNumber,
                                                 String bankName, String terminalCode,
                                                 String paidDate, String applicationCode,
                                                 String externalId, String cardBin,
                                                 String cardNumber, String cardType,
                                                 String cardHolderName, String cardOrigin) {
        return new TransactionWebhookUpdateDTO(status, rawStatus, statusDetail, currentStatus,
                paymentMessage, authorizationCode, carrierCode, paymentMethodType,
                installments, installmentsType, stoken, lotNumber, traceNumber,
                bankName, terminalCode, paidDate, applicationCode, externalId,
                cardBin, cardNumber, cardType, cardHolderName, cardOrigin);
    }
}
