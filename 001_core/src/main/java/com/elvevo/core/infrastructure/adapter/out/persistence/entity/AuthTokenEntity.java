/*
 * Row of the auth_tokens table: a token with its app code and timestamp, a unique token string
 * with its hash, and a generation logic value.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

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
@Table(name = "auth_tokens")
public class AuthTokenEntity {

    @Id
    private Long id;
    private String token;
    private String appCode;
    private Long timestamp;
    private String uniqTokenString;
    private String uniqTokenHash;
    private String generationLogic;
}
