/*
 * Keeps a static handle to a logcat process and a timestamp format; stop() destroys the process
 * when one is set and logs it, otherwise it does nothing.
 */
package com.evdelio.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LogcatHelper {
    private static Process logcatProcess;
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("EST"));
    }

    public static void stop() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
            Log.debug("logcat process destroyed");
        }
    }

}
