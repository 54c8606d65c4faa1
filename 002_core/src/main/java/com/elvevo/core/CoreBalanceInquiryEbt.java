/*
 * Balance-inquiry request that takes all its state and behaviour from CoreSaleEbt and adds nothing
 * of its own.
 */
package com.elvevo.core;

import java.math.BigDecimal;

public class CoreBalanceInquiryEbt extends CoreSaleEbt {

    public CoreBalanceInquiryEbt() {
        super();
    }
    public CoreBalanceInquiryEbt(BigDecimal amount) {
        super(amount);
    }
}
