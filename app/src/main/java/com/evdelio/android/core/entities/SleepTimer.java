/*
 * Schedules a one-shot stop of playback on a Handler. start posts stopRunnable after the remaining
 * time, and cancel removes it and clears all state. When the callback fires, stopApp either pauses
 * the player at once or, if waitForSongEnd is set, only marks songEndPending.
 */
package com.evdelio.android.core.entities;

import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Represents the playback sleep timer
 */
public class SleepTimer {
    public boolean enabled;
    public Calendar endTime;
    public long remainingMillis;
    public boolean waitForSongEnd;
    /**
     * Set by the posted callback and cleared by start and cancel; volatile so a write on one
     * thread is seen by readers on another.
     */
    public volatile boolean songEndPending;  // stop after current song has finished
    public boolean shouldStop;

    private Handler handler;
    protected Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Log.debug("Sleep timer triggered. Stop the app");
            stopApp();
        }
    };

    public void cancel() {
        Log.debug("Cancel sleep timer");

        if (handler != null) {
            handler.removeCallbacks(stopRunnable);
        }

        enabled = false;
        endTime = null;
        remainingMillis = 0;
        songEndPending = false;
        waitForSongEnd = false;
        shouldStop = false;
    }

    public boolean stopApp() {
        if (!waitForSongEnd) {
            Log.debug("Stop app");
            Player.getInstance().pausePlayback();
            enabled = false;
            endTime = null;
            remainingMillis = 0;
            songEndPending = false;
            shouldStop = true;
        } else {
            Log.debug("Wait last song to end");
            songEndPending = true;
            shouldStop = false;
        }

        // True only when playback was paused here; false means the stop was deferred until the
        // current song ends.
        return shouldStop;
    }

    public void start() {
        if (handler == null) {
            // The handler is bound to the looper of the thread that first calls start, which must
            // have one; all later posts and removals go to that looper.
            handler = new Handler(Looper.myLooper());
        }

        // Removing first means a restart never leaves two stops pending.
        handler.removeCallbacks(stopRunnable);
        songEndPending = false;

        if (enabled) {
            if (endTime != null) {
                // An end time takes priority over a stored remainingMillis. An end 30 minutes from
                // now gives 1,800,000 ms, while an end time in the past gives a negative value and
                // nothing is posted.
                remainingMillis = endTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            }

            if (remainingMillis > 0) {
                Log.debug("Sleep timer enabled (" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(endTime.getTime()) + "/" + remainingMillis + " ms)");
                handler.postDelayed(stopRunnable, remainingMillis);
            }
        }
    }
}
