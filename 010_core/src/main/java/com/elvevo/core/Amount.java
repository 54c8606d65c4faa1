package com.elvevo.core;

import java.math.BigDecimal;

class Amount extends WNObject {
	protected BigDecimal amount;

	protected Currency currency;

	public Amount() {
	}

	public Amount(String initString) {
		super(initString);
	}

	public String calcHash() {
		this.appendNumberToHash(amount, 2);
		this.appendObjectToHash(currency);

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
}
