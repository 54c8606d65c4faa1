package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TerminalType;

/**
 * The terminal's identity at the gateway: terminal id, secret, gateway URLs, currency and mode.
 */
public class CoreTerminal {

    protected CoreMode mode = CoreMode.LIVE;
    protected boolean offlineMode;

    private String terminalId;
    private String secret;
    private String terminalUrl;
    private String authorizationUrl;
    private TerminalType terminalType = TerminalType.CHP;
    private Currency currency;
    private String deviceType;
    private String isvToken;
    private String token;
    private boolean requiresTokenForRefunds;
    private boolean requiresTokenForReporting;
    private boolean requiresTokenForTerminalUpdate;

    /**
     * @param terminalId the terminal id at the gateway
     * @param secret     the terminal's shared secret
     * @param url        the gateway URL
     */
    public CoreTerminal(String terminalId, String secret, String url) {
        this.terminalId = terminalId;
        this.secret = secret;
        if (url != null) {
            setUrl(url);
        }
    }

    /**
     * Sets the gateway URL: requests go to {@code url/terminal/}, the secured login to {@code url/authentication}.
     */
    public void setUrl(String url) {
        terminalUrl = url + "/terminal/";
        authorizationUrl = url + "/authentication";
    }

    public String getTerminalUrl() {
        return terminalUrl;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /** @return the model of the connected payment device, sent to the gateway */
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** @return the ISV integration token of payconfig.xml */
    public String getIsvToken() {
        return isvToken;
    }

    public void setIsvToken(String isvToken) {
        this.isvToken = isvToken;
    }

    /** @return the authentication token of the secured login, or null */
    public String getToken() {
        return token;
    }

    /** Sets the authentication token that the secured login gave the merchant's application. */
    public void setToken(String token) {
        this.token = token;
    }

    public boolean getOfflineMode() {
        return offlineMode;
    }

    public boolean getRequiresTokenForRefunds() {
        return requiresTokenForRefunds;
    }

    public boolean isRequiresTokenForReporting() {
        return requiresTokenForReporting;
    }

    public void setRequiresTokenForReporting(boolean requiresTokenForReporting) {
        this.requiresTokenForReporting = requiresTokenForReporting;
    }

    public boolean getRequiresTokenForTerminalUpdate() {
        return requiresTokenForTerminalUpdate;
    }
}
