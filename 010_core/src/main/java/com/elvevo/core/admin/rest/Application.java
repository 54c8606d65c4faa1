/*
 * Holds card application identification fields and feeds them to the inherited hash computation.
 */
package com.elvevo.core.admin.rest;

class Application extends WNObject {
	protected Integer applicationMatchType;

	protected String card;

	protected String identifier;

	protected String version;

	public Integer getApplicationMatchType() {
		return applicationMatchType;
	}

	public void setApplicationMatchType(Integer value) {
		this.applicationMatchType = value;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String value) {
		this.card = value;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String value) {
		this.identifier = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * Uses appendIntegerToHash for the Integer match type and appendStringToHash for the three
	 * strings. It appends them in declaration order before super.calcHash() produces the returned
	 * value.
	 */
	public String calcHash() {
		appendIntegerToHash(applicationMatchType);
		appendStringToHash(card);
		appendStringToHash(identifier);
		appendStringToHash(version);

		return super.calcHash();
	}
}
