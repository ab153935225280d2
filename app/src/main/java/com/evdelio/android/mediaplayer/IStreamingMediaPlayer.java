/*
 * Playback contract for one streamed track: loading by URL, transport controls, position, duration
 * and buffering queries, volume, and a save/restore pair that pauses and later resumes playback.
 */
package com.evdelio.android.mediaplayer;

public interface IStreamingMediaPlayer {

	public boolean isPlaying();

	public boolean isBuffering();

	public void pause();

	public void stop(); 
	
	public void play();

	public int getDuration();

	public int getCurrentPosition();

	public int getBufferPercent();

	public boolean isPaused();
	
	public void startStreaming(String mp3Url, boolean onlyDownload, int volume);

	public void resumeStreaming(boolean onlyDownload);

	public void resumeStreaming();

	public void saveCurrentState();

	public void restoreCurrentState();

	public void setVolume(int volume);

}
