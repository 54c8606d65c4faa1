package com.elvevo.core.common.enums;

/**
 * This enum defines CommerceType identifiers.
 * 
 */
public enum CommerceType {

	/**
	 * Implied / InApp data.
	 * 
	 */
	NOT_APPLICABLE("NOT_APPLICABLE"),
	
	/**
	 * Not secured transaction, non-3DS.
	 *
	 */
	INTERNET("INTERNET"),

	/**
	 * 3DSecure Fully Authenticated
	 */
	INTERNET_3_DS_SECURED("INTERNET_3DS_SECURED"),

	/**
	 * Internet/3DSecure Attempted
	 */
	INTERNET_3_DS_ATTEMPTED("INTERNET_3DS_ATTEMPTED"),
	
	/**
	 * Mail Order
	 */
	MO("MO"),
	/**
	 * Mail Order / Telephone Order
	 */
	MOTO("MOTO");
	private final String value;

	CommerceType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static CommerceType fromValue(String v) {
		for (CommerceType c : CommerceType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
