/*
 * Holds the outcome of a payment call for JSON output. Lombok generates accessors and a builder
 * for the outer response and for its nested data block. NON_NULL leaves out any field left unset,
 * so a response built without data has no data key.
 */
package com.elvevo.core.domain.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaymentResponse {

    /**
     * This is a primitive, so it can never be null and always appears in the JSON, including when
     * it is false.
     */
    private boolean success;
    private String status;
    private String message;
    private String integration;
    private PaymentData data;

    @Data
    @Builder
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PaymentData {
        /**
         * These JsonProperty names make the data block's multi-word keys snake_case in the JSON.
         */
        @JsonProperty("checkout_url")
        private String checkoutUrl;
        private String reference;
        
        @JsonProperty("transaction_id")
        private String transactionId;
        
        @JsonProperty("payment_reference")
        private String paymentReference;
        
        @JsonProperty("cancel_date")
        private String cancelDate;
        
        @JsonProperty("user_name")
        private String userName;
        
        @JsonProperty("user_last_name")
        private String userLastName;
    }
}
