/*
 * Manages clients and their integration configuration rows over reactive repositories. Lookups by
 * code go through getClientByCode, which turns a missing client into a 404
 * ResponseStatusException. Update, integration save and integration listing therefore all fail
 * with that same error when the code is unknown. Integration rows are upserted per client,
 * integration type and environment: the existing row's id is reused before saving.
 */
package com.elvevo.core.application.service;

import com.elvevo.core.application.port.in.ManageClientUseCase;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientIntegrationEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.ClientIntegrationRepository;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.ClientRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ClientService implements ManageClientUseCase {

    private final ClientRepository clientRepository;
    private final ClientIntegrationRepository integrationRepository;

    @Override
    public Mono<ClientEntity> createClient(ClientEntity client) {
        // Overwrites any creation time the caller sent. The entity is changed when the method is
        // called, before anyone subscribes.
        client.setCreatedAt(LocalDateTime.now());
        return clientRepository.save(client);
    }

    @Override
    public Mono<ClientEntity> updateClient(String code, ClientEntity client) {
        // Only name and active are copied. The stored id, code and createdAt are kept from the
        // existing row, so this method cannot change a client's code.
        return getClientByCode(code)
                .flatMap(existing -> {
                    existing.setName(client.getName());
                    existing.setActive(client.isActive());
                    return clientRepository.save(existing);
                });
    }

    @Override
    public Mono<ClientEntity> getClientByCode(String code) {
        return clientRepository.findByCode(code)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND, "Client not found: " + code)));
    }

    @Override
    public Flux<ClientEntity> getAllClients() {
        return clientRepository.findAll();
    }

    @Override
    public Mono<ClientIntegrationEntity> saveOrUpdateIntegration(String code, ClientIntegrationEntity integration) {
        return getClientByCode(code)
                .flatMap(client -> {
                    // The client id comes from the code in the call, replacing any clientId the
                    // caller put in the entity.
                    integration.setClientId(client.getId());
                    // Una fila por cliente + integración + ambiente: si ya existe se actualiza
                    return integrationRepository.findFirstByClientIdAndIntegrationTypeAndEnvironment(
                                    client.getId(), integration.getIntegrationType(), integration.getEnvironment())
                            .map(existing -> {
                                // Copying the existing id makes save update that row instead of
                                // inserting a second one for the same client, type and
                                // environment. With no match, the entity is saved as received.
                                integration.setId(existing.getId());
                                return integration;
                            })
                            .defaultIfEmpty(integration)
                            .flatMap(integrationRepository::save);
                });
    }

    @Override
    public Flux<ClientIntegrationEntity> getIntegrationsByClient(String code) {
        return getClientByCode(code)
                .flatMapMany(client -> integrationRepository.findByClientId(client.getId()));
    }
}
