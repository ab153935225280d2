/*
 * Drives Band Central under Robolectric against the test server, with the listener signed in and
 * the main-screen data loaded before each test. Every screen a test opens is built through open(),
 * which records its controller so that closeScreens can tear the screens down in reverse order. A
 * grid is read in three steps: flip the ViewPager to the tab, wait until that tab's fragment
 * reports through its Paginate callbacks that nothing is loading and every page is in, then read
 * the band ids from the card holders that are laid out. Sheet helpers tap a card, tap one row and
 * wait for the sheet to close. Server request counts, taken before and after, show how many pages
 * each tab fetched.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Band;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.adapters.BaseRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.BandCentralBottomDialogFragment;
import com.evdelio.android.ui.fragments.SingleChoiceListDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Band Central: its three paged band grids and a band's sheet, signed in, against the server. The
 * screen is large enough to show every band of the catalogue at once.
 */
@Config(qualifiers = "w800dp-h1280dp")
public class BandCentralJobsTest extends ServerTestCase {
    /**
     * Controllers in the order open() built them. closeScreens walks the list backwards, so the
     * newest screen is torn down first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() {
        // The service must be running before the sign-in and the main-screen request can reach the
        // server.
        startService();
        signIn("listener@example.com", "listen123");
        // What the app loads after every sign-in, before it opens the main screen.
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // Both callbacks set the reference, so it stays null only while the request is
        // outstanding. A failure stores false, which ends the wait just as success does, and the
        // stored value is never checked.
        ApiClient.getInstance().loadMainScreen(new ApiClient.ResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                loaded.set(success);
            }

            @Override
            public void onFailure(String errorMessage, int httpCode) {
                loaded.set(false);
            }
        });
        // Polls until one of the callbacks has run. A null value means no answer has come yet.
        waitFor("the main screen's data", () -> loaded.get() != null);
    }

    /** Closes the screens a test opened, as leaving them would. */
    @After
    public void closeScreens() {
        // Backwards through the list, so a screen opened from another is paused, stopped and
        // destroyed before the screen beneath it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // returned screen already has views to search.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static int requests(String action) {
        int count = 0;
        for (String path : server.getRequestedPaths()) {
            // Including the slash in the suffix stops an action name from also matching a longer
            // name that ends with it.
            if (path.endsWith("/" + action + ".xml")) {
                count++;
            }
        }
        return count;
    }

    /** The grids of the tabs My bands, Discover and Top picks. */
    private static final int[] GRIDS = {R.id.myBands, R.id.band_central_bands_list, R.id.band_central_top_picks_recycler_view};

    /** The band grid of the tab at this position, as the screen shows it. */
    private static RecyclerView grid(BandCentralActivity bandCentral, int tab) {
        // GRIDS is indexed by tab, so tab must be 0, 1 or 2.
        ViewPager pager = bandCentral.findViewById(R.id.view_pager);
        // Passing false switches the page without a scroll animation. The pager builds the tab's
        // fragment and views after the switch, so the grid is waited for and not read at once.
        pager.setCurrentItem(tab, false);
        waitFor("tab " + tab, () -> pager.findViewById(GRIDS[tab]) != null);
        return pager.findViewById(GRIDS[tab]);
    }

    private static Fragment fragment(BandCentralActivity bandCentral, int tab) {
        ViewPager pager = bandCentral.findViewById(R.id.view_pager);
        // The tag follows FragmentPagerAdapter's naming of its pages, "android:switcher:" then the
        // pager's id and the position. This finds the tab's fragment without going through the
        // adapter.
        return bandCentral.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
    }

