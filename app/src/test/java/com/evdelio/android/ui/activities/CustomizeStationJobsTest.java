/*
 * Runs the customize-station jobs from the player under Robolectric against the test server.
 * player() signs in, tunes in to a station and opens the player. customize() opens the customize
 * screen from the player's menu and waits for its pager, and tab() selects a page and waits for
 * its fragment to be resumed. Screens are kept in a list: finished ones are destroyed each time
 * another screen opens, and all of them are finished and destroyed after the test, when the Player
 * is also reset. Waits advance the main looper through settle(), and results are checked both in
 * AppSession and by reading back from the server through await.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.ExplicitFilter;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationMix;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.github.channguyen.rsv.RangeSliderView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import xyz.sahildave.widget.SearchViewLayout;

/**
 * The customize-station jobs, from the player's current station (the listener's Marigold Vane
 * station), against the replacement server.
 */
public class CustomizeStationJobsTest extends ServerTestCase {
    /**
     * Tab positions, used both for the TabLayout and for the pager's adapter.
     */
    private static final int VARIETY = 0, SIMILAR = 1, ADD_ARTISTS = 2, SHUFFLE = 3, SHARE = 4, EXPLICIT = 5;

    /** Screens built here, each closed after the test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startTheService() {
        startService();
    }

    @After
    public void closeTheScreens() {
        // Every screen is finished first, so closeFinishedScreens then destroys them all.
        for (ActivityController<?> screen : screens) {
            screen.get().finish();
        }
        closeFinishedScreens();
        // The Player singleton is reset so the next test does not inherit this test's playback
        // state.
        Player.getInstance().reset();
    }

    /** Destroys the screens that finished, as Android does. */
    private void closeFinishedScreens() {
        // removeIf both destroys and drops only the finished screens. Screens still running stay
        // in the list for a later call.
        screens.removeIf(screen -> {
            if (!screen.get().isFinishing()) {
                return false;
            }
            // Pause, stop and destroy are called in the order the lifecycle requires.
            screen.pause().stop().destroy();
            return true;
        });
    }

