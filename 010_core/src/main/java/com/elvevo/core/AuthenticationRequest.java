package com.elvevo.core;

class AuthenticationRequest extends StandardRequest {
}
