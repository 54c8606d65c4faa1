/*
 * Holds one client integration as ids, type, environment, app code and key, and five URLs, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientIntegrationResponseDTO {
    /**
     * Boxed Long fields stay null, not zero, when the builder omits them.
     */
    private Long id;
    private Long clientId;
    private String integrationType;
    private String environment;
    private String appCode;
    private String appKey;
    private String apiUrl;
    private String checkoutUrl;
    private String successUrl;
    private String failureUrl;
    private String callbackUrl;
}
