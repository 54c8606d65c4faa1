/*
 * Holds a certificate, an exponent and a rid as strings and hashes them through WNObject.
 */
package com.elvevo.core.admin.rest;

class CaCertificate extends WNObject {
	protected String certificate;

	protected String exponent;

	protected String rid;

	/**
	 * Appends certificate, exponent and rid in that order, then returns the base class result.
	 */
	public String calcHash() {
		this.appendStringToHash(certificate);
		this.appendStringToHash(exponent);
		this.appendStringToHash(rid);

		return super.calcHash();
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String value) {
		this.certificate = value;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String value) {
		this.exponent = value;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String value) {
		this.rid = value;
	}
}
