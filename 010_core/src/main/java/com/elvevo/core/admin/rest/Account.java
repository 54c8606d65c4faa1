/*
 * Holds terminal and device fields for a request object and feeds them into the hash helpers
 * inherited from WNObject. calcHash appends each field in a fixed order, then returns what the
 * base class computes.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.contracts.Optional;
import com.elvevo.core.common.enums.TerminalCategory;
import com.elvevo.core.common.enums.TerminalType;

class Account extends WNObject {
	@Optional
	protected String deviceId;

	@Optional
	protected String operator;

	protected String terminalId;

	protected TerminalType terminalType;

	@Optional
	protected TerminalCategory terminalCategory;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String value) {
		this.deviceId = value;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String value) {
		this.operator = value;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String value) {
		this.terminalId = value;
	}

	public TerminalType getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(TerminalType value) {
		this.terminalType = value;
	}

	public void setTerminalCategory(TerminalCategory value) {
		this.terminalCategory = value;
	}

	/**
	 * Appends deviceId, operator, terminalId, terminalType and terminalCategory in that sequence
	 * before calling super.calcHash(), whose return value is the result. terminalCategory counts
	 * even though only a setter exposes it.
	 */
	public String calcHash() {
		appendStringToHash(deviceId);
		appendStringToHash(operator);
		appendStringToHash(terminalId);
		appendObjectToHash(terminalType);
		appendObjectToHash(terminalCategory);

		return super.calcHash();
	}
}
