/*
 * Wraps one platform MediaPlayer behind IStreamingMediaPlayer and forwards its callbacks to a
 * single listener. It tracks the player's lifecycle in an integer state plus prepared and started
 * flags. A caller runs load, which stores the URL and volume and calls prepare. prepare resets the
 * player, sets the data source and starts asynchronous preparation; the platform later calls
 * onPrepared, which may start playback and notifies the listener. Errors tear the player down
 * through stop, which releases it and builds a fresh one, and a static counter decides whether
 * each error is reported as a completion or as an error.
 */
package com.evdelio.android.core.mediaplayer;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

public class BasicMediaPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        IStreamingMediaPlayer {

	/**
	 * Each stop releases this instance and assigns a freshly configured one.
	 */
	private MediaPlayer mediaPlayer;

    IStreamingMediaPlayerListener listener;

    private String url;
    private volatile boolean autoPlay;
    private volatile boolean prepared;
    private volatile boolean started;
    private volatile boolean bufferComplete;
    private int bufferPercent;
    // State flags: 1 idle, 2 initialized, 4 preparing, 8 prepared, 16 started, 32 paused, 128 completed
    private int state;
    private int lastState;
    private int volume;

    /**
     * Static, so consecutive errors are counted across every BasicMediaPlayer instance rather than
     * per player; it resets to 0 after a successful start in onPrepared or once onError reaches
     * the limit.
     */
    private static int retryCount;
    private final int maxRetries = 3;

    public BasicMediaPlayer(IStreamingMediaPlayerListener listener)
    {
        this.listener = listener;

        this.autoPlay = false;
        this.prepared = false;
        this.bufferComplete = false;
        this.bufferPercent = 0;

        this.state = 1;
        this.lastState = 1;

	    mediaPlayer = createMediaPlayer();
    }

    /**
     * Returns 0 without touching the platform player unless both prepared and started are set; any
     * exception also yields 0.
     */
    @Override
    public int getCurrentPosition()
    {
        try
        {
            return (this.prepared && this.started) ? this.mediaPlayer.getCurrentPosition() : 0;
        }
        catch (Exception ex)
        {
            Log.error("Unable to get current MediaPlayer position");
        }
        return 0;
    }

    /**
     * Maps a 0 to 100 integer to the platform's 0.0 to 1.0 gain on both channels, e.g. 75 becomes
     * 0.75; the field is updated only if the call does not throw.
     */
    @Override
    public void setVolume(int volume) {
        try {
            mediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
            this.volume = volume;
        } catch (Exception e) {
            Log.errorWithThrowable("Error setting volume", e);
        }
    }

    /**
     * Volume is stored before setVolume so it is kept even if applying it fails; clearing
     * bufferComplete lets buffering progress for the new URL reach the listener again.
     */
    @Override
    public void load(String url, boolean autoPlay, int volume)
    {
        this.url = url;
        this.bufferComplete = false;

        this.volume = volume;
        setVolume(volume);

        prepare(autoPlay);
    }

    @Override
    public boolean isBuffering()
    {
        return false;
    }

    @Override
    public boolean isActive()
    {
        return this.isPlaying();
    }

	/**
	 * Registers this object for all five callbacks, marks the stream as music for media playback,
	 * and requests a partial wake lock so the CPU keeps running while audio plays with the screen
	 * off.
	 */
	public MediaPlayer createMediaPlayer()
	{
		MediaPlayer mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);

		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		mediaPlayer.setAudioAttributes(attributes);

		mediaPlayer.setWakeMode(JangoApplication.getInstance().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		return mediaPlayer;
	}

    /**
     * Makes at most two attempts to set up the player for url; autoPlay is stored first so an
     * onPrepared that is already pending reads the new value.
     */
    public void prepare(boolean autoPlay)
    {
        this.autoPlay = autoPlay;

        boolean success;
        int attempts = 0;
        do
        {
            success = true;

            // State 8 means preparation already finished, so onPrepared runs synchronously on the
            // current player instead of preparing again.
            if (this.state == 8)
            {
                Log.debug("Prepared. Starting...");
                onPrepared(mediaPlayer);

                break;
            }
            else if (this.state == 4)
            {
                // State 4 means an asynchronous prepare is in flight; its onPrepared callback will
                // finish the work, and resetting now would discard it.
                Log.debug("Preparing...");
                //wait for prepared
                break;
            }
            else
            {
                try
                {
                    // Reset returns the player to idle so a new data source can be set; a failure
                    // here is only logged and the attempt continues.
                    this.mediaPlayer.reset();
                }
                catch (Exception e)
                {
                    Log.debug("Unable to reset mediaplayer: " + e.getMessage());
                }

                try
                {
                    Log.debug("Initializing");
                    // State advances 1, 2, 4 as each call succeeds; if one throws, state stays
                    // below 4, so the next loop pass resets and tries again.
                    this.state = 1;

                    //Source
                    mediaPlayer.setDataSource(url);
                    this.state = 2;

                    // Prepare player on Async
                    mediaPlayer.prepareAsync();
                    this.state = 4;
                }
                catch (Exception downloadException)
                {
                    Log.errorWithThrowable("Error downloading mp3", downloadException);

                    success = false;
                }
            }

            // Example: two throwing attempts leave attempts at 2, which ends the loop with success
            // false and logs an error.
            if(!success)
            {
                attempts++;
            }
        }
        // Try to download mp3 until there are 2 failed attempts
        while(!success && attempts < 2);

        if(!success) {
            Log.error("Error downloading url");
        }
    }

