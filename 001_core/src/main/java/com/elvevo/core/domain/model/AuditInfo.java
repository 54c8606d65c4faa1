/*
 * Mutable record of one request and its response; Lombok generates accessors, equals, hashCode,
 * toString, a builder and no-arg and all-args constructors.
 */
package com.elvevo.core.domain.model;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditInfo {
  private String method;
  private String uri;
  private String clientIp;
  private String userAgent;
  private String requestBody;
  private String responseBody;
  /**
   * Primitive, so an unset status reads 0, while executionTimeMs stays null.
   */
  private int responseStatus;
  private Long executionTimeMs;
  private LocalDateTime timestamp;
  private Map<String, String> details;
}
