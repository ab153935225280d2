/*
 * Drives the My songs screens end to end against the test server. Each test signs in, or signs up
 * a fresh account, and seeds favourites and bans by rating songs through ApiClient. It then opens
 * a screen with Robolectric and works it through row taps, the bottom sheet and the confirmation
 * dialogs. The helpers lay each list out at a fixed size so its rows exist, stand in for the
 * pull-to-refresh gesture, and wait for tagged dialog fragments to be showing. Results are checked
 * on screen and again by reloading the lists from the server.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.core.entities.xml.BannedSongs;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** My songs: favourites and bans, on the tabbed screen and on the single-list screens. */
public class MySongsJobsTest extends ServerTestCase {
    /**
     * Shared by every test in the class, so each sign-up builds a new account name: the first call
     * gives mysongs1, the next mysongs2. An account's ratings from an earlier test therefore never
     * show up in a later one.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    @After
    public void stopPlayer() {
        // Several tests tune a station, which leaves the Player singleton set up. Resetting it
        // after each test keeps that state from reaching the next one.
        Player.getInstance().reset();
    }

    /** Signs in as the sign-in screens do: the account, then the main screen's information. */
    private static void signIn(Consumer<ApiClient.ResponseListener<User>> account) {
        // The account request is awaited before the main screen's information is loaded, so that
        // load runs with the session the account request set up.
        startService();
        await(account);
        await((ApiClient.ResponseListener<Boolean> l) -> ApiClient.getInstance().loadMainScreen(l));
    }

    /** Signs a new account up, then rates the songs as a listener would: +1 favourites, -1 bans. */
    private static void signUpRating(String[] favourites, String[] bans) {
        // A new account means the favourites and bans start empty, which is why the tests can
        // assert exact row counts and exact id lists.
        String email = "mysongs" + accounts.incrementAndGet() + "@example.com";
        signIn(l -> ApiClient.getInstance().signUp(email, "secret1", null, null, l));
        for (String id : favourites) {
            // Each rating is awaited in turn, so both lists on the server are complete before any
            // screen loads them.
            await((ApiClient.ResponseListener<Rating> l) -> ApiClient.getInstance().rateSong(1, null, id, false, l));
        }
        for (String id : bans) {
            await((ApiClient.ResponseListener<Rating> l) -> ApiClient.getInstance().rateSong(-1, null, id, false, l));
        }
    }

    private static List<String> favouriteIdsOnServer() {
        // Reads the list back from the server, not from the screen, so a delete is checked where
        // it is kept. The ids come in server order, and tests compare them with List.of, so order
        // matters once there is more than one.
        List<String> ids = new ArrayList<>();
        for (FavoriteSong s : await((ApiClient.ResponseListener<FavoriteSongs> l) -> ApiClient.getInstance().loadFavoriteSongs(l)).songs) {
            ids.add(s.Id);
        }
        return ids;
    }

    private static List<String> banIdsOnServer() {
        // The same as favouriteIdsOnServer, for the bans. The ban tests compare it with a
        // one-element list after a delete.
        List<String> ids = new ArrayList<>();
        for (BannedSong s : await((ApiClient.ResponseListener<BannedSongs> l) -> ApiClient.getInstance().loadBannedSongs(l)).songs) {
            ids.add(s.Id);
        }
        return ids;
    }

