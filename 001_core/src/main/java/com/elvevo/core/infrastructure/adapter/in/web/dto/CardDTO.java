/*
 * Card as returned to web callers: token, status, bin, last four digits, brand, holder, expiry
 * month and year, and type.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import lombok.Data;

@Data
public class CardDTO {
    private String token;
    private String status;
    private String bin;
    private String lastFour;
    private String brand;
    private String holderName;
    private Integer expiryMonth;
    private Integer expiryYear;
    private String type;
}
