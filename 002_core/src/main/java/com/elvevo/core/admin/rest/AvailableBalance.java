/*
 * Read-only view of one card account's balance: amount, account and currency. The class has only
 * getters and no constructor, so its values are set from outside.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CardAccount;
import com.elvevo.core.common.enums.Currency;
import java.math.BigDecimal;

/**
 * The balance of one card account, returned by a balance inquiry.
 */
class AvailableBalance extends WNObject {
    protected BigDecimal balanceAmount;
    protected CardAccount cardAccount;
    protected Currency currency;

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public Currency getCurrency() {
        return currency;
    }
}
