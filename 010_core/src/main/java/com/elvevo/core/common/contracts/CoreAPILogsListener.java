package com.elvevo.core.common.contracts;

import com.elvevo.core.common.enums.LogLevel;

/**
 * Receives the SDK's log lines, as registered with {@code registerLogListener}.
 */
public interface CoreAPILogsListener {

    void onLog(String message, LogLevel level);
}
