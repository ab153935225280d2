/*
 * Singleton that runs the app's audio playback: it builds a media player, plays airplay preroll,
 * Facebook Connect audio or music, and on each completion decides what plays next, usually by
 * asking ApiClient for a new song. State changes are broadcast on the EventBus and pushed to the
 * service's widget, notification and remote control client and to WearContext. An optional
 * Listener can hold back song requests and audio changes; it gets a Runnable that repeats the call
 * with confirmed set. Counters for short songs, rapid automatic requests and rapid remote skips
 * stop auto-advancing or refuse skips. Most methods dereference service, so setService is expected
 * before playback starts.
 */
package com.evdelio.android.core.entities;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.events.FacebookMessageCompletedEvent;
import com.evdelio.android.core.events.FacebookMessageStartedEvent;
import com.evdelio.android.core.events.PlayerBufferingStartEvent;
import com.evdelio.android.core.events.PlayerBufferingStopEvent;
import com.evdelio.android.core.events.PlayerCompletedEvent;
import com.evdelio.android.core.events.PlayerErrorEvent;
import com.evdelio.android.core.events.PlayerPausedEvent;
import com.evdelio.android.core.events.PlayerPlayingEvent;
import com.evdelio.android.core.events.PlayerPreparedEvent;
import com.evdelio.android.core.events.PrerollCompletedEvent;
import com.evdelio.android.core.events.PrerollStartedEvent;
import com.evdelio.android.core.events.SongStartedEvent;
import com.evdelio.android.core.mediaplayer.BasicMediaPlayer;
import com.evdelio.android.core.mediaplayer.ExoPlayerMediaPlayer;
import com.evdelio.android.core.mediaplayer.IStreamingMediaPlayer;
import com.evdelio.android.core.mediaplayer.IStreamingMediaPlayerListener;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.ConversionEvents;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;
import java.util.Locale;

public class Player implements IStreamingMediaPlayerListener {
    /**
     * Built eagerly at class load, while INSTANCE is still null, so the constructor's check passes
     * once; any later construction finds INSTANCE set and throws.
     */
    private static final Player INSTANCE = new Player();
    /**
     * Three music tracks in a row that each end before 5000 ms stop auto-advancing (see
     * tooManyShortSongs).
     */
    private static final int MAX_SHORT_SONG_COUNT = 3;
    private static final long SHORT_SONG_THRESHOLD_MS = 5000L;

    /**
     * elapsedRealtime taken only when AUDIO_MUSIC starts loading, so preroll and Facebook audio do
     * not move it; read by tooManyShortSongs and tryRemoteSkip.
     */
    private long songStartTime;

    private int shortSongCount;

    /**
     * Times of recent "completion" requests, oldest first, forming the sliding window in
     * isRequestFlooding.
     */
    private final ArrayDeque<Long> recentRequests = new ArrayDeque<>();

    private static final int MAX_REMOTE_SKIPS_BEFORE_PAUSE = 40;
    public enum AudioType {
        AUDIO_AIRPLAY_PREROLL,
        AUDIO_FACEBOOK_CONNECT,
        AUDIO_MUSIC
    }

    /**
     * A confirm method returning true lets the call proceed now; returning false stops it, and the
     * listener may later run onContinue, which repeats the call with confirmed true so it is not
     * asked again.
     */
    public interface Listener {
        boolean confirmAudioChange(AudioType newAudioType, Runnable onContinue);
        boolean confirmRequest(Runnable onContinue);
        void onAudioStarted(AudioType audioType);
        void onSongEnded(AudioType previousAudioType);
        void onPlaybackRequested();
        void onPlayStateChanged(boolean isPlaying);
    }

    public Listener listener;

    protected Handler handler;

    /**
     * Counts consecutive remote skips made early in a song; remoteSkipsPausedUntil is an
     * elapsedRealtime deadline before which tryRemoteSkip refuses.
     */
    private int remoteSkipCount;
    private long remoteSkipsPausedUntil;

    /**
     * Posted with a delay after Facebook Connect audio ends while a notification is pending; reset
     * removes it so no late request fires.
     */
    protected Runnable completionRunnable = new Runnable() {
        @Override
        public void run() {
            requestSongFromApi("completion");
        }
    };

