/*
 * Writes a file named <code>.png into the temp logos directory. GET /public/logo/{code} must then
 * return exactly those bytes as image/png, and a code with no file must give 404.
 */
package com.elvevo.core;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * GET /public/logo/{clientCode}: el PNG de app.path-logos, o 404.
 */
class LogoApiTest extends ApiTestBase {

    @Test
    void servesClientPng() throws Exception {
        String code = unique("logo");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        Files.write(LOGOS.resolve(code + ".png"), png);

        webTestClient.get().uri("/public/logo/{code}", code)
                .exchange()
                .expectStatus().isOk()
                .expectHeader().contentType(MediaType.IMAGE_PNG)
                .expectBody(byte[].class).isEqualTo(png);
    }

    @Test
    void unknownClientIsNotFound() {
        // unique yields a code that has no file in the directory, so the endpoint has nothing to
        // serve.
        webTestClient.get().uri("/public/logo/{code}", unique("none"))
                .exchange()
                .expectStatus().isNotFound();
    }
}
