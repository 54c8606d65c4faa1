/*
 * Carries a BigDecimal amount, its currency and a cash-back amount, and passes all three to the
 * inherited hash computation.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.Currency;

import java.math.BigDecimal;

class Amount extends WNObject {
	protected BigDecimal amount;

	protected Currency currency;

	protected BigDecimal cashBackAmount;

	public Amount() {
	}

	public Amount(String initString) {
		super(initString);
	}

	/**
	 * Both BigDecimal fields go through appendNumberToHash with the same second argument.
	 * cashBackAmount is hashed even though only a setter exposes it.
	 */
	public String calcHash() {
		this.appendNumberToHash(amount, 2);
		this.appendObjectToHash(currency);
		this.appendNumberToHash(cashBackAmount, 2);

		return super.calcHash();
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal value) {
		this.amount = value;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency value) {
		this.currency = value;
	}

	public void setCashBackAmount(BigDecimal value) {
		this.cashBackAmount = value;
	}
}
