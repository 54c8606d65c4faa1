/*
 * Process-wide logger that echoes messages to java.util.logging and appends them to a text file.
 * Each file entry is a timestamp, the message, and a dashed separator line. A debug flag, which
 * setDebug turns on only for DEMO mode, gates console output, file writing and path setup. When
 * the flag is off, each log call deletes an existing file instead of writing to it. sePath must
 * run while debug is on to choose the file, and it drops the file once it exceeds 2000 lines.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreMode;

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

class CoreLogger {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static CoreLogger singleton = null;
    /**
     * Starts true, so logging and sePath work before setDebug is ever called.
     */
    private boolean debug = true;
    private final Logger log = Logger.getLogger(CoreLogger.class.getName());
    private File logFile;

    public static CoreLogger getInstance() {
        if (singleton == null) {
            singleton = new CoreLogger();
        }
        return singleton;
    }

    public void log(final String message) {
        // A null message skips the console but still reaches writeLogs, where Writer.append writes
        // the text "null".
        if (this.debug && message != null) {
            this.log.info(message);
        }

        writeLogs(message);
    }

    public void setDebug(final CoreMode mode) {
        // mode must not be null, because equals is called on it.
        if (mode.equals(CoreMode.DEMO)) {
            this.debug = true;
        } else {
            this.debug = false;
        }
    }

    private void writeLogs(final String log) {
        // Nothing is written until sePath has set logFile.
        if (this.logFile != null) {
            if (this.debug) {
                if (!this.logFile.exists()) {
                    try {
                        this.logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Opened in append mode and closed on each call, so every entry reaches the
                    // file before the call returns.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(this.logFile, true));
                    buf.append(getCurrentDateTime()).append("   ").append(log);
                    buf.newLine();
                    buf.append("--------------------------------");
                    buf.newLine();
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // With debug off, any call removes the existing file rather than adding to it.
                if (this.logFile.exists()) {
                    this.logFile.delete();
                }
            }
        }
    }

    public void sePath(final String absolutePath) {
        if (this.debug) {
            this.log.info("Setting path to : " + absolutePath);

            if (!new File(absolutePath).exists()) {
                new File(absolutePath).mkdirs();
            }

            // The path is joined with no separator, so it must end with one: "/tmp/logs/" gives
            // "/tmp/logs/log_file.txt".
            this.logFile = new File(absolutePath + "log_file.txt");
            countLines(this.logFile);
        }
    }

    // Drops the log file once it has grown past 2000 lines.
    private void countLines(final File logFile) {
        try {
            if (logFile != null) {
                // If the file does not exist yet, FileReader throws FileNotFoundException, an
                // IOException, so only "Cannot read the file" is logged.
                final BufferedReader br = new BufferedReader(new FileReader(logFile));
                int lineCount = 0;

                while (br.readLine() != null) {
                    lineCount++;
                }
                br.close();

                this.log.info("Line numbers: " + lineCount);

                if (lineCount > 2000) {
                    logFile.delete();
                }
            }
        } catch (IOException e) {
            this.log.info("Cannot read the file");
        }
    }

    private String getCurrentDateTime() {
        // A new formatter is built per call, using the default time zone.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final Date date = new Date();
        return dateFormat.format(date);
    }
}
