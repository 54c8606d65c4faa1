/*
 * Reactive access to clients. findByCode is derived from its name and gives an empty Mono when no
 * client has the code.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.repository;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientEntity;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

public interface ClientRepository extends ReactiveCrudRepository<ClientEntity, Long> {

    Mono<ClientEntity> findByCode(String code);
}
