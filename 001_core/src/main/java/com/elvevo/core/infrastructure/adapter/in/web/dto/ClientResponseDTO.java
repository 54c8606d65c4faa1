/*
 * Client as returned to web callers, including the database id and the creation time that
 * ClientService sets on create.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientResponseDTO {
    private Long id;
    private String code;
    private String name;
    private boolean active;
    private LocalDateTime createdAt;
}
