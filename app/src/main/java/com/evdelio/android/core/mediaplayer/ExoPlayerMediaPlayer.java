/*
 * Implements IStreamingMediaPlayer on one ExoPlayer instance held in a static field, so all
 * instances of this class share it, and it is built lazily on the first load. load clears prepared
 * and calls prepareSource, which streams the URL as a progressive source through the app's OkHttp
 * client, registers this object as listener and prepares with play-when-ready on. In
 * onPlayerStateChanged, the first ready state per load runs handlePrepared, which can mark the
 * track started and notifies the listener, and the ended state reports completion. play and pause
 * toggle play-when-ready, and stop detaches this listener but keeps the shared player for reuse.
 */
package com.evdelio.android.core.mediaplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Util;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import okhttp3.OkHttpClient;

public class ExoPlayerMediaPlayer implements IStreamingMediaPlayer, Player.EventListener {

    /**
     * Static and never released here: stop only halts it, so later loads from any instance reuse
     * it.
     */
    private static SimpleExoPlayer player;

    IStreamingMediaPlayerListener listener;

    private String url;
    private volatile boolean autoPlay;
    private volatile boolean prepared;
    private volatile boolean started;
    private volatile boolean looping;
    private int pendingState;
    // State flags: 1 idle, 8 prepared, 16 started, 32 paused, 128 completed
    private int state;
    private int lastState;
    private int volume;

    /**
     * Static counter, separate from BasicMediaPlayer's, of consecutive playback errors across all
     * instances of this class.
     */
    private static int retryCount;
    private final int maxRetries = 3;

    public ExoPlayerMediaPlayer(IStreamingMediaPlayerListener listener)
    {
        this.listener = listener;

        this.autoPlay = false;
        this.prepared = false;
        this.looping = false;
        this.pendingState = 0;

        this.state = 1;
        this.lastState = 1;
    }

    /**
     * Returns 0 without touching the player until a track is both prepared and started; the long
     * millisecond position is narrowed to int.
     */
    @Override
    public int getCurrentPosition()
    {
        try
        {
            return (this.prepared && this.started) ? (int)player.getCurrentPosition() : 0;
        }
        catch (Exception ex)
        {
            Log.error("Unable to get current MediaPlayer position");
        }
        return 0;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.debug("onPositionDiscontinuity");
    }

    /**
     * One gain for both channels, e.g. 40 becomes 0.4; if the shared player does not exist yet,
     * the exception is logged and the stored volume stays unchanged.
     */
    @Override
    public void setVolume(int volume) {
        try {
            player.setVolume(volume / 100.0f);
            this.volume = volume;
        } catch (Exception e) {
            Log.errorWithThrowable("Error setting volume", e);
        }
    }

    /**
     * Clearing prepared lets the next ready state run handlePrepared for this track; setVolume
     * runs after prepareSource because the shared player may not exist until then.
     */
    @Override
    public void load(String url, boolean autoPlay, int volume)
    {
        this.url = url;
        this.prepared = false;
        this.prepareSource(this.url);

        this.volume = volume;
        setVolume(volume);
    }

    @Override
    public boolean isBuffering()
    {
        return false;
    }

