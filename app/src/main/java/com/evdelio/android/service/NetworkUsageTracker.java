/*
 * Measures the bytes received on mobile or Wi-Fi over a window chosen from Preferences, and keeps
 * every reading in a bounded in-memory log. getMobileRxBytes asks NetworkStatsManager for a
 * device-wide summary running from the start of the month, or from time zero, up to now, and
 * records the result. The log is one static list that all callers share, guarded by synchronizing
 * on that list.
 */
package com.evdelio.android.service;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The device's mobile data received this month, against the limit set in the preferences. The
 * debug preferences count Wi-Fi instead of mobile data, or count from time zero. Each reading is
 * kept in a short log that can be copied to the clipboard.
 */
public class NetworkUsageTracker {
    /**
     * At most 50 lines are kept; adding the 51st drops the oldest.
     */
    private static final int MAX_LOG_LINES = 50;
    private static final ArrayList<String> logLines = new ArrayList<>();

    public static long getMobileRxBytes() {
        Context context = JangoApplication.getInstance().getApplicationContext();
        Preferences preferences = Preferences.getInstance();
        int networkType = preferences.isTrackWifiUsage() ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        long start = preferences.isStartTimeZero() ? 0 : startOfMonth();
        long end = System.currentTimeMillis();
        long bytes = 0;
        try {
            NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            // Any exception, such as a SecurityException when usage access is missing, leaves
            // bytes at 0.
            NetworkStats.Bucket bucket = manager.querySummaryForDevice(networkType, null, start, end);
            bytes = bucket.getRxBytes();
        } catch (Exception e) {
            Log.errorWithThrowable("Error reading network usage", e);
        }
        // The reading is logged even after a failure, so the log then shows 0 bytes.
        log((networkType == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile") + " since " + new Date(start) + ": " + StringHelper.formatSize(bytes));
        return bytes;
    }

    /** The usage limit in bytes. */
    public static long getPreferenceValue() {
        return Preferences.getInstance().getDataUsageLimit();
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; the default mode and every other mode are treated as not
        // granted.
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Copies the readings to the clipboard and returns them. */
    public static String copyLogsToClipboard() {
        String text;
        synchronized (logLines) {
            // The text is joined under the lock, and the clipboard is written outside it.
            text = String.join("\n", logLines);
        }
        Context context = JangoApplication.getInstance().getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Network usage", text));
        return text;
    }

    private static void log(String line) {
        synchronized (logLines) {
            logLines.add(new Date() + " " + line);
            if (logLines.size() > MAX_LOG_LINES) {
                logLines.remove(0);
            }
        }
    }

    private static long startOfMonth() {
        // Uses the device's time zone. Example: at 14:30 on 15 March it returns midnight at the
        // start of 1 March, local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
