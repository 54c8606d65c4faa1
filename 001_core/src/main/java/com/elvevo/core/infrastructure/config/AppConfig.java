/*
 * Spring configuration exposing two beans. The WebClient is built from Boot's injected builder, so
 * its configured codecs and customizers apply. The CryptoMain is created from the
 * crypto.secret-key property, and PaymentApiTest uses it to decrypt stored user fields.
 */
package com.elvevo.core.infrastructure.config;

import ec.tws2.crypto.run.CryptoMain;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class AppConfig {

    @Bean
    public WebClient webClient(WebClient.Builder builder) {
        return builder.build();
    }

    @Bean
    public CryptoMain cryptoMain(@Value("${crypto.secret-key}") String secretKey) throws Exception {
        return new CryptoMain(secretKey);
    }
}