    /**
     * Unlike isPlaying, this is also true while the player is buffering, provided play-when-ready
     * is on and the track is not paused; any exception yields false.
     */
    @Override
    public boolean isActive()
    {
        boolean res = false;
        try {
            int state = player.getPlaybackState();
            res = player.getPlayWhenReady() && (this.state != 32) && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);

        } catch (Exception e) {}
        return res;
    }

    @Override
    public void onSeekProcessed() {
        Log.debug("onSeekProcessed");
    }

    /**
     * Only the ready and ended states change this object; idle and buffering are just logged.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.debug("onPlayerStateChanged: playWhenReady = " + playWhenReady + " playbackState = " + playbackState );

        switch (playbackState) {
            case Player.STATE_IDLE:
                Log.debug("ExoPlayer idle!");

                break;
            case Player.STATE_BUFFERING:
                Log.debug("Playback buffering!");

                break;
            // The ready state can be reached more than once, for example after rebuffering, and
            // handlePrepared runs only the first time for each loaded track.
            case Player.STATE_READY:
                Log.debug("ExoPlayer ready! pos: "
                        + player.getCurrentPosition()
                        + " max: "
                        + StringHelper.formatDuration((int) player.getDuration()));

                if (!this.prepared) handlePrepared();

                break;
            case Player.STATE_ENDED:
                Log.debug("Playback ended!" + " (instance=" + this + ")");

                // Completion is reported with null since there is no platform MediaPlayer here.
                this.state = 128;
                if (this.listener != null) this.listener.onCompletion(null);

                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.debug("onPlaybackParametersChanged");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.debug("onRepeatModeChanged");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Sets state 8 and, when autoPlay is false, marks the track started with state 16 and clears
     * the error counter, then notifies the listener with null.
     */
    private void handlePrepared()
    {
        Log.debug("onPrepared");

        this.prepared = true;
        this.state = 8;

        if (!this.autoPlay) {
            try {
                started = true;
                retryCount = 0;

                this.state = 16;
            } catch (Exception mediaPlayerStartException) {
                Log.errorWithThrowable("Error starting mediaplayer", mediaPlayerStartException);
            }
        }

        if (this.listener != null)
        {
            this.listener.onPrepared(null);
        }
    }

    /**
     * Creates the shared player on first use, then gives it a progressive source fetched through
     * the app's OkHttp client with its own user agent.
     */
    private void prepareSource(String mediaPath) {
        Uri uri = Uri.parse(mediaPath);

        Context context = JangoApplication.getInstance().getApplicationContext();

        // restore reference to player if necessary
        if(player == null) {
            player = new SimpleExoPlayer.Builder(context)
                    .setTrackSelector(new DefaultTrackSelector(context))
                    .build();
        }

        OkHttpClient okHttpClient = ApiClient.getInstance().getHttpClient();
        String userAgent = Util.getUserAgent(context, "jango");

        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(okHttpClient).setUserAgent(userAgent);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));

        // usage: media, content type: music
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
        // Passing false means the player does not manage audio focus itself.
        player.setAudioAttributes(audioAttributes, false);

        // keep track of all event changes
        player.addListener(this);

        player.setMediaSource(mediaSource);

        player.prepare();

        // Playback begins as soon as the player reaches the ready state, without a separate play
        // call.
        player.setPlayWhenReady(true);
    }

    /**
     * When not already playing, turns play-when-ready back on and marks state 16; this also
     * resumes after pause.
     */
    @Override
    public void play()
    {
        Log.debug("isPlaying=" + player.getPlayWhenReady());

        try
        {
            if (!isPlaying())
            {
                player.setPlayWhenReady(true);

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
     * Duration is a long in milliseconds narrowed to int, or 0 until the track is prepared and
     * started.
     */
    @Override
    public int getDuration()
    {
        try
        {
            return (this.prepared && this.started) ? (int)player.getDuration() : 0;
        }
        catch (Exception ex)
        {
            Log.error("Unable to get duration");
        }
        return 0;
    }


    /**
     * Uses the same policy as BasicMediaPlayer.onError: with the counter at 0, 1 or 2, the error
     * is reported as a completion; at 3, the listener gets onError with null and -1, and the
     * counter resets. stop runs first and removes this listener, and the next load adds it again.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.debug("onPlaybackError: " + error.getMessage());

        stop();

        if (retryCount++ < maxRetries)
        {
            Log.error("Skipping song");
            if (this.listener != null) this.listener.onCompletion(null);
        }
        else
        {
            Log.error("Too many retries. Show alert");
            retryCount = 0;
            if (this.listener != null) this.listener.onError(null, -1, -1);
        }
    }

    @Override
    public boolean isPaused()
    {
        return (this.state == 32);
    }


    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.debug("onShuffleModeEnabledChanged");
    }

    /**
     * Keeps the loaded track and only clears play-when-ready; state 32 is what isPaused and
     * isActive check.
     */
    @Override
    public void pause() {
        Log.debug("isPlaying=" + player.getPlayWhenReady());

        try {
            if (isPlaying()) {
                player.setPlayWhenReady(false);

                this.state = 32;
            }
        } catch (Exception e) {
            Log.error("ExoPlayerMediaPlayer.pause(): Unable to pause");
        }
    }

    /**
     * Flags are cleared before the shared player is touched, so queries on this object report 0 or
     * false afterwards.
     */
    @Override
    public void stop()
    {
        Log.debug("Stop mediaplayer");

        this.prepared = false;
        this.started = false;
        this.state = 1;

        if (player != null) {
            try {
                // Detaching first keeps events from the halted shared player away from this object
                // until prepareSource adds it back.
                player.removeListener(this);
                player.stop();
            } catch (Exception e) {
                Log.error("Error resetting MediaPlayer: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Based on play-when-ready, so it can be true while the player is still buffering.
     */
    @Override
    public boolean isPlaying()
    {
        try
        {
            return this.prepared && this.started && player.getPlayWhenReady();
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("currentState = " + this.state, ex);
            return false;
        }
    }
}
