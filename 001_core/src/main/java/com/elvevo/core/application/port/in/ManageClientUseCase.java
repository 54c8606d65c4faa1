/*
 * Inbound port for managing clients by their code, together with the integration settings attached
 * to each client. Results are reactive and carry the persistence entities directly.
 */
package com.elvevo.core.application.port.in;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientIntegrationEntity;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ManageClientUseCase {

    Mono<ClientEntity> createClient(ClientEntity client);

    Mono<ClientEntity> updateClient(String code, ClientEntity client);

    Mono<ClientEntity> getClientByCode(String code);

    Flux<ClientEntity> getAllClients();

    /**
     * Saves an integration for the client with the given code, or updates the stored row for the
     * same type and environment.
     */
    Mono<ClientIntegrationEntity> saveOrUpdateIntegration(String code, ClientIntegrationEntity integration);

    Flux<ClientIntegrationEntity> getIntegrationsByClient(String code);
}
