package com.elvevo.core;

class Account extends WNObject {
	@Optional
	protected String deviceId;

	@Optional
	protected String operator;

	protected String terminalId;

	protected TerminalType terminalType;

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

	public String calcHash() {
		appendStringToHash(deviceId);
		appendStringToHash(operator);
		appendStringToHash(terminalId);
		appendObjectToHash(terminalType);

		return super.calcHash();
	}
}
