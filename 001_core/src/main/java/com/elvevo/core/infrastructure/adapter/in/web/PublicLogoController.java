/*
 * Serves each client's PNG logo from a directory set by the app.path-logos property, at GET
 * /public/logo/{clientCode}. CORS allows any origin for GET. The file name is the sanitized client
 * code plus ".png", and a missing or unreadable file gets 404.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/public/logo")
@RequiredArgsConstructor
@CrossOrigin(origins = "*", methods = RequestMethod.GET)
public class PublicLogoController {

    private final Environment env;

    @GetMapping("/{clientCode}")
    public Mono<ResponseEntity<Resource>> getLogo(@PathVariable String clientCode) {
        // Every character other than ASCII letters, digits, underscore and hyphen is removed, so
        // "../acme.v2" becomes "acmev2". Separators and dots never reach the file name.
        String sanitized = clientCode.replaceAll("[^a-zA-Z0-9_\\-]", "");
        // The property is joined by plain string concatenation, so it must end with a path
        // separator: "/srv/logos/" plus "acme" gives "/srv/logos/acme.png".
        String path = env.getProperty("app.path-logos") + sanitized + ".png";
        Path filePath = Paths.get(path);

        // The existence check and the resource are created only when the Mono is subscribed, not
        // when the handler method returns.
        return Mono.fromCallable(() -> {
            Resource resource = new FileSystemResource(filePath);
            if (!resource.exists() || !resource.isReadable()) {
                // The log shows the raw client code next to the sanitized path, which helps when
                // the two differ.
                log.warn("Logo not found for client={}, path={}", clientCode, filePath);
                return ResponseEntity.notFound().build();
            }

            // Found logos are sent as image/png with a seven-day max-age, so browsers may keep a
            // replaced logo for up to a week.
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_PNG)
                    .cacheControl(CacheControl.maxAge(7, TimeUnit.DAYS))
                    .body(resource);
        });
    }
}
