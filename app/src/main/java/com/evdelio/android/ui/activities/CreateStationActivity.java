/*
 * Lets the user find a station by name and start playing it. Text typed in the search box is
 * debounced through the handler before a search request runs, while a submitted query searches at
 * once. Each successful search replaces the station list, which feeds both the result list on the
 * page and the results fragment inside the expanded search view. Tapping a result in either list
 * lands in onStationClick, which starts that station and, on success, opens the player and closes
 * this screen.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.SearchStations;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.CreateStationResultsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.CreateStationResultsFragment;
import com.evdelio.android.ui.views.NowPlayingView;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

import xyz.sahildave.widget.SearchViewLayout;

public class CreateStationActivity extends NavigationDrawerActivity
    implements CreateStationResultsRecyclerViewAdapter.Listener
{
    protected AppBarLayout appBarLayout;
    protected NowPlayingView nowPlayingView;
    /**
     * Holds the latest search results, indexed by the positions both result views report; it is
     * null until a search succeeds.
     */
    protected ArrayList<Station> stations;
    protected CreateStationResultsRecyclerViewAdapter resultsAdapter;
    protected CreateStationResultsFragment resultsFragment;

    /**
     * Trimmed text of the search box or of the submitted query, read when a search actually runs
     * rather than when it is scheduled.
     */
    private String searchQuery;

    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            searchStations();
        }
    };

    private void postSearchDelayed()
    {
        // Removing the pending search before posting again means only the last keystroke in a
        // burst triggers a request: four letters typed within SEARCH_DELAY of each other send one
        // search, SEARCH_DELAY after the fourth.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, Constants.SEARCH_DELAY);
    }

    protected void searchStations()
    {
        Log.debug("searchStations: [" + searchQuery+ "]");

        // A null or empty query sends no request and leaves the current results as they are.
        if (searchQuery != null && searchQuery.length() > 0)
        {
            apiClient.search(searchQuery, new ApiClient.ResponseListener<SearchStations>()
            {
                @Override
                public void onSuccess(SearchStations response)
                {
                    Log.debug("Found " + response.stations.size() + " stations");

                    // Log searchStation event
                    Bundle bundle = new Bundle();
                    bundle.putString("stationName", searchQuery);
                    JangoFirebaseMessagingService.logAnalyticsEvent(CreateStationActivity.this, "searchStation", bundle);

                    // The response list replaces the previous results before both views are
                    // refreshed.
                    stations = response.stations;

                    updateResults();
                }

                @Override
                public void onFailure(String response, int httpCode)
                {
                    Log.debug("Search station error (" + response + " - " + httpCode + ")");
                    showMessageDialog(response);
                }
            });
        }
    }

    public void tuneStation(final Station station)
    {
        // A null station only logs and returns, before any loading screen is shown.
        if (station == null)
        {
            Log.debug("No station selected");
            return;
        }

        Log.debug("Tune station station '" + station.Name + "'");
        hideKeyboard();

        showLoadingScreen();
        apiClient.startStation(station.Id, null, null, new ApiClient.ResponseListener<Song>()
        {
            @Override
            public void onSuccess(Song response)
            {
                // Log tunedIntoStation event
                Bundle bundle = new Bundle();
                bundle.putInt("stationId", Integer.parseInt(station.Id));
                bundle.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(CreateStationActivity.this, "tunedIntoStation", bundle);

                hideLoadingScreen();
                // On success the player opens with the start flag and this screen finishes, so
                // back navigation skips it.
                startActivity(new Intent(CreateStationActivity.this, PlayerActivity.class).putExtra("startPlayer", true));
                finish();
            }

            @Override
            public void onFailure(String response, int httpCode)
            {
                Log.debug("Error tuning into station (" + response + " - " + httpCode + ")");
                hideLoadingScreen();
                showMessageDialog(response);
            }
        });
    }

    protected void updateResults()
    {
        // The adapter is cleared and refilled before notifyDataSetChanged so it shows exactly the
        // new results. The fragment gets the same list, so a position from either view indexes
        // stations alike.
        resultsAdapter.clearStations();
        resultsAdapter.addStations(stations);
        resultsAdapter.notifyDataSetChanged();

        resultsFragment.replaceStations(stations);
    }

    @Override
    public void onStationClick(View view, int position)
    {
        Log.debug("Station " + position + " selected");
        // Any exception from looking up the position or starting the station, such as a tap before
        // any results exist, is logged instead of crashing the screen.
        try
        {
            tuneStation(stations.get(position));
        }
        catch (Exception e)
        {
            Log.error("Error tuning station station " + position, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_create_station);

        appBarLayout = findViewById(R.id.appbar);
        nowPlayingView = findViewById(R.id.now_playing_view);

        CardView resultsCardView = findViewById(R.id.results_card);
        resultsCardView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        // Set up the toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the result list
        RecyclerView resultsRecyclerView = findViewById(R.id.recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts empty, and results arrive through updateResults.
        resultsAdapter = new CreateStationResultsRecyclerViewAdapter(new ArrayList<>());
        resultsAdapter.setListener(this);
        resultsRecyclerView.setAdapter(resultsAdapter);

        // Set the Search View
        final SearchViewLayout searchViewLayout = findViewById(R.id.search_view_layout);
        resultsFragment = new CreateStationResultsFragment();
        // The results fragment also reports clicks to this activity, so both lists share
        // onStationClick.
        resultsFragment.setListener(this);
        searchViewLayout.setExpandedContentSupportFragment(this, resultsFragment);
        searchViewLayout.handleToolbarAnimation(toolbar);

        searchViewLayout.setHint(getString(R.string.search_for_station_name));
        searchViewLayout.setTransitionDrawables(new ColorDrawable(ContextCompat.getColor(this, R.color.tabLayout_color)),
                new ColorDrawable(ContextCompat.getColor(this, R.color.search_color)));

        searchViewLayout.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener()
        {
            @Override
            public void onStart(boolean willExpand)
            {
                // While the search view expands, the now-playing bar and the page's own result
                // list are hidden so that only the expanded results show; they return when it
                // collapses.
                nowPlayingView.setVisibility(willExpand ? View.INVISIBLE : View.VISIBLE);
                resultsRecyclerView.setVisibility(willExpand ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onFinish(boolean wasExpanded)
            {
            }
        });

        searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener()
        {
            @Override
            public void onFinished(String query)
            {
                Log.debug("Search for [" + query + "]");

                // A submitted query searches immediately, skipping the delay, and the search view
                // then collapses so the page's result list is visible again.
                searchQuery = query.trim();
                searchStations();
                searchViewLayout.collapse();
            }
        });

        searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                searchQuery = s.toString().trim();

                // Shorter text still updates searchQuery but schedules nothing, so a query under
                // MIN_SEARCH_LENGTH searches only when submitted.
                if (searchQuery.length() >= Constants.MIN_SEARCH_LENGTH)
                {
                    postSearchDelayed();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        setupNavigationDrawer();
    }
}
