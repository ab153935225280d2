/*
 * Lets the user edit the session's current station: pick a music discovery level on a three-step
 * slider, search artists, and add a search result or a suggested station to the mix. onCreate
 * wires the views and listeners, and onResume then checks the session and either loads the station
 * mix or redraws. Search text, typed or submitted, goes into searchQuery and is sent to the API;
 * the artists found become the stations list. The stations field feeds the results adapter through
 * updateUi and is indexed by onItemClicked, so it must match what is on screen. API callbacks
 * write their results back into the shared session: suggested stations, mdc, and the current
 * station's name and Id.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.channguyen.rsv.RangeSliderView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.Artists;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationMix;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.SearchStationsResultsRecyclerViewAdapter;
import com.evdelio.android.ui.fragments.SearchStationsResultsFragment;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

import xyz.sahildave.widget.SearchViewLayout;

public class EditStationActivity extends BaseActivity implements SearchStationsResultsRecyclerViewAdapter.Listener {

    /**
     * Trimmed search text. Both the typing and the submit listeners write it; searchArtists reads
     * it for the request and for the searchArtist analytics event.
     */
    private String searchQuery;
    protected CoordinatorLayout coordinatorLayout;
    protected AppBarLayout appBarLayout;
    protected RangeSliderView rangeSlider;
    protected Toolbar toolbar;
    /**
     * Stations shown in the results list: either the current station's suggested stations or
     * stations built from an artist search. Positions passed to onItemClicked index into this
     * list.
     */
    protected ArrayList<Station> stations;
    protected SearchViewLayout searchViewLayout;
    protected SearchStationsResultsRecyclerViewAdapter searchResultsAdapter;
    protected SearchStationsResultsFragment searchResultsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("onCreate");
        super.onCreate(savedInstanceState);
        // If the base class's setup has already finished the activity, skip inflating the layout
        // and wiring the views.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_edit_station);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        appBarLayout = findViewById(R.id.appBarLayout);
        rangeSlider = findViewById(R.id.rangeSlider);
        CardView controlsCardView = findViewById(R.id.controlsCardView);
        controlsCardView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        //AppCompat toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Slider positions map to mdc values in reverse: index 0 sends "3", 1 sends "2" and 2
        // sends "1". updateUi applies the inverse mapping when it redraws the slider, and any
        // other index sends nothing.
        rangeSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                Log.debug("mdc: " + index);
                switch (index) {
                    case 0:
                        setMusicDiscoveryControl("3");
                        break;
                    case 1:
                        setMusicDiscoveryControl("2");
                        break;
                    case 2:
                        setMusicDiscoveryControl("1");
                        break;
                }
            }
        });

        // Search
        searchViewLayout = findViewById(R.id.searchViewLayout);

        searchResultsFragment = new SearchStationsResultsFragment();
        searchResultsFragment.setListener(this);
        searchViewLayout.setExpandedContentSupportFragment(this, searchResultsFragment);
        searchViewLayout.handleToolbarAnimation(toolbar);
        searchViewLayout.setHint(getString(R.string.artist_search_hint));

        // setting searchView icon colors
        final ColorDrawable normalIconColor = new ColorDrawable(ContextCompat.getColor(this, R.color.accent));
        final ColorDrawable activeIconColor = new ColorDrawable(ContextCompat.getColor(this, R.color.icons));
        searchViewLayout.setTransitionDrawables(normalIconColor, activeIconColor);

        // Submitting the query searches at once and collapses the search view; the typing listener
        // below handles the delayed search.
        searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener() {
            @Override
            public void onFinished(String query) {
                Log.debug("Search for ["+ query +"]");
                searchQuery = query.trim();
                searchArtists();
                searchViewLayout.collapse();
            }
        });

        final LinearLayout contentLayout = findViewById(R.id.contentLayout);

        // Hide the content while the search view is expanded
        searchViewLayout.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener() {
            @Override
            public void onStart(boolean isOpen) {
                contentLayout.setVisibility((isOpen) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onFinish(boolean isOpen) {

            }
        });


        searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString().trim();
                // Only text of at least MIN_SEARCH_LENGTH characters, after trimming, restarts the
                // timer. Shorter text still overwrites searchQuery but starts no search.
                if (searchQuery.length() >= Constants.MIN_SEARCH_LENGTH) {
                    restartSearchTimer();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RecyclerView searchResultsRecyclerView = findViewById(R.id.searchResultsRecyclerView);
        searchResultsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; updateUi fills it from stations.
        searchResultsAdapter = new SearchStationsResultsRecyclerViewAdapter(new ArrayList<Station>());
        searchResultsAdapter.setListener(this);
        searchResultsRecyclerView.setAdapter(searchResultsAdapter);

        // Reuse suggested stations already held in the session. If there are none, stations stays
        // null and onResume fetches the station mix.
        Station currentStation = session.currentStation;
        if (currentStation != null) {
            stations = currentStation.suggestedStations;
        }
    }

    /**
     * Searches with whatever searchQuery holds when the delay expires, not the text present when
     * the timer was started.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchArtists();
        }
    };

    /**
     * Debounce on the inherited handler: any pending search is cancelled and a new one is
     * scheduled. Typing several characters quickly therefore yields one search, SEARCH_DELAY after
     * the last keystroke, rather than one per character.
     */
    private void restartSearchTimer() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, Constants.SEARCH_DELAY);
    }

    @Override
    public void onResume() {
        Log.debug("onResume");
        super.onResume();
        // The check runs on every resume because the session can be lost while the app is in the
        // background. Later code reads currentStation without null checks; a station whose
        // suggestedStations are not loaded yet gets them below.
        if (!AppSession.getInstance().isLoggedIn() || session.currentStation == null) {
            Log.debug("Invalid session. Restarting app");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        getSupportActionBar().setTitle(session.currentStation.Name);
        // A null list means neither onCreate nor an earlier load has filled it.
        if (stations == null) {
            Log.debug("No suggested stations");
            loadStationMix();
        }
        else {
            updateUi();
        }
    }

    /**
     * Shows the loading screen and fetches the current station's mix; both outcomes hide the
     * screen again. On success the suggested stations are stored both here and on the session's
     * current station, and the mdc on the session user, so a later onCreate or resume can skip
     * this request.
     */
    protected void loadStationMix() {
        showLoadingScreen();
        apiClient.getStationMix(session.currentStation.Id, new ApiClient.ResponseListener<StationMix>() {
            @Override
            public void onFailure(String message, int code) {
                Log.debug("Error loading station mix (" + message + " - " + code + ")");
                EditStationActivity.this.hideLoadingScreen();
                EditStationActivity.this.showMessageDialog(message);
            }

            @Override
            public void onSuccess(StationMix stationMix) {
                Bundle eventParams = new Bundle();
                // The station Id must be numeric text. Otherwise parseInt throws
                // NumberFormatException before the loading screen is hidden.
                eventParams.putInt("stationId", Integer.parseInt(session.currentStation.Id));
                JangoFirebaseMessagingService.logAnalyticsEvent(EditStationActivity.this, "editStation", eventParams);
                EditStationActivity.this.hideLoadingScreen();
                EditStationActivity.this.stations = stationMix.suggestedStations;
                session.currentStation.suggestedStations = stationMix.suggestedStations;
                session.user.mdc = stationMix.mdc;
                EditStationActivity.this.updateUi();
            }
        });
    }

    protected void searchArtists() {
        Log.debug("searchArtists: [" + searchQuery + "]");
        // A null or empty query sends no request and leaves the list unchanged.
        if (searchQuery != null && searchQuery.length() > 0) {
            apiClient.searchArtists(searchQuery, new ApiClient.ResponseListener<Artists>() {
                @Override
                public void onFailure(String message, int code) {
                    Log.debug("Search artist error (" + message + " - " + code + ")");
                    EditStationActivity.this.showMessageDialog(message);
                }

                @Override
                public void onSuccess(Artists artists) {
                    Log.debug("Found " + artists.ArtistsList.size() + " artists");
                    Bundle eventParams = new Bundle();
                    eventParams.putString("artistName", EditStationActivity.this.searchQuery);
                    JangoFirebaseMessagingService.logAnalyticsEvent(EditStationActivity.this, "searchArtist", eventParams);
                    ArrayList<Artist> artistArrayList = artists.ArtistsList;
                    // Search results go into a new list, so the suggested stations held in the
                    // session are left as they were.
                    EditStationActivity.this.stations = new ArrayList<Station>();
                    for (Artist artist : artistArrayList) {
                        // Each artist becomes a Station built from its StationId and Name, in the
                        // artists' order, so list positions line up with the results shown.
                        EditStationActivity.this.stations.add(new Station(artist.StationId, artist.Name));
                    }
                    // updateUi refreshes this screen's adapter; the search fragment gets the same
                    // list separately on the next line.
                    EditStationActivity.this.updateUi();
                    EditStationActivity.this.searchResultsFragment.showResults(EditStationActivity.this.stations);
                }
            });
        }
    }

    /**
     * variety is "1", "2" or "3" as sent by the slider. On success the session user's mdc is
     * updated and updateUi moves the slider to the matching index. On failure the session keeps
     * its old value and only a dialog is shown.
     */
    protected void setMusicDiscoveryControl(final String variety) {
        apiClient.sendMdc(variety, null, new ApiClient.ResponseListener<RawXmlResponse>() {
            @Override
            public void onFailure(String message, int code) {
                Log.debug("Error setting mdc (" + message + " - " + code + ")");
                EditStationActivity.this.showMessageDialog(message);
            }

            @Override
            public void onSuccess(RawXmlResponse response) {
                Bundle eventParams = new Bundle();
                // The slider only passes digit strings, so parseInt succeeds here.
                eventParams.putInt("variety", Integer.parseInt(variety));
                JangoFirebaseMessagingService.logAnalyticsEvent(EditStationActivity.this, "musicDiscoveryControl", eventParams);
                EditStationActivity.this.session.user.mdc = variety;
                EditStationActivity.this.updateUi();
                Snackbar.make(coordinatorLayout, R.string.edit_mdc_sent_successfully, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Redraws from the session. An mdc of "3" gives index 0, "2" gives 1 and "1" gives 2; any
     * other value leaves the slider where it is. session.user.mdc must not be null, because equals
     * is called on it. The adapter is then cleared and refilled from stations.
     */
    protected void updateUi() {
        if (session.user.mdc.equals("3")) {
            rangeSlider.setInitialIndex(0);
        }
        if (session.user.mdc.equals("2")) {
            rangeSlider.setInitialIndex(1);
        }
        if (session.user.mdc.equals("1")) {
            rangeSlider.setInitialIndex(2);
        }
        searchResultsAdapter.clearStations();
        searchResultsAdapter.addStations(stations);
        searchResultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(View view, final int position) {
        // Any exception, such as a position outside stations, is only logged; the click is
        // otherwise ignored and no dialog is shown.
        Log.debug("Station " + position + " selected");
        try {
            final Station station = stations.get(position);
            addStationToMix(station);
        } catch (final Exception e) {
            Log.debugWithThrowable("Error tuning artist station " + position, e);
        }
    }

    /**
     * Chains two requests under one loading screen: addToMix, then loadStations to refresh the
     * station list. The screen is hidden when either request fails or after the second succeeds. A
     * null station does nothing.
     */
    protected void addStationToMix(final Station station) {
        if (station == null) {
            return;
        }
        this.showLoadingScreen();
        apiClient.addToMix(station.Id, new ApiClient.ResponseListener<StationMix>() {
            @Override
            public void onFailure(String message, int code) {
                Log.debug("Error adding station to mix (" + message + " - " + code + ")");
                EditStationActivity.this.hideLoadingScreen();
                EditStationActivity.this.showMessageDialog(message);
            }

            @Override
            public void onSuccess(final StationMix stationMix) {
                // The title changes as soon as the add succeeds, before the station list refresh.
                getSupportActionBar().setTitle(stationMix.mix.Name);
                apiClient.loadStations(new ApiClient.ResponseListener<Stations>() {
                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        Log.debug("Error refreshing stations list (" + errorMessage + " - " + errorCode + ")");
                        EditStationActivity.this.hideLoadingScreen();
                        EditStationActivity.this.showMessageDialog(errorMessage);
                    }

                    @Override
                    public void onSuccess(Stations stations) {
                        Bundle eventParams = new Bundle();
                        eventParams.putInt("stationId", Integer.parseInt(station.Id));
                        JangoFirebaseMessagingService.logAnalyticsEvent(EditStationActivity.this, "addToMix", eventParams);
                        EditStationActivity.this.hideLoadingScreen();
                        // After an add, the list shows the mix's suggested stations in place of
                        // any search results.
                        EditStationActivity.this.stations = stationMix.suggestedStations;

                        //Update current station
                        Station mixStation = stationMix.mix;
                        if (mixStation != null && mixStation.Name != null) {
                            session.currentStation.Name = mixStation.Name;
                        }
                        // Choosing the Id: the mix's own Id is used when present, otherwise the Id
                        // of the user's station that has the mix's name. For example, with a null
                        // mix Id and a user station of that name, currentStation takes that
                        // station's Id. If neither exists, the old Id stays.
                        if (mixStation != null) {
                            Station userStation = session.user.findStation(mixStation.Name);
                            if (stationMix.mix.Id != null) {
                                session.currentStation.Id = stationMix.mix.Id;
                            }
                            else if (userStation != null) {
                                session.currentStation.Id = userStation.Id;
                            }
                        }

                        EditStationActivity.this.updateUi();
                        // Collapsing the search view if it is open brings back the content, which
                        // is hidden while the view is expanded.
                        if (searchViewLayout.isExpanded()) {
                            searchViewLayout.collapse();
                        }
                        // The toast names the station that was added, passed as the format
                        // argument of the string resource.
                        EditStationActivity.this.showToastMessage(getString(R.string.edit_station_tuned_in, new Object[]{station.Name}));
                    }
                });
            }
        });
    }
}
