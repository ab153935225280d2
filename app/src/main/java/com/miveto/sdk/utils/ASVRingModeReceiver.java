/*
 * Mutes the music stream when the ringer switches to silent or vibrate, and unmutes it when the
 * ringer returns to normal. The static sMusicMuted flag remembers whether this receiver did the
 * muting. Repeated broadcasts therefore issue no repeated calls, and unmuting only undoes a mute
 * made here.
 */
package com.miveto.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * ASVRingModeReceiver
 * <p>
 * This Broadcast monitors ringer mode changes. It mutes the music stream if
 * the device is in silent or vibrate mode, else it unmutes it.
 * </p>
 */
public class ASVRingModeReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance in the process and resets to false when
     * the process restarts.
     */
    private static boolean sMusicMuted = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Broadcasts with any other action are ignored.
        if ("android.media.RINGER_MODE_CHANGED".equals(action)) {
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    if (!sMusicMuted) {
                        am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        sMusicMuted = true;
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (!sMusicMuted) {
                        am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        sMusicMuted = true;
                    }
                    break;
                // Unmutes only if this receiver muted the stream earlier.
                case AudioManager.RINGER_MODE_NORMAL:
                    if (sMusicMuted) {
                        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        sMusicMuted = false;
                    }
                    break;
            }
        }
    }
}