    /**
     * Calls start only when not already playing; resuming after pause also goes through here and
     * sets state 16.
     */
    @Override
    public void play()
    {
        Log.debug("isPlaying=" + isPlaying());

        try
        {
            if (!isPlaying())
            {
                mediaPlayer.start();

                this.state = 16;
                this.started = true;
            }
        }
        catch (Exception ex)
        {
            Log.error("Unable to play");
        }
    }

    /**
     * Milliseconds from the platform player, or 0 under the same conditions as getCurrentPosition.
     */
    @Override
    public int getDuration()
    {
        try
        {
            return (this.prepared && this.started) ? this.mediaPlayer.getDuration() : 0;
        }
        catch (Exception ex)
        {
            Log.error("Unable to get duration");
        }
        return 0;
    }

    @Override
    public boolean isPaused()
    {
        return (this.state == 32);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        this.bufferPercent = percent;
        // Progress is forwarded only until the first report of 100 percent, after which later
        // updates for that track are dropped.
        if (!this.bufferComplete && this.listener != null) this.listener.onBufferingUpdate(mp, percent);

        if (percent >= 100)
        {
            this.bufferComplete = true;
        }
    }

    /**
     * Marks state 128 and passes the end of the track on to the listener.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.debug("onCompletion");

        this.state = 128;
        if (this.listener != null) this.listener.onCompletion(mp);
    }

    /**
     * Every error stops and rebuilds the player. With the shared counter at 0, 1 or 2, the error
     * is passed on as a completion; at 3, the listener's onError receives null and -1 values and
     * the counter returns to 0. So the fourth consecutive error is the first one the listener sees
     * as an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.error("what=" + what + "  extra=" + extra + " (" + retryCount + "/" + maxRetries + ")");

        stop();

        if (retryCount++ < maxRetries)
        {
            Log.error("Skipping song");
            if (this.listener != null) this.listener.onCompletion(mp);
        }
        else
        {
            Log.error("Too many retries. Show alert");
            retryCount = 0;
            if (this.listener != null) this.listener.onError(null, -1, -1);
        }

        // Returning true tells the platform the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        Log.warn("what=" + what + "  extra=" + extra);
        if (this.listener != null) this.listener.onInfo(mp, what, extra);
        return false;
    }

    /**
     * Reached from the platform callback or directly from prepare; sets state 8, moves to 16 when
     * it starts the player, and notifies the listener either way.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.debug("onPrepared");

        this.prepared = true;
        this.state = 8;

        if (!this.autoPlay) {
            try {
                mediaPlayer.start();
                this.started = true;
                // A successful start ends any run of errors, so the shared counter restarts from
                // 0.
                retryCount = 0;

                this.state = 16;
            } catch (Exception mediaPlayerStartException) {
                Log.errorWithThrowable("Error starting mediaplayer", mediaPlayerStartException);
            }
        }

        if (this.listener != null)
        {
            this.listener.onPrepared(mp);
        }
    }

    /**
     * Only a playing player is paused; otherwise state is left unchanged.
     */
    @Override
    public void pause() {
        Log.debug("isPlaying=" + isPlaying());

        try {
            if (isPlaying()) {
                mediaPlayer.pause();

                this.state = 32;
            }
        } catch (Exception e) {
            Log.error("BasicMediaPlayer.pause(): Unable to pause");
        }
    }

    /**
     * Flags are cleared first so position, duration and playing queries report 0 or false from
     * here on.
     */
    @Override
    public void stop()
    {
        Log.debug("Stop mediaplayer");

        this.prepared = false;
        this.started = false;
        this.state = 1;

        if (this.mediaPlayer != null) {
            try {
                mediaPlayer.reset();
	            mediaPlayer.release();
            } catch (Exception e) {
                Log.errorWithThrowable("Error resetting MediaPlayer", e);
            }
	        // A new player is created even if reset or release threw, leaving the object ready for
	        // the next load.
	        mediaPlayer = createMediaPlayer();
        }
    }

    /**
     * Checks its own flags before asking the platform player, which can throw in some states; any
     * exception counts as not playing.
     */
    @Override
    public boolean isPlaying()
    {
        try
        {
            return this.prepared && this.started && mediaPlayer.isPlaying();
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("currentState = " + this.state, ex);
            return false;
        }
    }
}
