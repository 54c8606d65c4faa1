/*
 * Lombok data holder for the parts of one generated Auth-Token, assembled through its builder.
 */
package com.elvevo.core.infrastructure.adapter.out.nuvei.auth;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TokenDetails {
    private String token;
    private String appCode;
    private long timestamp;
    private String uniqTokenString;
    private String uniqTokenHash;
    private String generationLogic;
}
