/*
 * Runs the playback service. onCreate takes the AppSession, Preferences and Player singletons,
 * hands itself to Player, and sets up the locks, the media session, the notification channel and
 * the receivers. Every control source ends in handleAction: local broadcasts, media-session
 * callbacks, and notification buttons whose PendingIntents restart this service with an action
 * that onStartCommand passes on. The public methods for locks, audio focus, the notification and
 * the media session state serve code that holds this service through ServiceBinder or Player. The
 * foreground and playbackError flags carry state between calls, and onDestroy undoes what onCreate
 * registered.
 */
package com.evdelio.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.mediaplayer.MediaButtonIntentReceiver;
import com.evdelio.android.ui.activities.MobileDataUsageActivity;
import com.evdelio.android.ui.activities.PlayerActivity;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * The app's service: it owns the session, the player and the preferences, keeps playback going in
 * the background (audio focus, locks, the playback notification and the media session) and acts on
 * the media-button actions that MediaButtonIntentReceiver re-sends as local broadcasts.
 */
public class JangoService extends Service {
    /**
     * Each of these strings is a local broadcast action, the action of a notification
     * PendingIntent that restarts this service, and a case in handleAction, so renaming one
     * changes all three paths at once.
     */
    public static final String WIDGET_PLAY_PAUSE = "com.evdelio.android.WIDGET_PLAY_PAUSE";
    public static final String WIDGET_SKIP = "com.evdelio.android.WIDGET_SKIP";
    public static final String WIDGET_PAUSE = "com.evdelio.android.WIDGET_PAUSE";

    /**
     * Each playback update reuses id 1 and replaces the previous notification in place; the
     * data-limit notification has its own id, so showing it never replaces the playback one.
     */
    private static final int PLAYBACK_NOTIFICATION_ID = 1;
    private static final int DATA_LIMIT_NOTIFICATION_ID = 2;

    /**
     * Filled in onCreate from the singletons and null before then; other classes read and call
     * them directly.
     */
    public AppSession appSession;
    public Player player;
    public Preferences preferences;

    private MediaSessionCompat mediaSession;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * True only after a transient focus loss paused playback, which is the one case that
     * AUDIOFOCUS_GAIN resumes.
     */
    private boolean pausedByFocusLoss;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set by setPlaybackError and cleared by showNotification once the player is playing; while it
     * is set, the media session reports STATE_ERROR instead of playing or paused.
     */
    private boolean playbackError;
    /**
     * Whether startForeground is in effect, so showNotification calls stopForeground once when
     * playback stops, not on every paused update.
     */
    private boolean foreground;

