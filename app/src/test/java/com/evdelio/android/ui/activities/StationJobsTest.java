/*
 * Runs the app's station features through its real screens under Robolectric, from the launcher
 * onward, against the server that ServerTestCase runs. Every screen a test builds goes through
 * open, which records its controller so the @After hook can destroy them all. Navigation reads the
 * intent each activity starts and drops the extra home-screen intent that a doubled service bind
 * produces. tuneIn waits for the song stream and the station list reload so that no request
 * outlasts the test. Views are found by their visible text through a recursive walk of the view
 * tree, and waits poll with waitFor while the server's request log counts API calls.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.adapters.CreateStationResultsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.GenreStationsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainGenreStationsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainStationsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.StationsRecyclerViewAdapter;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import xyz.sahildave.widget.SearchViewLayout;

/**
 * The station jobs from the app's start, signed in, against the replacement server: the home
 * screen, search and create, your stations, genres and station info. The server lives as long as
 * the class, so each test finds its stations by name and leaves the ones others look for.
 */
public class StationJobsTest extends ServerTestCase {
    /**
     * The account most tests sign in with; yourStationsRenameAndDelete adds its own stations to
     * it.
     */
    private static final String LISTENER = "listener@example.com";
    private static final String LISTENER_PASSWORD = "listen123";

    /** The screens this test opened. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Closes the screens this test opened (ServerTestCase stops the player). */
    @After
    public void closeScreens() {
        // Destroyed newest first, so a screen is torn down before the ones it was opened from.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).destroy();
        }
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void homeLoadsItsSectionsAndAStationTunesIn() {
        // openHome has already waited out the launcher's second home screen, so the loads checked
        // here belong to this screen.
        MainActivity home = openHome();

        waitForText(root(home), "Station History");
        waitForText(root(home), "Cedar Smoke");
        // The genre chips: one scrolling row, or all of them wrapped once the toggle collapses it.
        waitForText(root(home), "Rock & Alternative");
        // The single scrolling row of chips and the wrapped group of all chips; the toggle shows
        // one or the other.
        View row = home.findViewById(R.id.genreChipsScroll);
        View wrapped = home.findViewById(R.id.genreChipsGroupExtra);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Clicking the toggle twice must return to the starting layout.
        assertTrue(home.findViewById(R.id.genreToggle).performClick());
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, wrapped.getVisibility());
        assertTrue(home.findViewById(R.id.genreToggle).performClick());
        assertEquals(View.VISIBLE, row.getVisibility());
        // The genre rows load as they scroll in; the last one is the third category's.
        scrollUntil(home, -1, MainGenreStationsRecyclerViewAdapter.class, "Smooth Jazz");

