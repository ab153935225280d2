/*
 * Runs the player features against the test server, with ExoPlayer's playback thread stepped by
 * hand instead of running freely. startAfresh swaps in a new ExoPlayer whose looper is paused and
 * clears the singletons' leftover state. Audio holds each prepared song so it does not end at
 * once, and this class's waitFor steps both loopers and the clock until a condition holds. Tests
 * reach the player by signing in and tapping the station on the home screen, or by requesting a
 * song's station. They follow the intents each screen starts, opening every screen through open so
 * stopPlayer can close them. Counts of server requests check that taps and media buttons ask for
 * no more songs than they should.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.PlayerErrorEvent;
import com.evdelio.android.core.events.PlayerPreparedEvent;
import com.evdelio.android.core.events.SongStartedEvent;
import com.evdelio.android.core.mediaplayer.ExoPlayerMediaPlayer;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.ArtworkProvider;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.ui.adapters.TopSongsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import com.evdelio.android.stubs.server.ReplacementServer;

import de.greenrobot.event.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The player jobs, signed in with a station tuned in from the home screen: the player screen and
 * the now-playing bar, track info, YouTube, the sleep timer, the playback notification and the
 * media buttons.
 */
public class PlayerJobsTest extends ServerTestCase {
    /**
     * A new Audio is made and registered in startAfresh. waitFor reads its held flag, so waitFor
     * relies on startAfresh having run first.
     */
    private static Audio audio;
    /** The screens the test opened. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Robolectric hands the whole stream to its audio output at once, so a 2 s song ends at the
     * next step of ExoPlayer's playback thread after it is prepared. The tests run that thread step
     * by step (see waitFor); once a song is prepared it is held, the thread left standing, and it
     * plays on until the test lets it go, as it would for its 2 s on a device.
     */
    public static class Audio {
        /**
         * While true, the next PlayerPreparedEvent holds its song. It is cleared as soon as one
         * song is held.
         */
        volatile boolean armed = true;
        /**
         * While true, waitFor stops stepping the playback looper, so the song cannot reach its
         * end.
         */
        volatile boolean held;
        /**
         * The session's current song at the moment of holding. awaitHeld compares it with the
         * current song, so a hold left over from an earlier song does not count.
         */
        volatile Song heldSong;
        /**
         * The session's current song when the last SongStartedEvent arrived. awaitNextSong
         * compares it with the current song to know that the new song has actually started.
         */
        volatile Song startedSong;

        public void onEventMainThread(SongStartedEvent event) {
            // The song is read from the session. The event's own contents are not used.
            startedSong = AppSession.getInstance().currentSong;
        }

        public void onEventMainThread(PlayerPreparedEvent event) {
            // Only the first prepare after arming holds. Further prepares pass through until
            // release arms it again.
            if (armed) {
                armed = false;
                held = true;
                heldSong = AppSession.getInstance().currentSong;
            }
        }

        /** Waits until the current song is prepared and held. */
        void awaitHeld() {
            // Both checks are needed: held alone may still be true for the previous song while the
            // session has already moved on.
            waitFor("the song to be prepared", () -> held && heldSong == AppSession.getInstance().currentSong);
        }

        /** Lets the held song play to its end; the next prepared song is held again. */
        void release() {
            // Clearing held lets waitFor step the playback thread again, and the song ends at its
            // next step. Re-arming makes the following song be held as soon as it is prepared.
            held = false;
            armed = true;
        }
    }

