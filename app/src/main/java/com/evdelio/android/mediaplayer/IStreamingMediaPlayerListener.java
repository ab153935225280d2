/*
 * Receives events a player forwards from MediaPlayer: errors, info, completion, buffering progress
 * and preparation, each with the MediaPlayer that raised it.
 */
package com.evdelio.android.mediaplayer;

import android.media.MediaPlayer;

public interface IStreamingMediaPlayerListener {
  
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra);

	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra);

    public void onCompletion(MediaPlayer mediaPlayer);

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent);

    public void onPrepared(MediaPlayer mediaPlayer);

}
