/*
 * Configuration read from JSON by Jackson, each field bound to a snake_case key; Lombok @Data
 * supplies accessors and the no-arg constructor.
 */
package com.elvevo.core.domain.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ConfigInfo {

  /**
   * Primitive, so a missing key leaves it false.
   */
  @JsonProperty("partial_payment")
  private boolean partialPayment;

  /**
   * Boxed, so a missing expiration_time stays null rather than 0.
   */
  @JsonProperty("expiration_time")
  private Integer expirationTime;

  @JsonProperty("allowed_payment_methods")
  private List<String> allowedPaymentMethods;

  @JsonProperty("success_url")
  private String successUrl;

  @JsonProperty("failure_url")
  private String failureUrl;

  @JsonProperty("pending_url")
  private String pendingUrl;

  @JsonProperty("review_url")
  private String reviewUrl;

  @JsonProperty("callback_url")
  private String callbackUrl;
}