    /**
     * Runs the app until the condition holds, for at most 20 s, its clock moving on with the real
     * one. ExoPlayer's playback thread works in steps timed by that clock: it is paused (see
     * startAfresh), and each step of the clock runs what is due on it (unless the song is held),
     * then what is due on the main looper, so a song is held before the thread's next step.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time, not on Robolectric's clock, which waitFor
        // moves on itself.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // While a song is held, no due step of ExoPlayer runs, so playback stays where it is.
            if (!audio.held) {
                shadowOf(exoPlayer().getPlaybackLooper()).idle();
            }
            // The main looper is idled after the playback looper. Events that a playback step
            // posts, such as a prepare, are therefore delivered in the same pass, and Audio holds
            // the song before the thread can step again.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested only after both loopers have been idled, so even a condition
            // that is already true gets one pass of app work.
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked before the clock moves, so the pass that runs just at the deadline still
            // counts.
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass moves Robolectric's clock by 10 ms so that delayed messages on either
            // looper fall due. The real 10 ms sleep gives work on real background threads time to
            // finish.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The app's singletons outlive each test's application here, as they would not a new process:
     * ExoPlayerMediaPlayer's one ExoPlayer (made afresh, as ExoPlayerMediaPlayer makes it for the
     * first song, its playback thread paused from the start), the process's LocalBroadcastManager
     * (which keeps the receivers of earlier tests' services), and the Player's guards against
     * short songs, request floods and remote skips (which keep times of a clock that Robolectric
     * sets back at each test).
     */
    @Before
    public void startAfresh() {
        // The previous test's player is unpaused before release so the messages release posts can
        // run. The very first test finds null here.
        SimpleExoPlayer old = exoPlayer();
        if (old != null) {
            shadowOf(old.getPlaybackLooper()).unPause();
            old.release();
        }
        Context context = RuntimeEnvironment.getApplication();
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).build();
        // Paused before any song is prepared, so from its first message the thread runs only when
        // waitFor idles it.
        shadowOf(player.getPlaybackLooper()).pause();
        // The player field is static, hence the null owner.
        setField(ExoPlayerMediaPlayer.class, "player", null, player);
        // With the instance field cleared, the next getInstance builds a new manager with none of
        // the receivers left by earlier tests.
        setField(LocalBroadcastManager.class, "mInstance", null, null);
        Player guarded = Player.getInstance();
        // The guard counters and time stamp go back to zero by reflection, because their times
        // belong to a clock that Robolectric sets back at each test.
        setField(Player.class, "shortSongCount", guarded, 0);
        setField(Player.class, "remoteSkipCount", guarded, 0);
        setField(Player.class, "remoteSkipsPausedUntil", guarded, 0L);
        ((ArrayDeque<?>) getField(Player.class, "recentRequests", guarded)).clear();
        audio = new Audio();
        // Registering the new Audio here pairs with its unregistering in stopPlayer, so each test
        // has exactly one subscriber.
        EventBus.getDefault().register(audio);
    }

    /**
     * Stops the player as the app does when it shuts down, with no song request left in flight,
     * then lets its playback thread run on by itself, and closes the screens: nothing of this test
     * reaches the next one.
     */
    @After
    public void stopPlayer() {
        // This uses this class's waitFor, so both loopers and the clock keep running while the
        // last song request finishes.
        waitFor("no song request in flight", () -> !Player.getInstance().requestInFlight);
        EventBus.getDefault().unregister(audio);
        Player.getInstance().reset();
        // Idling after reset lets the work that reset posted to the main looper run before the
        // playback thread is let go.
        idle();
        // Unpaused, the playback thread handles the player's stop by itself, and the next
        // startAfresh can release this player.
        shadowOf(exoPlayer().getPlaybackLooper()).unPause();
        // Left in place, a sticky error event would be delivered to the next test's subscribers as
        // soon as they register.
        EventBus.getDefault().removeStickyEvent(PlayerErrorEvent.class);
        // Closed in reverse order of opening, so later screens go before the screens that opened
        // them.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The controller is kept before setup, so a screen is still closed by stopPlayer when its
        // setup fails partway.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    private static SimpleExoPlayer exoPlayer() {
        // The field is static and holds the player that startAfresh put in.
        return (SimpleExoPlayer) getField(ExoPlayerMediaPlayer.class, "player", null);
    }

    private static Object getField(Class<?> type, String name, Object owner) {
        // Reflection helper for private fields. Pass a null owner for a static field. Any lookup
        // or access failure becomes an AssertionError.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setField(Class<?> type, String name, Object owner, Object value) {
        // Writes a private field the same way getField reads one, with the same null owner for
        // statics and the same conversion of failures.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- navigation

    // await and nextScreen as ServerTestCase has them, but waiting with this class's waitFor.

    protected static <T> T await(Consumer<ApiClient.ResponseListener<T>> request) {
        // Passing this class's waitFor means the playback thread keeps being stepped, and songs
        // held by Audio, while a response is awaited.
        return await(PlayerJobsTest::waitFor, request);
    }

    protected static Intent nextScreen(Activity activity) {
        // The same wait as await, so the player keeps being stepped while the next started screen
        // is awaited.
        return nextScreen(PlayerJobsTest::waitFor, activity);
    }

    /**
     * Builds the next screen of the given class that the activity opens. Under Robolectric each
     * bind of BaseActivity's connection reports the service, and BaseActivity binds twice, so the
     * launcher opens the home screen twice: earlier screens of another class are passed over.
     */
    private static <T extends Activity> T follow(Activity activity, Class<T> screen) {
        // Each pass takes one more started intent. A screen of the wanted class that never starts
        // ends in waitFor's timeout.
        Intent intent;
        do {
            intent = nextScreen(activity);
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        return open(screen, intent);
    }

    /** The shown text views under root whose text, or its first line, is the given one. */
    private static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // Views that are not visible are skipped together with their whole subtree, so text under
        // a hidden parent is never matched.
        if (view.getVisibility() != View.VISIBLE) return;
        // A row's text may hold more lines under its first.
        if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so found is in layout order and tap uses the first match
            // in the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Taps the first shown view with the text, or its nearest parent that takes taps. */
    private static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Waits first, because the text may only arrive with a later server response.
        waitFor("\"" + text + "\"", () -> !texts(root, text).isEmpty());
        View view = texts(root, text).get(0);
        // Climbs to the nearest ancestor with a click listener, such as the row around a label,
        // and stops at a view whose parent is not a View.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // performClick returns true only when a click listener ran, so a tap that reached no
        // handler fails here.
        assertTrue(view.performClick());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog shownDialog(FragmentActivity activity, String tag) {
        AtomicReference<DialogFragment> fragment = new AtomicReference<>();
        // The same wait as MySongsJobsTest's shown: the fragment, its dialog and the dialog's
        // showing state are all required.
        waitFor("the dialog " + tag, () -> {
            fragment.set((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag));
            return fragment.get() != null && fragment.get().getDialog() != null && fragment.get().getDialog().isShowing();
        });
        return (AlertDialog) fragment.get().getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the login screen does, then starts the app: the launcher opens the home screen. */
    private static MainActivity openHome() {
        // The login is awaited before the splash screen starts, so the session it saves is there
        // when the launcher looks for it.
        startService();
        await((ApiClient.ResponseListener<User> l) -> ApiClient.getInstance().login("listener@example.com", "listen123", l));
        SplashActivity splash = open(SplashActivity.class, null);
        return follow(splash, MainActivity.class);
    }

    /** Tunes in the user's station from the home screen; the player opens and plays its first song. */
    private static PlayerActivity openPlayer() {
        MainActivity home = openHome();
        // The signed-in account's station, as the home screen lists it.
        tap(home, "Marigold Vane");
        PlayerActivity player = follow(home, PlayerActivity.class);
        // Returns only once the first song is prepared and held, so each test starts with a song
        // playing that has not yet ended.
        audio.awaitHeld();
        return player;
    }

    /** Tunes in the song's own station, as My Songs' "tune" does, and opens the player on that song. */
    private static PlayerActivity openPlayerOn(String songId) {
        MainActivity home = openHome();
        // Only the song id is given to the station request. The player is opened directly, with
        // startPlayer set, once the request has answered.
        await((ApiClient.ResponseListener<Song> l) -> ApiClient.getInstance().requestStationSong(null, null, null, songId, l));
        PlayerActivity player = open(PlayerActivity.class, new Intent(home, PlayerActivity.class).putExtra("startPlayer", true));
        audio.awaitHeld();
        return player;
    }

    private static Song currentSong() {
        return AppSession.getInstance().currentSong;
    }

    private static String stream(Song song) {
        // The test server's stream path for a song. For example, song 10101 gives
        // /audio/10101.wav.
        return "/audio/" + song.Id + ".wav";
    }

    private static int requests(String path) {
        // Counts exact matches in the server's request log. Tests compare counts before and after
        // an action rather than rely on absolute values.
        int count = 0;
        for (String requested : server.getRequestedPaths()) {
            count += requested.equals(path) ? 1 : 0;
        }
        return count;
    }

    /**
     * Waits for the song after the given one to be current and started (the app has stopped the
     * held one), then lets the player go on and waits for the new song to be prepared and held.
     */
    private static Song awaitNextSong(Song previous) {
        // currentSong changes when the song response arrives, and startedSong catches up only once
        // its SongStartedEvent follows. Both are required.
        waitFor("the next song", () -> currentSong() != previous && audio.startedSong == currentSong());
        Song next = currentSong();
        // After a natural end the test has already released the hold. After a skip the previous
        // song is still the held one, and releasing it re-arms Audio so the new song can be held.
        if (audio.held && audio.heldSong == previous) {
            audio.release();
        }
        audio.awaitHeld();
        // The new song must have had its stream asked of the server.
        assertTrue(server.getRequestedPaths().contains(stream(next)));
        return next;
    }

    /** Taps the thumb of the player, or the one of the overlay that a promoted band's song shows. */
    private static void tapThumb(PlayerActivity player, int thumb, int airplayThumb) {
        // The airplay overlay's visibility decides which pair of thumbs is live, and the chosen
        // one must be enabled before it is tapped.
        View view = player.findViewById(player.findViewById(R.id.airplay_overlay).getVisibility() == View.VISIBLE ? airplayThumb : thumb);
        assertTrue(view.isEnabled());
        view.performClick();
    }

    private static int drawableOf(ImageButton button) {
        // The icon is compared by the resource id its drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    // ---------------------------------------------------------------- player screen

    @Test
    public void playerShowsTheTunedSongPlaysTheNextWhenItEndsAndPausesAndResumes() {
        PlayerActivity player = openPlayer();
        Song song = currentSong();

        // The held song's stream was actually fetched from the server.
        assertTrue(server.getRequestedPaths().contains(stream(song)));
        assertEquals(song.Name, text(player, R.id.song_name));
        assertEquals(song.Artist.Name, text(player, R.id.artist_name));
        // A promoted band's song shows where the band is from in place of the station.
        assertEquals(song.IsAirplay ? player.getString(R.string.airplay_location, song.Artist.Origin) : "Marigold Vane", text(player, R.id.station_name));
        // The artist image was loaded, and the same bitmap object is the one shown as the album
        // art.
        assertNotNull(song.Artist.imageBitmap);
        assertSame(song.Artist.imageBitmap, ((BitmapDrawable) ((ImageView) player.findViewById(R.id.album)).getDrawable()).getBitmap());

        // The song plays to its end; the player asks for the next one and plays it.
        int songRequests = requests("/api/11/song.xml");
        audio.release();
        Song next = awaitNextSong(song);
        assertEquals(songRequests + 1, requests("/api/11/song.xml"));
        assertEquals(next.Name, text(player, R.id.song_name));

        ImageButton playPause = player.findViewById(R.id.play_pause);
        assertEquals(R.drawable.btn_player_pause, drawableOf(playPause));
        playPause.performClick();
        // idle runs the click's posted work before the state and the icon are checked. The icon
        // flips between pause and play.
        idle();
        assertTrue(Player.getInstance().isPaused());
        assertEquals(R.drawable.btn_player_play, drawableOf(playPause));

        playPause.performClick();
        idle();
        assertTrue(Player.getInstance().isPlaying());
        assertEquals(R.drawable.btn_player_pause, drawableOf(playPause));
    }

    @Test
    public void thumbsUpMakesAFavouriteSkipAndThumbsDownBringTheNextSong() {
        PlayerActivity player = openPlayer();
        Song first = currentSong();

        tapThumb(player, R.id.thumbs_up, R.id.airplay_thumbs_up);
        // Waits on the song object's own IsRated flag.
        waitFor("the rating", () -> first.IsRated);
        // Once the song is rated, the thumbs-up is disabled, so it cannot be rated twice.
        assertFalse(player.findViewById(R.id.thumbs_up).isEnabled());
        // The favourite must be on the server, not only shown.
        assertTrue(await(ApiClient.getInstance()::loadFavoriteSongs).songs.stream().anyMatch(s -> s.Id.equals(first.Id)));

        // A second tap while the song is being asked for asks for no other.
        int songRequests = requests("/api/11/song.xml");
        player.findViewById(R.id.skip).performClick();
        player.findViewById(R.id.skip).performClick();
        Song second = awaitNextSong(first);
        // Two taps, but still only one more song request.
        assertEquals(songRequests + 1, requests("/api/11/song.xml"));
        assertEquals(second.Name, text(player, R.id.song_name));

        tapThumb(player, R.id.thumbs_down, R.id.airplay_thumbs_down);
        // The ban and its skip happen only after the confirmThumbsDown dialog is accepted.
        shownDialog(player, "confirmThumbsDown").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Song third = awaitNextSong(second);
        assertNotEquals(second.Id, third.Id);
        assertEquals(third.Name, text(player, R.id.song_name));
        // The banned song is now on the server's list of bans.
        assertTrue(await(ApiClient.getInstance()::loadBannedSongs).songs.stream().anyMatch(s -> s.Id.equals(second.Id)));
        // The server keeps the ban for the later tests, some of which tune in a given song: it goes.
        await((ApiClient.ResponseListener<RawXmlResponse> l) -> ApiClient.getInstance().deleteBannedSong(second.Id, l));
    }

    @Test
    public void nowPlayingBarOnTheHomeScreenShowsTheSongPausesAndOpensThePlayer() {
        PlayerActivity player = openPlayer();
        Song song = currentSong();
        // The action bar's home item leads back to the main screen.
        shadowOf(player).clickMenuItem(android.R.id.home);
        MainActivity home = follow(player, MainActivity.class);

        NowPlayingView bar = home.findViewById(R.id.main_now_playing_view);
        // The bar shows only after the home screen has its state, so it is waited for rather than
        // checked at once.
        waitFor("the now-playing bar", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(song.Name, text(home, R.id.np_song_name));
        assertEquals(song.Artist.Name, text(home, R.id.np_artist_name));
        // The ImageSwitcher's current view holds the art that is shown.
        ImageView art = (ImageView) ((ImageSwitcher) bar.findViewById(R.id.np_small_image)).getCurrentView();
        assertSame(song.Artist.imageBitmap, ((BitmapDrawable) art.getDrawable()).getBitmap());

        ImageButton playPause = bar.findViewById(R.id.np_playpause);
        playPause.performClick();
        idle();
        assertTrue(Player.getInstance().isPaused());
        // The bar uses ic_play and ic_pause, where the player screen uses the btn_player icons.
        assertEquals(R.drawable.ic_play, drawableOf(playPause));
        playPause.performClick();
        idle();
        assertTrue(Player.getInstance().isPlaying());
        assertEquals(R.drawable.ic_pause, drawableOf(playPause));

        // Tapping the bar's layout opens the player again. follow times out if it doesn't.
        bar.findViewById(R.id.player_layout).performClick();
        follow(home, PlayerActivity.class);
    }

    // ---------------------------------------------------------------- track info and YouTube

    private static TrackInfoActivity openTrackInfo(PlayerActivity player) {
        // The track info screen is reached through the player's menu item.
        shadowOf(player).clickMenuItem(R.id.track_info);
        return follow(player, TrackInfoActivity.class);
    }

    private static List<String> tabTitles(TrackInfoActivity info) {
        // Titles are read from the pager's adapter in tab order, so the expected list checks the
        // order too.
        PagerAdapter tabs = ((MaterialViewPager) info.findViewById(R.id.materialViewPager)).getViewPager().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) {
            titles.add(tabs.getPageTitle(i).toString());
        }
        return titles;
    }

    @Test
    public void trackInfoShowsTheArtistsTabsAndReportsTheSong() {
        // The explicit filter is on, as Settings → Explicit filter leaves it.
        Preferences.getInstance().setEnableExplicitFilter(true);
        // try and finally restore the filter even when an assertion fails, so it never reaches
        // later tests.
        try {
            // Paper Lanterns, which has lyrics.
            PlayerActivity player = openPlayerOn("10101");
            Song song = currentSong();
            TrackInfoActivity info = openTrackInfo(player);

            assertEquals(song.Artist.Name, text(info, R.id.artistName));
            assertEquals(song.Name, text(info, R.id.songName));
            // The full list of tab titles, in order.
            assertEquals(List.of("Lyrics", "Twitter", "Decades", "Origin", "Bio", "Similar Stations", "Top Songs", "Report Song"), tabTitles(info));
            View root = info.getWindow().getDecorView();
            // A line of the song's lyrics shows somewhere on the screen.
            assertNotNull(find(root, TextView.class, t -> t.getText().toString().contains("Hang the paper lanterns where the river bends")));
            // The first top song and the first similar station each show as a visible text.
            assertFalse(texts(root, song.Artist.topSongs.get(0).Name).isEmpty());
            assertFalse(texts(root, song.Artist.SimilarStations.get(0).Name).isEmpty());

            View report = info.findViewById(R.id.reportSongButton);
            // Reporting goes through the reportSong confirmation, then a messageBox with the
            // thanks text.
            report.performClick();
            shownDialog(info, "reportSong").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog message = shownDialog(info, "messageBox");
            assertEquals("Thanks. \"" + song.Name + "\" by " + song.Artist.Name + " was reported as explicit.",
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            // Once the song is reported, the button is disabled.
            assertFalse(report.isEnabled());
        } finally {
            Preferences.getInstance().setEnableExplicitFilter(false);
        }
    }

    @Test
    public void trackInfoOfASongWithoutLyricsShowsNoOtherSongsLyrics() {
        // Neon Sparrows has no lyrics; other songs of its artist have.
        TrackInfoActivity info = openTrackInfo(openPlayerOn("10104"));
        assertEquals("Neon Sparrows", text(info, R.id.songName));
        // No Lyrics tab, even though other songs by the same artist have lyrics.
        assertFalse(tabTitles(info).contains("Lyrics"));
    }

    @Test
    public void aTopSongsVideoPausesTheAppsAudioAndClosingItResumes() {
        PlayerActivity player = openPlayer();
        TrackInfoActivity info = openTrackInfo(player);
        List<Song> topSongs = currentSong().Artist.topSongs;
        // The first top song that has a video id. get fails the test if none has one.
        Song withVideo = topSongs.stream().filter(s -> s.youtubeVideoId != null).findFirst().get();
        // The top songs list is picked by its adapter type rather than by an id.
        RecyclerView topSongsList = find(info.getWindow().getDecorView(), RecyclerView.class, list -> list.getAdapter() instanceof TopSongsRecyclerViewAdapter);
        // The adapter position is taken as the song's index in topSongs.
        YoutubePlayerFragment video = playVideo(info, topSongsList, topSongs.indexOf(withVideo));
        // Opening the video pauses the app's own audio.
        assertTrue(Player.getInstance().isPaused());
        // The page the WebView last loaded names the video.
        assertTrue(shadowOf(find(video.getView(), WebView.class)).getLastLoadedUrl().contains(withVideo.youtubeVideoId));

        // The fragment's dismiss button closes the video and resumes the audio.
        video.getView().findViewById(R.id.dismissPlayer).performClick();
        idle();
        assertTrue(Player.getInstance().isPlaying());
        // The video fragment is gone from the manager.
        assertNull(info.getSupportFragmentManager().findFragmentByTag("youtubePlayer"));

        // Back closes it too, and the audio resumes as well.
        playVideo(info, topSongsList, topSongs.indexOf(withVideo));
        assertTrue(Player.getInstance().isPaused());
        // Back goes through the activity's dispatcher, as the system back button would.
        info.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(Player.getInstance().isPlaying());
        assertNull(info.getSupportFragmentManager().findFragmentByTag("youtubePlayer"));
    }

    // ---------------------------------------------------------------- sleep timer

    /** Player → home → drawer Settings → Advanced options. */
    private static PreferenceFragmentCompat openAdvancedOptions(PlayerActivity player) {
        shadowOf(player).clickMenuItem(android.R.id.home);
        MainActivity home = follow(player, MainActivity.class);
        // The drawer's Settings item is run through the main screen's navigation view.
        home.navigationView.getMenu().performIdentifierAction(R.id.drawerSettings, 0);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        // Advanced options is a preference inside the settings fragment, and tapping it starts its
        // own screen.
        tapPreference((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content), "advancedOptions");
        AdvancedOptionsActivity advanced = follow(settings, AdvancedOptionsActivity.class);
        // That screen's preference fragment sits in R.id.fragment.
        return (PreferenceFragmentCompat) advanced.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Taps the top song's row and plays the video page's part until its player is ready. */
    private static YoutubePlayerFragment playVideo(TrackInfoActivity info, RecyclerView topSongsList, int position) {
        // The row click adds the youtubePlayer fragment, which must be findable right after the
        // click.
        topSongsList.findViewHolderForAdapterPosition(position).itemView.performClick();
        YoutubePlayerFragment video = (YoutubePlayerFragment) info.getSupportFragmentManager().findFragmentByTag("youtubePlayer");
        assertNotNull(video);

        // The player loads its web page once the system reports a network, which Robolectric
        // doesn't do by itself. The page can't load here: the test plays its part, as its script
        // calls the page's bridge once the IFrame API and then the player are ready.
        ConnectivityManager connectivity = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told that the active network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        idle();
        WebView page = find(video.getView(), WebView.class);
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(page).getJavascriptInterface("YouTubePlayerBridge");
        // The IFrame API ready call comes first. The idle lets its handler run before the player's
        // ready call.
        bridge.sendYouTubeIFrameAPIReady();
        idle();
        bridge.sendReady();
        // After this idle the fragment treats the player as ready, which is what the callers
        // assert on.
        idle();
        return video;
    }

    /** Turns the sleep timer on and sets it to the time the picker offers, 5 minutes from now. */
    private static void setSleepTimer(PreferenceFragmentCompat options) {
        // Turns the timer on, opens the time picker and accepts the time it offers.
        tapPreference(options, "enableSleepTimer");
        tapPreference(options, "sleepTimerTime");
        shownDialog((FragmentActivity) options.getActivity(), "sleepTimerSetTime").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The timer must be enabled and have an end time.
        assertTrue(AppSession.getInstance().sleepTimer.enabled);
        assertNotNull(AppSession.getInstance().sleepTimer.endTime);
    }

    /** Moves the clock on past the timer's time, the song still playing. */
    private static void passTheSleepTime() {
        // Only the main looper's clock is moved on, six minutes, past the five-minute timer. The
        // playback thread is not stepped, and the song is held anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
    }

    @Test
    public void sleepTimerPausesPlaybackAtTheChosenTime() {
        PlayerActivity player = openPlayer();
        setSleepTimer(openAdvancedOptions(player));

        passTheSleepTime();
        // Once the timer fires, playback pauses and the timer turns itself off.
        assertTrue(Player.getInstance().isPaused());
        assertFalse(AppSession.getInstance().sleepTimer.enabled);
    }

    @Test
    public void sleepTimerThatLetsTheSongFinishStopsBeforeTheNextSong() {
        PlayerActivity player = openPlayer();
        Song song = currentSong();
        PreferenceFragmentCompat options = openAdvancedOptions(player);
        setSleepTimer(options);
        // This is the option that lets the song play to its end.
        tapPreference(options, "enableSleepPlayLastSongToEnd");

        passTheSleepTime();
        // Still playing after the time has passed, because the song has not ended yet.
        assertTrue(Player.getInstance().isPlaying());

        // The song ends: the next one is asked for and becomes current, but does not play.
        audio.release();
        // awaitNextSong is not used because it would also wait for the next song to be prepared
        // and held.
        waitFor("the next song", () -> currentSong() != song && audio.startedSong == currentSong());
        assertFalse(AppSession.getInstance().sleepTimer.enabled);
        // The next song is current, but no media plays.
        assertFalse(Player.getInstance().isMediaPlaying());
    }

    // ---------------------------------------------------------------- player errors

    @Test
    public void streamsTheServerCantServeAreSkippedUntilTheSkipDialogShows() {
        PlayerActivity player = openPlayer();
        Song song = currentSong();
        // The server has lost its songs' audio: each stream asked for is answered 404.
        @SuppressWarnings("unchecked")
        Map<String, byte[]> tones = (Map<String, byte[]>) getField(server.getClass(), "audio", server);
        Map<String, byte[]> kept = new HashMap<>(tones);
        tones.clear();
        AlertDialog skip;
        try {
            // Releasing the held song ends it. Each following stream fails until the PlayerError
            // dialog shows.
            audio.release();
            skip = shownDialog(player, "PlayerError");
            // Only its buttons close it, as they let a later error show its dialog again.
            skip.onBackPressed();
            assertTrue(skip.isShowing());
            // The player has moved off the first song and asked for the stream of the song it is
            // on now.
            assertNotEquals(song.Id, currentSong().Id);
            assertTrue(server.getRequestedPaths().contains(stream(currentSong())));
            // While the dialog waits, no media plays.
            assertFalse(Player.getInstance().isMediaPlaying());
        } finally {
            // Restored in finally, so later tests get their audio back even if an assertion fails.
            tones.putAll(kept);
        }

        // Skip asks for another song, which plays.
        Song failed = currentSong();
        // The positive button is Skip. With the audio restored, the next song is prepared and
        // plays.
        skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNextSong(failed);
        assertTrue(Player.getInstance().isPlaying());
    }

    // ---------------------------------------------------------------- artwork provider

    /** Keeps the metadata that the app gives its media session, which Robolectric hands no controller. */
    @Implements(MediaSession.class)
    public static class MetadataKeepingSession extends ShadowMediaSession {
        /**
         * Static, so the test can read the metadata without a handle on the shadow instance. It
         * holds whatever the session set last.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Replaces the shadow's setMetadata and only keeps the value.
            MetadataKeepingSession.metadata = metadata;
        }
    }

    @Test
    @Config(shadows = MetadataKeepingSession.class)
    public void theMediaSessionsArtUriServesTheSongsPictureAndAnotherHostIsRefused() throws Exception {
        openPlayer();
        Context context = RuntimeEnvironment.getApplication();
        // The art URI that the media session hands other apps (the lock screen, a car).
        Uri art = Uri.parse(MetadataKeepingSession.metadata.getString(MediaMetadata.METADATA_KEY_ART_URI));
        String picture = currentSong().Artist.ImageUrl;
        // The art URI carries the picture's URL as its last path segment.
        assertEquals(picture, art.getLastPathSegment());
        AtomicReference<Object> read = new AtomicReference<>();
        // Glide is not to be waited for on the main thread, which delivers its result.
        new Thread(() -> {
            // Any read error is stored in place of the bytes, so the wait below ends either way.
            try (InputStream in = context.getContentResolver().openInputStream(art)) {
                read.set(in.readAllBytes());
            } catch (IOException e) {
                read.set(e);
            }
        }).start();
        // waitFor keeps idling the main looper, which is what lets Glide deliver the result.
        waitFor("the artwork", () -> read.get() != null);
        try (InputStream served = new URL(picture).openStream()) {
            // The bytes served through the provider must equal those fetched straight from the
            // picture's URL.
            assertArrayEquals(served.readAllBytes(), (byte[]) read.get());
        }

        // An image URL on the same server but outside the API path.
        String elsewhere = server.getApiBaseUrl().replace(ReplacementServer.API_PATH, "/images/artist-101.png");
        // buildArtworkUri refuses such a URL and gives null.
        assertNull(ArtworkProvider.buildArtworkUri(context.getPackageName(), elsewhere));
        // The same URL, wrapped by hand under the package's artwork authority, is refused by the
        // provider with FileNotFoundException.
        Uri refused = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".artwork").appendPath(elsewhere).build();
        assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openInputStream(refused));
    }

    // ---------------------------------------------------------------- notification, media session, media buttons

    private static JangoService service() {
        // The service is reached through the Player singleton.
        return Player.getInstance().getService();
    }

    private static Notification playbackNotification() {
        List<Notification> shown = shadowOf((NotificationManager) service().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Playback must show exactly one notification.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static void mediaButton(int keyCode) {
        // A media-button broadcast carrying a key-down event, as a headset or car would send. idle
        // then delivers it.
        service().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }

    @Test
    public void notificationShowsTheSongAndMediaButtonsActOnThePlayer() {
        openPlayer();
        Song song = currentSong();

        Notification notification = playbackNotification();
        assertEquals(song.Name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(song.Artist.Name, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Marigold Vane", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // While playing, the first action is Pause. Once paused, it turns to Play.
        assertEquals(service().getString(R.string.pause), notification.actions[0].title.toString());

        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Player.getInstance().isPaused());
        assertEquals(service().getString(R.string.play), playbackNotification().actions[0].title.toString());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Player.getInstance().isPlaying());

        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The next-track key skips, and the notification follows the new song.
        Song next = awaitNextSong(song);
        assertEquals(next.Name, playbackNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    /** Robolectric's activity manager finds no running service for peekService; this finds the app's. */
    @Implements(BroadcastReceiver.class)
    public static class PeekingReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            // Hands back the app service's binder whatever the intent is.
            return service().onBind(service);
        }
    }

    @Test
    @Config(shadows = PeekingReceiver.class)
    public void headsetOrBluetoothDisconnectPausesAndPluggingInResumesIfAsked() {
        PlayerActivity player = openPlayer();

        // A Bluetooth headset reported as disconnected pauses playback.
        service().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertTrue(Player.getInstance().isPaused());

        // Playback is resumed first, so that the noisy broadcast that follows has something to
        // pause.
        player.findViewById(R.id.play_pause).performClick();
        idle();
        assertTrue(Player.getInstance().isPlaying());
        service().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(Player.getInstance().isPaused());

        // Plugged in again: it stays paused, unless "Resume playback on headphones" is on.
        Intent plugged = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1);
        service().sendBroadcast(plugged);
        idle();
        assertTrue(Player.getInstance().isPaused());
        Preferences.getInstance().setResumePlaybackHeadset(true);
        // The preference is restored in finally so it never reaches later tests.
        try {
            service().sendBroadcast(plugged);
            idle();
            assertTrue(Player.getInstance().isPlaying());
        } finally {
            Preferences.getInstance().setResumePlaybackHeadset(false);
        }
    }

    @Test
    public void fortyQuickRemoteSkipsPauseRemoteSkippingForThirtySeconds() {
        openPlayer();
        // Toasts are counted from here. The first 39 quick skips show none.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 39; i++) {
            mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Waits for the last skip's song to be answered, so the count below holds no request still
        // in flight.
        waitFor("the skip's song", () -> !Player.getInstance().requestInFlight);
        int songRequests = requests("/api/11/song.xml");

        // The 40th press pauses remote skips and shows the remote_skips_paused toast.
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(service().getString(R.string.remote_skips_paused), ShadowToast.getTextOfLatestToast());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Neither the 40th nor the 41st press asked for a song.
        assertEquals(songRequests, requests("/api/11/song.xml"));

        // After 30 seconds on the main looper's clock the pause is over, and the next press asks
        // for exactly one song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("a skip again", () -> requests("/api/11/song.xml") == songRequests + 1);
    }
}
