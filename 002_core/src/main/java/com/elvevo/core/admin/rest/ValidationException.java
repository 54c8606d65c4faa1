package com.elvevo.core.admin.rest;

/**
 * Thrown when a request fails validation before it is sent.
 */
class ValidationException extends Exception {
}