    /** Lets the screens draw and runs what they scheduled for the next ms milliseconds. */
    private static void settle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task due by then,
        // including posts delayed by the screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Screens finished by earlier steps are destroyed before the next one is built, for
        // example the customize screen after it finishes.
        closeFinishedScreens();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        T activity = controller.get();
        // The screen is cast to BaseActivity, so every screen opened here must extend it.
        // jangoService stays null until the service connection sets it.
        waitFor("the service", () -> ((BaseActivity) activity).jangoService != null);
        // A short idle lets the new screen run the first tasks it posted.
        settle(100);
        return activity;
    }

    /** Builds the screen that the activity opened next, after checking which one it is. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        // nextScreen reads the intent that the source screen started.
        Intent intent = nextScreen(from);
        // The class name is asserted before the screen is built, so a wrong screen fails here and
        // not later.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /**
     * Signed in as the demo listener and tuned in to the user's Marigold Vane station: the player,
     * opened as the home screen opens it. (Robolectric's tones end at once, and every next song
     * would bring a new current station.) The server keeps what each test changes, so the tests
     * don't count on each other's order.
     */
    private PlayerActivity player() {
        // The stations list held right after sign-in is kept to detect the reload that tuning in
        // causes.
        User user = await(l -> ApiClient.getInstance().login("listener@example.com", "listen123", l));
        List<Station> signedIn = user.Stations;
        // The cast fixes the listener's type to Song, because the discarded result leaves nothing
        // from which to infer it.
        await((Consumer<ApiClient.ResponseListener<Song>>) l -> ApiClient.getInstance().startStation("5101", null, null, l));
        // Tuning in reloads the user's stations.
        waitFor("the user's stations", () -> AppSession.getInstance().user.Stations != signedIn);
        // The player is opened with an empty intent, after the station has already been started
        // through the API.
        return open(PlayerActivity.class, new Intent());
    }

    /**
     * The customize screen for the player's station, opened from the player's menu, once it has
     * loaded what its tabs read and set them up.
     */
    private CustomizeStationActivity customize(PlayerActivity player) {
        // The shadow's clickMenuItem delivers the item to the player's menu handling, as a tap on
        // the menu would.
        shadowOf(player).clickMenuItem(R.id.customize_station);
        CustomizeStationActivity customize = follow(player, CustomizeStationActivity.class);
        ViewPager pager = customize.findViewById(R.id.view_pager);
        // The pager has no adapter until the screen has set up its tabs, so a missing adapter
        // means the tabs are not ready.
        waitFor("the tabs", () -> pager.getAdapter() != null);
        return customize;
    }

    /** Picks a tab of the customize screen as a user would and returns its page. */
    private static View tab(CustomizeStationActivity customize, int position) {
        ((TabLayout) customize.findViewById(R.id.tab_layout)).getTabAt(position).select();
        ViewPager pager = customize.findViewById(R.id.view_pager);
        // The page is taken from the pager's adapter at the same position as the tab.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        waitFor("the tab", () -> {
            // Each poll idles 50 ms so that the tab switch and the fragment's lifecycle can run.
            settle(50);
            return page.isResumed() && page.getView() != null;
        });
        return page.getView();
    }

    private static View row(RecyclerView list, int position) {
        // A holder exists only once the list has laid the row out, so each poll idles the looper
        // before it checks again.
        waitFor("row " + position, () -> {
            settle(50);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position) {
        // CheckBox is itself a TextView, so it is excluded to get the row's text and not the check
        // box's text.
        return find(row(list, position), TextView.class, v -> !(v instanceof CheckBox)).getText().toString();
    }

    /** Opens the search box, types the text and waits out the search delay. */
    private static void typeSearch(SearchViewLayout search, String text) {
        // The tappable TextView that is not the EditText opens the search box. EditText also
        // extends TextView, hence the exclusion.
        find(search, TextView.class, v -> v.isClickable() && !(v instanceof EditText)).performClick();
        find(search, EditText.class, v -> true).setText(text);
        // Idles for exactly the search delay, so a search that waits out Constants.SEARCH_DELAY
        // after typing has run by the time this returns.
        settle(Constants.SEARCH_DELAY);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0. The event is
        // dispatched straight to the view, not through the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    private static Fragment dialog(FragmentActivity activity, String tag) {
        AtomicReference<Fragment> dialog = new AtomicReference<>();
        // The fragment manager is read again on every poll. The AtomicReference carries the found
        // fragment out of the lambda.
        waitFor("the dialog " + tag, () -> {
            dialog.set(activity.getSupportFragmentManager().findFragmentByTag(tag));
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /** The text of the message dialog that the screen shows, which the user then closes. */
    private static String message(FragmentActivity activity) {
        DialogFragment box = (DialogFragment) dialog(activity, "messageBox");
        settle(50);
        ((AlertDialog) box.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(50);
        // The text comes from the fragment's "message" argument, not from its views, so it can
        // still be read after the box has closed.
        return box.getArguments().getString("message");
    }

    private static boolean loadingShown(Activity activity) {
        // The loading overlay is found by its view tag anywhere in the window's view tree.
        return activity.getWindow().getDecorView().findViewWithTag("JangoLoadingScrim") != null;
    }

    /** The current station's mix as the server has it. */
    private static StationMix mixOnTheServer() {
        // Uses the session's current station id at call time, so the result follows the station if
        // it has changed.
        return await(l -> ApiClient.getInstance().getStationMix(AppSession.getInstance().currentStation.Id, l));
    }

    @Test
    public void varietyDialSendsItsLevelWhenTheFingerLifts() {
        PlayerActivity player = player();
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, VARIETY);
        CircularSeekBar dial = page.findViewById(R.id.seekBar);

        // The finger goes down on the left of the ring, three quarters of the way round from the
        // top, and lifts.
        float x = dial.getWidth() * 0.1f, y = dial.getHeight() / 2f;
        touch(dial, MotionEvent.ACTION_DOWN, x, y);
        touch(dial, MotionEvent.ACTION_UP, x, y);
        assertEquals("75%", ((TextView) page.findViewById(R.id.valueText)).getText().toString());
        // A second of looper time lets anything the dial scheduled after the lift run, including a
        // delayed send.
        settle(1000);

        // The send runs asynchronously, so the server is polled until its mix carries the new
        // level.
        waitFor("the level on the server", () -> "1".equals(mixOnTheServer().mdc));
    }

    @Test
    public void similarStationTapTunesInAndOpensThePlayer() {
        PlayerActivity player = player();
        CustomizeStationActivity customize = customize(player);
        RecyclerView list = tab(customize, SIMILAR).findViewById(R.id.stationsListView);
        // The name is read before the tap, because tuning in replaces the current station.
        String similar = rowText(list, 0);

        row(list, 0).performClick();

        Intent next = nextScreen(customize);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // The started player is told through its intent to start playing.
        assertTrue(next.getBooleanExtra("startPlayer", false));
        assertEquals(similar, AppSession.getInstance().currentStation.Name);
        // Choosing a similar station also finishes the customize screen.
        assertTrue(customize.isFinishing());
    }

    @Test
    public void editStationAddsASearchedArtistToTheMixAndSendsTheDiscoveryLevel() {
        PlayerActivity player = player();
        shadowOf(player).clickMenuItem(R.id.edit_station);
        EditStationActivity edit = follow(player, EditStationActivity.class);
        RecyclerView list = edit.findViewById(R.id.searchResultsRecyclerView);
        // The list has no items until the station's mix has loaded.
        waitFor("the station's mix", () -> list.getAdapter().getItemCount() > 0);
        // A copy, so the check after the search compares against the list as it was before it.
        List<Station> suggested = new ArrayList<>(AppSession.getInstance().currentStation.suggestedStations);

        typeSearch(edit.findViewById(R.id.searchViewLayout), "static");
        waitFor("the artists found", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(suggested, AppSession.getInstance().currentStation.suggestedStations);
        // The search results live in a list inside the SearchViewLayout, apart from the mix list
        // above.
        RecyclerView results = find(edit.findViewById(R.id.searchViewLayout), RecyclerView.class, v -> true);
        assertEquals("Static Orchard", rowText(results, 0));
        row(results, 0).performClick();

        waitFor("the new mix", () -> AppSession.getInstance().currentStation.Name.contains("Static Orchard"));
        // After a successful add, the loading overlay is gone again.
        assertFalse(loadingShown(edit));
        assertTrue(mixOnTheServer().mix.Name.contains("Static Orchard"));

        // The discovery slider is dragged from the slot of the station's level ("2" or "1") to
        // the first, popular favourites ("3").
        RangeSliderView slider = edit.findViewById(R.id.rangeSlider);
        float slot = slider.getWidth() / 3f, y = slider.getHeight() / 2f;
        // The slider has three slots, and slot index 3 - level counted from the left, plus half a
        // slot, gives the centre of the current level's slot. At a width of 300 each slot is 100,
        // so level "2" starts at 150 and level "1" at 250. The finger moves to 100 and lifts at
        // 50, the centre of the first slot.
        float from = slot * (3 - Integer.parseInt(AppSession.getInstance().user.mdc) + 0.5f);
        touch(slider, MotionEvent.ACTION_DOWN, from, y);
        touch(slider, MotionEvent.ACTION_MOVE, slot, y);
        touch(slider, MotionEvent.ACTION_UP, slot * 0.5f, y);
        waitFor("the level on the server", () -> "3".equals(mixOnTheServer().mdc));
    }

    @Test
    public void addArtistsTabAddsASearchedArtistToTheMix() {
        PlayerActivity player = player();
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, ADD_ARTISTS);
        // Kept to show that searching leaves the current station's suggestions as they were.
        List<Station> suggested = new ArrayList<>(AppSession.getInstance().currentStation.suggestedStations);

        typeSearch(page.findViewById(R.id.search_view_layout), "juniper");
        RecyclerView results = find(page.findViewById(R.id.search_view_layout), RecyclerView.class, v -> true);
        assertEquals("Juniper Vale", rowText(results, 0));
        assertEquals(suggested, AppSession.getInstance().currentStation.suggestedStations);
        row(results, 0).performClick();

        waitFor("the new mix", () -> AppSession.getInstance().currentStation.Name.contains("Juniper Vale"));
        // Checked on the customize screen, since that is where this add was started.
        assertFalse(loadingShown(customize));
        assertTrue(mixOnTheServer().mix.Name.contains("Juniper Vale"));
    }

    /**
     * The station's own artist: a station can't be mixed into itself, so the server refuses, and
     * both screens say so and take their loading overlay away.
     */
    @Test
    public void aRefusedAddHidesTheLoadingOverlayOnBothScreens() {
        PlayerActivity player = player();
        shadowOf(player).clickMenuItem(R.id.edit_station);
        EditStationActivity edit = follow(player, EditStationActivity.class);
        // The search waits until the station's suggestions have loaded.
        waitFor("the station's mix", () -> AppSession.getInstance().currentStation.suggestedStations != null);
        typeSearch(edit.findViewById(R.id.searchViewLayout), "marigold");
        RecyclerView results = find(edit.findViewById(R.id.searchViewLayout), RecyclerView.class, v -> true);
        row(results, 0).performClick();
        // Any message will do: the refusal text is not checked, only that a message box appeared.
        assertNotNull(message(edit));
        assertFalse(loadingShown(edit));
        // Finishing the edit screen lets the next open() destroy it before the customize screen is
        // built.
        edit.finish();

        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, ADD_ARTISTS);
        typeSearch(page.findViewById(R.id.search_view_layout), "marigold");
        results = find(page.findViewById(R.id.search_view_layout), RecyclerView.class, v -> true);
        // The same refused artist, this time added from the customize screen's tab.
        row(results, 0).performClick();
        assertNotNull(message(customize));
        assertFalse(loadingShown(customize));
    }

    @Test
    public void shuffleSelectsTheStationsAppliesAndTurnsOff() {
        PlayerActivity player = player();
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, SHUFFLE);
        RecyclerView list = page.findViewById(R.id.stationsListView);
        List<Station> stations = AppSession.getInstance().user.Stations;
        // The station now playing starts selected; a tap selects another, a second tap unselects it.
        int playing = 0;
        // Finds the index of the station being played, by id. The loop assumes the station is in
        // the user's list.
        while (!stations.get(playing).Id.equals("5101")) {
            playing++;
        }
        // Any other station will do, so the first index that is not the playing one is used.
        int other = playing == 0 ? 1 : 0;
        // The checks read IsSelected on the session's own Station objects, which the list's taps
        // change.
        assertTrue(stations.get(playing).IsSelected);
        row(list, other).performClick();
        assertTrue(stations.get(other).IsSelected);
        row(list, other).performClick();
        assertFalse(stations.get(other).IsSelected);
        page.findViewById(R.id.fabUnselectAllButton).performClick();
        settle(50);
        // The check boxes are read from the rows, so the lists show what the buttons did.
        assertFalse(((CheckBox) row(list, playing).findViewById(R.id.isCheckedCheckBox)).isChecked());
        page.findViewById(R.id.fabSelectAllButton).performClick();
        settle(50);
        assertTrue(((CheckBox) row(list, other).findViewById(R.id.isCheckedCheckBox)).isChecked());

        // Leaving the tab with stations selected applies the shuffle and returns to the player.
        page.findViewById(R.id.backButton).performClick();

        Intent next = nextScreen(customize);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppSession.getInstance().shuffling);
        // Select-all was the last change, so every one of the user's stations is shuffled.
        assertEquals(stations.size(), AppSession.getInstance().user.ShuffleStations.size());
        assertTrue(server.getRequestedPaths().contains("/api/11/station_shuffle.xml"));

        // Shuffle is on: the tab offers to turn it off.
        CustomizeStationActivity again = customize(player);
        View turnOff = tab(again, SHUFFLE).findViewById(R.id.turnOffShuffleButton);
        assertEquals(View.VISIBLE, turnOff.getVisibility());
        turnOff.performClick();
        assertFalse(AppSession.getInstance().shuffling);
        assertNull(AppSession.getInstance().user.ShuffleStations);
        // Turning shuffle off also finishes the customize screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void shuffleOfFewerThanTwoStationsAsksForTwo() {
        PlayerActivity player = player();
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, SHUFFLE);
        // Unselects every station, then selects one, so exactly one station is selected.
        page.findViewById(R.id.fabUnselectAllButton).performClick();
        row(page.findViewById(R.id.stationsListView), 0).performClick();
        // The baseline count proves that the refused back press sends no shuffle request.
        int shuffles = Collections.frequency(server.getRequestedPaths(), "/api/11/station_shuffle.xml");

        page.findViewById(R.id.backButton).performClick();
        assertEquals(customize.getString(R.string.selectTwoStations), message(customize));
        assertEquals(shuffles, Collections.frequency(server.getRequestedPaths(), "/api/11/station_shuffle.xml"));
        // No screen was started: the user stays on the tab with the message.
        assertNull(shadowOf(customize).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheTuneInLinkAndCopiesIt() {
        PlayerActivity player = player();
        // The link that each share button is expected to send or copy.
        String link = "https://www.musicstream.example/stations/5101/tunein";
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, SHARE);

        page.findViewById(R.id.emailButton).performClick();
        // The button starts a chooser, and the mail intent is carried in its EXTRA_INTENT.
        Intent email = nextScreen(customize).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals(link, email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        page.findViewById(R.id.othersButton).performClick();
        Intent others = nextScreen(customize).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, others.getAction());
        // The generic share may add text around the link, so only that the link is present is
        // checked.
        assertTrue(others.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        page.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) customize.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the link in the first item of the primary clip.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Facebook: the SDK's share dialog, which can't open here. (A device grants the app's
        // INTERNET permission when it installs it.)
        shadowOf(customize.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        page.findViewById(R.id.facebookButton).performClick();
        // Only the class of the started screen is checked, since that screen is not built here.
        assertEquals("com.facebook.FacebookActivity", nextScreen(customize).getComponent().getClassName());
    }

    @Test
    public void explicitFilterIsSavedOnTheServerAndAReportedSongIsSent() {
        PlayerActivity player = player();
        // The song is read before the screen opens; the report is expected to name it.
        Song song = AppSession.getInstance().currentSong;
        CustomizeStationActivity customize = customize(player);
        View page = tab(customize, EXPLICIT);
        CompoundButton filter = page.findViewById(R.id.explicitFilterSwitch);
        View report = page.findViewById(R.id.reportSongButton);
        assertFalse(filter.isChecked());
        // INVISIBLE while the filter is off: the button keeps its space but cannot be seen.
        assertEquals(View.INVISIBLE, report.getVisibility());

        // Switching the filter on shows a message and reveals the report button.
        filter.performClick();
        assertEquals("Explicit filter is on. Explicit songs will be skipped.", message(customize));
        assertEquals(View.VISIBLE, report.getVisibility());

        // "Report this song", confirmed: the server gets the current song, which it skips from now on.
        report.performClick();
        // The confirmation is a dialog fragment tagged "reportSong", closed with its positive
        // button.
        DialogFragment confirm = (DialogFragment) dialog(customize, "reportSong");
        settle(50);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button turns disabled once the report has gone, which marks the request as done.
        waitFor("the report", () -> !report.isEnabled());
        String answer = message(customize);
        // The answer is passed as the failure text, so a mismatch shows what the server said.
        assertTrue(answer, answer.startsWith("Thanks. \"" + song.Name + "\" by") && answer.endsWith("will be skipped."));

        // Read back: the tab opens again with the filter on, and the server has it on.
        customize.finish();
        assertTrue(((CompoundButton) tab(customize(player), EXPLICIT).findViewById(R.id.explicitFilterSwitch)).isChecked());
        assertEquals("Explicit filter is on.",
                await((Consumer<ApiClient.ResponseListener<ExplicitFilter>>) l -> ApiClient.getInstance().getExplicitFilter(null, l)).message);
    }
}
