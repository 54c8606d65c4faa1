/*
 * Maps a row of the client_integrations table to a mutable entity holding one client's integration
 * settings: identifiers, environment, app credentials and endpoint and redirect URLs.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "client_integrations")
public class ClientIntegrationEntity {

    /**
     * Left null on a new entity; Spring Data treats a null id as a new row to insert.
     */
    @Id
    private Long id;
    private Long clientId;
    private String integrationType;
    private String environment;
    private String appCode;
    private String appKey;
    private String apiUrl;
    private String checkoutUrl;
    private String linkToPayUrl;
    private String successUrl;
    private String failureUrl;
    private String callbackUrl;
    private String logoUrl;
}
