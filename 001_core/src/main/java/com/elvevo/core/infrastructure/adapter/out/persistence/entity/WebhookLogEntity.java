/*
 * Row of webhook_logs holding one webhook: user, order and payment details, card summary fields
 * and the raw payload text. Apart from the two ids, every value is a String, amounts and dates
 * included, so nothing is parsed or checked when the row is built or saved.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "webhook_logs")
public class WebhookLogEntity {

    @Id
    private Long id;
    private Long transactionId;
    private String userId;
    private String userEmail;
    private String devReference;
    private String amount;
    private String transactionDate;
    private String orderDescription;
    private String paidDate;
    private String stoken;
    private String applicationCode;
    private String paymentMethodType;
    private String authorizationCode;
    private String installments;
    private String message;
    private String carrierCode;
    private String lotNumber;
    private String currentStatus;
    private String status;
    private String statusDetail;
    private String traceNumber;
    private String installmentsType;
    private String bankName;
    private String terminalCode;
    private String cardBin;
    private String cardNumberLast4;
    private String cardType;
    private String cardHolderName;
    private String cardOrigin;
    /**
     * Full payload text, stored in addition to the separate columns above.
     */
    private String rawPayload;
}
