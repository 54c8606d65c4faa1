package com.elvevo.core.admin.rest;

/**
 * A keyed card registered as a secure card.
 */
class KeyedSecureCard extends KeyedCard {
}
