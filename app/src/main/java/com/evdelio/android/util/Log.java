/*
 * Routes each log call to three sinks: Android logcat under one tag, Crashlytics as a breadcrumb,
 * and an optional local file. Every public method first prefixes the message with the caller's
 * simple class name, method and line, then writes to the sinks at its level. The throwable
 * variants add the stack trace to the Crashlytics text and to the file entry. The short aliases
 * only forward, so they give the same output as the long names.
 */
package com.evdelio.android.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Log {
    private static final String LOGTAG = "Jango";
    private static BufferedWriter logWriter;
    /**
     * While false, appendToFile writes nothing and logWriter is not touched.
     */
    private static boolean fileLoggingEnabled = false; // set to true to enable writing to log file
    /**
     * File entries are timestamped in the EST zone regardless of the device's zone.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS", Locale.US);

    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("EST"));
    }

    public static void debug(String message) {
        message = buildLogMessage(message);

        android.util.Log.d(LOGTAG, message);
        FirebaseCrashlytics.getInstance().log(message);
        appendToFile(message);
    }

    public static void debugWithThrowable(String message, Throwable throwable) {
        message = buildLogMessage(message);

        android.util.Log.d(LOGTAG, message, throwable);
        FirebaseCrashlytics.getInstance().log(message + ": " + android.util.Log.getStackTraceString(throwable));
        appendToFileWithStack(message, throwable);
    }

    public static void debugFormat(String message, Object ... args) {
        // Arguments are formatted with Locale.US before the prefix is added, so a format that does
        // not match its arguments throws here.
        message = buildLogMessage(String.format(Locale.US, message, args));

        android.util.Log.d(LOGTAG, message);
        FirebaseCrashlytics.getInstance().log(message);
        appendToFile(message);
    }

    public static void error(String message) {
        message = buildLogMessage(message);

        android.util.Log.e(LOGTAG, message);
        FirebaseCrashlytics.getInstance().log(message);
        appendToFile(message);
    }

    public static void errorWithThrowable(String message, Throwable throwable) {
        message = buildLogMessage(message);

        android.util.Log.e(LOGTAG, message, throwable);
        FirebaseCrashlytics.getInstance().log(message + ": " + android.util.Log.getStackTraceString(throwable));
        appendToFileWithStack(message, throwable);
    }

    // Prefix the message with the calling class, method and line number
    private static String buildLogMessage(String message) {
        int lineNumber;
        String methodName, className;

        // A fresh Throwable captures the current stack; its first frames belong to Log itself
        // (this method, the level method and any alias such as d), so the first frame from another
        // class is the real caller.
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        StackTraceElement caller = null;
        for (StackTraceElement s: stack) {
            if (!s.getClassName().equals(Log.class.getName())) {
                caller = s;
                break;
            }
        }

        if (caller == null) {
            return (message == null) ? "" : message;
        }

        String[] parts = caller.getClassName().split("\\.");
        className = parts[parts.length-1];
        methodName = caller.getMethodName();
        lineNumber = caller.getLineNumber();

        return String.format(Locale.US, "%s.%s() [%d]%s",
                className, methodName, lineNumber,
                (message != null) ? ": " + message : "");
    }

    /**
     * Synchronized so entries from different threads reach the one shared writer whole and in
     * turn.
     */
    private synchronized static void appendToFile(String message) {
        if (fileLoggingEnabled) {
            try {
                logWriter.write("[" + timestampFormat.format(new Date()) + "] " + message + "\r\n");
            } catch (IOException e) {
                // Reports through android.util.Log directly, since going through this class would
                // call appendToFile again.
                android.util.Log.e(LOGTAG, "Error writing log entry", e);
            }
        }
    }

    private static void appendToFileWithStack(String message, Throwable throwable) {
        message = message + "\r\n" + android.util.Log.getStackTraceString(throwable);
        appendToFile(message);
    }

    public static void warn(String message) {
        message = buildLogMessage(message);

        android.util.Log.w(LOGTAG, message);
        FirebaseCrashlytics.getInstance().log(message);
        appendToFile(message);
    }

    public static void warnWithThrowable(String message, Throwable throwable) {
        message = buildLogMessage(message);

        android.util.Log.w(LOGTAG, message, throwable);
        FirebaseCrashlytics.getInstance().log(message + ": " + android.util.Log.getStackTraceString(throwable));
        appendToFileWithStack(message, throwable);
    }

    // Short names the callers use for the same logging.
    public static void d(String message) { debug(message); }

    public static void d(String message, Throwable throwable) { debugWithThrowable(message, throwable); }

    public static void e(String message) { error(message); }

    public static void e(String message, Throwable throwable) { errorWithThrowable(message, throwable); }

    public static void error(String message, Throwable throwable) { errorWithThrowable(message, throwable); }

    public static void w(String message) { warn(message); }

    public static void w(String message, Throwable throwable) { warnWithThrowable(message, throwable); }

    public static void warn(String message, Throwable throwable) { warnWithThrowable(message, throwable); }

    /**
     * info logs at debug level.
     */
    public static void info(String message, Throwable throwable) { debugWithThrowable(message, throwable); }

}
