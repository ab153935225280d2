/*
 * Drives the home screen: a vertical list of sections (station history, genre chips, favorite
 * songs and up to five genre station rows) plus a search box whose results can be tuned into. Each
 * rebuild records a fingerprint of the session user's lists, and refreshHomeSections rebuilds only
 * when that fingerprint changes. Section data is fetched lazily: loadVisibleSections checks which
 * sections are on screen, beginLoading and onLoadFinished wrap each fetch, and onLoadFinished
 * calls refreshHomeSections, which redraws the list and checks visibility again. Clicks from the
 * list adapters and the search results lead to station info, genre stations, the player or a video
 * player.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.WearContext;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.core.entities.xml.GenreCategories;
import com.evdelio.android.core.entities.xml.GenreCategory;
import com.evdelio.android.core.entities.xml.Genres;
import com.evdelio.android.core.entities.xml.SearchStations;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.WearDevicesWithoutAppEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.CreateStationResultsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.GenreCategoriesRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainFavoriteSongsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainGenreStationsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainSectionsRecyclerViewAdapter;
import com.evdelio.android.ui.adapters.MainStationsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.CreateStationResultsFragment;
import com.evdelio.android.ui.fragments.YoutubePlayerFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.sahildave.widget.SearchViewLayout;

/**
 * Serves as the click listener for every adapter it creates, so station, song and genre clicks
 * from any section arrive here.
 */
