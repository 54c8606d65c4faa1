package com.elvevo.core.common.enums;

public enum Currency {

	/**
	 * United Arab Emirates
	 */
	AED,


	/**
	 * Argentina
	 */
	ARS,


	/**
	 * Australia
	 */
	AUD,


	/**
	 * Barbados
	 */
	BBD,


	/**
	 * Bahrain
	 */
	BHD,


	/**
	 * Bermuda
	 */
	BMD,


	/**
	 * Brazil
	 */
	BRL,


	/**
	 * Bahamas
	 */
	BSD,


	/**
	 * Canada
	 */
	CAD,


	/**
	 * Switzerland
	 */
	CHF,


	/**
	 * China
	 */
	CNY,


	/**
	 * Colombia
	 */
	COP,


	/**
	 * Czech Republic
	 */
	CZK,


	/**
	 * Denmark
	 */
	DKK,


	/**
	 * Eurozone
	 */
	EUR,


	/**
	 * United Kingdom
	 */
	GBP,


	/**
	 * Hong Kong
	 */
	HKD,


	/**
	 * Hungary
	 */
	HUF,


	/**
	 * Israel
	 */
	ILS,


	/**
	 * India
	 */
	INR,


	/**
	 * Iceland
	 */
	ISK,


	/**
	 * Japan
	 */
	JPY,


	/**
	 * Kenya
	 */
	KES,


	/**
	 * Korea (South)
	 */
	KRW,


	/**
	 * Kuwait
	 */
	KWD,


	/**
	 * Latvia
	 */
	LVL,


	/**
	 * Moroccan Dirham
	 */
	MAD,


	/**
	 * Mexico
	 */
	MXN,


	/**
	 * Malaysia
	 */
	MYR,


	/**
	 * Norway
	 */
	NOK,


	/**
	 * New Zealand
	 */
	NZD,


	/**
	 * Oman
	 */
	OMR,


	/**
	 * Panama
	 */
	PAB,


	/**
	 * Poland
	 */
	PLN,


	/**
	 * Qatar
	 */
	QAR,


	/**
	 * Romania
	 */
	RON,


	/**
	 * Russia
	 */
	RUB,


	/**
	 * Saudi Arabia
	 */
	SAR,


	/**
	 * Sweden
	 */
	SEK,


	/**
	 * Singapore
	 */
	SGD,


	/**
	 * Thailand
	 */
	THB,


	/**
	 * Turkey
	 */
	TRY,


	/**
	 * Trinidad & Tobago
	 */
	TTD,


	/**
	 * Taiwan
	 */
	TWD,


	/**
	 * Ukraine
	 */
	UAH,


	/**
	 * United States
	 */
	USD,


	/**
	 * Venezuela
	 */
	VEF,


	/**
	 * South Africa
	 */
	ZAR;

	public String value() {
		return name();
	}

	public static Currency fromValue(String v) {
		return valueOf(v);
	}

	/**
	 * @return the number of minor-unit digits of the currency (ISO 4217), e.g. 2 for EUR, 0 for JPY
	 */
	public int getExponent() {
		return java.util.Currency.getInstance(name()).getDefaultFractionDigits();
	}

	/**
	 * @return the symbol of the currency, e.g. $ for USD
	 */
	public String getSymbol() {
		return java.util.Currency.getInstance(name()).getSymbol(java.util.Locale.US);
	}

}
