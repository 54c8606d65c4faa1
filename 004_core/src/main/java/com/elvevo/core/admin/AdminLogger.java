package com.elvevo.core.admin;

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

public class AdminLogger {
    private static AdminLogger singleton = null;

    private boolean debug = true;
    private final Logger log = Logger.getLogger(AdminLogger.class.getName());

    private boolean printToFileDebug;
    private File logFile;


    public static AdminLogger getInstance() {
        if (singleton == null) {
            singleton = new AdminLogger();
        }
        return singleton;
    }

    public void log(String message) {
        if (debug && message != null) {
            log.info(message);
        }
        writeLogs(message);
    }

    public void setDebug(CoreMode mode) {
        if (mode.equals(CoreMode.LIVE))
            debug = false;
        else
            debug = true;
    }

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

    public void sePath(String absolutePath) {
        if (printToFileDebug) {
            log.info("Setting path to : " + absolutePath);

            if (!new File(absolutePath).exists()) {
                new File(absolutePath).mkdirs();
            }
            logFile = new File(absolutePath + "log_file.txt");
            countLines(logFile);
        }
    }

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

                if(lineCount > 1000){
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
}
