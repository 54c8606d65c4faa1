/*
 * Holds the secure card answer: card reference, description and the card itself. It has getters
 * only and, unlike the WNObject types, no calcHash.
 */
package com.elvevo.core.admin.rest;

/**
 * The answer to a secure card request.
 */
class SecureCardResponse {
    protected String cardReference;
    protected String description;
    protected SecureCard secureCard;

    public String getCardReference() {
        return cardReference;
    }

    public String getDescription() {
        return description;
    }

    public SecureCard getSecureCard() {
        return secureCard;
    }
}
