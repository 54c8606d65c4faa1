package com.elvevo.core.common.enums;

/**
 * - 'A' = Address matches, ZIP does not - 'B' = Street-address matches for international transaction (Visa only) is same as -A-. If you receive any other value for Visa, may also mean street address match for international transactions. Consult your Visa Merchant Guide to verify. - 'C' = Street addressand postal code not verified for international transaction due to incompatible formats. - 'D' = No AVS. Issuer does not support AVS. - 'F' = Street-address matches for international transaction in the United Kingdom, same as -X- or -Y- for U.S.-issued cards. - 'G' = Service not supported by issuer of international card or this is a U.S. Military APO or FPO address. - 'I' = Address not verified for international transaction (Visa only). - 'M' = Street address and postal code match for international transaction (Visa only). - 'P' = The postal code matches, but the street address not verified due to incompatible formats. - 'R' = Retry, issuing bank unavailable. - 'S' = AVS is not supported. - 'U' = AVS data not available from issuing bank or not issued by VisaNet. - 'W' = Nine-digit ZIP matches, street address does not. - 'X' = Exact match; while both the nine-digit %ZIP number and address match. - 'Y' = Address and five-digit ZIP number match. - 'Z' = Five-digit ZIP number matches, but nine-digit ZIP number and address do not.
 */
public enum AvsResponseCode {

	A,
	B,
	C,
	D,
	F,
	G,
	I,
	M,
	P,
	R,
	S,
	U,
	W,
	X,
	Y,
	Z;

	public String value() {
		return name();
	}

	public static AvsResponseCode fromValue(String v) {
		return valueOf(v);
	}




}
