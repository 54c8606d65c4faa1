/*
 * Body of a payment request: transaction code, user, order, locale and configuration. The
 * transaction code is read from the cod_transaction JSON key.
 */
package com.elvevo.core.domain.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Payload {

    @JsonProperty("cod_transaction")
    private String codTransaction;

    private UserInfo user;

    private OrderInfo order;

    private String locale;

    private ConfigInfo configuration;
}
