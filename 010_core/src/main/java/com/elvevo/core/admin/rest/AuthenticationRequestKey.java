/*
 * Both constructors forward to StandardKey, and the class adds no fields or behaviour of its own.
 */
package com.elvevo.core.admin.rest;

class AuthenticationRequestKey extends StandardKey {

	public AuthenticationRequestKey() {
	}

	public AuthenticationRequestKey(String initString) {
		super(initString);
	}
}
