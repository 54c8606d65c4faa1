package com.elvevo.core.admin;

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
	 * @return true if the terminal may take the requested mode
	 */
	static boolean applyOfflineMode(TerminalBase terminal, boolean offline) {
		terminal.log("TerminalHealth: offline mode " + offline, LogLevel.LEVEL_INFO);
		return true;
	}
}
