/*
 * Wraps one Android MediaPlayer to stream a track by URL and forwards MediaPlayer events to an
 * IStreamingMediaPlayerListener. It tracks the player's lifecycle in currentState plus the
 * isPrepared and isStarted flags. startStreaming stores the URL and volume and calls
 * resumeStreaming, which starts async preparation; onPrepared then starts playback unless
 * onlyDownload is set. Queries and controls check the flags first and catch exceptions, returning
 * 0 or false instead of failing. stop releases the player and creates a fresh one, so any call
 * after stop acts on a new, unprepared player.
 */
package com.evdelio.android.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

public class BasicMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		IStreamingMediaPlayer {
	
	/**
	 * Counts errors since the last startStreaming; MAX_ERROR_COUNTER caps how many of them are
	 * passed to the listener.
	 */
	private int ERROR_COUNTER = 0;
	private final int MAX_ERROR_COUNTER = 5;
	
    private volatile boolean isStarted;
    private volatile boolean isPrepared;
    private volatile boolean onlyDownload;
    private volatile boolean isCompleted;

    private String mp3Url;
    private int volume;
    private MediaPlayer mediaPlayer;
    private int bufferPercent;

    public BasicMediaPlayer(IStreamingMediaPlayerListener listener) {
        this.listener = listener;
        this.onlyDownload = false;
        this.isPrepared = false;
        this.isCompleted = false;
        this.bufferPercent = 0;
        this.currentState = STATE_NOT_STARTED;
        this.previousState = STATE_NOT_STARTED;
        // A player is created up front so that setVolume and reset have an object to act on before
        // the first stream.
        mediaPlayer = createMediaPlayer();
    }

    IStreamingMediaPlayerListener listener;

    /**
     * Resets the error count and the buffering-done flag, so each new URL gets a fresh error limit
     * and fresh buffering reports.
     */
    public void startStreaming(String mp3Url, boolean onlyDownload, int volume) {
    	ERROR_COUNTER = 0;
        this.isCompleted = false;
        this.mp3Url = mp3Url;
        this.volume = volume;
    	setVolume(this.volume);
        resumeStreaming(onlyDownload);
    }

    public void resumeStreaming() {
    	resumeStreaming(onlyDownload);
    }

	/**
	 * Makes up to two attempts: retries starts at 0, and the loop ends once ++retries reaches 2.
	 * An already prepared player is started through onPrepared. A player that is still preparing
	 * is left alone, since its onPrepared callback will follow.
	 */
	public void resumeStreaming(boolean onlyDownload) {
        this.onlyDownload = onlyDownload;
        boolean isValid = false;
        int retries = 0;
        do {
            if (currentState == STATE_PREPARED) {
    			Log.d("Prepared. Starting...");
        		onPrepared(mediaPlayer);    	
        		isValid = true;
            	break;
            }
            if (currentState == STATE_PREPARING) {
    			Log.d("Preparing...");
        		isValid = true;
            	break;
            }
		    try {
		    	// Reset returns the player to idle, so setDataSource is allowed again after an
		    	// earlier failed or finished attempt.
		    	mediaPlayer.reset();
		    } catch (Exception ex) {
		       	Log.d("Unable to reset mediaplayer: "+ex.getMessage());
		    }
	        try{
        		Log.d("Initializing");
        		// currentState advances after each call, so if setDataSource or prepareAsync
        		// throws, it records the last step that succeeded.
        		currentState = STATE_NOT_STARTED;
	        	mediaPlayer.setDataSource(mp3Url);
        		currentState = STATE_INITIALIZED;
	        	mediaPlayer.prepareAsync(); // prepare async to not block main thread
        		currentState = STATE_PREPARING;
	        	isValid = true;
	        } catch (Exception ex) {
		       	Log.e("Error downloading mp3", ex);
		       	isValid = false;
	        }
	    } while (!isValid && ++retries<2);
       	if (!isValid) Log.e("Error downloading url");       		
    }
      