        // Position 0 is the first section, the one whose list holds the user's stations.
        scrollUntil(home, 0, MainStationsRecyclerViewAdapter.class, "Marigold Vane");
        tuneIn(home, () -> tapIn(home, MainStationsRecyclerViewAdapter.class, "Marigold Vane"));
        // The station tuned in is checked by its id on the session.
        assertEquals("5101", AppSession.getInstance().currentStation.Id);
    }

    @Test
    public void searchFromHomeAfterTheDelayStartsAStationFromAResult() {
        MainActivity home = openHome();
        EditText query = openSearch(home, R.id.searchViewLayout);
        // The server lives as long as the class, so counts are taken against a baseline, not from
        // zero.
        long searches = requests("search");

        // Shorter than the minimum: nothing is sent.
        query.setText("p");
        // One character is below the minimum length, so a full delay passes and nothing is sent.
        idleFor(Constants.SEARCH_DELAY);
        // Typing on within the delay sends only the last query, once the delay has passed.
        query.setText("pi");
        // Typing "pine" halfway through the delay restarts the timer. With a delay D, a search for
        // "pi" would have fired at D, which has already passed when the check runs at 1.5D − 1.
        idleFor(Constants.SEARCH_DELAY / 2);
        query.setText("pine");
        idleFor(Constants.SEARCH_DELAY - 1);
        assertNull(listShowing(home, CreateStationResultsRecyclerViewAdapter.class, "Harbor & Pine"));
        // One more millisecond completes the delay that started with "pine", and its search goes
        // out.
        idleFor(1);
        // An artist's own name and a song of an artist both find the artist's station.
        waitFor("the results", () -> listShowing(home, CreateStationResultsRecyclerViewAdapter.class, "Ironbark Choir") != null);
        // Exactly one search was sent, so neither "p" nor "pi" ever reached the server.
        assertEquals(searches + 1, requests("search"));

        tuneIn(home, () -> tapIn(home, CreateStationResultsRecyclerViewAdapter.class, "Harbor & Pine"));
        assertEquals("5111", AppSession.getInstance().currentStation.Id);
    }

    /** Nothing in the app opens this screen any more (home's search took its place). */
    @Test
    public void createStationSearchesAndStartsAStationFromItsList() {
        startService();
        signIn(LISTENER, LISTENER_PASSWORD);
        // Built directly with no intent, because nothing in the app starts this screen.
        CreateStationActivity create = open(CreateStationActivity.class, null);
        EditText query = openSearch(create, R.id.search_view_layout);

        query.setText("copper");
        idleFor(Constants.SEARCH_DELAY);
        // Submitting searches at once and folds the search bar away onto the screen's own list.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results are read from the screen's own list, where they land once the search bar
        // folds away.
        RecyclerView results = create.findViewById(R.id.recycler_view);
        waitForText(results, "Copper Hollow");
        waitForText(results, "Static Orchard");

        tuneIn(create, () -> tap(results, "Static Orchard"));
        assertEquals("5102", AppSession.getInstance().currentStation.Id);
    }

    @Test
    public void yourStationsPageInFromTheServerAndOneTunesIn() {
        startService();
        // This account starts with no stations, so the twelve below are the whole list.
        signIn("newcomer@example.com", "welcome1");
        // The starting point: twelve stations, two more than the first page holds.
        for (String artist : new String[]{"101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111", "112"}) {
            // Each start of an artist station adds a station to the account, so twelve starts give
            // twelve stations.
            ServerTestCase.<Song>await(l -> ApiClient.getInstance().startStation(null, artist, null, l));
        }
        MainActivity home = launch();
        openFromDrawer(home, R.id.drawerStations);
        StationsActivity stations = follow(home, StationsActivity.class);
        ListView list = stations.findViewById(R.id.stations);
        // Taken after launch, so the count below reflects only the paging requests.
        long pages = requests("stations");

        // Scrolled to its end, the list asks for the next page.
        waitFor("all 12 stations", () -> {
            // Selecting the last row on every pass keeps the list at its end, so each newly
            // arrived page triggers the next request until all 12 are present.
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 12;
        });
        assertTrue(requests("stations") > pages);

        // The oldest station came with the second page.
        int oldest = positionOf(list, "Marigold Vane");
        // The first page holds ten, so a position of 10 or more proves this station came with a
        // later page.
        assertTrue(oldest >= 10);
        tuneIn(stations, () -> assertTrue(list.performItemClick(rowAt(list, oldest), oldest, oldest)));
        assertEquals("5101", AppSession.getInstance().currentStation.Id);
    }

    @Test
    public void yourStationsRenameAndDelete() {
        startService();
        signIn(LISTENER, LISTENER_PASSWORD);
        // The starting point: two stations of its own, which no other test looks for.
        for (String[] station : new String[][]{{"104", null}, {null, "21"}}) {
            ServerTestCase.<Song>await(l -> ApiClient.getInstance().startStation(null, station[0], station[1], l));
        }
        MainActivity home = launch();
        openFromDrawer(home, R.id.drawerStations);
        StationsActivity stations = follow(home, StationsActivity.class);
        ListView list = stations.findViewById(R.id.stations);

        // Rename: a long press, "Rename station", the new name.
        longPress(list, positionOf(list, "Pop Hits"));
        // Index 1 of the long-press menu is "Rename station".
        choose(stations, "stationOperations", 1);
        AlertDialog rename = dialog(stations, "newStationName");
        find(rename.getWindow().getDecorView(), EditText.class).setText("Morning Synths");
        assertTrue(rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        waitForText(list, "Morning Synths");
        // The new name is checked on the server as well as in the list, through a fresh
        // loadStations call.
        waitFor("the new name on the server", () -> serverStationNames().contains("Morning Synths"));

        // Delete: options, "Delete stations", pick one, delete, confirm.
        assertTrue(stations.findViewById(R.id.btn_options).performClick());
        // Index 2 of the options dialog is "Delete stations", which puts the list into selection
        // mode.
        choose(stations, "stationsOptions", 2);
        // Counted before the deletion, so the wait below can check that exactly one row went.
        int count = list.getCount();
        int doomed = positionOf(list, "MC Lanternfish");
        assertTrue(list.performItemClick(rowAt(list, doomed), doomed, doomed));
        assertTrue(stations.findViewById(R.id.btn_delete).performClick());
        // Deletion runs only after the confirmation dialog's positive button is pressed.
        assertTrue(dialog(stations, "deleteStationConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        waitFor("MC Lanternfish gone from the list", () -> texts(list, "MC Lanternfish").isEmpty() && list.getCount() == count - 1);
        assertFalse(serverStationNames().contains("MC Lanternfish"));
    }

    @Test
    public void genresFromTheDrawerListCategoriesAndTheirGenres() {
        MainActivity home = openHome();
        openFromDrawer(home, R.id.drawerGenres);
        GenreCategoriesActivity categories = follow(home, GenreCategoriesActivity.class);
        View list = categories.findViewById(R.id.categoriesRecyclerView);
        waitForText(list, "Rock & Alternative");

        // Pull to refresh asks the server again and stops the spinner.
        SwipeRefreshLayout swipe = categories.findViewById(R.id.swipeRefresh);
        long loads = requests("genre_categories");
        swipe.setRefreshing(true);
        // The listener is called directly because a pull gesture is not simulated.
        refreshListener(swipe).onRefresh();
        waitFor("the refresh", () -> requests("genre_categories") > loads && !swipe.isRefreshing());

        tap(list, "Band Central");
        // Band Central only has to open its own screen; its intent is checked and dropped.
        nextScreen(categories, BandCentralActivity.class);

        tap(list, "Rock & Alternative");
        GenreStationsActivity genres = follow(categories, GenreStationsActivity.class);
        waitForText(root(genres), "Classic Rock");
        waitForText(root(genres), "Metal");
        // Tapping a genre opens that genre station's info screen.
        tapIn(genres, GenreStationsRecyclerViewAdapter.class, "Indie Rock");

        StationInfoActivity info = follow(genres, StationInfoActivity.class);
        TextView name = info.findViewById(R.id.textStationName);
        waitFor("the genre's station info", () -> "Indie Rock".contentEquals(name.getText()));
    }

    @Test
    public void stationInfoShowsItsTabsTogglesATopSongsFavouriteAndTunesIn() {
        MainActivity home = openHome();
        // Song 10802 is rated on the server before its row loads, so it starts out shown as a
        // favourite.
        ServerTestCase.<Rating>await(l -> ApiClient.getInstance().rateSong(1, null, "10802", false, l));
        scrollUntil(home, -1, MainGenreStationsRecyclerViewAdapter.class, "Smooth Jazz");
        tapIn(home, MainGenreStationsRecyclerViewAdapter.class, "Smooth Jazz");
        StationInfoActivity info = follow(home, StationInfoActivity.class);
        ViewPager pager = ((MaterialViewPager) info.findViewById(R.id.materialViewPager)).getViewPager();
        TextView name = info.findViewById(R.id.textStationName);

        // Info: the name and the artists.
        waitFor("the station's info", () -> "Smooth Jazz".contentEquals(name.getText()));
        waitForText(root(info), "Quentin Mossgrove Trio");
        // Three tabs: Info, Stations and Top 25 Songs, which tapping the tab titles below selects
        // as items 1 and 2.
        assertEquals(3, pager.getAdapter().getCount());
        // Similar stations: one shows its own info in place.
        tap(root(info), "Stations");
        assertEquals(1, pager.getCurrentItem());
        // A similar station replaces the info on the same screen instead of opening a new one.
        tapIn(info, StationsRecyclerViewAdapter.class, "Acoustic Chill");
        waitFor("the similar station's info", () -> "Acoustic Chill".contentEquals(name.getText()));
        waitForText(root(info), "Cedar Smoke"); // one of its own top songs, not Smooth Jazz's
        // Top songs: the server's favourite shows as one; the toggle takes it off the server, and
        // adds it again.
        tap(root(info), "Top 25 Songs");
        assertEquals(2, pager.getCurrentItem());
        String add = info.getString(R.string.add_to_favorites);
        String remove = info.getString(R.string.remove_from_favorites);
        // Each favoriteButton call after a click waits for the label to flip, so the server check
        // runs only after the toggle has answered.
        assertTrue(favoriteButton(info, "Streetcar Reverie", remove).performClick());
        favoriteButton(info, "Streetcar Reverie", add);
        assertFalse(favoriteSongIds().contains("10802"));
        assertTrue(favoriteButton(info, "Streetcar Reverie", add).performClick());
        favoriteButton(info, "Streetcar Reverie", remove);
        assertTrue(favoriteSongIds().contains("10802"));

        tap(root(info), "Info");
        tuneIn(info, () -> tap(root(info), "Play this station"));
        assertEquals("6028", AppSession.getInstance().currentStation.Id);
    }

    // ----------------------------------------------------------------- rules the jobs rest on

    @Test
    public void theShuffleItemOnHomePlaysTheLastShuffle() {
        startService();
        signIn(LISTENER, LISTENER_PASSWORD);
        // The starting point: both stations went into shuffle earlier in the session.
        ArrayList<Station> both = new ArrayList<>(AppSession.getInstance().user.Stations);
        for (Station station : both) {
            // Shuffling takes only stations marked as selected, so both are marked before the
            // call.
            station.IsSelected = true;
        }
        ServerTestCase.<Song>await(l -> ApiClient.getInstance().shuffleStations(both, l));
        // Home, as the drawer opens it.
        MainActivity home = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        long shuffles = requests("station_shuffle");

        tuneIn(home, () -> tapIn(home, MainStationsRecyclerViewAdapter.class, "Last Station Shuffle"));
        assertEquals(shuffles + 1, requests("station_shuffle"));
        String playing = AppSession.getInstance().currentStation.Id;
        // The shuffle may start either station, so either id is accepted.
        assertTrue(playing.equals(both.get(0).Id) || playing.equals(both.get(1).Id));
    }

    @Test
    public void yourStationsRefuseABlankNameAndADeletionOfNothing() {
        MainActivity home = openHome();
        openFromDrawer(home, R.id.drawerStations);
        StationsActivity stations = follow(home, StationsActivity.class);
        ListView list = stations.findViewById(R.id.stations);
        // Waits until the first row holds a loaded station with a name, so the name kept below is
        // a real one.
        waitFor("the stations", () -> list.getCount() > 0 && ((Station) list.getItemAtPosition(0)).Name.length() > 0);
        String name = ((Station) list.getItemAtPosition(0)).Name;
        long renames = requests("rename_station");

        longPress(list, 0);
        choose(stations, "stationOperations", 1);
        AlertDialog rename = dialog(stations, "newStationName");
        // A name of spaces only counts as blank.
        find(rename.getWindow().getDecorView(), EditText.class).setText("   ");
        assertTrue(rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // idleFor(0) runs the posted work that shows the toast.
        idleFor(0);
        assertEquals(stations.getString(R.string.the_station_name_is_required), ShadowToast.getTextOfLatestToast());
        // The rejected rename sends no request and leaves the name as it was.
        assertEquals(renames, requests("rename_station"));
        assertEquals(name, ((Station) list.getItemAtPosition(0)).Name);

        assertTrue(stations.findViewById(R.id.btn_options).performClick());
        choose(stations, "stationsOptions", 2);
        // Delete is pressed in selection mode with nothing picked, so no confirmation dialog may
        // be shown.
        assertTrue(stations.findViewById(R.id.btn_delete).performClick());
        idleFor(0);
        assertEquals(stations.getString(R.string.you_must_select_at_least_one_station), ShadowToast.getTextOfLatestToast());
        assertNull(stations.getSupportFragmentManager().findFragmentByTag("deleteStationConfirmation"));
    }

    @Test
    public void theInfoOfTheStationPlayingOffersNoTuneIn() {
        startService();
        signIn(LISTENER, LISTENER_PASSWORD);
        // A station is started before launch, so one is already playing when its info screen
        // opens.
        ServerTestCase.<Song>await(l -> ApiClient.getInstance().startStation(null, null, "27", l));
        MainActivity home = launch();
        scrollUntil(home, -1, MainGenreStationsRecyclerViewAdapter.class, "Smooth Jazz");
        tapIn(home, MainGenreStationsRecyclerViewAdapter.class, "Smooth Jazz");

        StationInfoActivity info = follow(home, StationInfoActivity.class);
        TextView name = info.findViewById(R.id.textStationName);
        waitFor("the station's info", () -> "Smooth Jazz".contentEquals(name.getText()));
        // Absent means no visible text view holds the label.
        assertTrue(texts(root(info), "Play this station").isEmpty());
    }

    // ------------------------------------------------------------------------- the app's start

    /** Starts the app signed in with the demo account that has stations and a favourite. */
    private MainActivity openHome() {
        startService();
        signIn(LISTENER, LISTENER_PASSWORD);
        return launch();
    }

    /**
     * Starts the app from its launcher, which opens the home screen of the signed-in user. While
     * the player hasn't started, the launcher binds twice (see nextScreen) and so loads and opens
     * the home screen twice: the second is waited for too, so that its loads don't run on under
     * the test.
     */
    private MainActivity launch() {
        // Read before the launcher opens, since the doubled bind happens only while the player has
        // not started.
        boolean twice = !Player.getInstance().started;
        SplashActivity splash = open(SplashActivity.class, null);
        MainActivity home = follow(splash, MainActivity.class);
        if (twice) {
            // The second home intent is taken and dropped, so it does not reach a later
            // nextScreen.
            nextScreen(splash, MainActivity.class);
        }
        return home;
    }

    /** Opens a screen as Android does for the intent. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so closeScreens destroys it after the test.
        screens.add(controller);
        return controller.get();
    }

    /**
     * The next screen the activity opens, which must be of the given class. BaseActivity binds
     * twice with one connection: Android connects it once, Robolectric twice, so the launcher may
     * ask for the home screen once more, later; that is dropped here.
     */
    private static Intent nextScreen(Activity activity, Class<? extends Activity> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity takes each intent off the queue, so a skipped home-screen intent
        // is gone for good; home is skipped unless home is the screen asked for.
        waitFor("the next screen", () -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null && (screen == MainActivity.class
                    || !MainActivity.class.getName().equals(next.get().getComponent().getClassName()));
        });
        // A non-home intent of the wrong class ends the wait and fails here with both names.
        assertEquals(screen.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    /** Opens the screen the activity opens next, which must be of the given class. */
    private <T extends Activity> T follow(Activity activity, Class<T> screen) {
        return open(screen, nextScreen(activity, screen));
    }

    /**
     * Runs the tap that tunes in: the screen opens the player, which asks the server for the
     * song's stream. Tuning in also reloads the station list; that is waited for too, so that no
     * request of this test is left to meet the next test's fresh session.
     */
    private void tuneIn(Activity from, Runnable tap) {
        // Counted before the tap, because the tap itself triggers the reload.
        long reloads = requests("stations");
        tap.run();
        follow(from, PlayerActivity.class);
        // The stream path is built from the song the session now holds, so the tap must already
        // have tuned in.
        String stream = "/audio/" + AppSession.getInstance().currentSong.Id + ".wav";
        waitFor("the song's stream", () -> server.getRequestedPaths().contains(stream));
        assertTrue(Player.getInstance().started);
        // Without this wait, the reload's request could arrive in the next test's session.
        waitFor("the station list reload", () -> requests("stations") > reloads);
    }

    // --------------------------------------------------------------------------- the server

    /** The number of requests the server got for an API action. */
    private static long requests(String action) {
        // Matches the action with its slash, so "stations" counts ".../stations.xml" but not
        // ".../genre_stations.xml".
        return server.getRequestedPaths().stream().filter(p -> p.endsWith("/" + action + ".xml")).count();
    }

    /** The names of the signed-in user's stations on the server. */
    private static List<String> serverStationNames() {
        List<String> names = new ArrayList<>();
        // Blocks until the server answers, so the names reflect the server at this moment, not the
        // screen.
        for (Station station : ServerTestCase.<Stations>await(ApiClient.getInstance()::loadStations).stations) {
            names.add(station.Name);
        }
        return names;
    }

    /** The ids of the signed-in user's favourite songs on the server. */
    private static List<String> favoriteSongIds() {
        List<String> ids = new ArrayList<>();
        for (FavoriteSong song : ServerTestCase.<FavoriteSongs>await(ApiClient.getInstance()::loadFavoriteSongs).songs) {
            ids.add(song.Id);
        }
        return ids;
    }

    // ------------------------------------------------------------------------------ the screens

    /** Runs the main looper for the given time, as the clock moves on. */
    private static void idleFor(long millis) {
        // Moves the shadow clock forward by the time and runs every main-looper task that falls
        // due in it; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown text views under root whose text holds the given one. */
    private static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collectTexts(root, text, found);
        return found;
    }

    private static void collectTexts(View view, String text, List<TextView> found) {
        // A view that is not VISIBLE hides its whole subtree, so text in an invisible or gone part
        // is never found.
        if (view.getVisibility() != View.VISIBLE) return;
        // Matches by containment, so "Pop" also finds "Pop Hits".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static void waitForText(View root, String text) {
        waitFor("\"" + text + "\"", () -> !texts(root, text).isEmpty());
    }

    /** Taps the text: the click goes to the innermost clickable view under it, as a touch does. */
    private static void tap(View root, String text) {
        waitForText(root, text);
        // When several views match, the first in depth-first order is tapped.
        View view = texts(root, text).get(0);
        // Climbs the parents until it reaches a clickable one. If none is clickable, the top
        // view's performClick returns false and the assertion fails.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }

    /** Taps the text in a shown list whose adapter is of the type, once it shows there. */
    private static void tapIn(Activity activity, Class<? extends RecyclerView.Adapter> adapter, String text) {
        waitFor("\"" + text + "\" in a " + adapter.getSimpleName(), () -> listShowing(activity, adapter, text) != null);
        // The list is looked up again after the wait, so the tap goes to the list that shows the
        // text now.
        tap(listShowing(activity, adapter, text), text);
    }

    /** A shown list whose adapter is of the type and which shows the text, or null. */
    private static RecyclerView listShowing(Activity activity, Class<? extends RecyclerView.Adapter> adapter, String text) {
        List<RecyclerView> lists = new ArrayList<>();
        collectLists(root(activity), adapter, lists);
        // The first matching list in depth-first order is returned.
        for (RecyclerView list : lists) {
            if (!texts(list, text).isEmpty()) return list;
        }
        return null;
    }

    private static void collectLists(View view, Class<? extends RecyclerView.Adapter> adapter, List<RecyclerView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            found.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), adapter, found);
            }
        }
    }

    /**
     * Scrolls the home list to the row at the position (from the end when negative), and the
     * rows' lists of the adapter's type along their items, until one of them shows the text.
     */
    private static void scrollUntil(MainActivity home, int position, Class<? extends RecyclerView.Adapter> adapter, String text) {
        RecyclerView sections = home.findViewById(R.id.mainRecyclerView);
        AtomicInteger step = new AtomicInteger();
        waitFor("\"" + text + "\" scrolled in", () -> {
            int count = sections.getAdapter().getItemCount();
            // A negative position counts from the end: with 8 sections, −1 scrolls to index 7.
            // Scrolling again on every pass follows sections that load late.
            sections.scrollToPosition(position < 0 ? count + position : position);
            if (listShowing(home, adapter, text) != null) return true;
            List<RecyclerView> lists = new ArrayList<>();
            collectLists(root(home), adapter, lists);
            // Each pass moves one item further, so every list steps through items 0, 1, 2… and
            // wraps around.
            int item = step.getAndIncrement();
            for (RecyclerView list : lists) {
                // Math.max keeps the modulo away from zero when a list's adapter is still empty.
                list.scrollToPosition(item % Math.max(1, list.getAdapter().getItemCount()));
            }
            return false;
        });
    }

    /** Opens a drawer item as a tap on it does. */
    private static void openFromDrawer(NavigationDrawerActivity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Fails the test if the menu has no item with that id to act on.
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
    }

    /** Expands the search bar with a tap on it and returns its text field. */
    private static EditText openSearch(Activity activity, int searchViewId) {
        SearchViewLayout search = activity.findViewById(searchViewId);
        // The first child of the layout's first child is the collapsed bar, and clicking it
        // expands the search field.
        assertTrue(((ViewGroup) search.getChildAt(0)).getChildAt(0).performClick());
        return find(search, EditText.class);
    }

    /** The dialog shown under the tag, once it shows. */
    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        AtomicReference<DialogFragment> fragment = new AtomicReference<>();
        waitFor("the " + tag + " dialog", () -> {
            fragment.set((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag));
            // The fragment, its dialog and the showing state can each lag behind the tap, so all
            // three are checked on every poll.
            return fragment.get() != null && fragment.get().getDialog() != null && fragment.get().getDialog().isShowing();
        });
        return (AlertDialog) fragment.get().getDialog();
    }

    /** Picks an item of a list dialog. */
    private static void choose(AppCompatActivity activity, String tag, int item) {
        ListView list = dialog(activity, tag).getListView();
        // Clicks the row the list shows at that index, so the item has to be on screen.
        assertTrue(list.performItemClick(list.getChildAt(item), item, item));
        // Runs what the choice posted before the caller goes on.
        idleFor(0);
    }

    /** The list position of the station with the name, scrolled into view. */
    private static int positionOf(ListView list, String name) {
        AtomicReference<Integer> position = new AtomicReference<>();
        // The selection is made again on each pass: a load answered late puts the list back at its top.
        waitFor("station \"" + name + "\" shown in the list", () -> {
            // If two stations share the name, the later one wins, since the loop goes on after a
            // match.
            for (int i = 0; i < list.getCount(); i++) {
                Station station = (Station) list.getItemAtPosition(i);
                if (station != null && name.equals(station.Name)) {
                    position.set(i);
                    list.setSelection(i);
                }
            }
            // It ends only once the row's text is actually shown, not just present in the adapter.
            return position.get() != null && !texts(list, name).isEmpty();
        });
        return position.get();
    }

    /** The row shown for the list position. */
    private static View rowAt(ListView list, int position) {
        // Child indices start at the first visible row; a position outside the shown rows gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A long press on the row, which the list hands to its long-click listener. */
    private static void longPress(ListView list, int position) {
        // A long press that opens the station's menu is taken, so no tap (which tunes in) follows it.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowAt(list, position), position, position));
    }

    /** The listener a pull on the refresh layout calls. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
        try {
            // The refresh listener is held in a private field with no getter, so it is read by
            // reflection.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    /** The favourite button of the top song's row, once it is labelled as given. */
    private static ImageButton favoriteButton(Activity info, String song, String label) {
        AtomicReference<ImageButton> button = new AtomicReference<>();
        waitFor("\"" + label + "\" on " + song, () -> {
            // Every view showing the song's name is tried, since the name may show in more than
            // one place.
            for (TextView name : texts(root(info), song)) {
                View row = name;
                // Climbs from the name until an ancestor holds a favourite toggle, which is taken
                // to be the song's row.
                while (row.findViewById(R.id.toggle_favorite) == null) {
                    row = (View) row.getParent();
                }
                button.set(row.findViewById(R.id.toggle_favorite));
                // Ends only once the button's description matches the label, which is how the flip
                // after a click is awaited.
                if (label.contentEquals(button.get().getContentDescription())) return true;
            }
            return false;
        });
        return button.get();
    }
}
