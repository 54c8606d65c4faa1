/*
 * Row of the clients table, looked up by code. ClientService sets createdAt on create and changes
 * only name and active on update.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "clients")
public class ClientEntity {

    @Id
    private Long id;
    private String code;
    private String name;
    private boolean active;
    private LocalDateTime createdAt;
}
