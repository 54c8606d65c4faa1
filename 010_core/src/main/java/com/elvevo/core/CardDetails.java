package com.elvevo.core;

class CardDetails extends WNObject {
	protected String cardHolderName;

	protected String cardNumber;

	protected String cardType;

	@Optional
	protected String expiryDate;

	public String calcHash() {
		this.appendStringToHash(cardHolderName);
		this.appendStringToHash(cardNumber);
		this.appendStringToHash(cardType);
		this.appendStringToHash(expiryDate);

		return super.calcHash();
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String value) {
		this.cardHolderName = value;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String value) {
		this.cardNumber = value;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String value) {
		this.cardType = value;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String value) {
		this.expiryDate = value;
	}
}
