/*
 * Exercises the service, API client and player against the replacement server without any screens.
 * Before each test, an Events subscriber joins the bus and the service starts and loads the
 * settings. Each test sends requests through ApiClient with a Result listener and waits on that
 * listener's done flag. After each test, the subscriber leaves the bus and the player resets;
 * under JUnit this runs before the base class's own cleanup.
 */
package com.evdelio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.InvalidSessionEvent;
import com.evdelio.android.core.events.SettingsLoadedEvent;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The core jobs: the service, the API client and the player against the replacement server. */
public class CoreJobsTest extends ServerTestCase {
    /**
     * Set anew for each test by startService.
     */
    private JangoService service;
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh recorder.
     */
    private final Events events = new Events();

    /** Records the events the app posts. */
    public static class Events {
        /**
         * Volatile so a value set on whichever thread posts the event is seen by the test thread's
         * polling.
         */
        public volatile SettingsLoadedEvent settingsLoaded;
        public volatile InvalidSessionEvent invalidSession;

        /**
         * EventBus finds these handlers by the name onEvent and by their parameter type.
         */
        public void onEvent(SettingsLoadedEvent event) {
            settingsLoaded = event;
        }

        public void onEvent(InvalidSessionEvent event) {
            invalidSession = event;
        }
    }

    /** Collects what a request listener receives. */
    static class Result<T> implements ApiClient.ResponseListener<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        /**
         * Stays null unless the request failed.
         */
        volatile Integer failureCode;
        /**
         * Written after the value or code, so a poll that sees done true also sees what was
         * received.
         */
        volatile boolean done;

        @Override
        public void onSuccess(T object) {
            value.set(object);
            done = true;
        }

        @Override
        public void onFailure(String errorMessage, int httpCode) {
            failureCode = httpCode;
            done = true;
        }

        Result<T> await() {
            // Unlike the base class's await, a failure is not asserted here, so tests can check
            // refusals.
            waitFor("an answer", () -> done);
            return this;
        }
    }

    @Before
    public void startServiceAndSettings() {
        EventBus.getDefault().register(events);
        service = startService();
        // startService already waits for the session flag; this also waits until the event has
        // reached the subscriber.
        waitFor("the settings", () -> events.settingsLoaded != null);
    }

    @After
    public void stopService() {
        EventBus.getDefault().unregister(events);
        Player.getInstance().reset();
    }

    private User login(String email, String password) {
        Result<User> result = new Result<>();
        ApiClient.getInstance().login(email, password, result);
        // Null when the login was refused.
        return result.await().value.get();
    }

    @Test
    public void settingsLoadBringsTheServersValues() {
        assertTrue(events.settingsLoaded.loaded);
        // 3600 is the reload interval the server serves.
        assertEquals(3600, AppSession.getInstance().getSettings().reloadInterval);
        assertTrue(AppSession.getInstance().getSettings().youtubeSupportEnabled);
        assertFalse(AppSession.getInstance().getSettings().exoplayerDisabled);
    }

    @Test
    public void loginSetsTheSessionUser() {
        User user = login("listener@example.com", "listen123");

        assertNotNull(user);
        assertEquals("listener@example.com", service.appSession.user.Email);
        assertTrue(service.appSession.isLoggedIn());
        assertEquals(2, service.appSession.user.Stations.size());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Result<User> result = new Result<>();
        ApiClient.getInstance().login("listener@example.com", "not-the-password", result);

        // The refusal arrives as HTTP 401, and no user is left in the session.
        assertEquals(Integer.valueOf(401), result.await().failureCode);
        assertFalse(service.appSession.isLoggedIn());
    }

    @Test
    public void stationFromAnArtistPlaysItsSongsStream() {
        Result<Song> tuned = new Result<>();
        // Only the second argument is given; the assertions below show the server tunes station
        // 5101 for it.
        ApiClient.getInstance().startStation(null, "101", null, tuned);
        Song song = tuned.await().value.get();

        assertEquals("5101", service.appSession.currentStation.Id);
        assertEquals(song, service.appSession.currentSong);
        // As the player screen does when it opens for a tuned-in station.
        Player.getInstance().startPlayer();
        // The stream request shows up on the server, e.g. "/audio/101.wav" for song 101.
        waitFor("the song's stream to be asked for", () -> server.getRequestedPaths().contains("/audio/" + song.Id + ".wav"));
    }

    @Test
    public void thumbsUpMakesAFavourite() {
        login("newcomer@example.com", "welcome1");
        Result<Song> tuned = new Result<>();
        ApiClient.getInstance().startStation(null, "102", null, tuned);
        Song song = tuned.await().value.get();

        service.rateSong(1, "Test");
        // The rating is answered asynchronously; the same Song object turning rated is the cue.
        waitFor("the rating", () -> song.IsRated);

        Result<FavoriteSongs> favorites = new Result<>();
        ApiClient.getInstance().loadFavoriteSongs(favorites);
        boolean found = false;
        for (FavoriteSong favorite : favorites.await().value.get().songs) {
            // Walks every favourite and matches by id.
            found |= song.Id.equals(favorite.Id);
        }
        assertTrue(found);
    }

    @Test
    public void unknownSessionLogsOut() {
        login("listener@example.com", "listen123");
        // The server forgets the session: the cookie that names it is gone.
        ApiClient.getInstance().clearCookies();

        Result<Stations> result = new Result<>();
        ApiClient.getInstance().loadStations(result);

        assertEquals(Integer.valueOf(401), result.await().failureCode);
        assertNotNull(events.invalidSession);
        // The rejected session both posts the event and clears the session's user.
        assertNull(service.appSession.user);
    }
}
