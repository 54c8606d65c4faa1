/*
 * Plain holder for one balance from a balance inquiry: the amount, the card account it belongs to
 * and its currency. All fields are null until set.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CardAccount;
import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;

/**
 * A balance of an EBT card account, returned by a balance inquiry.
 */
public class CoreAvailableBalance {

    /**
     * BigDecimal keeps the amount exact; this class applies no scale or rounding.
     */
    private BigDecimal balanceAmount;
    private CardAccount cardAccount;
    private Currency currency;

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public CardAccount getCardAccount() {
        return cardAccount;
    }

    public void setCardAccount(CardAccount cardAccount) {
        this.cardAccount = cardAccount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
