/*
 * Provides admin endpoints for clients, keyed by their code, and for each client's integration
 * settings. Request DTOs become persistence entities through the overloaded toEntity methods,
 * ManageClientUseCase does the work, and toResponse turns the returned entities back into response
 * DTOs. Create answers 201, and the other single-item endpoints answer 200 wrapped in
 * ResponseEntity. The two list endpoints return a Flux directly, which WebFlux writes as a JSON
 * array, empty when nothing matches.
 */
package com.elvevo.core.infrastructure.adapter.in.web;

import com.elvevo.core.application.port.in.ManageClientUseCase;
import com.elvevo.core.infrastructure.adapter.in.web.dto.ClientCreateDTO;
import com.elvevo.core.infrastructure.adapter.in.web.dto.ClientIntegrationResponseDTO;
import com.elvevo.core.infrastructure.adapter.in.web.dto.ClientIntegrationSaveDTO;
import com.elvevo.core.infrastructure.adapter.in.web.dto.ClientResponseDTO;
import com.elvevo.core.infrastructure.adapter.in.web.dto.ClientUpdateDTO;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientIntegrationEntity;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/v1/clients")
@RequiredArgsConstructor
public class ClientController {

    private final ManageClientUseCase manageClientUseCase;

    @PostMapping
    public Mono<ResponseEntity<ClientResponseDTO>> createClient(@RequestBody ClientCreateDTO dto) {
        log.info("Request to create client: {}", dto.getCode());
        // The entity built here carries only code, name and active. The id and createdAt values in
        // the response come from whatever the use case returns.
        return manageClientUseCase.createClient(toEntity(dto))
                .map(client -> ResponseEntity.status(HttpStatus.CREATED).body(toResponse(client)));
    }

    @PutMapping("/{code}")
    public Mono<ResponseEntity<ClientResponseDTO>> updateClient(
            @PathVariable String code,
            @RequestBody ClientUpdateDTO dto) {
        log.info("Request to update client: {}", code);
        // The update entity has no code. The client to change is named only by the path variable,
        // and how the new fields are merged is decided by the use case.
        return manageClientUseCase.updateClient(code, toEntity(dto))
                .map(client -> ResponseEntity.ok(toResponse(client)));
    }

    @GetMapping("/{code}")
    public Mono<ResponseEntity<ClientResponseDTO>> getClientByCode(@PathVariable String code) {
        log.info("Request to fetch client: {}", code);
        return manageClientUseCase.getClientByCode(code)
                .map(client -> ResponseEntity.ok(toResponse(client)));
    }

    @GetMapping
    public Flux<ClientResponseDTO> getAllClients() {
        log.info("Request to fetch all clients");
        // No ResponseEntity wrapper is used here, so the status is the default 200 even when the
        // Flux is empty.
        return manageClientUseCase.getAllClients().map(this::toResponse);
    }

    @PostMapping("/{code}/integrations")
    public Mono<ResponseEntity<ClientIntegrationResponseDTO>> saveOrUpdateIntegration(
            @PathVariable String code,
            @RequestBody ClientIntegrationSaveDTO dto) {
        log.info("Request to save/update integration {} for client {}", dto.getIntegrationType(), code);
        // The same POST both creates and updates. The built entity has no client id, so the client
        // is identified only by the code passed beside it.
        return manageClientUseCase.saveOrUpdateIntegration(code, toEntity(dto))
                .map(integration -> ResponseEntity.ok(toResponse(integration)));
    }

    @GetMapping("/{code}/integrations")
    public Flux<ClientIntegrationResponseDTO> getIntegrationsByClient(@PathVariable String code) {
        log.info("Request to fetch integrations for client {}", code);
        return manageClientUseCase.getIntegrationsByClient(code).map(this::toResponse);
    }

    // ==== MAPPERS ====

    private ClientEntity toEntity(ClientCreateDTO dto) {
        // Builder fields that are not set (id, createdAt) keep their defaults until persistence
        // fills them.
        return ClientEntity.builder()
                .code(dto.getCode())
                .name(dto.getName())
                .active(dto.isActive())
                .build();
    }

    private ClientEntity toEntity(ClientUpdateDTO dto) {
        // This builder sets no code, unlike the create mapper, because the code comes from the
        // URL.
        return ClientEntity.builder()
                .name(dto.getName())
                .active(dto.isActive())
                .build();
    }

    /**
     * The response includes id and createdAt, which no request DTO supplies, so they reflect the
     * stored row.
     */
    private ClientResponseDTO toResponse(ClientEntity entity) {
        return ClientResponseDTO.builder()
                .id(entity.getId())
                .code(entity.getCode())
                .name(entity.getName())
                .active(entity.isActive())
                .createdAt(entity.getCreatedAt())
                .build();
    }

    /**
     * Neither id nor clientId is set. Linking the integration to its client is left to the use
     * case through the code argument.
     */
    private ClientIntegrationEntity toEntity(ClientIntegrationSaveDTO dto) {
        return ClientIntegrationEntity.builder()
                .integrationType(dto.getIntegrationType())
                .environment(dto.getEnvironment())
                .appCode(dto.getAppCode())
                .appKey(dto.getAppKey())
                .apiUrl(dto.getApiUrl())
                .checkoutUrl(dto.getCheckoutUrl())
                .successUrl(dto.getSuccessUrl())
                .failureUrl(dto.getFailureUrl())
                .callbackUrl(dto.getCallbackUrl())
                .build();
    }

    /**
     * Every stored integration field is returned, including appKey and all callback and redirect
     * URLs, along with the generated id and clientId.
     */
    private ClientIntegrationResponseDTO toResponse(ClientIntegrationEntity entity) {
        return ClientIntegrationResponseDTO.builder()
                .id(entity.getId())
                .clientId(entity.getClientId())
                .integrationType(entity.getIntegrationType())
                .environment(entity.getEnvironment())
                .appCode(entity.getAppCode())
                .appKey(entity.getAppKey())
                .apiUrl(entity.getApiUrl())
                .checkoutUrl(entity.getCheckoutUrl())
                .successUrl(entity.getSuccessUrl())
                .failureUrl(entity.getFailureUrl())
                .callbackUrl(entity.getCallbackUrl())
                .build();
    }
}
