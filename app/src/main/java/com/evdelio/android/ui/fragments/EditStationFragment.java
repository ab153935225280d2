/*
 * Lets the user search artists and add an artist's station to the current mix. Typing schedules a
 * delayed artist search through the activity's handler, while submitting the search view runs the
 * search at once. Search results replace the stations list, which is shown in the results recycler
 * and also passed to the search view's expanded results fragment. Clicking a station sends
 * addToMix and then reloads the stations; after that it copies the mix's name and id into
 * session.currentStation and shows the suggested stations. onCreateView creates the views and the
 * adapter, and it fills stations from session.currentStation.suggestedStations, so it must run
 * before any search or click.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.Artists;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationMix;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.adapters.SearchStationsResultsRecyclerViewAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

import xyz.sahildave.widget.SearchViewLayout;

public class EditStationFragment
        extends Fragment
        implements
        SearchStationsResultsRecyclerViewAdapter.Listener
{
    protected AppSession session = AppSession.getInstance();
    /**
     * Backs the results list; onItemClicked picks a station by position from it, so it must hold
     * the same order that was passed to resultsAdapter.
     */
    protected ArrayList<Station> stations;
    protected AppBarLayout appBar;
    protected TextView title;
    protected SearchViewLayout searchView;
    protected RecyclerView resultsRecycler;
    protected SearchStationsResultsFragment resultsFragment;
    protected SearchStationsResultsRecyclerViewAdapter resultsAdapter;
    /**
     * Set by attachActivity; provides the handler, the loading screen, the dialogs and the toasts.
     */
    private BaseActivity activity;
    /**
     * Latest trimmed search text; searchArtists reads it when it runs, so a delayed search uses
     * the newest keystroke, not the one that scheduled it.
     */
    private String query;

    /**
     * A single instance is kept so removeCallbacks can cancel the pending search before a new one
     * is posted.
     */
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            EditStationFragment.this.searchArtists();
        }
    };

    /**
     * Debounces typing: each call cancels the pending search and posts it again after
     * SEARCH_DELAY, so a quick run of keystrokes gives one search once typing pauses.
     */
    private void scheduleSearch()
    {
        activity.handler.removeCallbacks(searchRunnable);
        activity.handler.postDelayed(searchRunnable, Constants.SEARCH_DELAY);
    }

    /**
     * Chains two requests, addToMix and then loadStations. The loading screen stays up until one
     * of them fails or the second succeeds. A null station does nothing.
     */
    protected void addStationToMix(final Station station)
    {
        if(station == null) return;

        activity.showLoadingScreen();

        ApiClient.getInstance().addToMix(station.Id, new ApiClient.ResponseListener<StationMix>()
        {
            @Override
            public void onSuccess(final StationMix stationMix)
            {
                // The session is updated from stationMix only after this reload succeeds; the
                // returned Stations value is not read here.
                ApiClient.getInstance().loadStations(new ApiClient.ResponseListener<Stations>()
                {
                    @Override
                    public void onSuccess(Stations stations)
                    {
                        // Track event in analytics
                        Bundle bundle = new Bundle();
                        // The analytics event stores the station id as an int, so the string id is
                        // parsed here.
                        bundle.putInt("stationId", Integer.parseInt(station.Id));
                        JangoFirebaseMessagingService.logAnalyticsEvent(activity, "addToMix", bundle);
                        
                        activity.hideLoadingScreen();

                        // Update static suggested stations data
                        EditStationFragment.this.stations = stationMix.suggestedStations;

                        // -Get the station
                        Station newStation = stationMix.mix;
                        // Name and id are copied into the current station only when the response
                        // holds a mix.
                        if(newStation != null)
                        {
                            if (newStation.Name != null)
                            {
                                // Update the current mix's name in the session
                                EditStationFragment.this.session.currentStation.Name = newStation.Name;
                            }

                            if (newStation != null)
                            {
                                // Look up the user's station by the name of the new station
                                Station oldStation = EditStationFragment.this.session.user.findStation(newStation.Name);

                                // Prefer the mix's station id, otherwise fall back to the user's station
                                if (stationMix.mix.Id != null)
                                {
                                    EditStationFragment.this.session.currentStation.Id = stationMix.mix.Id;
                                }
                                else if (oldStation != null)
                                {
                                    EditStationFragment.this.session.currentStation.Id = oldStation.Id;
                                }
                            }
                        }

                        // The session updates above happen before this check, so they take effect
                        // even if the fragment has left its activity.
                        if(!EditStationFragment.this.isAdded())
                        {
                            // Fragment was detached from activity, abort
                            return;
                        }

                        EditStationFragment.this.updateStations();

                        if(EditStationFragment.this.searchView.isExpanded())
                        {
                            EditStationFragment.this.searchView.collapse();
                        }

                        // The toast names the clicked station, not the updated mix.
                        activity.showToastMessage(EditStationFragment.this.getString(R.string.added_station_to_mix, station.Name));
                    }
                    @Override
                    public void onFailure(String errorMessage, int errorCode)
                    {
                        Log.debug("Error refreshing stations list ("+errorMessage+" - "+errorCode+")");
                        // Each failure path hides the loading screen before showing the error.
                        activity.hideLoadingScreen();
                        activity.showMessageDialog(errorMessage);
                    }
                });
            }
            
            @Override
            public void onFailure(String errorMessage, int errorCode)
            {
                Log.debug("Error adding station to mix (" + errorMessage + " - " + errorCode + ")");
                activity.hideLoadingScreen();
                activity.showMessageDialog(errorMessage);
            }
        });
    }

    /**
     * Does nothing for a null or empty query. On success, each artist becomes a Station built from
     * its StationId and Name, in the order the server returned them.
     */
    protected void searchArtists()
    {
        Log.debug("searchArtists: ["+query+"]");

        if(query == null || query.length() <= 0) return;

        ApiClient.getInstance().searchArtists(query, new ApiClient.ResponseListener<Artists>()
        {
            @Override
            public void onSuccess(Artists artists)
            {
                Log.debug("Found "+artists.ArtistsList.size()+" artists");

                if(!EditStationFragment.this.isAdded())
                {
                    // Fragment not attached to activity, abort
                    return;
                }

                // The result replaces the current stations list, but a null list still drops the
                // result.
                if(stations == null) return;

                Bundle bundle = new Bundle();
                // query is read when the answer arrives, so it holds the latest text, which may
                // differ from the text that was sent.
                bundle.putString("artistName", query);
                JangoFirebaseMessagingService.logAnalyticsEvent(activity, "searchArtist", bundle);

                // Save new station list into dynamic variable
                stations = new ArrayList<Station>();
                for(Artist artist : artists.ArtistsList)
                {
                    stations.add(new Station(artist.StationId, artist.Name));
                }

                // Display station list in dynamic view
                updateStations();

                // Send results to fragment
                resultsFragment.showResults(stations);
            }

            @Override
            public void onFailure(String s, int code)
            {
                Log.debug("Search artist error ("+s+" - "+code+")");
                activity.showMessageDialog(s);
            }
        });
    }

    /**
     * Rebuilds the adapter's contents from stations and rebinds every row.
     */
    protected void updateStations()
    {
        resultsAdapter.clearStations();
        resultsAdapter.addStations(stations);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * position indexes stations; an out-of-range position or a failure inside addStationToMix is
     * caught and logged so the click can't crash the screen.
     */
    @Override
    public void onItemClicked(View view, int position)
    {
        Log.debug("Station "+position+" selected");
        try
        {
            addStationToMix(stations.get(position));
        }
        catch(Exception e)
        {
            Log.debugWithThrowable("Error tuning artist station "+position, e);
        }
    }

    /**
     * The activity reference is captured only here; the Activity overload below only calls super.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        attachActivity(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * If the context is not a BaseActivity, the cast fails, the error is logged and activity keeps
     * its previous value.
     */
    protected void attachActivity(Context context)
    {
        try
        {
            activity = (BaseActivity) context;
        }
        catch(ClassCastException e)
        {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.bandcentral_edit_station, container, false);

        appBar = v.findViewById(R.id.appbar);
        title = v.findViewById(R.id.title);

        resultsRecycler = v.findViewById(R.id.results);

        // Set the card view background color to white
        {
            CardView cardView = v.findViewById(R.id.cardview1);
            // Uses activity as the context, so onAttach must already have set it.
            int color = ContextCompat.getColor(activity, android.R.color.white);
            cardView.setBackgroundColor(color);
        }

        // Setup search view
        {
            searchView = v.findViewById(R.id.search_view_layout);

            // The results fragment gets this fragment as its listener, so clicks in the expanded
            // search view also reach onItemClicked.
            resultsFragment = new SearchStationsResultsFragment();
            resultsFragment.setListener(this);
            searchView.setExpandedContentSupportFragment(activity, resultsFragment);
            searchView.setHint(getString(R.string.search_stations));

            ColorDrawable backgroundDrawable = new ColorDrawable(ContextCompat.getColor(activity, R.color.colorPrimary));

            ColorDrawable headerDrawable = new ColorDrawable(ContextCompat.getColor(activity, R.color.quantum_grey100));

            // set drawables
            searchView.setTransitionDrawables(backgroundDrawable, headerDrawable);

            // get callbacks when a search is submitted
            searchView.setSearchListener(new SearchViewLayout.SearchListener()
            {
                @Override
                public void onFinished(String query)
                {
                    // A submitted search runs at once at any non-empty length, unlike typing,
                    // which needs MIN_SEARCH_LENGTH characters.
                    Log.debug("Search for [" + query + "]");

                    // Save search term
                    EditStationFragment.this.query = query.trim();

                    // Trigger search function
                    EditStationFragment.this.searchArtists();

                    // Collapse the search view
                    EditStationFragment.this.searchView.collapse();
                }
            });

            // get callbacks when SearchViewLayout animates open or closed
            searchView.setOnToggleAnimationListener(new SearchViewLayout.OnToggleAnimationListener()
            {
                @Override
                public void onStart(boolean isVisible)
                {
                }

                @Override
                public void onFinish(boolean isVisible)
                {
                }
            });

            // get callbacks when the text of the SearchEditText changes
            searchView.setSearchBoxListener(new SearchViewLayout.SearchBoxListener()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {
                    // this is called continuously as the user types into the search view

                    // Execute search with delay
                    EditStationFragment.this.query = charSequence.toString().trim();
                    // Shorter text schedules nothing, and a search already pending still runs with
                    // the new, shorter query.
                    if(EditStationFragment.this.query.length() >= Constants.MIN_SEARCH_LENGTH)
                    {
                        // Trigger search function
                        EditStationFragment.this.scheduleSearch();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });
        }

        resultsRecycler = v.findViewById(R.id.results);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        resultsRecycler.setLayoutManager(layoutManager);

        resultsAdapter = new SearchStationsResultsRecyclerViewAdapter(new ArrayList<Station>());
        resultsAdapter.setListener(this);
        resultsRecycler.setAdapter(resultsAdapter);

        // The screen first shows the current station's suggested stations.
        stations = session.currentStation.suggestedStations;
        updateStations();

        return v;
    }
}
