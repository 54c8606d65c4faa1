/*
 * Serves the public short links that ShortLinkService creates. A GET on /public/s/{code} answers
 * 302 Found with the stored URL as Location, or 404 when the code is unknown.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.service.ShortLinkService;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Redirección de los enlaces cortos del checkout.
 */
@RestController
@RequestMapping("/public/s")
@RequiredArgsConstructor
public class ShortLinkController {

    private final ShortLinkService shortLinkService;

    @GetMapping("/{code}")
    public Mono<ResponseEntity<Void>> redirect(@PathVariable String code) {
        return shortLinkService.resolve(code)
                .map(url -> ResponseEntity.status(HttpStatus.FOUND).location(URI.create(url)).<Void>build())
                .defaultIfEmpty(ResponseEntity.notFound().build());
    }
}
