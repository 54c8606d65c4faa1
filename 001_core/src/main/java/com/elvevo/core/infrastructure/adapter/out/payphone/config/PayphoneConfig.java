/*
 * Binds the integrations.payphone configuration properties to an API token, API URL and
 * environment, with Lombok-generated getters and setters.
 */
package com.elvevo.core.infrastructure.adapter.out.payphone.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "integrations.payphone")
public class PayphoneConfig {

    private String apiToken;
    private String apiUrl;
    private String environment;
}
