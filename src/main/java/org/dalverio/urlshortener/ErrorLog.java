/*
 * Keeps an in-memory log of stack traces keyed by the millisecond they were recorded, shared
 * through one lazily created instance. The log is loaded once from the internal file .error-log.
 * logError caps it at 25 entries and writes it back through LinkStorage after each new entry.
 * exportLog writes the entries as text to external storage and tries to compress the file.
 */
package org.dalverio.urlshortener;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class ErrorLog implements ActionHandler {

    private static ErrorLog instance;
    private Context context;
    private File logFile;
    private HashMap<Long, String> entries;

    private ErrorLog(Context context) {
        this.context = context;
        logFile = context.getFileStreamPath(".error-log");
        entries = new HashMap<Long, String>();
        try {
            if (logFile.exists()) {
                try (FileInputStream fis = context.openFileInput(".error-log");
                     ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis))) {
                    entries = (HashMap<Long, String>) ois.readObject();
                }
            }
        } catch (Exception e) {
            Log.e("Kurzlink App", "Failed to read the error log.");
            //record the read failure in the new log
            entries.put(System.currentTimeMillis(), ErrorLog.stackTraceToString(e));
        }
    }

    /**
     * Renders the full stack trace, causes included, as printStackTrace prints it.
     */
    protected static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Lazily created singleton; only the first context passed in is kept.
     */
    protected static ErrorLog getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorLog(context);
        }
        return instance;
    }

    /**
     * Returns the compressed .kzlapp file, or the plain text file if compression produced nothing,
     * or null if writing failed. A failure is added to the in-memory entries but not saved.
     */
    protected File exportLog() {
        File el = null;
        String output = "";
        // Calendar.MONTH counts from zero, hence the +1. Parts are not zero-padded, and each one
        // reads the clock anew.
        String filename = "error-log-"
                + Calendar.getInstance().get(Calendar.YEAR)
                + "-" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" +
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                + " " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "-" +
                Calendar.getInstance().get(Calendar.MINUTE) + "-"
                + Calendar.getInstance().get(Calendar.SECOND);
        File logDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/.kurzlinkapp");
        //first export, then compress
        File tempLogFile = new File(logDir, filename);
        logDir.mkdirs();
        el = new File(logDir, filename + ".kzlapp");
        try {
            if (entries.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(new UrlShortener(context).getAppVersion() + "\n");
                // Entries come in HashMap order, not time order. Each block is a timestamp line
                // followed by its stack trace, under a first line holding the app version.
                for (Long l : entries.keySet()) {
                    sb.append(l + ":\n");
                    sb.append(entries.get(l) + "\n\n");
                }
                output = sb.toString();
            } else {
                output = "No errors.";
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempLogFile))) {
                bw.write(output);
            }
            UrlShortener us = new UrlShortener(context);
            us.compressFile(tempLogFile, el);
            // The temporary text file is removed only when the compressed file exists; otherwise
            // it is returned itself.
            if (el.exists()) {
                tempLogFile.delete();
            } else {
                el = tempLogFile;
            }
        } catch (Exception e) {
            Log.e("Kurzlink App", "Failed to export the error log.");
            entries.put(System.currentTimeMillis(), ErrorLog.stackTraceToString(e));
            el = null;
        }
        return el;
    }

    /**
     * Entries recorded in the same millisecond replace each other. The save runs on a background
     * task, so this returns before the file is written.
     */
    protected void logError(Exception e) {
        //keep at most 25 entries, dropping the oldest (smallest time) when full
        if (entries.size() >= 25) {
            entries.remove(Collections.min(entries.keySet()));
        }
        entries.put(System.currentTimeMillis(), stackTraceToString(e));
        try {
            LinkStorage.getInstance(context).saveErrorLog(entries);
        } catch (Exception e1) {
            Log.e("Kurzlink App", "Failed to write the error log.");
        }
    }
}
