/*
 * Plain holder for one accepted EMV application of the terminal settings: its identifier, card,
 * version and match type. Each field has a getter and a setter and is null until set.
 */
package com.elvevo.core;

/**
 * An EMV application (AID) the terminal accepts, from the terminal settings.
 */
public class CoreApplication {

    /**
     * Boxed Integer, so an unset match type stays null and does not read as 0.
     */
    private Integer applicationMatchType;
    private String card;
    private String identifier;
    private String version;

    public Integer getApplicationMatchType() {
        return applicationMatchType;
    }

    public void setApplicationMatchType(Integer applicationMatchType) {
        this.applicationMatchType = applicationMatchType;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
