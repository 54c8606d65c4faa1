/*
 * Card fields with Lombok-generated accessors, built only through its builder.
 */
package com.elvevo.core.domain.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Card {

  private String token;
  private String status;
  private String bin;
  private String lastFour;
  private String brand;
  private String holderName;
  /**
   * Expiry month and year are boxed, so either may be null.
   */
  private Integer expiryMonth;
  private Integer expiryYear;
  private String type;
}
