package com.elvevo.core.infrastructure.adapter.out.datafast.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuración de Datafast. Valores se cargan desde las propiedades con
 * prefijo integrations.datafast:
 * 
 * integrations.datafast.entity-id=...
 * integrations.datafast.bearer-token=...
 * integrations.datafast.api-url=...
 * integrations.datafast.environment=...
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "integrations.datafast")
public class DatafastConfig {
    private String entityId;
    private String bearerToken;
    private String apiUrl;
    private String environment;
}
