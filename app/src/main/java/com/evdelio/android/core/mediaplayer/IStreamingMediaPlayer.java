/*
 * Playback contract implemented by BasicMediaPlayer and ExoPlayerMediaPlayer; both treat volume as
 * a 0 to 100 integer divided by 100.
 */
package com.evdelio.android.core.mediaplayer;

public interface IStreamingMediaPlayer
{
    int getCurrentPosition();
    void setVolume(int val);
    void load(String url, boolean autoPlay, int volume);
    boolean isBuffering();
    boolean isActive();
    void play();
    int getDuration();
    boolean isPaused();
    void pause();
    void stop();
    boolean isPlaying();
}