    /**
     * Registers this object for all five MediaPlayer events and sets a partial wake lock so the
     * CPU stays awake during playback.
     */
    public MediaPlayer createMediaPlayer() {
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnInfoListener(this);
        mp.setOnErrorListener(this);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setWakeMode(JangoApplication.getInstance().getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
        return mp;
    }
	
    public void stop() {
		Log.d("Stop mediaplayer");
        isPrepared = false;
        isStarted = false;
        currentState = STATE_NOT_STARTED; 
        // A released MediaPlayer cannot be reused, so a new one replaces it.
        if (mediaPlayer!=null) { 
	        try{
	            mediaPlayer.reset();
	            mediaPlayer.release();
	        } catch (Exception ex) {
	        	Log.e("Error resetting MediaPlayer", ex);
	        }
	        mediaPlayer = createMediaPlayer();
        }
    }
    
    public boolean isPlaying() {
    	boolean result = false;
    	try {
	        // Only asks the MediaPlayer once it is prepared and started; before that, the result
	        // is false without calling it.
	        if (isPrepared && isStarted) {
	        	result = mediaPlayer.isPlaying();
	        }
    	} catch (Exception ex) {
    		Log.e("currentState = "+currentState, ex);
    	}
    	return result;
    }
    
    public boolean isPaused() {
    	return currentState == STATE_PAUSED;
    }

    public void pause() {
    	Log.d("isPlaying="+isPlaying());
    	try {
	    	// Pausing is skipped unless the player is playing, so currentState becomes PAUSED only
	    	// after a real pause.
	    	if (isPlaying()) {
	        	mediaPlayer.pause();
	        	currentState = STATE_PAUSED;
	    	}
    	} catch (Exception e) {
    		Log.e("BasicMediaPlayer.pause(): Unable to pause");
    	}
    }
    
    public void play() {
    	Log.d("isPlaying="+isPlaying());
    	try {
	    	// If start throws, the exception is caught and currentState and isStarted stay
	    	// unchanged.
	    	if (!isPlaying()) {
	    		mediaPlayer.start();
	    		currentState = STATE_PLAYING;
	    		isStarted = true;
	    	}
    	} catch (Exception e) {
    		Log.e("Unable to play");
    	}
    }
    
    public int getDuration() {
    	int result = 0;
    	try {
    		// Returns 0 until the track is prepared and started, or if the call throws.
    		if (isPrepared && isStarted) {
    			result = mediaPlayer.getDuration();
    		}
    	} catch (Exception e) {
    		Log.e("Unable to get duration");
    	}
    	return result;
    }

    public int getCurrentPosition() {
    	int result = 0;
    	try {
    		if (isPrepared && isStarted) {
    			result = mediaPlayer.getCurrentPosition();
    		}
    	} catch (Exception e) {
    		Log.e("Unable to get current MediaPlayer position");
    	}
    	return result;
    }
    
    public int getBufferPercent() {
    	return bufferPercent;
    }
    
    private int previousState;
    
    /**
     * Records the current state and pauses if playing, so restoreCurrentState can resume later.
     */
    public void saveCurrentState() {
			Log.d("currentState="+currentState);
    	previousState = currentState;
    	if (isPlaying()) pause();
    }

    /**
     * Resumes only when the saved state was PLAYING and the player is now PAUSED or PREPARED.
     * Example: while playing, save sets previousState to PLAYING and pause sets PAUSED; restore
     * then calls play.
     */
    public void restoreCurrentState() {
			Log.d("previousState="+previousState+"  currentState="+currentState);
    	// return the mediaplayer to it's previous state
    	if (previousState==STATE_PLAYING) {
        	if (currentState==STATE_PAUSED || currentState==STATE_PREPARED) {
        		play();
        		// set previous state after call to play()
        		previousState = STATE_PLAYING;
        		currentState = STATE_PLAYING;
        	}
    	}
    }

	/**
	 * Each field holds one of these codes at a time, and the codes are compared only by equality.
	 */
	private int currentState = STATE_NOT_STARTED;
	private static final int STATE_NOT_STARTED = 1;
	private static final int STATE_INITIALIZED = 2;
	private static final int STATE_PREPARING = 4;
	private static final int STATE_PREPARED = 8;
	private static final int STATE_PLAYING = 16;
	private static final int STATE_PAUSED = 32;
	private static final int STATE_COMPLETED = 128;

    public void setVolume(int volume) {
    	try {
    		// Maps 0 to 100 onto MediaPlayer's 0.0 to 1.0 gain on both channels, so 50 gives 0.5.
    		// If the call throws, the stored volume keeps its old value.
    		mediaPlayer.setVolume(volume/100F, volume/100F);
    		this.volume = volume;
    	} catch (Exception ex) {
    		Log.e("Error setting volume", ex);
    	}
    }

    // ****************************************************************
    // Implementation of IStreamingMediaPlayer
    // ****************************************************************

    @Override
    public boolean isBuffering() {
    	// Always false; buffering progress is reported through getBufferPercent and the listener
    	// instead.
    	return false;
    }

    // ****************************************************************
    // Handle events from media player, and dispatch events to listener
    // ****************************************************************

   	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("what="+what+"  extra="+extra+" ("+ERROR_COUNTER+"/"+MAX_ERROR_COUNTER+")");
		// The post-increment compares the old count, so errors one through five reach
		// listener.onError. From the sixth error on, the song is reported as complete instead, so
		// it can be skipped.
		if (ERROR_COUNTER++ < MAX_ERROR_COUNTER) {
			if (listener!=null) {
				listener.onError(mp, what, extra);
			}
		} else {
			Log.e("Too many retries. Skipping song");
			if (listener!=null) {
				listener.onCompletion(mp);
			}
		}
    	// Returning false lets MediaPlayer also call onCompletion for this error.
    	return false;
    }
	
   	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.w("what="+what+"  extra="+extra);
		if (listener!=null) {
			listener.onInfo(mp, what, extra);
		}
        return false;
    }
    
    @Override
	public void onCompletion(MediaPlayer mp) {    	

		Log.d("onCompletion");

		// Check for possible network drop
		if (getCurrentPosition() < getDuration() - 1000) {
			Log.d("Possible network drop out? (currentPosition: "+getCurrentPosition()+"  duration: "+getDuration()+")");
		}

    	currentState = STATE_COMPLETED;
    	if (listener!=null) {
    		listener.onCompletion(mp);
    	}
    }

	@Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    	bufferPercent = percent;
    	// Progress is forwarded until a report of 100 or more arrives. After that, reports only
    	// update bufferPercent, until startStreaming clears isCompleted.
    	if (!isCompleted) {
    		if (listener!=null) {
    			listener.onBufferingUpdate(mp, percent);
    		}
    	}
    	if (percent>=100) isCompleted = true;
    }
    
   	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("onPrepared");
		isPrepared = true;
    	currentState = STATE_PREPARED;
    	// With onlyDownload set, the track stays PREPARED and waits for play().
    	if (!onlyDownload) {
    		try {
    			mediaPlayer.start();
    			isStarted = true;
    			currentState = STATE_PLAYING;
    		} catch (Exception ex) {
    			Log.e("Error starting mediaplayer", ex);
    		}
    	}
    	if (listener!=null) {
    		listener.onPrepared(mp);
    	}
    }

}
