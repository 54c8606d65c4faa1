/*
 * Reactive queries over the client_integrations table.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.repository;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientIntegrationEntity;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ClientIntegrationRepository extends ReactiveCrudRepository<ClientIntegrationEntity, Long> {

    /**
     * Finds a client's integration configuration by client code, type and environment in one
     * query, by joining clients. If several rows match, only the one with the highest id is
     * returned.
     */
    @Query("SELECT ci.* FROM client_integrations ci JOIN clients c ON c.id = ci.client_id "
            + "WHERE c.code = :clientCode AND ci.integration_type = :integrationType "
            + "AND ci.environment = :environment ORDER BY ci.id DESC LIMIT 1")
    Mono<ClientIntegrationEntity> findConfig(String clientCode, String integrationType, String environment);

    Flux<ClientIntegrationEntity> findByClientId(Long clientId);

    /**
     * Used by ClientService to find the row to update. The query is derived from the method name
     * and matches on the three columns.
     */
    Mono<ClientIntegrationEntity> findFirstByClientIdAndIntegrationTypeAndEnvironment(
            Long clientId, String integrationType, String environment);
}
