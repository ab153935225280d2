/*
 * Callbacks both players raise; the MediaPlayer argument can be null, since ExoPlayerMediaPlayer
 * and the error paths pass null.
 */
package com.evdelio.android.core.mediaplayer;

import android.media.MediaPlayer;

public interface IStreamingMediaPlayerListener
{
    void onBufferingUpdate(MediaPlayer mp, int percent);
    void onCompletion(MediaPlayer mp);
    boolean onError(MediaPlayer mp, int what, int extra);
    boolean onInfo(MediaPlayer mp, int what, int extra);
    void onPrepared(MediaPlayer mp);
}
