/*
 * Creates short links by storing a random eight-character code with its long URL, and turns a code
 * back into the stored URL. shorten returns the public address, ending in /public/s/ and the code,
 * and ShortLinkController serves that address as a redirect.
 */
package com.elvevo.core.application.service;

import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ShortLinkEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.ShortLinkRepository;

import java.security.SecureRandom;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Acorta URLs: guarda código → URL larga en short_links y devuelve {app.public-url}/public/s/{code}.
 */
@Service
@RequiredArgsConstructor
public class ShortLinkService {

    /**
     * Leaves out l, o, I, O, 0 and 1, which are easy to confuse, giving 56 symbols, so there are
     * 56^8 possible eight-character codes.
     */
    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ShortLinkRepository shortLinkRepository;

    /**
     * Falls back to a local default when app.public-url is unset. The value is joined as is, so a
     * trailing slash in the setting yields a double slash before public.
     */
    @Value("${app.public-url:http://localhost:8080}")
    private String publicUrl;

    public Mono<String> shorten(String longUrl) {
        // A null URL gives an empty Mono, so no row is saved and the caller gets no link.
        return Mono.justOrEmpty(longUrl)
                .flatMap(url -> shortLinkRepository.save(ShortLinkEntity.builder().code(newCode()).longUrl(url).build()))
                .map(saved -> publicUrl + "/public/s/" + saved.getCode());
    }

    public Mono<String> resolve(String code) {
        // An unknown code gives an empty Mono, which ShortLinkController turns into a 404.
        return shortLinkRepository.findByCode(code).map(ShortLinkEntity::getLongUrl);
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}
