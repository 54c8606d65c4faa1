package com.elvevo.core.admin;

import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.enums.LogLevel;

/**
 * Decides whether the terminal may switch between online and offline mode.
 */
final class TerminalHealth {

    private TerminalHealth() {
    }

    /**
     * @param terminal the terminal to switch
     * @param offline  true to go offline
     * @return true if the terminal may take the requested mode: offline always, online only when the gateway
     *         answers its health check within the connection timeout
     */
    static boolean applyOfflineMode(TerminalBase terminal, boolean offline) {
        terminal.log("TerminalHealth: offline mode " + offline, LogLevel.LEVEL_INFO);
        return offline || RestConnector.healthCheck(terminal, RestConnector.getConnectionTimeOut());
    }
}
