/*
 * Process-wide logger that sends messages to java.util.logging and, when file output is on,
 * appends them to a text file. Callers get the shared instance through getInstance, configure it
 * with setPrintToFileDebug and then sePath, and then send messages through either log overload.
 * The level-aware overload filters by LogLevel ordinal. A message that passes is printed and
 * written by the plain overload, then handed to the optional listener. File size is bounded only
 * when sePath runs, by deleting a file that has grown past the line limit.
 */
package com.elvevo.core.admin;

import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class AdminLogger {
    private static AdminLogger singleton = null;

    private boolean debug = true;
    private final Logger log = Logger.getLogger(AdminLogger.class.getName());

    private boolean printToFileDebug;
    private File logFile;
    private int logFileMaxLines = 1000;
    private LogLevel logLevel = LogLevel.LEVEL_INFO;
    private CoreAPILogsListener logListener;
    private TerminalConnector terminalConnector;


    /**
     * Lazily creates the one shared instance on the first call; later calls return the same
     * object, so settings made through it apply to every caller.
     */
    public static AdminLogger getInstance() {
        if (singleton == null) {
            singleton = new AdminLogger();
        }
        return singleton;
    }

    /**
     * The debug flag gates only the java.util.logging output. writeLogs runs either way, so file
     * output depends only on printToFileDebug and logFile. A null message skips the console but is
     * still passed to the file writer.
     */
    public void log(String message) {
        if (debug && message != null) {
            log.info(message);
        }
        writeLogs(message);
    }

    /**
     * Logs the message if its level is within the current log level and hands it to the log listener.
     */
    public void log(String message, LogLevel level) {
        // Filtering follows the declaration order of LogLevel: a message is dropped when its
        // level's ordinal is greater than the current level's. A dropped message reaches neither
        // the file nor the listener.
        if (level.ordinal() > logLevel.ordinal()) {
            return;
        }
        log(message);
        if (logListener != null) {
            logListener.onLog(message, level);
        }
    }

    public void setDebug(CoreMode mode) {
        if (mode.equals(CoreMode.LIVE))
            debug = false;
        else
            debug = true;
    }

    /**
     * Each call opens the file in append mode, writes a timestamped line and a dashed separator
     * line, and closes it, so nothing stays buffered between calls. With printToFileDebug off, an
     * existing file at logFile is deleted on every call instead.
     */
    private void writeLogs(String log) {
        if (logFile != null) {
            if (printToFileDebug) {
                // If file does not exists, then create it
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    buf.append(getCurrentDateTime()).append("   ").append(log);
                    buf.newLine();
                    buf.append("--------------------------------");
                    buf.newLine();
                    buf.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (logFile.exists()) {
                    logFile.delete();
                }
            }
        }
    }

    /**
     * Does nothing unless printToFileDebug is already true, so setPrintToFileDebug must be called
     * first. The file name is appended to absolutePath with no separator added, so a path given as
     * /data/logs/ yields /data/logs/log_file.txt.
     */
    public void sePath(String absolutePath) {
        if (printToFileDebug) {
            log.info("Setting path to : " + absolutePath);

            if (!new File(absolutePath).exists()) {
                new File(absolutePath).mkdirs();
            }
            logFile = new File(absolutePath + "log_file.txt");
            // The file is trimmed only here: with the default limit of 1000, a file of 1001 lines
            // is deleted and the next write starts a new one, while a file of exactly 1000 lines
            // is kept.
            countLines(logFile);
        }
    }

    /**
     * Counts lines by reading the whole file. A file that does not exist yet makes the reader
     * throw, which is caught below and only logged.
     */
    private void countLines(File logFile){
        try {
        if (logFile != null && printToFileDebug) {

                int lineCount = 0;

                try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                    while (br.readLine() != null) {
                        lineCount++;
                    }
                }
                log.info("Line numbers: " + lineCount);

                if(lineCount > logFileMaxLines){
                    logFile.delete();
                }
            }
        } catch (IOException e) {
            log.info( "Cannot read the file");
        }
    }

    private String getCurrentDateTime(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }


    public void setPrintToFileDebug(boolean printToFileDebug) {
        this.printToFileDebug = printToFileDebug;
    }

    /** The log file is started anew once it holds more than this many lines. */
    public void setLogFileMaxLines(int logFileMaxLines) {
        this.logFileMaxLines = logFileMaxLines;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogListener(CoreAPILogsListener logListener) {
        this.logListener = logListener;
    }

    public void setTerminalConnector(TerminalConnector terminalConnector) {
        this.terminalConnector = terminalConnector;
    }
}
