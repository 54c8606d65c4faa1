/*
 * Holds what a secure card request returns: the gateway reference and description as strings, plus
 * the full CoreSecureCard, each null until set.
 */
package com.elvevo.core;

/**
 * Result of a secure card request: the stored card and its gateway reference.
 */
public class CoreSecureCardResponse {

    /**
     * Kept apart from the cardReference inside coreSecureCard; nothing here keeps the two equal,
     * so code reading one cannot assume the other matches.
     */
    private String secureCardReference;
    private String secureCardDescription;
    private CoreSecureCard coreSecureCard;

    public String getSecureCardReference() {
        return secureCardReference;
    }

    public void setSecureCardReference(String secureCardReference) {
        this.secureCardReference = secureCardReference;
    }

    public String getSecureCardDescription() {
        return secureCardDescription;
    }

    public void setSecureCardDescription(String secureCardDescription) {
        this.secureCardDescription = secureCardDescription;
    }

    public CoreSecureCard getCoreSecureCard() {
        return coreSecureCard;
    }

    public void setCoreSecureCard(CoreSecureCard coreSecureCard) {
        this.coreSecureCard = coreSecureCard;
    }
}
