/*
 * Routes every public logging call through one shared instance's print. That method drops debug
 * and info lines while debug output is off and writes the rest to logcat. When file logging is on
 * and a directory is set, it also queues the line to a lazily started background thread, which
 * appends it to a file for the day. The setters can be called at any time, and the volatile fields
 * make their changes visible to threads that log.
 */
package com.alnolia.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Leveled logcat output. Debug, info and plain log lines are written only while debug output is
 * enabled; warnings and errors always. With file logging enabled and a log directory set, every
 * line that is written also goes to a daily file in that directory, on a background thread.
 */
public class Logger {

    private static final String DEFAULT_TAG = "Logger";

    /**
     * Created when the class loads; every static logging method goes through it, so settings made
     * via getInstance() apply to all calls.
     */
    private static final Logger instance = new Logger();

    /**
     * Starts as true, so debug and info lines reach logcat until setDebugEnabled(false) is called.
     */
    private volatile boolean debugEnabled = true;
    private volatile boolean fileLogEnabled;
    private volatile String logDir;
    /**
     * Created on the first file write by fileHandler() and then reused; access goes through that
     * synchronized method.
     */
    private Handler fileHandler;

    private Logger() {
    }

    public static Logger getInstance() {
        return instance;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setFileLogEnabled(boolean enabled) {
        fileLogEnabled = enabled;
    }

    public void setLogDir(String dir) {
        logDir = dir;
    }

    /**
     * @param msg text, or any object (logged as its String.valueOf)
     */
    public static void debug(String tag, Object msg) {
        instance.print(Log.DEBUG, tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        instance.print(Log.INFO, tag, msg);
    }

    /**
     * Plain log lines use the INFO priority, so like info they are dropped while debug output is
     * off.
     */
    public static void log(String tag, String msg) {
        instance.print(Log.INFO, tag, msg);
    }

    public static void log(String tag, String sub, String msg) {
        instance.print(Log.INFO, tag, sub + ": " + msg);
    }

    public static void log(Object... msgs) {
        instance.print(Log.INFO, DEFAULT_TAG, join(msgs));
    }

    public static void warn(String tag, String msg) {
        instance.print(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        instance.print(Log.ERROR, tag, msg);
    }

    public static void error(String tag, Object... msgs) {
        instance.print(Log.ERROR, tag, join(msgs));
    }

    public static void error(Object... msgs) {
        instance.print(Log.ERROR, DEFAULT_TAG, join(msgs));
    }

    /**
     * Joins the values with single spaces, e.g. {"a", 1, null} gives "a 1 null"; a null array
     * itself gives "null".
     */
    private static String join(Object[] msgs) {
        if (msgs == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msgs.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.valueOf(msgs[i]));
        }
        return sb.toString();
    }

    private void print(int priority, String tag, String msg) {
        // Only DEBUG and INFO, which rank below WARN, are filtered here; warnings and errors pass
        // even with debug output off.
        if (priority < Log.WARN && !debugEnabled) {
            return;
        }
        // Null tag and message are replaced, so both logcat and the file line always carry text.
        String safeTag = tag == null ? DEFAULT_TAG : tag;
        String safeMsg = msg == null ? "null" : msg;
        Log.println(priority, safeTag, safeMsg);
        if (fileLogEnabled && logDir != null) {
            writeToFile(priority, safeTag, safeMsg);
        }
    }

    private void writeToFile(final int priority, final String tag, final String msg) {
        // Captured now, so the line records the moment of the call, and a later setLogDir does not
        // redirect a write that is already queued.
        final long time = System.currentTimeMillis();
        final String dir = logDir;
        fileHandler().post(new Runnable() {
            @Override
            public void run() {
                File folder = new File(dir);
                // If the folder is missing and cannot be created, the line is dropped without any
                // report.
                if (!folder.exists() && !folder.mkdirs()) {
                    return;
                }
                Date date = new Date(time);
                // One file per local day, named as yyyyMMdd followed by .log.
                String fileName = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + ".log";
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date)
                        + " " + levelName(priority) + "/" + tag + ": " + msg + "\n";
                Writer writer = null;
                try {
                    // Append mode keeps the lines written earlier that day; the file is opened and
                    // closed again for every line.
                    writer = new FileWriter(new File(folder, fileName), true);
                    writer.write(line);
                } catch (IOException e) {
                    // Reported through Log directly, not through print, so a failing write does
                    // not queue another file write.
                    Log.w(DEFAULT_TAG, "log file write failed: " + e.getMessage());
                } finally {
                    CloseUtils.closeQuietly(writer);
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent first writes start only one thread; because a single thread
     * runs the posted writes one by one, lines reach the file in the order they were posted.
     */
    private synchronized Handler fileHandler() {
        if (fileHandler == null) {
            HandlerThread thread = new HandlerThread("logger-file");
            thread.start();
            fileHandler = new Handler(thread.getLooper());
        }
        return fileHandler;
    }

    /**
     * One-letter level codes for the file line; only DEBUG, INFO, WARN and ERROR are ever passed
     * here, so "V" is not reached.
     */
    private static String levelName(int priority) {
        switch (priority) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "V";
        }
    }
}