    /** The list's rows, laid out as the screen shows them. */
    private static List<View> rows(RecyclerView list) {
        // A RecyclerView creates its row views only during layout, and nothing here lays it out on
        // its own. It is therefore measured and laid out to a fixed 480 by 800 area on every call,
        // and only rows that fit in that area are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        // Children come in on-screen order, so index 0 is the top row.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String rowText(View row) {
        // Rows of both lists show the song name in the view with id name. Callers match with
        // contains rather than equals.
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Pulls the list down as far as a finger would, and lets go. The layout then spins and, when
     * its spinner's animation ends, calls its refresh listener; Robolectric draws no frames, so
     * that last step is done here.
     */
    private static void pull(SwipeRefreshLayout layout) {
        // All event times start from the current uptime, so the layout sees one new gesture. The
        // finger goes down at y 5 and moves in ten steps of 60 px, 10 ms apart, reaching y 605. It
        // lifts at t+120, which makes a 600 px drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 605, 0));
        // If the drag did not reach the refresh distance, the layout is not refreshing and the
        // test fails here, instead of calling a listener the layout would never have called.
        assertTrue(layout.isRefreshing());
        try {
            // mListener is SwipeRefreshLayout's private field holding the refresh listener the
            // screen set. Calling it directly takes the place of the spinner animation's end.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <F extends DialogFragment> F shown(FragmentActivity activity, String tag) {
        // The AtomicReference lets the lambda store the fragment it found, so it can be returned
        // after the wait.
        AtomicReference<DialogFragment> found = new AtomicReference<>();
        waitFor(tag, () -> {
            found.set((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag));
            // The fragment, its dialog and the dialog's showing state are all required. A fragment
            // that is added but whose dialog is not created or shown yet would make the callers'
            // findViewById and getButton calls fail.
            return found.get() != null && found.get().getDialog() != null && found.get().getDialog().isShowing();
        });
        // Unchecked cast. The caller's target type picks F, and a mismatch surfaces as a
        // ClassCastException at the call site.
        return (F) found.get();
    }

    /** The confirmation dialog's texts: title, message, positive and negative button. */
    private static List<String> texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        // The title is read through appcompat's alertTitle id because these are androidx
        // AlertDialogs.
        texts.add(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        // A hidden message is recorded as null rather than its text, so a dialog without a message
        // compares differently from one with an empty message.
        texts.add(message.getVisibility() == View.VISIBLE ? message.getText().toString() : null);
        texts.add(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        texts.add(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return texts;
    }

    @Test
    public void fromTheDrawerMySongsListsTheFavouritesAndABanAfterAPull() {
        // The assertions below rely on the fixed account holding one favourite, Cedar Smoke, and
        // no bans on the server.
        signIn(l -> ApiClient.getInstance().login("listener@example.com", "listen123", l));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawerMySongs, 0);
        Intent intent = nextScreen(main);
        assertEquals(MySongsActivity.class.getName(), intent.getComponent().getClassName());

        // The screen is built from the intent the main screen produced, so any extras that intent
        // set reach MySongsActivity.
        MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class, intent).setup().get();
        RecyclerView favourites = mySongs.findViewById(R.id.favorite_songs);
        TextView empty = mySongs.findViewById(R.id.empty_text);
        waitFor("the favourites", () -> rows(favourites).size() == 1);
        assertTrue(rowText(rows(favourites).get(0)).contains("Cedar Smoke"));
        assertEquals(View.GONE, empty.getVisibility());

        // The banned tab: empty until a ban is made and the list is pulled.
        ((TabLayout) mySongs.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView bans = mySongs.findViewById(R.id.banned_songs);
        // An empty list has no rows to wait for, so the wait is on ApiClient reporting the banned
        // list loaded.
        waitFor("the banned songs", () -> ApiClient.getInstance().isLoaded("banned_songs"));
        assertEquals(View.VISIBLE, bans.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mySongs.getString(R.string.no_banned_songs), empty.getText().toString());

        // The ban is made through the API, behind the screen's back. Only the pull can bring it
        // into the list.
        await((ApiClient.ResponseListener<Rating> l) -> ApiClient.getInstance().rateSong(-1, null, "10502", false, l));
        pull(mySongs.findViewById(R.id.swipe_refresh_layout));
        waitFor("the ban to show", () -> rows(bans).size() == 1);
        assertTrue(rowText(rows(bans).get(0)).contains("Highway Nine"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** Opens the sheet from the favourite's row and picks the action. */
    private static void pickFromSheet(FragmentActivity activity, View row, int action) {
        // Tapping a favourite's row opens the same sheet that the row's more button opens.
        row.performClick();
        DialogFragment sheet = shown(activity, "favoriteSongsBottomDialog");
        // The action id picks which of the sheet's buttons is clicked.
        sheet.getDialog().findViewById(action).performClick();
    }

    private static View rowOf(RecyclerView list, String songName) {
        // Returns the first laid-out row whose text contains the name. A row outside the 480 by
        // 800 area cannot be found.
        for (View row : rows(list)) {
            if (rowText(row).contains(songName)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + songName);
    }

    /** The player opens for the station tuned in, and the list screen closes. */
    private static void assertTunedIntoThePlayer(Activity activity) {
        // The started intent must target the player.
        assertEquals(PlayerActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A non-null current station shows that the tune reached the session, not only the
        // navigation.
        assertNotNull(AppSession.getInstance().currentStation);
    }

    @Test
    public void aFavouriteIsDeletedFromItsSheetAfterConfirmingAndIsGoneOnTheServer() {
        // One favourite, 10101, and no bans.
        signUpRating(new String[] {"10101"}, new String[0]);
        // As the home screen's favourites action opens it.
        MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class,
                MySongsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        RecyclerView favourites = mySongs.findViewById(R.id.favorite_songs);
        waitFor("the favourites", () -> rows(favourites).size() == 1);

        // Here the sheet is opened through the row's more button, whereas pickFromSheet taps the
        // whole row.
        rows(favourites).get(0).findViewById(R.id.more_button).performClick();
        DialogFragment sheet = shown(mySongs, "favoriteSongsBottomDialog");
        sheet.getDialog().findViewById(R.id.favoriteSongDelete).performClick();
        // The confirmation fragment is tagged deleteFavoriteSong. On this screen its title carries
        // the song's name and its message the cancel hint.
        AlertDialog confirm = (AlertDialog) shown(mySongs, "deleteFavoriteSong").getDialog();
        assertEquals(List.of(mySongs.getString(R.string.alert_message_confirm_delete, "Paper Lanterns"),
                mySongs.getString(R.string.alert_message_cancel_delete),
                mySongs.getString(R.string.alert_button_yes),
                mySongs.getString(R.string.alert_button_close)), texts(confirm));
        // The positive button is the yes that deletes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView empty = mySongs.findViewById(R.id.empty_text);
        // Once the row is gone, the empty text must show the favourites message, because this is
        // the favourites tab.
        waitFor("the row to go", () -> rows(favourites).isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mySongs.getString(R.string.no_favorite_songs), empty.getText().toString());
        // An empty list from the server proves the delete went through to the server, not only out
        // of the adapter.
        assertEquals(List.of(), favouriteIdsOnServer());
    }

    @Test
    public void aFavouritesSheetPlaysItsVideoAndTunesAStationFromTheSong() {
        signUpRating(new String[] {"10101"}, new String[0]);
        MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class,
                MySongsActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        RecyclerView favourites = mySongs.findViewById(R.id.favorite_songs);
        waitFor("the favourites", () -> rows(favourites).size() == 1);

        pickFromSheet(mySongs, rows(favourites).get(0), R.id.favoriteSongBackToPlayer);
        // The back-to-player action adds a video fragment tagged youtubePlayer. Popping it returns
        // to the list before the second pick.
        waitFor("the video player", () -> mySongs.getSupportFragmentManager().findFragmentByTag("youtubePlayer") != null);
        mySongs.getSupportFragmentManager().popBackStackImmediate();

        // The row is looked up again rather than reused, in case the list laid out new row views.
        pickFromSheet(mySongs, rows(favourites).get(0), R.id.favoriteSongPlayRadioSong);
        assertTunedIntoThePlayer(mySongs);
        // The station is tuned from the favourite itself, so its id, 10101, is the current song.
        assertEquals("10101", AppSession.getInstance().currentSong.Id);
    }

    @Test
    public void aBanIsDeletedAfterConfirmingAndAnotherTunedFromTheBannedTab() {
        // Two bans, 10201 and 10502. The tab index 1 passed to createIntent opens the banned tab,
        // where 0 opens favourites.
        signUpRating(new String[0], new String[] {"10201", "10502"});
        MySongsActivity mySongs = Robolectric.buildActivity(MySongsActivity.class,
                MySongsActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
        RecyclerView bans = mySongs.findViewById(R.id.banned_songs);
        waitFor("the banned songs", () -> rows(bans).size() == 2);

        // Ban rows carry their own delete button, and no sheet is involved.
        rowOf(bans, "Highway Nine").findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) shown(mySongs, "deleteBannedSong").getDialog();
        assertEquals(mySongs.getString(R.string.alert_message_confirm_delete, "Highway Nine"), texts(confirm).get(0));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row to go", () -> rows(bans).size() == 1);
        // Highway Nine was 10502, the same id banned in the drawer test, so only 10201 is left on
        // the server.
        assertEquals(List.of("10201"), banIdsOnServer());

        // Tapping a ban row itself, not its button, tunes its station and opens the player.
        rowOf(bans, "Apple Circuit").performClick();
        assertTunedIntoThePlayer(mySongs);
    }

    @Test
    public void theFavouriteSongsScreenListsOnAPullDeletesAfterConfirmingAndTunes() {
        // Two favourites, 10101 and 10302, on the single-list screen.
        signUpRating(new String[] {"10101", "10302"}, new String[0]);
        FavoriteSongsActivity screen = Robolectric.buildActivity(FavoriteSongsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoriteSongsActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.favorite_songs);
        // The list is pulled before waiting, so the rows checked are those that the refresh brings
        // in.
        pull(screen.findViewById(R.id.swipe_refresh_layout));
        waitFor("the favourites", () -> rows(list).size() == 2);

        pickFromSheet(screen, rowOf(list, "Windows Open"), R.id.favoriteSongDelete);
        AlertDialog confirm = (AlertDialog) shown(screen, "deleteFavoriteSong").getDialog();
        // This screen's confirmation uses different strings from MySongsActivity's. The title is
        // delete_string with the name, the message is are_you_sure, and the buttons are delete and
        // cancel.
        assertEquals(List.of(screen.getString(R.string.delete_string, "Windows Open"), screen.getString(R.string.are_you_sure),
                screen.getString(R.string.delete), screen.getString(R.string.cancel)), texts(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row to go", () -> rows(list).size() == 1);
        // Windows Open was 10302, leaving only 10101 on the server.
        assertEquals(List.of("10101"), favouriteIdsOnServer());

        pickFromSheet(screen, rowOf(list, "Paper Lanterns"), R.id.favoriteSongPlayRadioSong);
        // After tuning, the list screen finishes and the player opens on Paper Lanterns, which is
        // 10101.
        assertTunedIntoThePlayer(screen);
        assertEquals("10101", AppSession.getInstance().currentSong.Id);
    }

    @Test
    public void theBannedSongsScreenListsOnAPullDeletesAfterConfirmingAndTunes() {
        signUpRating(new String[0], new String[] {"10201", "10502"});
        BannedSongsActivity screen = Robolectric.buildActivity(BannedSongsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BannedSongsActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.banned_songs);
        // The banned-songs screen is filled the same way as the favourites screen: a pull, then a
        // wait for both rows.
        pull(screen.findViewById(R.id.swipe_refresh_layout));
        waitFor("the banned songs", () -> rows(list).size() == 2);

        rowOf(list, "Highway Nine").findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) shown(screen, "deleteBannedSong").getDialog();
        // Only the title is compared here. It carries the song's name through delete_string.
        assertEquals(screen.getString(R.string.delete_string, "Highway Nine"), texts(confirm).get(0));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row to go", () -> rows(list).size() == 1);
        assertEquals(List.of("10201"), banIdsOnServer());

        // With Highway Nine deleted, Apple Circuit is the only row left, and tapping it tunes.
        rowOf(list, "Apple Circuit").performClick();
        assertTunedIntoThePlayer(screen);
    }
}
