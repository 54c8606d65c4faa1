/*
 * Maps one row of the transactions table for Spring Data relational mapping. Each field names its
 * column explicitly through @Column. The fields hold a payment's identifiers, amounts, status,
 * user, card, payment method, bank, return URLs, client and payloads. Lombok generates the
 * accessors, equals, hashCode, toString, a builder and both constructors, so the class carries no
 * behaviour of its own. Every field except id and createdAt is a String, so amounts, percentages,
 * counts and dates are kept as text and are not parsed here.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("transactions")
public class TransactionEntity {

    /**
     * A null id makes Spring Data treat the entity as new, so saving inserts a row instead of
     * updating one; the value is expected to come from the database.
     */
    @Id
    private Long id;

    /**
     * The only field typed as a date-time; transactionDate and paidDate further down are plain
     * strings with no format enforced here.
     */
    @Column("created_at")
    private LocalDateTime createdAt;

    // ── Identificadores ───────────────────────────────────────────────────
    @Column("cod_transaction")
    private String codTransaction;

    @Column("dev_reference")
    private String devReference;

    @Column("payment_reference")
    private String paymentReference;

    @Column("external_id")
    private String externalId;

    // ── Pago ──────────────────────────────────────────────────────────────
    @Column("amount")
    private String amount;

    @Column("description")
    private String description;

    @Column("currency")
    private String currency;

    /**
     * Like amount, tax figures are text, so arithmetic on them needs conversion first.
     */
    @Column("vat")
    private String vat;

    @Column("tax_percentage")
    private String taxPercentage;

    @Column("taxable_amount")
    private String taxableAmount;

    // ── Status ────────────────────────────────────────────────────────────
    @Column("status")
    private String status;

    @Column("raw_status")
    private String rawStatus;

    @Column("status_detail")
    private String statusDetail;

    @Column("current_status")
    private String currentStatus;

    @Column("payment_message")
    private String paymentMessage;

    // ── Usuario ───────────────────────────────────────────────────────────
    @Column("user_id")
    private String userId;

    @Column("user_email")
    private String userEmail;

    @Column("user_name")
    private String userName;

    @Column("user_last_name")
    private String userLastName;

    // ── Tarjeta ───────────────────────────────────────────────────────────
    @Column("card_bin")
    private String cardBin;

    @Column("card_number")
    private String cardNumber;

    @Column("card_type")
    private String cardType;

    @Column("card_holder_name")
    private String cardHolderName;

    @Column("card_origin")
    private String cardOrigin;

    // ── Método de pago ────────────────────────────────────────────────────
    @Column("payment_method_type")
    private String paymentMethodType;

    /**
     * Installment count is stored as text, not as a number.
     */
    @Column("installments")
    private String installments;

    @Column("installments_type")
    private String installmentsType;

    @Column("authorization_code")
    private String authorizationCode;

    @Column("carrier_code")
    private String carrierCode;

    @Column("lot_number")
    private String lotNumber;

    @Column("trace_number")
    private String traceNumber;

    @Column("terminal_code")
    private String terminalCode;

    // ── Banco ─────────────────────────────────────────────────────────────
    @Column("bank_name")
    private String bankName;

    @Column("stoken")
    private String stoken;

    // ── Informativo ───────────────────────────────────────────────────────
    @Column("application_code")
    private String applicationCode;

    @Column("transaction_date")
    private String transactionDate;

    @Column("paid_date")
    private String paidDate;

    @Column("order_description")
    private String orderDescription;

    // ── URLs de retorno ───────────────────────────────────────────────────
    @Column("callback_url")
    private String callbackUrl;

    @Column("success_url")
    private String successUrl;

    @Column("failure_url")
    private String failureUrl;

    @Column("pending_url")
    private String pendingUrl;

    @Column("review_url")
    private String reviewUrl;

    // ── Cliente e integración ─────────────────────────────────────────────
    @Column("client_code")
    private String clientCode;

    @Column("integration")
    private String integration;

    // ── Payloads ──────────────────────────────────────────────────────────
    @Column("checkout_response")
    private String checkoutResponse;

    /**
     * The raw payload is kept as one string, with no structure imposed by this mapping.
     */
    @Column("raw_data")
    private String rawData;
}