    /**
     * True from onCompletion until the next startPlayback; with failedRequest set it marks "song
     * finished and the next request failed", which isPlaying and retryFailedRequest check.
     * Volatile so reads see writes made on other threads.
     */
    private volatile boolean songEnded;
    protected IStreamingMediaPlayer mediaPlayer;
    protected JangoService service;
    public boolean started;
    /**
     * Set before calling ApiClient and cleared in both callbacks; while true, requestSongFromApi
     * drops new requests.
     */
    public volatile boolean requestInFlight;
    public boolean buffering;
    public AudioType audioType;
    public boolean lastSongWasAirplay;
    /** The sound effects of the current audio session, for EqualizerFragment. */
    public Equalizer equalizer;
    /**
     * Reason of the last failed request, except 401 failures; cleared when startPlayer runs.
     */
    private volatile String failedRequest;

    private Player() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        // Bound to the looper of the thread that first loads the class; it runs the delayed
        // completionRunnable.
        handler = new Handler(Looper.myLooper());
        lastSongWasAirplay = false;
    }

    private static String toHttps(String url) {
        if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        } else {
            return url;
        }
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    /**
     * Null, blank, or a URL ending in the quiet preroll path all count as no preroll, so the song
     * plays directly.
     */
    private static boolean hasPrerollUrl(Song song) {
        String prerollUrl = song.PrerollAudioUrl;
        if (prerollUrl == null || prerollUrl.trim().isEmpty()) {
            return false;
        }
        return !prerollUrl.endsWith("/preroll/quiet.mp3");
    }

    /**
     * Called only when music ends normally. A track that played 2000 ms raises the count; the
     * third short track in a row returns true. Any track reaching 5000 ms resets the count to 0.
     */
    private boolean tooManyShortSongs() {
        long playedMs = SystemClock.elapsedRealtime() - songStartTime;
        if (playedMs >= SHORT_SONG_THRESHOLD_MS) {
            shortSongCount = 0;
            return false;
        }
        shortSongCount++;
        Log.warn("Song ended after " + playedMs + "ms (" + shortSongCount + "/" + MAX_SHORT_SONG_COUNT + ")");
        return shortSongCount >= MAX_SHORT_SONG_COUNT;
    }

    /**
     * Allows 20 requests per 10 minutes (600000 ms): stamps older than the window are dropped
     * first; if 20 remain, the deque is cleared and true returned without recording this request.
     * Otherwise the current time is appended, so the 21st completion inside ten minutes is
     * refused.
     */
    private boolean isRequestFlooding() {
        final long MAX_REQUESTS = 20;
        final long WINDOW_MS = 10 * 60_000L;
        long now = SystemClock.elapsedRealtime();
        while (!recentRequests.isEmpty() && now - recentRequests.peekFirst() > WINDOW_MS) {
            recentRequests.pollFirst();
        }
        if (recentRequests.size() >= MAX_REQUESTS) {
            recentRequests.clear();
            return true;
        }
        recentRequests.addLast(now);
        return false;
    }

    /**
     * Needs service as the Toast context; tryRemoteSkip posts it to the main looper.
     */
    private void showPlaybackError() {
        Toast.makeText(service, R.string.remote_skips_paused, Toast.LENGTH_LONG).show();
        service.setPlaybackError();
    }

    public void setService(JangoService service) {
        this.service = service;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Volume is applied and saved only while a player exists; any exception is logged, not thrown.
     */
    public void setVolume(int volume) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume);
                service.preferences.setVolume(volume);
            }
        } catch (Exception ex) {
            Log.errorWithThrowable("Error setting volume", ex);
        }
    }

    public void requestSong(final String requestReason) {
        requestSongChecked(requestReason, false);
    }

    /**
     * Proceeds when already confirmed, with no listener, or when confirmRequest returns true; then
     * onPlaybackRequested is sent. Otherwise nothing happens until onContinue re-enters with
     * confirmed true.
     */
    public void requestSongChecked(final String requestReason, boolean confirmed) {
        Runnable onContinue = new Runnable() {
            @Override
            public void run() {
                requestSongChecked(requestReason, true);
            }
        };
        if (confirmed || listener == null || listener.confirmRequest(onContinue)) {
            requestSongFromApi(requestReason);
            if (listener != null) {
                listener.onPlaybackRequested();
            }
        }
    }

    /**
     * Clears failedRequest and posts SongStartedEvent before deciding what to play. Exceptions are
     * only logged, leaving started unchanged.
     */
    public void startPlayer() {
        try {
            Log.debug("Start player");
            failedRequest = null;

            // Notify subscribers that the song has started
            EventBus.getDefault().post(new SongStartedEvent());

            service.updateRemoteControlClient();
            WearContext.getInstance().updateContext();
            // check for the end of a sleep timer
            if (service.appSession.sleepTimer.songEndPending && !service.appSession.sleepTimer.shouldStop) {
                Log.debug("Sleep Timer: App has stopped");
                service.appSession.sleepTimer.cancel();
                return;
            }
            // Start the preroll audio (only for airplay connections)
            else if (service.appSession.currentSong.IsAirplay) {
                // With a preroll, onCompletion plays the song after it; without one,
                // PrerollCompletedEvent is posted at once so subscribers see the same sequence.
                if (hasPrerollUrl(service.appSession.currentSong)) {
                    playAudio(service.appSession.currentSong.PrerollAudioUrl, AudioType.AUDIO_AIRPLAY_PREROLL);
                } else {
                    playMusic(service.appSession.currentSong.AudioUrl);
                    EventBus.getDefault().post(new PrerollCompletedEvent());
                }
            } else {
                playMusic(service.appSession.currentSong.AudioUrl);
            }
            started = true;
        } catch (Exception e) {
            Log.debug("Error starting player");
        }
    }

    /**
     * The player is captured in a local so the stop posted to the main thread targets it even if
     * mediaPlayer is replaced first. Locks are released at once, player or not.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            final IStreamingMediaPlayer player = mediaPlayer;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    player.stop();
                }
            });
        }
        service.releaseLocks();
    }

    /**
     * A recorded failed request is retried first; otherwise this toggles pause and resume. When
     * neither playing nor paused, it replays the current song only if the sleep timer has set
     * shouldStop.
     */
    public void resumeOrRetry() {
        if (retryFailedRequest()) return;

        if (isPlaying()) {
            pausePlayback();
        } else if (isPaused()) {
            resumePlayback();
        } else {
            AppSession session = service.appSession;
            if (session.sleepTimer.shouldStop) {
                playMusic(session.currentSong.AudioUrl);
            }
        }
    }

    public boolean isMediaPlaying() {
        return mediaPlayer != null && mediaPlayer.isActive();
    }

    /**
     * Removing completionRunnable first keeps a pending delayed request from starting a song after
     * the reset.
     */
    public void reset() {
        handler.removeCallbacks(completionRunnable);
        stopPlayer();
        started = false;
    }

    /**
     * 0 without a player; onCompletion divides these values by 1000 to log them as seconds.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public JangoService getService() {
        return service;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // set the buffer percent in the AppSession
            if (service.appSession.currentSong != null) {
                service.appSession.currentSong.BufferPercent = percent;
            }
            // Logs only at multiples of ten, e.g. 0, 10 through 100.
            if (percent % 10 == 0) {
                Log.debug("percent=" + percent + "  isBuffering=" + buffering + "  mediaPlayer.isBuffering()=" + mediaPlayer.isBuffering());
            }

            // The player's buffering flag is mirrored into buffering; events
            // fire only on transitions, so repeated updates in the same state post nothing.
            if (!buffering && mediaPlayer.isBuffering()) {
                buffering = mediaPlayer.isBuffering();
                EventBus.getDefault().post(new PlayerBufferingStartEvent());
            } else if (buffering && !mediaPlayer.isBuffering()) {
                buffering = mediaPlayer.isBuffering();
                EventBus.getDefault().post(new PlayerBufferingStopEvent());
            }
        } catch (Exception ex) {
            Log.errorWithThrowable("Error updating buffering state", ex);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        songEnded = true;
        final AppSession session = AppSession.getInstance();

        try {
            Log.debug(String.format(Locale.US, "%1$s (%2$s). %3$02d:%4$02d / %5$02d:%6$02d (%7$s)",
                    session.currentSong.Name, session.currentSong.Artist.Name,
                    mediaPlayer.getCurrentPosition() / 1000 / 60, (mediaPlayer.getCurrentPosition() / 1000) % 60,
                    mediaPlayer.getDuration() / 1000 / 60, (mediaPlayer.getDuration() / 1000) % 60,
                    audioType));
        } catch (Exception ex) {
            Log.errorWithThrowable("Error getting mediaPlayer info", ex);
        }

        EventBus.getDefault().post(new PlayerCompletedEvent());

        // Release locks on multimedia sources
        service.releaseLocks();

        // If the sleep timer is waiting for the song end, request the next song before stopping
        if (session.sleepTimer.enabled && session.sleepTimer.songEndPending && session.sleepTimer.waitForSongEnd) {
            Log.debug("Sleep timer - request next song before stop");
            requestSongFromApi("completion");
        }
        // If Facebook Connect audio has just ended, load the next song (add a delay
        // if there is a Facebook overlay coming later)
        else if (audioType == AudioType.AUDIO_FACEBOOK_CONNECT) {
            /* If there's a pending Facebook overlay */
            if (session.notification != null && session.notification.id > 0) {
                Log.debug("Facebook audio completed. Waiting " + session.notification.id + " seconds");
                // The notification's id is used as seconds: an id of 5 delays the next request by
                // 5000 ms. The notification is cleared on both paths so it does not play again.
                handler.postDelayed(completionRunnable, session.notification.id * 1000L); // Add a delay
            } else {
                Log.debug("Facebook audio completed. Loading next song");
                requestSongFromApi("completion");
            }
            session.notification = null;
        }
        // If our airplay preroll just finished, start the actual song
        else if (audioType == AudioType.AUDIO_AIRPLAY_PREROLL) {
            Log.debug("Start airplay song");
            playMusic(service.appSession.currentSong.AudioUrl);
            EventBus.getDefault().post(new PrerollCompletedEvent());
        } else {
            EventBus.getDefault().post(new FacebookMessageCompletedEvent());
            // If there's a pending facebook Connect message
            if (session.notification != null && session.notification.url.equals("CONNECT")) {
                Log.debug("Loading facebook overlay");
                if (session.notification.type != null) {
                    playAudio(session.notification.type, AudioType.AUDIO_FACEBOOK_CONNECT);
                }
                EventBus.getDefault().post(new FacebookMessageStartedEvent());
            } else {
                Log.debug("No facebook notification. Next song");
                if (listener != null) {
                    // The listener hears of the ended music before the short-song check decides
                    // whether to continue.
                    listener.onSongEnded(audioType);
                }
                if (tooManyShortSongs()) {
                    Log.warn("Too many songs ended right after starting. Stop auto-advancing");
                    // The count is reset, playback stopped, and the (null, -1, -1) arguments make
                    // onError post the "songs ending too quickly" dialog.
                    shortSongCount = 0;
                    stopPlayer();
                    onError(null, -1, -1);
                } else {
                    requestSongFromApi("completion");
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error("what=" + what + "  extra=" + extra);
        try {
            if (mp == null && what == -1 && extra == -1) {
                EventBus.getDefault().postSticky(new PlayerErrorEvent(R.string.songs_ending_too_quickly, new PlayerErrorEvent.Listener() {
                    @Override
                    public void onRetry() {
                        Log.debug("Skip to the next song");
                        shortSongCount = 0;
                        recentRequests.clear();
                        requestSongChecked("completion", true);
                    }

                    @Override
                    public void onCancel() {
                        Log.debug("Dialog dismissed");
                    }
                }));
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                if (!ApiClient.getInstance().isConnected()) { // no active internet connection
                    Log.warn("Internet connection not available. It's likely that Restrict Background Data is enabled");
                    int errorMessage;
                    if (ApiClient.getInstance().isAirplaneModeOn()) {
                        errorMessage = R.string.error_no_connectivity_airplane;
                    } else {
                        errorMessage = R.string.error_no_connectivity;
                    }
                    EventBus.getDefault().post(new PlayerErrorEvent(errorMessage, new PlayerErrorEvent.Listener() {
                        @Override
                        public void onRetry() {
                            Log.debug("Skip to the next song");
                            requestSongChecked("completion", true);
                        }

                        @Override
                        public void onCancel() {
                            Log.debug("Dialog dismissed");
                        }
                    }));
                }
            } else {
                // Logs position only when both the field and the reported player exist.
                if (mediaPlayer != null && mp != null) {
                    Log.debug(String.format(Locale.US, "%1$s (%2$s). %3$02d:%4$02d / %5$02d:%6$02d",
                            service.appSession.currentSong.Name, service.appSession.currentSong.Artist.Name,
                            mediaPlayer.getCurrentPosition() / 1000 / 60, (mediaPlayer.getCurrentPosition() / 1000) % 60,
                            mediaPlayer.getDuration() / 1000 / 60, (mediaPlayer.getDuration() / 1000) % 60));
                }
            }
        } catch (Exception ex) {
            Log.errorWithThrowable("Error getting mediaPlayer info", ex);
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.debug("what=" + what + "  extra=" + extra);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.debug("onPrepared");
        // Duration is stored as TotalTime and the service UI refreshed only when a user and
        // current song exist; the Wear update and event happen regardless.
        if (service.appSession.user != null && service.appSession.currentSong != null) {
            // set the song duration in the AppSession
            service.appSession.currentSong.TotalTime = mediaPlayer.getDuration();
            service.updateWidget();
            service.showNotification();
            service.updateRemoteControlClient();
        }
        WearContext.getInstance().updateContext();
        EventBus.getDefault().post(new PlayerPreparedEvent());
    }

    public boolean isPaused() {
        return mediaPlayer != null && mediaPlayer.isPaused();
    }

    /**
     * After a song ended and the next request failed this reports false whatever the player says,
     * so callers treat playback as paused.
     */
    public boolean isPlaying() {
        if (songEnded && failedRequest != null) {
            return false;
        }
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * No-op unless playing. The Wear update is posted 100 ms later on the main looper; locks are
     * released.
     */
    public void pausePlayback() {
        if (!isPlaying()) return;
        // stop the music stream while paused
        Log.debug("Pausing");
        mediaPlayer.pause();

        new Handler(Looper.getMainLooper()).postDelayed(() -> WearContext.getInstance().updateContextWithPlayingState(false), 100L);
        // tell everyone else playback is paused
        EventBus.getDefault().post(new PlayerPausedEvent());
        service.updateWidget();
        service.showNotification();
        service.releaseLocks();
        if (listener != null) {
            listener.onPlayStateChanged(false);
        }
    }

    /**
     * No-op unless paused. Audio focus is requested before play; locks are acquired after.
     */
    public void resumePlayback() {
        if (!isPaused()) return;
        Log.debug("Playing");
        if (service != null) {
            service.requestAudioFocus();
        }

        mediaPlayer.play();
        new Handler(Looper.getMainLooper()).postDelayed(() -> WearContext.getInstance().updateContextWithPlayingState(true), 100L);

        // tell everyone else playback is running
        EventBus.getDefault().post(new PlayerPlayingEvent());
        service.updateWidget();
        service.showNotification();
        service.acquireLocks();
        if (listener != null) {
            listener.onPlayStateChanged(true);
        }
    }

    public void playMusic(String musicUrl) {
        playAudio(musicUrl, AudioType.AUDIO_MUSIC);
    }

    public void playAudio(String streamUr, AudioType type) {
        startPlayback(streamUr, type, false);
    }

    /**
     * songEnded, audioType and shouldStop are reset and the old player stopped before the listener
     * is asked, so a deferred confirmation leaves the previous audio stopped. Each confirmed call
     * builds a new player and loads it with the https form of the URL and the stored volume.
     */
    public void startPlayback(final String streamUr, final AudioType type, boolean confirmed) {
        songEnded = false;
        audioType = type;
        service.appSession.sleepTimer.shouldStop = false;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        Runnable onContinue = new Runnable() {
            @Override
            public void run() {
                startPlayback(streamUr, type, true);
            }
        };
        if (confirmed || listener == null || listener.confirmAudioChange(type, onContinue)) {
            if (service.preferences.isExoPlayerEnabled()) {
                Log.debug("ExoPlayerMediaPlayer");
                mediaPlayer = new ExoPlayerMediaPlayer(this);
            } else {
                Log.debug("BasicMediaPlayer");
                mediaPlayer = new BasicMediaPlayer(this);
            }
            service.acquireLocks();
            service.requestAudioFocus();
            if (type == AudioType.AUDIO_MUSIC) {
                // Only music sets the start time, so tooManyShortSongs and tryRemoteSkip measure
                // from the song, not the preroll.
                songStartTime = SystemClock.elapsedRealtime();
            }
            
            Log.debug("Creating mediaplayer with url (" + audioType + ")");
            mediaPlayer.load(toHttps(streamUr), false, Preferences.getInstance().getVolume());
            if (type == AudioType.AUDIO_MUSIC) {
                // The conversion event receives the URL as given, before toHttps.
                ConversionEvents.logSongPlayed(service, streamUr);
            }
            if (listener != null) {
                listener.onAudioStarted(type);
            }
            if (type == AudioType.AUDIO_AIRPLAY_PREROLL) {
                // Notify subscribers that the preroll has started
                EventBus.getDefault().post(new PrerollStartedEvent());
            }
        }
    }

    /**
     * Returns true to allow the skip. A skip within 3000 ms of the song start adds one to the
     * count, e.g. at 2500 ms; a skip at 4000 ms resets it to 0. The 40th early skip in a row
     * resets the count, refuses skips for 30000 ms and shows the error on the main looper.
     */
    public boolean tryRemoteSkip() {
        long now = SystemClock.elapsedRealtime();
        if (now < remoteSkipsPausedUntil) {
            Log.debug("Remote skips paused. Ignoring skip");
            return false;
        }
        long SHORT_SONG_THRESHOLD_MS = 3_000L;
        long playedMs = now - songStartTime;
        remoteSkipCount = playedMs < SHORT_SONG_THRESHOLD_MS ? remoteSkipCount + 1 : 0;
        if (remoteSkipCount >= MAX_REMOTE_SKIPS_BEFORE_PAUSE) {
            Log.warn(MAX_REMOTE_SKIPS_BEFORE_PAUSE + " remote skips in a row, each under 3s into the song. Pausing them");
            remoteSkipCount = 0;
            remoteSkipsPausedUntil = now + 30_000L;
            if (service != null) {
                new Handler(Looper.getMainLooper()).post(() -> showPlaybackError());
            }
            return false;
        }
        return true;
    }

    /**
     * The Song response is not read here; onSuccess only clears the in-flight flag. The flooding
     * check applies only to "completion" requests, and a refused one stops playback and posts the
     * sticky error through onError.
     */
    public void requestSongFromApi(final String requestReason) {
        if (requestInFlight) {
            Log.debug("Request in progress. Ignoring");
            return;
        }

        if ("completion".equals(requestReason) && isRequestFlooding()) {
            Log.warn("Too many automatic song requests. Stop auto-advancing");
            stopPlayer();
            onError(null, -1, -1);
            return;
        }

        requestInFlight = true;

        AppSession session = AppSession.getInstance();
        // Recorded from the current song before the new one arrives; a song without an Artist
        // counts as not airplay.
        lastSongWasAirplay = (session != null && session.currentSong != null && session.currentSong.Artist != null && session.currentSong.IsAirplay);
        Log.debug("lastSongWasAirplay=" + (lastSongWasAirplay ? "true" : "false"));

        ApiClient.getInstance().requestSong(requestReason, new ApiClient.ResponseListener<Song>() {
            @Override
            public void onSuccess(Song response) {
                Log.debug("Request completed");
                requestInFlight = false;
            }

            @Override
            public void onFailure(String errorMessage, int statusCode) {
                Log.debug("Request failed (errorMessage='" + errorMessage + "'  statusCode=" + statusCode);
                requestInFlight = false;
                // 401 failures are not stored, so retryFailedRequest does not repeat them.
                if (statusCode != 401) {
                    failedRequest = requestReason;
                }
                // If the previous song already ended, listeners, notification, widget and Wear are
                // switched to a paused state.
                if (songEnded && service != null) {
                    EventBus.getDefault().post(new PlayerPausedEvent());
                    service.showNotification();
                    service.updateWidget();
                    WearContext.getInstance().updateContextWithPlayingState(false);
                }
            }
        });
    }

    /**
     * Retries only after a song ended with a failure recorded; failedRequest stays set until
     * startPlayer clears it. True means a request was attempted, though requestSongFromApi may
     * still drop it while another is in flight or when flooding.
     */
    public boolean retryFailedRequest() {
        String requestReason = failedRequest;
        if (requestReason != null && songEnded) {
            Log.debug("Retry the failed song request (" + requestReason + ")");
            requestSongFromApi(requestReason);
            return true;
        }
        return false;
    }
}
