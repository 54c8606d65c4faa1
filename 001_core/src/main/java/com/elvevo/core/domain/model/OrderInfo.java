/*
 * Order part of a payment payload. JsonProperty maps the snake_case JSON keys onto the camelCase
 * fields, and amounts are BigDecimal.
 */
package com.elvevo.core.domain.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OrderInfo {

    private BigDecimal amount;

    private BigDecimal vat;

    @JsonProperty("tax_percentage")
    private BigDecimal taxPercentage;

    @JsonProperty("taxable_amount")
    private BigDecimal taxableAmount;

    private String description;

    @JsonProperty("dev_reference")
    private String devReference;

    private String currency;

    @JsonProperty("installments_type")
    private Integer installmentsType;
}
