/*
 * Web input for creating a client. active is a primitive boolean, so it is false when the field is
 * absent.
 */
package com.elvevo.core.infrastructure.adapter.in.web.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientCreateDTO {
    private String code;
    private String name;
    private boolean active;
}