    /** The ids of the bands the grid holds, in order. */
    private static List<String> bandIds(RecyclerView grid) {
        List<String> ids = new ArrayList<>();
        // Only attached child views are read. The screen size in the class's @Config lets every
        // band be attached at once, so this covers the whole grid. Holders of any other type are
        // skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof BaseRecyclerViewAdapter.BaseViewHolder) {
                // Each card's item is cast to Band, so the grids must hold only bands.
                ids.add(((Band) ((BaseRecyclerViewAdapter.BaseViewHolder) holder).item).Id);
            }
        }
        return ids;
    }

    /** Waits until the tab's grid is done paging: nothing loading and the last page in. */
    private static RecyclerView pagedGrid(BandCentralActivity bandCentral, int tab) {
        // grid() runs first so the tab's fragment exists before fragment() looks it up by tag.
        RecyclerView grid = grid(bandCentral, tab);
        waitFor("the bands of tab " + tab, () -> {
            // The tab's fragment serves as the Paginate callbacks. isLoading false together with
            // hasLoadedAllItems true means no page request is pending and the last page has
            // arrived.
            com.paginate.Paginate.Callbacks callbacks = (com.paginate.Paginate.Callbacks) fragment(bandCentral, tab);
            return !callbacks.isLoading() && callbacks.hasLoadedAllItems();
        });
        // A new page only becomes child views after a layout pass, and bandIds and openSheet read
        // the children.
        waitFor("the grid laid out", () -> !grid.isLayoutRequested());
        return grid;
    }

    /** A view under this one whose text is the given one, or null. */
    private static View withText(View view, String text) {
        // contentEquals compares characters, so styled or spanned text also matches. The search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the band's card in the grid and returns the sheet it opens. */
    private static BandCentralBottomDialogFragment openSheet(BandCentralActivity bandCentral, RecyclerView grid, String bandId) {
        // Clicks every card whose band id matches. If no card matches, nothing is clicked and the
        // wait below cannot be met.
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof BaseRecyclerViewAdapter.BaseViewHolder
                    && bandId.equals(((Band) ((BaseRecyclerViewAdapter.BaseViewHolder) holder).item).Id)) {
                // The card's click is what shows the sheet. The sheet appears through the fragment
                // manager, which is why it is waited for below.
                holder.itemView.performClick();
            }
        }
        FragmentManager fragments = bandCentral.getSupportFragmentManager();
        // The fragment being present is not enough: callers reach its rows through getView(), so
        // its view must exist too.
        waitFor("the sheet of band " + bandId, () -> fragments.findFragmentByTag("bandCentralBottomDialog") instanceof BandCentralBottomDialogFragment
                && fragments.findFragmentByTag("bandCentralBottomDialog").getView() != null);
        return (BandCentralBottomDialogFragment) fragments.findFragmentByTag("bandCentralBottomDialog");
    }

    /** Taps a row of the sheet and waits for the sheet to close. */
    private static void tap(BandCentralActivity bandCentral, BandCentralBottomDialogFragment sheet, int row) {
        // row is a view id inside the sheet's layout.
        sheet.getView().findViewById(row).performClick();
        // Waiting for the tag to disappear keeps the next openSheet from finding this sheet again
        // before it is gone.
        waitFor("the sheet closed", () -> bandCentral.getSupportFragmentManager().findFragmentByTag("bandCentralBottomDialog") == null);
    }

    /** Picks the drawer item on the screen and opens the screen it starts. */
    private <T extends Activity> T openFromTheDrawer(NavigationDrawerActivity screen, int item, Class<T> type) {
        NavigationView drawer = screen.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the item's selection as a tap would. No flags are passed.
        drawer.getMenu().performIdentifierAction(item, 0);
        Intent intent = nextScreen(screen);
        // The started intent is checked for the expected screen before that screen is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The next screen is built through open() so that closeScreens also destroys it.
        return open(type, intent);
    }

    private BandCentralActivity openBandCentralFromTheDrawer() {
        // Starts from Genre Categories, built without an intent, and uses its drawer to reach Band
        // Central.
        return openFromTheDrawer(open(GenreCategoriesActivity.class, null), R.id.drawerBandCentral, BandCentralActivity.class);
    }

    @Test
    public void eachTabPagesItsBandsInUntilTheServerHasNoMore() {
        // Baseline counts are taken before the screen opens, because the sign-in or earlier tests
        // may already have requested these actions.
        int myBandsPages = requests("bc_my_bands");
        int discoverPages = requests("bc_discover");
        int topPicksPages = requests("bc_top_picks");
        BandCentralActivity bandCentral = openBandCentralFromTheDrawer();

        // The listener's bands (one, or two if the sheet's test made them a fan) fit on one page.
        RecyclerView myBands = pagedGrid(bandCentral, 0);
        assertTrue(bandIds(myBands).contains("301"));
        // Exactly one more request means the first page held every band and no second page was
        // asked for.
        assertEquals(myBandsPages + 1, requests("bc_my_bands"));

        // Pop, the genre the picker starts on.
        RecyclerView discover = pagedGrid(bandCentral, 1);
        // The Discover grid shows exactly these two bands, in this order.
        assertEquals(List.of("303", "304"), bandIds(discover));
        assertEquals(discoverPages + 1, requests("bc_discover"));

        // All six bands, four to a page.
        RecyclerView topPicks = pagedGrid(bandCentral, 2);
        assertEquals(6, bandIds(topPicks).size());
        // Six bands at four to a page take two requests: four bands, then the remaining two.
        assertEquals(topPicksPages + 2, requests("bc_top_picks"));
    }

    @Test
    public void aBandsSheetMakesAFanTunesInOpensTheStationInfoAndShares() {
        GenreCategoriesActivity genres = open(GenreCategoriesActivity.class, null);
        // The categories arrive after the screen is built, so the text is waited for.
        waitFor("the genre categories", () -> withText(genres.getWindow().getDecorView(), "Band Central") != null);
        View category = withText(genres.getWindow().getDecorView(), "Band Central");
        // Climbs from the label to the nearest ancestor that has a click listener, which is the
        // category's tappable card.
        while (!category.hasOnClickListeners()) {
            category = (View) category.getParent();
        }
        category.performClick();
        Intent intent = nextScreen(genres);
        assertEquals(BandCentralActivity.class.getName(), intent.getComponent().getClassName());
        BandCentralActivity bandCentral = open(BandCentralActivity.class, intent);

        // Harbor & Pine, a band the listener is a fan of: no rate row.
        BandCentralBottomDialogFragment sheet = openSheet(bandCentral, pagedGrid(bandCentral, 0), "301");
        // GONE, not just INVISIBLE: the row takes no space on the sheet.
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.rateBand).getVisibility());
        tap(bandCentral, sheet, R.id.viewDetails);
        Intent info = nextScreen(bandCentral);
        assertEquals(StationInfoActivity.class.getName(), info.getComponent().getClassName());
        // The session's station is already set by the time the intent is sent, so it is checked
        // before the info screen is built.
        assertEquals("5111", AppSession.getInstance().station.Id);
        StationInfoActivity stationInfo = open(StationInfoActivity.class, info);
        waitFor("the band's station info", () -> withText(stationInfo.getWindow().getDecorView(), "Harbor & Pine") != null);

        // Lila Brightwater, a Pop band: the server makes the listener a fan.
        RecyclerView discover = pagedGrid(bandCentral, 1);
        sheet = openSheet(bandCentral, discover, "303");
        // A band the listener is not yet a fan of shows the rate row.
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.rateBand).getVisibility());
        tap(bandCentral, sheet, R.id.rateBand);
        // Waits until the confirmation text appears anywhere in the Band Central window.
        waitFor("the server's answer", () -> withText(bandCentral.getWindow().getDecorView(), "You are now a fan of Lila Brightwater.") != null);

        // Each row closes the sheet, so a fresh sheet is opened for the band before every tap.
        tap(bandCentral, openSheet(bandCentral, discover, "303"), R.id.alarms);
        Intent chooser = nextScreen(bandCentral);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent itself in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to Lila Brightwater https://www.music-radio.example/music/Lila+Brightwater",
                share.getStringExtra(Intent.EXTRA_TEXT));

        tap(bandCentral, openSheet(bandCentral, discover, "303"), R.id.search);
        assertEquals(PlayerActivity.class.getName(), nextScreen(bandCentral).getComponent().getClassName());
        assertEquals("5109", AppSession.getInstance().currentStation.Id);
        // Tuning in from the sheet starts the player and also finishes Band Central.
        assertTrue(bandCentral.isFinishing());
    }

    /** Band Central, then Genres from its drawer, then Band Central again from theirs. */
    @Test
    public void aSecondBandCentralOpenedFromTheDrawerShowsItsOwnTabs() {
        BandCentralActivity first = openBandCentralFromTheDrawer();
        // The first Band Central's own grid is paged in before the drawer is used.
        assertTrue(bandIds(pagedGrid(first, 0)).contains("301"));

        GenreCategoriesActivity genres = openFromTheDrawer(first, R.id.drawerGenres, GenreCategoriesActivity.class);
        BandCentralActivity second = openFromTheDrawer(genres, R.id.drawerBandCentral, BandCentralActivity.class);

        // pagedGrid looks up fragments through this screen's own fragment manager, so this checks
        // the second screen's tab and not the first screen's.
        assertTrue(bandIds(pagedGrid(second, 0)).contains("301"));
    }

    /**
     * Pop is shown; Alternative is picked and, while its first page is on its way, Metal. The late
     * Alternative page goes to Alternative's list, and Metal then loads its own.
     */
    @Test
    public void aLateDiscoverPageGoesToItsOwnGenre() {
        BandCentralActivity bandCentral = openBandCentralFromTheDrawer();
        RecyclerView discover = pagedGrid(bandCentral, 1);
        // Discover starts on the genre shown first, whose two bands fill the grid before any pick.
        assertEquals(List.of("303", "304"), bandIds(discover));

        // The two picks are made back to back, so the request for the first genre's page is still
        // unanswered when the second genre is picked.
        pickGenreWithoutWaiting(bandCentral, "Alternative/Alt. Rock");
        pickGenreWithoutWaiting(bandCentral, "Metal");

        // pagedGrid's waits let the queued answers run: first the late page, then the page for the
        // last genre picked.
        discover = pagedGrid(bandCentral, 1);
        assertEquals(List.of("302"), bandIds(discover));
        List<String> alternative = new ArrayList<>();
        // The late page is kept in the session user's AirplayBands map under its own key, while
        // the grid shows only the last genre picked.
        AppSession.getInstance().user.AirplayBands.get("16").forEach(band -> alternative.add(band.Id));
        assertEquals(List.of("301", "306"), alternative);
        assertEquals(2, AppSession.getInstance().user.AirplayBands.get("11").size());
    }

    /** Picks a genre in the Discover tab's picker, running no answers that come in meanwhile. */
    private static void pickGenreWithoutWaiting(BandCentralActivity bandCentral, String genre) {
        // The button opens the picker as a dialog fragment. executePendingTransactions commits it
        // at once, so it can be found by tag without running other queued work.
        bandCentral.findViewById(R.id.genre_button).performClick();
        FragmentManager fragments = bandCentral.getSupportFragmentManager();
        fragments.executePendingTransactions();
        SingleChoiceListDialogFragment picker = (SingleChoiceListDialogFragment) fragments.findFragmentByTag("genreDialog");
        // The genres are rows of the AlertDialog's own ListView.
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are compared by content, and each matching row is clicked with a null view,
            // using its index as both position and id.
            if (genre.contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Commits whatever the pick queued on the fragment manager, still without running other
        // pending work.
        fragments.executePendingTransactions();
    }
}
