/*
 * Exposes POST /v1/token, which takes HTTP Basic credentials from the Authorization header and
 * passes the user and password to the injected auth use case to obtain a token. A missing header,
 * or one without the "Basic " prefix, gets an immediate 401 and the use case is never called.
 * Decoding runs inside Mono.fromCallable, so an invalid Base64 string is raised inside the
 * reactive chain instead of escaping the handler. The final onErrorResume wraps the whole chain,
 * so an error from the use case is also answered with the same 400 body.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.port.in.AuthUseCase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/v1")
@AllArgsConstructor
public class AuthController {

    private final AuthUseCase authUseCase;

    @PostMapping("/token")
    public Mono<ResponseEntity<Object>> getToken(@RequestHeader(value = "Authorization", required = false) String authorizationHeader) {
        // The prefix check is case-sensitive, so a header such as "basic abc" is answered with
        // 401.
        if (authorizationHeader == null || !authorizationHeader.startsWith("Basic ")) {
            return Mono.just(
                    ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                            .body("Falta cabecera Authorization: Basic <base64(user:pass)>")
            );
        }

        return Mono.fromCallable(() -> {
                    // trim drops any extra spaces between the prefix and the encoded value, or
                    // after it.
                    String base64 = authorizationHeader.substring("Basic ".length()).trim();
                    // The basic decoder throws IllegalArgumentException on characters outside the
                    // Base64 alphabet, and onErrorResume turns that into 400.
                    String decoded = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
                    // decoded = "user:pass"
                    return decoded.split(":", 2);
                })
                .<ResponseEntity<Object>>flatMap(pair -> {
                    // The split uses limit 2, so only the first colon separates the parts:
                    // "alice:s:ecret" gives "alice" and "s:ecret", and "alice" alone gives one
                    // element and 400. "alice:" still gives two elements, with an empty password.
                    if (pair.length != 2) {
                        return Mono.just(
                                ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Authorization malformado")
                        );
                    }
                    String user = pair[0];
                    String pass = pair[1];

                    // Llama al caso de uso inyectado con las credenciales proporcionadas
                    return authUseCase.getTokenWithPasswordGrant(user, pass);
                })
                .onErrorResume(e -> {
                    // The log records the stack trace, but the client only receives the fixed
                    // message.
                    log.error("Error decodificando Authorization Basic", e);
                    return Mono.just(
                            ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Authorization Base64 inválido")
                    );
                });
    }
}
