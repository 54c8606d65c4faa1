/*
 * Holds the JSON body of an incoming payment webhook, binding each capitalised JSON key to a field
 * through Jackson annotations. getMappedStatus reduces its numeric status code to a
 * PaymentezStatus.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elvevo.core.domain.model.PaymentezStatus;

import java.util.List;

import lombok.Data;

@Data
public class PayphoneWebhookPayload {
    /**
     * Names must match the incoming keys exactly, such as "Amount"; a missing key leaves the field
     * null.
     */
    @JsonProperty("Amount")
    private Integer amount;

    @JsonProperty("AuthorizationCode")
    private String authorizationCode;

    @JsonProperty("ClientTransactionId")
    private String clientTransactionId;

    @JsonProperty("StatusCode")
    private Integer statusCode;

    @JsonProperty("TransactionStatus")
    private String transactionStatus;

    @JsonProperty("StoreId")
    private String storeId;

    @JsonProperty("PhoneNumber")
    private String phoneNumber;

    @JsonProperty("Email")
    private String email;

    @JsonProperty("CardType")
    private String cardType;

    @JsonProperty("Bin")
    private String bin;

    @JsonProperty("DeferredCode")
    private String deferredCode;

    @JsonProperty("DeferredMessage")
    private String deferredMessage;

    @JsonProperty("Deferred")
    private Boolean deferred;

    @JsonProperty("CardBrandCode")
    private String cardBrandCode;

    @JsonProperty("CardBrand")
    private String cardBrand;

    @JsonProperty("Document")
    private String document;

    @JsonProperty("Currency")
    private String currency;

    /**
     * Taxes and Products stay untyped, so Jackson fills them with generic maps, lists or scalars.
     */
    @JsonProperty("Taxes")
    private List<Object> taxes;

    @JsonProperty("Reference")
    private String reference;

    @JsonProperty("AdditionalData")
    private String additionalData;

    @JsonProperty("Products")
    private List<Object> products;

    @JsonProperty("TransactionId")
    private Long transactionId;

    /**
     * As a public getter, this is also written out as "mappedStatus" when Jackson serializes the
     * object.
     */
    public PaymentezStatus getMappedStatus() {
        // Without this check, switching on a null Integer unboxes it and throws
        // NullPointerException.
        if (statusCode == null) {
            return PaymentezStatus.UNKNOWN;
        }
        // Only 3 and 2 are recognised; for example, 3 gives APPROVED and 1 gives UNKNOWN.
        return switch (statusCode) {
            case 3 -> PaymentezStatus.APPROVED;
            case 2 -> PaymentezStatus.CANCELLED;
            default -> PaymentezStatus.UNKNOWN;
        };
    }
}