    /**
     * Registered through LocalBroadcastManager, so it only hears the three actions sent inside
     * this process.
     */
    private final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAction(intent.getAction());
        }
    };

    /** Pauses when the headphones are unplugged. */
    private final BroadcastReceiver noisyReceiver = new MediaButtonIntentReceiver();

    /** Resumes a paused player when headphones are plugged in, if the user asked for it. */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered on registering tells the present state, not a plugging in.
            if (!isInitialStickyBroadcast() && intent.getIntExtra("state", 0) == 1 && preferences.isResumePlaybackHeadset()) {
                player.resumePlayback();
            }
        }
    };

    /**
     * A loss while playing pauses and records whether the loss was transient; a loss while paused
     * changes nothing. Example: LOSS_TRANSIENT sets the flag, and a later GAIN resumes and clears
     * it; a permanent LOSS leaves the flag false, so GAIN does not resume. Other changes, such as
     * a loss that allows ducking, are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (player.isPlaying()) {
                Log.debug("Audio focus lost. Pause");
                pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                player.pausePlayback();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
            Log.debug("Audio focus regained. Resume");
            pausedByFocusLoss = false;
            player.resumePlayback();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug("JangoService.onCreate()");
        appSession = AppSession.getInstance();
        preferences = Preferences.getInstance();
        player = Player.getInstance();
        // Hands this service to the Player singleton before any receiver or callback set up below
        // can reach the player.
        player.setService(this);
        ApiClient.getInstance().init(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evdelio:playback");
        // With reference counting off, one release undoes any number of acquires, which fits the
        // isHeld checks in acquireLocks and releaseLocks.
        wakeLock.setReferenceCounted(false);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "evdelio:playback");
        wifiLock.setReferenceCounted(false);

        mediaSession = new MediaSessionCompat(this, "JangoService");
        // Session play, pause and skip map onto the same actions as the notification buttons, so
        // every source of commands runs through handleAction.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                handleAction(WIDGET_PLAY_PAUSE);
            }

            @Override
            public void onPause() {
                handleAction(WIDGET_PAUSE);
            }

            @Override
            public void onSkipToNext() {
                handleAction(WIDGET_SKIP);
            }
        });
        // The session must be active for media buttons and for controllers such as the lock screen
        // to reach it.
        mediaSession.setActive(true);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it unchanged, so this can run on every
        // onCreate. Low importance keeps the notification silent, and the data-limit notification
        // shares this channel.
        manager.createNotificationChannel(new NotificationChannel(getString(R.string.playback_notification_channel_id),
                getString(R.string.playback_notification_channel_name), NotificationManager.IMPORTANCE_LOW));

        IntentFilter filter = new IntentFilter();
        filter.addAction(WIDGET_PLAY_PAUSE);
        filter.addAction(WIDGET_SKIP);
        filter.addAction(WIDGET_PAUSE);
        // The receiver must be unregistered through the same LocalBroadcastManager, which
        // onDestroy does.
        LocalBroadcastManager.getInstance(this).registerReceiver(widgetReceiver, filter);
        // Since Android 8 this broadcast reaches only receivers registered while the app runs, not
        // the one in the manifest.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Registering for this sticky broadcast delivers the current plug state at once;
        // headsetReceiver filters that first delivery out.
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service once playback has begun, or by a notification action.
        showNotification();
        // A start without an action only refreshes the notification.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every one points at this same service instance.
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        Log.debug("JangoService.onDestroy()");
        // Every registration made in onCreate is undone here, and the wake and Wi-Fi locks are
        // dropped even if playback was still running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(widgetReceiver);
        unregisterReceiver(noisyReceiver);
        unregisterReceiver(headsetReceiver);
        releaseLocks();
        abandonAudioFocus();
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Null is ignored, and unknown actions fall through the switch without effect.
     */
    private void handleAction(String action) {
        if (action == null) {
            return;
        }
        switch (action) {
            case WIDGET_PLAY_PAUSE:
                // Play and play/pause share this path, so a session onPlay also goes through
                // resumeOrRetry.
                player.resumeOrRetry();
                break;
            case WIDGET_SKIP:
                // The "skip" reason is the same one that rateSong sends after a ban.
                if (player.tryRemoteSkip()) {
                    player.requestSong("skip");
                }
                break;
            case WIDGET_PAUSE:
                // A pause is skipped when the player is already paused, so repeated pause commands
                // do nothing.
                if (player.isPlaying()) {
                    player.pausePlayback();
                }
                break;
        }
    }

    /** Rates the current song: 1 makes it a favourite, -1 bans it and skips to the next song. */
    public void rateSong(final int rating, String origin) {
        // The song is captured before the request, so the callback marks this song even if the
        // current song has changed by the time the answer arrives.
        final Song song = appSession.currentSong;
        if (song == null) {
            return;
        }
        Log.debug("rateSong(" + rating + ") from " + origin);
        // A song without an artist sends a null artist id.
        String artistId = song.Artist != null ? song.Artist.Id : null;
        ApiClient.getInstance().rateSong(rating, artistId, song.Id, song.IsAirplay, new ApiClient.ResponseListener<Rating>() {
            @Override
            public void onSuccess(Rating object) {
                // Only a positive rating marks the song as rated. Example: rating -1 sets IsRated
                // to false and then asks for the next song.
                song.IsRated = rating > 0;
                if (rating < 0) {
                    player.requestSong("skip");
                }
                updateNotification();
            }

            @Override
            public void onFailure(String errorMessage, int httpCode) {
                // A failed rating is only logged; the song and the notification stay as they were.
                Log.error("Error rating song: " + errorMessage);
            }
        });
    }

    public void setShuffleStations(ArrayList<Station> stations) {
        // Without a signed-in user the list is dropped.
        if (appSession.user != null) {
            appSession.user.ShuffleStations = stations;
        }
    }

    public void logout() {
        Log.debug("Logout");
        // The player is reset first, then the server logout runs, then the session is cleared and
        // saved, so the stored session reflects the logged-out state.
        player.reset();
        ApiClient.getInstance().logout();
        appSession.reset();
        appSession.save(true);
        // REMOVE also takes the notification away; clearing foreground keeps showNotification from
        // detaching again.
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
    }

    /** Stops playback and the service; the app closes. */
    public void shutdownService() {
        Log.debug("Shutdown service");
        player.reset();
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        // Stops the started service; Android destroys it, running onDestroy, once no client is
        // still bound.
        stopSelf();
    }

    public void setPlaybackError() {
        // The flag is set before both updates, so the media session shows STATE_ERROR;
        // showNotification then clears the flag again if the player reports playing.
        playbackError = true;
        updateRemoteControlClient();
        showNotification();
    }

    public void updateNotification() {
        showNotification();
    }

    /** Shows the playback notification for the current song, in the foreground while playing. */
    public void showNotification() {
        Song song = appSession.currentSong;
        // Without a current song nothing is shown, and the foreground state is left as it is.
        if (song == null) {
            return;
        }
        boolean playing = player.isPlaying();
        if (playing) {
            playbackError = false;
        }
        Intent open = new Intent(this, PlayerActivity.class);
        // SINGLE_TOP reuses a PlayerActivity that is already on top instead of stacking another
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Compact view indexes 0 and 1 are the play/pause and skip actions, in the order they are
        // added. The notification is ongoing, and so cannot be swiped away, only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.playback_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(song.Name)
                .setContentText(song.Artist != null ? song.Artist.Name : null)
                .setSubText(appSession.currentStation != null ? appSession.currentStation.Name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        getString(playing ? R.string.pause : R.string.play), actionIntent(WIDGET_PLAY_PAUSE))
                .addAction(R.drawable.ic_skip, getString(R.string.skip), actionIntent(WIDGET_SKIP))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        // The large icon appears only once the artist bitmap has been loaded.
        if (song.Artist != null && song.Artist.imageBitmap != null) {
            builder.setLargeIcon(song.Artist.imageBitmap);
        }
        Notification notification = builder.build();
        // While playing, the service runs in the foreground with the media playback type that
        // Android 10 and later take. Otherwise it leaves the foreground with DETACH, which keeps
        // the notification on screen, and notify then updates it under the same id.
        if (playing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(PLAYBACK_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(PLAYBACK_NOTIFICATION_ID, notification);
            }
            foreground = true;
        } else {
            if (foreground) {
                stopForeground(STOP_FOREGROUND_DETACH);
                foreground = false;
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(PLAYBACK_NOTIFICATION_ID, notification);
        }
    }

    /**
     * The intent targets this service, so a tap arrives in onStartCommand; each action gets its
     * own request code from its hashCode.
     */
    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, JangoService.class).setAction(action);
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /** Tells the media session (lock screen, Bluetooth, the car) what is playing. */
    public void updateRemoteControlClient() {
        // Metadata is only sent when there is a song, but the playback state below is always
        // updated.
        Song song = appSession.currentSong;
        if (song != null) {
            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.Name)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.Artist != null ? song.Artist.Name : null)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appSession.currentStation != null ? appSession.currentStation.Name : null);
            if (song.Artist != null && song.Artist.imageBitmap != null) {
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, song.Artist.imageBitmap);
            }
            // Other apps read the picture through ArtworkProvider.
            Uri art = song.Artist != null ? ArtworkProvider.buildArtworkUri(getPackageName(), song.Artist.ImageUrl) : null;
            // A null URI leaves the art URI key unset.
            if (art != null) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, art.toString());
            }
            mediaSession.setMetadata(metadata.build());
        }
        // An error takes precedence over playing, and playing over paused. Example: playbackError
        // true while the player plays gives STATE_ERROR.
        int state = playbackError ? PlaybackStateCompat.STATE_ERROR
                : player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // The position comes from the player at speed 1, so controllers can move it forward
        // between updates.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(state, player.getCurrentPosition(), 1f)
                .build());
    }

    /** The app has no home-screen widget in this tree; the notification and media session show the state. */
    public void updateWidget() {
    }

    /** The app has no car media browser in this tree; the media session serves cars. */
    public void updateCarMediaItems() {
    }

    /**
     * The isHeld checks make repeat calls do nothing; both locks stay held until releaseLocks or
     * onDestroy.
     */
    public void acquireLocks() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public void releaseLocks() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void requestAudioFocus() {
        // The request is built once and reused, because abandonAudioFocusRequest must receive the
        // same request that was granted.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    private void abandonAudioFocus() {
        // Nothing is given up if focus was never requested.
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /** Tells the user that mobile data use is close to the limit set in the app. */
    public void showDataLimitNotification() {
        Intent open = new Intent(this, MobileDataUsageActivity.class);
        // Uses the playback channel, is removed when tapped, and has id 2, so the playback
        // notification stays.
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.playback_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(getString(R.string.data_limit_notification_title))
                .setContentText(getString(R.string.data_limit_notification_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(DATA_LIMIT_NOTIFICATION_ID, notification);
    }
}
