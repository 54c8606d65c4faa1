/*
 * User part of a payment payload. The JSON key last_name maps to lastName.
 */
package com.elvevo.core.domain.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class UserInfo {

    private String id;

    private String email;

    private String name;

    @JsonProperty("last_name")
    private String lastName;
}
