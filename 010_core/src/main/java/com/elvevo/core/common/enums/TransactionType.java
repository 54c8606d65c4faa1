/*
 * Transaction kinds SALE, REFUND, PRE_AUTH and PRE_AUTH_COMPLETION. value() returns the name, and
 * fromValue reverses it case-sensitively, so "sale" throws.
 */
package com.elvevo.core.common.enums;

public enum TransactionType {

     SALE, REFUND, PRE_AUTH, PRE_AUTH_COMPLETION;

     public String value() {
          return name();
     }

     public static TransactionType fromValue(String v) {
          return TransactionType.valueOf(v);
     }

}
