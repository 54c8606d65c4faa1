/*
 * Holds checkout settings in six String fields: an app code and key, plus client and local success
 * and failure URLs. Lombok generates the accessors, a builder and both constructors.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO para configuração de checkout.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckoutConfigResponse {
    private String appCode;
    private String appKey;
    private String clientSuccessUrl;
    private String clientFailureUrl;
    private String localSuccessUrl;
    private String localFailureUrl;
}
