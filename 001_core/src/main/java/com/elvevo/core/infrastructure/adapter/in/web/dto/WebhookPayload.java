/*
 * Jackson target for the payment webhook body, split into nested transaction, user and card
 * objects. Snake-case JSON keys map to camelCase fields through @JsonProperty, and Lombok @Data
 * supplies the accessors, equals and toString. Transaction.getMappedStatus turns the provider's
 * status strings into a PaymentezStatus. It prefers current_status and falls back to the status
 * and status_detail codes.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elvevo.core.domain.model.PaymentezStatus;

import lombok.Data;

/**
 * Webhook de Paymentez/Nuvei: {transaction{...}, user{...}, card{...}}.
 */
@Data
public class WebhookPayload {

    private Transaction transaction;
    private User user;
    private Card card;

    @Data
    public static class Transaction {
        private String id;
        private String status;

        @JsonProperty("status_detail")
        private String statusDetail;

        @JsonProperty("current_status")
        private String currentStatus;

        /**
         * Carries the merchant's dev_reference; WebhookApiTest shows this is the value that links
         * a webhook to the stored transactions.
         */
        @JsonProperty("dev_reference")
        private String devReference;

        /**
         * The amount arrives as text and stays a String, so no numeric parsing or rounding happens
         * here.
         */
        private String amount;
        private String date;

        @JsonProperty("paid_date")
        private String paidDate;

        @JsonProperty("order_description")
        private String orderDescription;

        private String message;

        @JsonProperty("authorization_code")
        private String authorizationCode;

        @JsonProperty("carrier_code")
        private String carrierCode;

        @JsonProperty("payment_method_type")
        private String paymentMethodType;

        private String installments;

        @JsonProperty("installments_type")
        private String installmentsType;

        private String stoken;

        @JsonProperty("lot_number")
        private String lotNumber;

        @JsonProperty("trace_number")
        private String traceNumber;

        @JsonProperty("bank_name")
        private String bankName;

        @JsonProperty("terminal_code")
        private String terminalCode;

        @JsonProperty("application_code")
        private String applicationCode;

        @JsonIgnore
        public PaymentezStatus getMappedStatus() {
            // current_status is tried first, so a recognised current_status overrides the other
            // codes.
            PaymentezStatus mapped = PaymentezStatus.fromCurrentStatus(currentStatus);
            // Only when the first lookup yields UNKNOWN does the result come from status combined
            // with status_detail.
            return mapped != PaymentezStatus.UNKNOWN ? mapped : PaymentezStatus.fromCode(status, statusDetail);
        }
    }

    @Data
    public static class User {
        private String id;
        private String email;
    }

    @Data
    public static class Card {
        private String bin;
        private String number;
        private String type;

        @JsonProperty("holder_name")
        private String holderName;

        private String origin;
    }
}
