/*
 * Payment body with amount, order id and country, built through its all-arguments constructor.
 */
package com.elvevo.core.infrastructure.adapter.out.payphone.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PayphoneRequest {
    private BigDecimal amount;
    private String orderId;
    private String country;
}
