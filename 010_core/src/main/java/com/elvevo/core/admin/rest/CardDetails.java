/*
 * Carries the card holder, number and type, plus an optional expiry, account and nested PIN
 * details, and feeds them all into the inherited hash.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.CardAccount;

class CardDetails extends WNObject {
	protected String cardHolderName;

	protected String cardNumber;

	protected String cardType;

	@Optional
	protected String expiryDate;

	@Optional
	protected CardAccount cardAccount;

	@Optional
	protected PinDetails pinDetails;

	/**
	 * Strings use appendStringToHash, while the CardAccount enum and the nested PinDetails use
	 * appendObjectToHash. cardAccount and pinDetails are hashed even though only setters expose
	 * them, and all six appends come before super.calcHash().
	 */
	public String calcHash() {
		this.appendStringToHash(cardHolderName);
		this.appendStringToHash(cardNumber);
		this.appendStringToHash(cardType);
		this.appendStringToHash(expiryDate);
		this.appendObjectToHash(cardAccount);
		this.appendObjectToHash(pinDetails);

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

	public void setCardAccount(CardAccount value) {
		this.cardAccount = value;
	}

	public void setPinDetails(PinDetails value) {
		this.pinDetails = value;
	}
}
