/*
 * Reactive access to short_links. findByCode is derived from its name and gives an empty Mono for
 * an unknown code.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.repository;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ShortLinkEntity;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

public interface ShortLinkRepository extends ReactiveCrudRepository<ShortLinkEntity, Long> {

    Mono<ShortLinkEntity> findByCode(String code);
}