public class MainActivity extends NavigationDrawerActivity implements
        CreateStationResultsRecyclerViewAdapter.Listener,
        MainStationsRecyclerViewAdapter.Listener,
        MainFavoriteSongsRecyclerViewAdapter.Listener,
        MainGenreStationsRecyclerViewAdapter.Listener {

    protected AppBarLayout appBarLayout;
    /**
     * Holds the latest search results; onStationClick indexes into it by position, so it stays
     * null until a search succeeds.
     */
    protected ArrayList<Station> stations;
    protected CreateStationResultsFragment createStationResultsFragment;
    protected NowPlayingView nowPlayingView;
    protected RecyclerView recyclerView;
    protected MainSectionsRecyclerViewAdapter sectionsAdapter;

    /**
     * Trimmed text of the search box, shared by the typing handler, the submit handler and
     * searchStations.
     */
    private String searchQuery;
    /**
     * Chooses which chip group updateGenreToggle shows; onStart resets it to false so the screen
     * opens expanded.
     */
    private boolean genresCollapsed;
    /**
     * Fingerprint from buildSectionKeys at the last rebuild; stays null until the first rebuild,
     * and refreshHomeSections skips the comparison while it is null.
     */
    private List<String> lastBuiltKeys;

    /**
     * Kept in one field so removeCallbacks in scheduleSearch can cancel the same instance that
     * postDelayed queued.
     */
    private Runnable searchRunnable = this::searchStations;

    /**
     * Drops any pending search before scheduling a new one, so quick typing sends only the last
     * query once typing pauses for SEARCH_DELAY.
     */
    private void scheduleSearch() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, Constants.SEARCH_DELAY);
    }

    /**
     * Compares the current fingerprint with the one from the last rebuild and rebuilds only when
     * they differ, saving the layout manager's scroll state first and restoring it afterward. The
     * visibility check always follows, posted to the list so it runs after pending layout and sees
     * correct visible positions.
     */
    private void refreshHomeSections() {
        if (recyclerView != null && lastBuiltKeys != null) {
            if (!lastBuiltKeys.equals(buildSectionKeys())) {
                Log.debug("Home sections changed, rebuilding");
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                Parcelable scrollState = lm != null ? lm.onSaveInstanceState() : null;
                rebuildHomeSections();
                if (scrollState != null && recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
                }
            }
        }
        if (recyclerView != null) {
            recyclerView.post(this::loadVisibleSections);
        }
    }
    /**
     * Key for each section in adapter order, so an index here is also the adapter position: null
     * for station history, "genre_categories", "favorite_songs" or "genres:" plus a category Id.
     */
    private final List<String> sectionKeys = new ArrayList<>();
    /**
     * Keys with a request in flight; stops overlapping scroll events from sending the same request
     * twice.
     */
    private final Set<String> loadingKeys = new HashSet<>();

    /**
     * Returns true and marks the key as loading only when it is neither in flight nor already
     * marked loaded by ApiClient; each load method returns early on false.
     */
    private boolean beginLoading(String key) {
        if (loadingKeys.contains(key) || ApiClient.getInstance().isLoaded(key)) return false;
        Log.debug("Home: loading " + key);
        loadingKeys.add(key);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may have finished the activity during its own onCreate, in which case no
        // views are set up.
        if (isFinishing()) return;

        setContentView(R.layout.activity_main);

        appBarLayout = findViewById(R.id.mainAppbar);
        nowPlayingView = findViewById(R.id.main_now_playing_view);
        CardView nowPlayingCard = findViewById(R.id.nowPlayingCard);
        nowPlayingCard.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        // Toolbar must be set before setupSearchView, which hands it to the search layout for its
        // animation.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before setupSearchView because the search toggle listener reads recyclerView.
        rebuildHomeSections();

        setupSearchView();

        setupNavigationDrawer();
    }

    private void playFavoriteSong(FavoriteSong favoriteSong) {
        String.format("%s - %s", favoriteSong.artistName, favoriteSong.Name);

        YoutubePlayerFragment.showPlayer(this, favoriteSong);
    }

    /**
     * Fills both chip groups with the same chips, one per category in list order; clearing each
     * group first keeps rebinding from adding duplicates. The main group sits inside the
     * horizontal scroll and the extra group outside it, and only one of them is visible at a time.
     */
    private void setupGenreChips(View root, final List<GenreCategory> categories) {
        HorizontalScrollView scroll = root.findViewById(R.id.genreChipsScroll);
        final ChipGroup[] groups = {
                root.findViewById(R.id.genreChipsGroupMain),
                root.findViewById(R.id.genreChipsGroupExtra)
        };
        final ImageButton toggle = root.findViewById(R.id.genreToggle);

        for (int g = 0; g < groups.length; g++) {
            final ChipGroup group = groups[g];
            group.removeAllViews();
            for (int i = 0; i < categories.size(); i++) {
                final GenreCategory genre = categories.get(i);
                TextView chip = (TextView) getLayoutInflater().inflate(
                        R.layout.item_genre_category_chip, group, false);
                chip.setText(genre.Name);
                // Copied to an effectively final local so the lambda can capture this loop's
                // index.
                final int finalIndex = i;
                chip.setOnClickListener(v -> onGenreChipClicked(genre, finalIndex, v));
                group.addView(chip);
            }
        }

        // One runnable applies the collapsed state now and is reused by the toggle, so both paths
        // apply the same rules.
        Runnable refresh = () -> updateGenreToggle(scroll, groups[1], toggle);
        refresh.run();
        // Resets the horizontal scroll to the start each time the chips are rebound.
        scroll.scrollTo(0, 0);
        toggle.setOnClickListener(v -> onGenreToggleClicked(refresh, v));
    }

    private void onGenreChipClicked(GenreCategory genre, int index, View v) {
        openGenreStations(genre, index);
    }

    /**
     * Expanded shows the scrolling row and hides the extra group; collapsed reverses this. The
     * arrow turns 90 degrees when expanded and -90 when collapsed, and the content description
     * names the action the next tap will perform.
     */
    private void updateGenreToggle(HorizontalScrollView scroll, ChipGroup more, ImageButton toggle) {
        scroll.setVisibility(genresCollapsed ? View.GONE : View.VISIBLE);
        more.setVisibility(genresCollapsed ? View.VISIBLE : View.GONE);
        toggle.setRotation(genresCollapsed ? -90f : 90f);
        toggle.setContentDescription(getString(genresCollapsed
                ? R.string.show_selected_genres_content_description
                : R.string.hide_selected_genres_content_description));
    }

    private void onGenreToggleClicked(Runnable refresh, View v) {
        genresCollapsed = !genresCollapsed;
        refresh.run();
    }

    /**
     * Builds a string per list that feeds a section, so any change in Ids, names, list presence or
     * length shows up as a different key list. Example: one station Id 7 named Rock gives
     * "7=Rock,". With no user the result is empty, which equals an empty fingerprint from earlier.
     */
    private List<String> buildSectionKeys() {
        List<String> keys = new ArrayList<>();
        User u = session.user;
        if (u != null) {
            keys.add(describeList(u.Stations));
            keys.add(describeList(session.user.ShuffleStations));
            keys.add(describeList(session.user.FavoriteSongs));
            keys.add(describeList(session.user.GenreCategories));
            // Genre station lists are keyed only for the top categories, the same ones
            // rebuildHomeSections turns into rows.
            for (GenreCategory category : getTopGenreCategories()) {
                keys.add(category.Id + "=" + category.Name);
                Map<String, ArrayList<Genre>> genreStations = session.user.GenreStations;
                keys.add(describeList(genreStations != null ? genreStations.get(category.Id) : null));
            }
        }
        return keys;
    }

    /**
     * Returns at most the first five categories in session order, skipping the one whose Id is
     * "11"; empty when there is no user or no category list.
     */
    private List<GenreCategory> getTopGenreCategories() {
        ArrayList<GenreCategory> all = session.user != null ? session.user.GenreCategories : null;
        if (all == null) return Collections.emptyList();
        List<GenreCategory> out = new ArrayList<>();
        for (GenreCategory gpc : all) {
            // Checked before adding, so the list stops growing at five even if more categories
            // follow.
            if (out.size() >= 5) break;
            if (!"11".equals(gpc.Id)) {
                out.add(gpc);
            }
        }
        return out;
    }

    /**
     * A null list gives "null" and an empty list gives "", so a list that has been loaded but is
     * empty still changes the fingerprint.
     */
    private static String describeList(List<?> items) {
        if (items == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (o instanceof Station) sb.append(((Station) o).Id).append('=').append(((Station) o).Name);
            else if (o instanceof FavoriteSong) sb.append(((FavoriteSong) o).Id);
            else if (o instanceof Genre) sb.append(((Genre) o).Id).append('=').append(((Genre) o).Name);
            else if (o instanceof GenreCategory) sb.append(((GenreCategory) o).Id).append('=').append(((GenreCategory) o).Name);
            // The comma is added after every element, even a type not matched above, so the count
            // of elements still affects the result.
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Saves the fingerprint first, then rebuilds the sections and their keys in the same order so
     * sectionKeys stays aligned with adapter positions.
     */
    private void rebuildHomeSections() {
        lastBuiltKeys = buildSectionKeys();
        sectionKeys.clear();
        ArrayList<MainSectionsRecyclerViewAdapter.Section> sections = new ArrayList<>();

        if (session.user != null && session.user.Stations != null && session.user.Stations.size() > 0) {
            sections.add(new MainSectionsRecyclerViewAdapter.Section(
                    "Station History",
                    R.layout.item_section_header,
                    new MainStationsRecyclerViewAdapter(session.user.Stations,
                            R.layout.list_item_station, this),
                    this::openStations));
            // Station history has no lazy load, so its key is null; loadVisibleSections uses that
            // to see that position 0 is taken.
            sectionKeys.add(null);
        }

        ArrayList<GenreCategory> genreCategoryList = new ArrayList<>();
        if (session.user != null && session.user.GenreCategories != null) {

            for (GenreCategory gpc : session.user.GenreCategories) {
                // Only categories with both Id and Name, and for which hasNoIcon returns true,
                // become chips.
                if (null != gpc.Id && null != gpc.Name && GenreCategoriesRecyclerViewAdapter.hasNoIcon(gpc)) {
                    genreCategoryList.add(gpc);
                }
            }
        }
        // The genre section appears only when at least one category passed the filter.
        if (!genreCategoryList.isEmpty()) {
            sections.add(new MainSectionsRecyclerViewAdapter.Section(
                    "Genres",
                    R.layout.genre_chips,
                    root -> showGenreChips(genreCategoryList, root),
                    this::openGenreCategories));
            sectionKeys.add("genre_categories");
        }

        if (session.user != null && session.user.FavoriteSongs != null && session.user.FavoriteSongs.size() > 0) {
            sections.add(new MainSectionsRecyclerViewAdapter.Section(
                    "Favorite Songs",
                    R.layout.item_favorite_songs_section,
                    new MainFavoriteSongsRecyclerViewAdapter(
                            new ArrayList<>(session.user.FavoriteSongs),
                            R.layout.item_favorite_song, this),
                    this::openFavoriteSongs));
            sectionKeys.add("favorite_songs");
        }

        // getTopGenreCategories returns an empty list when there is no user, so session.user is
        // not null inside this loop.
        for (GenreCategory category : getTopGenreCategories()) {
            Map<String, ArrayList<Genre>> genreStations = session.user.GenreStations;
            ArrayList<Genre> stations = genreStations != null ? genreStations.get(category.Id) : null;
            // A row is added only for categories whose stations have arrived and are not empty;
            // the others appear after loadGenreStations stores them.
            if (stations != null && !stations.isEmpty()) {
                sections.add(new MainSectionsRecyclerViewAdapter.Section(
                        category.Name,
                        R.layout.item_genre_section_station,
                        new MainGenreStationsRecyclerViewAdapter(
                                new ArrayList<>(stations),
                                R.layout.item_genre_station, this),
                        () -> openGenreCategory(category)));
                sectionKeys.add("genres:" + category.Id);
            }
        }

        // The recyclerView field is null only before the first rebuild, so the scroll listener is
        // attached once, while the layout manager and adapter are replaced on every rebuild.
        boolean isFirst = (recyclerView == null);
        recyclerView = findViewById(R.id.mainRecyclerView);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            sectionsAdapter = new MainSectionsRecyclerViewAdapter(sections);
            recyclerView.setAdapter(sectionsAdapter);
            if (isFirst) {
                // Each scroll repeats the visibility check so sections scrolled into view start
                // loading.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView rv, int dx, int dy) {
                        loadVisibleSections();
                    }
                });
            }
        }
    }

    private void setupSearchView() {
        final SearchViewLayout searchViewLayout = findViewById(R.id.searchViewLayout);

        createStationResultsFragment = new CreateStationResultsFragment();
        createStationResultsFragment.setListener(this);

        // The results fragment is shown as the expanded content of the search layout, and its
        // listener sends station clicks to onStationClick.
        searchViewLayout.setExpandedContentSupportFragment(this, createStationResultsFragment);
        searchViewLayout.handleToolbarAnimation(toolbar);
        searchViewLayout.setHint(getString(R.string.search_hint));
        searchViewLayout.setTransitionDrawables(
                new ColorDrawable(ContextCompat.getColor(this, R.color.white)),
                new ColorDrawable(ContextCompat.getColor(this, R.color.dark))
        );

        searchViewLayout.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener() {
            @Override
            public void onStart(boolean isExpanded) {
                // While the search is expanded, the now-playing view and the list are hidden
                // behind the search results.
                nowPlayingView.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
                recyclerView.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onFinish(boolean isClear) {

            }
        });

        searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener() {
            @Override
            public void onFinished(String query) {
                Log.debug("Search for [" + query + "]");
                // Submitting searches at once with the trimmed text, then collapses the search
                // box.
                searchQuery = query.trim();
                searchStations();
                searchViewLayout.collapse();
            }
        });

        searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString().trim();
                // Typing searches only once the trimmed text reaches MIN_SEARCH_LENGTH, and then
                // only after the debounce in scheduleSearch.
                if (searchQuery.length() >= Constants.MIN_SEARCH_LENGTH) {
                    scheduleSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen checks for changed session data and loads sections that have
        // come into view.
        refreshHomeSections();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Expands the genre chips again and rebinds that one section so the chips take the reset
        // state; does nothing before the first rebuild, or when the genre section was left out.
        genresCollapsed = false;
        int expandIndex = sectionKeys.indexOf("genre_categories");
        if (sectionsAdapter != null && expandIndex >= 0) {
            sectionsAdapter.notifyItemChanged(expandIndex);
        }
    }

    private void openStations() {
        startActivity(new Intent(MainActivity.this, StationsActivity.class));
    }

    private void showGenreChips(ArrayList<GenreCategory> genres, View chipsView) {
        setupGenreChips(chipsView, genres);
    }

    private void openGenreCategories() {
        startActivity(new Intent(MainActivity.this, GenreCategoriesActivity.class));
    }

    private void openFavoriteSongs() {
        // Zero is passed to createIntent as its int argument.
        startActivity(MySongsActivity.createIntent(this, 0));
    }

    private void openGenreCategory(GenreCategory category) {
        startActivity(new Intent(MainActivity.this, GenreStationsActivity.class)
                .putExtra("genreCategoryIdSelected", category.Id));
    }

    private void loadFavoriteSongs() {
        // The key is shared with loadVisibleSections, so a request starts only when that key is
        // neither in flight nor already loaded.
        if (!beginLoading("favorite_songs")) return;
        ApiClient.getInstance().loadFavoriteSongs(new ApiClient.ResponseListener<FavoriteSongs>() {
            @Override
            public void onSuccess(FavoriteSongs response) {
                onLoadFinished("favorite_songs");
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.warn("Favorite songs failed");
                // Failures also go through onLoadFinished, which marks the key loaded, so
                // beginLoading rejects it afterward just as after a success.
                onLoadFinished("favorite_songs");
            }
        });
    }

    private void loadGenreCategories() {
        if (!beginLoading("genre_categories")) return;
        ApiClient.getInstance().loadGenreCategories(new ApiClient.ResponseListener<GenreCategories>() {
            @Override
            public void onSuccess(GenreCategories response) {
                onLoadFinished("genre_categories");
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.warn("Genre categories failed");
                onLoadFinished("genre_categories");
            }
        });
    }

    /**
     * Stores the category's station list in the session user's GenreStations map, creating the map
     * if needed, so the next fingerprint differs and a row for this category appears.
     */
    private void loadGenreStations(final String categoryId) {
        final String key = "genres:" + categoryId;
        if (!beginLoading(key)) return;
        ApiClient.getInstance().getGenres(categoryId, new ApiClient.ResponseListener<Genres>() {
            @Override
            public void onSuccess(Genres response) {
                User user = session.user;
                if (user != null && response != null) {
                    if (user.GenreStations == null) user.GenreStations = new HashMap<>();
                    session.user.GenreStations.put(categoryId, response.GenresList);
                }
                onLoadFinished(key);
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.error("Error getting genre stations #" + categoryId + ": " + errorMessage);
                onLoadFinished(key);
            }
        });
    }

    /**
     * Goes through the keys in display order and loads the ones whose section is on screen, or
     * whose slot would be on screen if the section existed. Returns early when there is no list,
     * user or live activity.
     */
    private void loadVisibleSections() {
        if (recyclerView == null || session.user == null || isFinishing() || isDestroyed()) return;
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (null == lm) return;
        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();
        // If nothing is laid out yet but sections exist, it waits for the next call. With no
        // sections at all both positions are -1, and the check below then counts every slot as
        // visible, so an empty screen starts its first loads.
        if (firstVisible == RecyclerView.NO_POSITION && !sectionKeys.isEmpty()) return;

        ApiClient api = ApiClient.getInstance();
        List<GenreCategory> topCategories = getTopGenreCategories();
        // Genre row keys are known only after categories have loaded; until then those slots are
        // null and, if visible, lead to loadGenreCategories.
        boolean weCanLoadGenres = api.isLoaded("genre_categories") &&
                session.user.GenreCategories != null;
        // Two fixed keys are followed by five genre slots, the same cap that getTopGenreCategories
        // applies.
        ArrayList<String> allSectionKeys = new ArrayList<>();
        allSectionKeys.add("genre_categories");
        allSectionKeys.add("favorite_songs");
        for (int n = 0; n < 5; n++) {
            allSectionKeys.add(weCanLoadGenres && n < topCategories.size()
                    ? "genres:" + topCategories.get(n).Id : null);
        }

        // Position where the next section would appear; the station history section, if any, comes first
        int adapterPos = (!sectionKeys.isEmpty() && null == sectionKeys.get(0)) ? 1 : 0;

        for (String key : allSectionKeys) {
            // dataPos is the section's adapter position when it exists; a missing section falls
            // back to adapterPos.
            int dataPos = (null != key) ? sectionKeys.indexOf(key) : -1;
            boolean isVisible;
            if (dataPos >= 0) {
                isVisible = dataPos >= firstVisible && dataPos <= lastVisible;
                // The next missing section would appear right after this one. Example: sectionKeys
                // [null, "genre_categories"] with items 0 to 1 visible: genre categories is at 1,
                // so favorite songs would sit at 2; the check below gives 1 <= 1 and 2 >= 0, so
                // favorite songs loads.
                adapterPos = dataPos + 1;
            } else {
                // A missing section counts as visible when the slot just before it is visible, so
                // content appended at the bottom edge still starts loading.
                isVisible = (adapterPos - 1) <= lastVisible &&  adapterPos >= firstVisible;
            }
            if (isVisible) {
                // Genre categories and null slots both go to loadGenreCategories, which returns at
                // once if that key is already loaded or in flight.
                if (null != key && !key.equals("genre_categories")) {
                    if (api.isLoaded(key)) continue;
                    if (key.equals("favorite_songs")) {
                        loadFavoriteSongs();
                    } else {
                        // Removes the seven-character "genres:" prefix to get the category Id.
                        loadGenreStations(key.substring(7));
                    }
                } else {
                    loadGenreCategories();
                }
            }
        }
    }

    /**
     * Clears the in-flight mark, marks the key loaded in ApiClient whether the call succeeded or
     * failed, and refreshes only while the activity is still alive.
     */
    private void onLoadFinished(String key) {
        loadingKeys.remove(key);
        ApiClient.getInstance().markLoaded(key);
        if (!isFinishing() && !isDestroyed()) refreshHomeSections();
    }

    /**
     * Fetches station info for the tapped genre station, then opens StationInfoActivity with it
     * set as the session's current genre and the session station cleared.
     */
    @Override
    public void onGenreClicked(final Genre station, int index) {
        session.currentGenre = station;
        apiClient.getStationInfo(
                station.StationId,
                station.Id,
                new ApiClient.ResponseListener<StationInformation>() {
                    @Override
                    public void onSuccess(StationInformation response) {

                        Bundle bundle = new Bundle();
                        String stationIdAsString = station.Id;
                        if (null != stationIdAsString) {
                            // The station Id must be a numeric string for the analytics event; a
                            // null Id skips the event.
                            bundle.putInt("stationId", Integer.parseInt(stationIdAsString));
                            JangoFirebaseMessagingService.logAnalyticsEvent(MainActivity.this, "stationInformation", bundle);
                        }

                        // Uses the tapped station's image when the response has none.
                        if (response.imageUrl == null) response.imageUrl = station.imageUrl;
                        station.stationInformation = response;
                        // Navigates only if the activity is still resumed and not finishing when
                        // the response arrives; the info is kept on the station object either way.
                        if (resumed && !isFinishing()) {
                            session.currentGenre = station;
                            session.station = null;
                            MainActivity.this.startActivity(new Intent(MainActivity.this, StationInfoActivity.class));
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        Log.debug("Error getting station info (" + errorMessage + " - " + errorCode + ")");
                        showMessageDialog(errorMessage);
                    }
                }
        );
    }

    /**
     * Called either after the debounce or on submit; both read searchQuery at run time, so the
     * latest text is searched.
     */
    protected void searchStations() {
        Log.debug("searchStations: [" + searchQuery + "]");
        if (searchQuery == null || searchQuery.length() <= 0) return;

        apiClient.search(searchQuery, new ApiClient.ResponseListener<SearchStations>() {
            @Override
            public void onSuccess(SearchStations response) {
                Log.debug("Found " + response.stations.size() + " stations");
                Bundle bundle = new Bundle();
                bundle.putString("stationName", searchQuery);
                JangoFirebaseMessagingService.logAnalyticsEvent(MainActivity.this, "searchStation", bundle);
                // Kept in the stations field so onStationClick can map the fragment's positions
                // back to stations.
                stations = response.stations;
                createStationResultsFragment.replaceStations(stations);
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.debug("Search station error (" + errorMessage + " - " + errorCode + ")");
                showMessageDialog(errorMessage);
            }
        });
    }

    /**
     * The "Shuffle" Id skips the start-station request and goes to shuffleStations with the user's
     * shuffle list; any other station is started on the server, and on success the player opens
     * with startPlayer set and this activity finishes.
     */
    public void tuneStation(Station station) {

        if (station == null) {
            Log.debug("No station selected");
            return;
        }

        // Handle shuffle station play
        if (station.Id.equals("Shuffle")) {
            if (session.user != null && session.user.ShuffleStations != null) {
                shuffleStations(session.user.ShuffleStations);
            }
            return;
        }

        Log.debug("Tune station station '" + station.Name + "'");
        hideKeyboard();

        // The loading screen is hidden on both success and failure.
        showLoadingScreen();
        apiClient.startStation(station.Id, null, null, new ApiClient.ResponseListener<Song>() {
            @Override
            public void onSuccess(Song response) {
                Bundle bundle = new Bundle();
                // Station Id must parse as an int for this analytics event.
                bundle.putInt("stationId", Integer.parseInt(station.Id));
                bundle.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(MainActivity.this, "tunedIntoStation", bundle);
                hideLoadingScreen();
                MainActivity.this.startActivity(new Intent(MainActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                // Finishing removes the home screen from the back stack once the player starts.
                MainActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.debug("Error tuning into station (" + errorMessage + " - " + errorCode + ")");
                hideLoadingScreen();
                showMessageDialog(errorMessage);
            }
        });
    }

    /**
     * Position refers to the search results list; an out-of-range index, a null list or any
     * exception from tuning is caught and logged.
     */
    @Override
    public void onStationClick(View view, int position) {
        Log.debug("Station " + position + " selected");

        try {
            Station station = stations.get(position);
            tuneStation(station);
        } catch (Exception e) {
            Log.debugWithThrowable("Error tuning station station " + position, e);
        }
    }

    /**
     * Clicks from the home adapters pass the station object itself, so no lookup by position is
     * needed.
     */
    @Override
    public void onStationClicked(Station station, int position) {
        try {
            Log.debug("Station " + position + " [" + station.Name + "] selected");
            tuneStation(station);
        } catch (Exception e) {
            Log.debugWithThrowable("Error tuning station station " + position, e);
        }
    }

    @Override
    public void onSongClicked(FavoriteSong favoriteSong, int position) {
        try {
            Log.debug("Favorite song " + position + " [" + favoriteSong.Name + "] selected");
            // Plays only when video support is enabled in settings and the song has a video Id;
            // otherwise the tap does nothing.
            if (session.getSettings().youtubeSupportEnabled && favoriteSong.youtubeVideoId != null) {
                playFavoriteSong(favoriteSong);
            }
        } catch (Exception e) {
            Log.debugWithThrowable("Error tuning station station " + position, e);
        }
    }

    /**
     * Category Id "11" opens BandCentralActivity; any other category opens GenreStationsActivity
     * with its Id as an extra.
     */
    public void openGenreStations(GenreCategory category, int index) {

        try {
            Log.debug("Genre category " + index + " [" + category.Name + "] selected");
            if ("11".equals(category.Id)) {
                startActivity(new Intent(this, com.evdelio.android.ui.activities.BandCentralActivity.class));
                return;
            }

            Intent intent = new Intent(this, GenreStationsActivity.class);
            intent.putExtra("genreCategoryIdSelected", category.Id);

            Bundle bundle = new Bundle();
            // Integer.parseInt runs before startActivity, so a non-numeric Id throws, goes to the
            // catch below, and no screen opens.
            bundle.putInt("categoryId", Integer.parseInt(category.Id));
            JangoFirebaseMessagingService.logAnalyticsEvent(this, "genresByCategory", bundle);

            startActivity(intent);
        } catch (Exception e) {
            Log.debugWithThrowable("Error getting genre category " + index, e);
        }
    }

    /**
     * Offers a dialog only while resumed; the Install button asks WearContext to open the store
     * page on the devices that lack the app.
     */
    public void onEventMainThread(WearDevicesWithoutAppEvent e) {
        Log.debug("Installed on some devices");
        if (resumed) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("")
                    .setMessage("You are missing the Tunewave Wear app on some of your Wear devices, please click on the button below to install it on those device(s)")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Install", (dialog, which) -> WearContext.getInstance().openPlayStoreOnDevicesWithoutApp()).show();
        }
    }

}
