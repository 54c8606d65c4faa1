/*
 * Inbound port that exchanges a username and password for a token response, delivered reactively.
 */
package com.elvevo.core.application.port.in;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface AuthUseCase {

    Mono<ResponseEntity<Object>> getTokenWithPasswordGrant(String username, String password);
}
