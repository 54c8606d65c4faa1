/*
 * Web input for charging a saved card token. Bean validation requires a non-blank token and
 * non-null user and order, and @Valid carries validation into them, so the user needs a non-blank
 * id and email.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DebitRequest {

    private String clientCode;

    /**
     * Defaults to NUVEI when the JSON omits it; CardService then lowercases it to find
     * nuveiCardProcessor.
     */
    private String integration = "NUVEI";

    @NotBlank
    private String cardToken;

    @Valid
    @NotNull
    private User user;

    @Valid
    @NotNull
    private Order order;

    @Data
    public static class User {
        @NotBlank
        private String id;

        @NotBlank
        private String email;
    }

    @Data
    public static class Order {
        private BigDecimal amount;

        private String description;

        @JsonProperty("dev_reference")
        private String devReference;

        private BigDecimal vat;
    }
}
