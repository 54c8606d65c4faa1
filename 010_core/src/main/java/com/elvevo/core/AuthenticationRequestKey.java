package com.elvevo.core;

class AuthenticationRequestKey extends StandardKey {

	public AuthenticationRequestKey() {
	}

	public AuthenticationRequestKey(String initString) {
		super(initString);
	}
}
