/*
 * Adds nothing to StandardRequest and serves only as a distinct request type.
 */
package com.elvevo.core.admin.rest;

class AuthenticationRequest extends StandardRequest {
}
