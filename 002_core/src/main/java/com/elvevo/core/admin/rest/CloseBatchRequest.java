package com.elvevo.core.admin.rest;

/**
 * Request to close the open transaction batch of the terminal.
 */
class CloseBatchRequest extends StandardRequest {
}
