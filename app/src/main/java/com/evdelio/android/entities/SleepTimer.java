/*
 * Schedules a one-shot task on a Handler. When the task fires, it either pauses the player at once
 * or only raises StopApp so playback can end after the current song. update reschedules from the
 * public fields, and cancel clears them all.
 */
package com.evdelio.android.entities;

import android.os.Handler;

import com.evdelio.android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;

public class SleepTimer {
    public boolean Enabled, PlayLastSongToEnd, hasStopped;
    public Calendar calendar;
    public long timerDelay;
    public volatile boolean StopApp;

    private Handler handler = new Handler();

    protected Runnable sleepTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.d("Sleep timer triggered. Stop the app");
            sleep();
        }
    };

    public void update() {
        // Removing any pending task first keeps at most one scheduled, however often update is
        // called.
        handler.removeCallbacks(sleepTimerTask);
        StopApp = false;

        if (Enabled) {
            if (calendar != null) {
                // A set calendar overrides timerDelay: a target ten minutes ahead gives 600000 ms,
                // while a past target gives a non-positive delay and nothing is posted.
                timerDelay = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            }

            if (timerDelay > 0) {
                Log.d("Sleep timer enabled (" + (calendar != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(calendar.getTime()) : "") + "/" + timerDelay + " ms)");
                handler.postDelayed(sleepTimerTask, timerDelay);
            }

        }

    }

    public boolean sleep() {
        // With PlayLastSongToEnd set, nothing is paused here; only StopApp is raised and false is
        // returned.
        if (!PlayLastSongToEnd) {
            Log.d("Stop app");
            Player.getInstance().pause();
            Enabled = false;
            calendar = null;
            timerDelay = 0;
            StopApp = false;
            hasStopped = true;
        } else {
            Log.d("Wait last song to end");
            StopApp = true;
            hasStopped = false;
        }
        return hasStopped;
    }

    public void cancel() {
        Log.d("Cancel sleep timer");
        handler.removeCallbacks(sleepTimerTask);
        Enabled = false;
        calendar = null;
        timerDelay = 0;
        StopApp = false;
        // Unlike sleep, cancel also clears PlayLastSongToEnd.
        PlayLastSongToEnd = false;
        hasStopped = false;
    }
}
