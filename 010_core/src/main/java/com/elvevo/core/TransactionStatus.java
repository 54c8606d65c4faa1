/*
 * Transaction outcome codes whose string form is exactly the constant name.
 */
package com.elvevo.core;

public enum TransactionStatus {

     PENDING,
     READY,
     VOID,
     DECLINED,
     COMPLETE,
     REFERRAL,
     REVERSAL,
     OTHER;

     public String value() {
          return name();
     }

     public static TransactionStatus fromValue(String v) {
          // valueOf is case-sensitive and throws on a name that matches no constant.
          return valueOf(v);
     }

}
