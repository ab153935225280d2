/*
 * Re-sends system media events as app-local broadcasts: a media button key-down for play, pause or
 * play/pause becomes a play-pause toggle, next becomes skip, and audio becoming noisy becomes
 * pause.
 */
package com.evdelio.android.core.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdelio.android.util.Log;

/**
 * Forwards media button presses and audio-becoming-noisy events as local
 * player broadcasts.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.debug(intent.getAction() + " received");
    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);

    if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
      if (intent.getExtras() == null) {
        return;
      }

      KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
      // Only key-down is forwarded, so one press-and-release sends one broadcast rather than two.
      if (event.getAction() != KeyEvent.ACTION_DOWN) {
        return;
      }

      // Play, pause and play/pause all send the same toggle, and any other key code sends nothing.
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          bm.sendBroadcast(new Intent("com.evdelio.android.WIDGET_PLAY_PAUSE"));
          break;

        case KeyEvent.KEYCODE_MEDIA_NEXT:
          bm.sendBroadcast(new Intent("com.evdelio.android.WIDGET_SKIP"));
          break;
      }
    }

    // Noisy audio sends a pause rather than the toggle, so it cannot start playback.
    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
      bm.sendBroadcast(new Intent("com.evdelio.android.WIDGET_PAUSE"));
    }
  }
}
