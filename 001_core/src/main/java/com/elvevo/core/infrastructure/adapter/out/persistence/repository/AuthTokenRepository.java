/*
 * Reactive Spring Data repository giving non-blocking CRUD on AuthTokenEntity rows keyed by a Long
 * id, with no custom queries.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.repository;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.AuthTokenEntity;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

public interface AuthTokenRepository extends ReactiveCrudRepository<AuthTokenEntity, Long> {
}
