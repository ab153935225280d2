package com.evdelio.android.service;

import android.content.Context;
import android.os.Bundle;

import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.util.Log;

import java.util.TimeZone;

/**
 * Records the conversion events and logs them to Firebase Analytics.
 */
public class ConversionEvents {

    /**
     * Kept in memory only. Just back-to-back repeats of one song are skipped, and a restart
     * forgets the last one.
     */
    private static String lastSongId;

    /**
     * Call this when a music song starts streaming; logs "song_3" once three distinct songs have started.
     */
    public static synchronized void logSongPlayed(Context context, String songId) {
        Preferences prefs = Preferences.getInstance();

        // Counting stops once song_3 is sent or when conversion events are off.
        if (!prefs.isConversionEvents() || prefs.isSong3Sent()) {
            return;
        }

        if (songId == null || songId.equals(lastSongId)) {
            return;
        }
        lastSongId = songId;

        // The count persists across starts. For example, a stored 2 becomes 3 here and triggers
        // song_3.
        int started = prefs.getMusicSongsStarted() + 1;
        prefs.setMusicSongsStarted(started);
        Log.debug("Conversion events: music song " + started);

        if (started < 3) {
            return;
        }

        // The flag is set before the event is logged, so song_3 is sent at most once.
        prefs.setSong3Sent(true);

        Log.debug("Conversion event: song_3");

        JangoFirebaseMessagingService.logAnalyticsEvent(context, "song_3", null);
    }

    /**
     * Logs "return_visit" once, on a start at least one day after the first open.
     */
    public static synchronized void logReturnVisit(Context context) {
        Preferences prefs = Preferences.getInstance();

        if (!prefs.isConversionEvents() || prefs.isReturnVisitSent()) {
            return;
        }

        // Calendar days in local time. For example, first open on day 19000 and a start on day
        // 19001 gives 1, which is logged.
        long daysFromFirstOpen = currentDay() - prefs.getFirstOpenDay();
        if (daysFromFirstOpen < 1) {
            return;
        }

        prefs.setReturnVisitSent(true);

        Bundle params = new Bundle();
        params.putInt("days_since_install", (int) daysFromFirstOpen);

        Log.debug("Conversion event: return_visit, days_since_install=" + daysFromFirstOpen);

        JangoFirebaseMessagingService.logAnalyticsEvent(context, "return_visit", params);
    }

    /**
     * Records the day of the first start; does nothing once it is recorded.
     */
    public static synchronized void recordFirstStart() {
        Preferences prefs = Preferences.getInstance();

        // A negative value means no first start has been recorded yet.
        if (prefs.getFirstOpenDay() >= 0) {
            // already set
            return;
        }

        // Conversion events are counted only for a fresh install, not for new versions.
        final boolean isFreshInstall = prefs.getUserId() == null && !prefs.isAuthenticated();
        // Only the first recorded start decides whether events are counted; later starts return
        // above.
        prefs.setConversionEvents(isFreshInstall);
        prefs.setFirstOpenDay(currentDay());

        Log.debug("Conversion events: first start, " + (isFreshInstall ? "a fresh install, counted" : "an update, not counted"));
    }

    /**
     * @return days since January 1, 1970 in the local time zone
     */
    private static long currentDay() {
        long millisUtc = System.currentTimeMillis();
        // The zone offset, DST included, is added before dividing, so days change at local
        // midnight. For example, 23:00 UTC at UTC+2 already counts as the next day.
        return (millisUtc + TimeZone.getDefault().getOffset(millisUtc)) / (24*60*60*1000L);
    }
}
