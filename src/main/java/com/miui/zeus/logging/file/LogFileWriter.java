/*
 * Appends one line, made of the day's log file name, a tag and a message, to a per-day log file
 * under a root and subdirectory, creating the directory when needed. Each call checks the size of
 * today's file before writing. Failures are reported through Android's Log and are never thrown.
 */
package com.miui.zeus.logging.file;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LogFileWriter {
    private static final String LOG_TAG = "LogToFile";
    /**
     * Size threshold in bytes: 100 * 1024 = 102400.
     */
    private static final long MAX_FILE_SIZE = 100 * 1024L;

    private LogFileWriter() {
    }

    /**
     * Returns without writing when either path part, the tag or the message is null or empty,
     * logging an error in each case.
     */
    public static void writeLog(String logDirRoot, String logDir, String tag, String logInfo) {
        if (TextUtils.isEmpty(logDirRoot) || TextUtils.isEmpty(logDir)) {
            Log.e(LOG_TAG, "Empty log path");
            return;
        }
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(logInfo)) {
            Log.e(LOG_TAG, "invalid log info");
            return;
        }

        // Plain concatenation adds no separator, so the arguments must carry their own, e.g. "/a/"
        // + "b/" + "2020-01-31.log".
        String path = logDirRoot + logDir + createLogFileName();
        final File fileDir = new File(logDirRoot, logDir);
        if (!fileDir.exists()) {
            // mkdirs also creates missing parents; its result is not checked.
            fileDir.mkdirs();
        }
        final File logFile = new File(fileDir, createLogFileName());
        // Clear the directory once today's log grows past the size limit
        if (logFile.length() > MAX_FILE_SIZE) {
            for (File rm : fileDir.listFiles()){
                rm.delete();
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String time = format.format(new Date());
            logFile.renameTo(new File(fileDir, time+"02.log"));
        }

        BufferedWriter writer = null;
        try {
            // Append mode, so each call adds to the file rather than replacing it.
            FileOutputStream fos = new FileOutputStream(path, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            // The line starts with the date plus ".log", e.g. "2020-01-31.log tag message".
            writer.write(createLogFileName() + " " + tag + " " + logInfo + "\n");
            Log.d(LOG_TAG, " log to file !");
        } catch (Exception e) {
            Log.e(LOG_TAG, "writeToFile : ", e);
        } finally {
            // Closing flushes the buffered text; a close error is only logged.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "writeToFile : ", e);
            }
        }
    }

    // Log file name for the current day, e.g. "2020-01-31.log"
    private static String createLogFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String time = format.format(new Date());
        return time + ".log";
    }
}
