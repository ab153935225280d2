/*
 * Shows the genre stations of one genre category taken from the signed-in user's session, fetches
 * them through ApiClient and lets the user open a station's details. onCreate resolves the
 * category from the "genreCategoryIdSelected" intent extra and finishes if none matches. onResume
 * either redraws the cached genres list or fetches it, and pull-to-refresh fetches again through
 * the same loadGenreStations. Tapping a row calls loadStationInfo, which fetches station
 * information, attaches it to that Genre and stores the genre in the session before opening
 * StationInfoActivity.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.core.entities.xml.GenreCategory;
import com.evdelio.android.core.entities.xml.Genres;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.adapters.GenreStationsRecyclerViewAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class GenreStationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    protected CoordinatorLayout coordinatorLayout;

    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;

    protected GenreCategory genreCategory;
    /**
     * The last list returned by getGenres, null until the first successful load; click positions
     * are looked up here, and onResume reuses it to refill the adapter without another request.
     */
    protected ArrayList<Genre> genres;
    protected GenreStationsRecyclerViewAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the superclass call has already begun finishing the activity, stop here so no views
        // are inflated and no session lookup runs.
        if (isFinishing()) return;

        setContentView(R.layout.activity_genre_stations);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = findViewById(R.id.app_bar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);




        // A missing extra gives null, and equalsIgnoreCase(null) returns false, so no category
        // matches and the activity finishes below.
        String genreCategoryIdSelected = getIntent().getStringExtra("genreCategoryIdSelected");

        if (session.user != null && session.user.GenreCategories != null){
            for (GenreCategory genreCategory : session.user.GenreCategories) {
                if (genreCategory.Id.equalsIgnoreCase(genreCategoryIdSelected)){
                    this.genreCategory = genreCategory;
                    break;
                }
            }
        }
        // Reached with a null category when there is no session user, no category list or no id
        // match; finishing here keeps later code from dereferencing genreCategory.
        if (genreCategory == null){
            finish();
            return;
        }


        getSupportActionBar().setTitle(genreCategory.Name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView genresList = findViewById(R.id.recycler_view);

        // The adapter starts empty and is filled either by onResume from the cached list or by a
        // successful loadGenreStations.
        adapter = new GenreStationsRecyclerViewAdapter(new ArrayList<Genre>());
        adapter.setListener(new GenreStationsRecyclerViewAdapter.Listener() {
            @Override
            public void onGenreClick(View v, int position) {
                try {
                    Log.debug("Genre station " + position + " selected");
                    // The position indexes the genres field rather than the adapter; any
                    // exception, such as the list still being null, is caught and only logged.
                    loadStationInfo(genres.get(position));
                } catch (Exception ex) {
                    Log.errorWithThrowable("Error getting genre station " + position, ex);
                }
            }
        });
        genresList.setAdapter(adapter);

        // Pull to refresh reloads the genre stations
        swipeRefreshLayout.setColorSchemeResources(R.color.theme_accent);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        loadGenreStations();
    }

    @Override
    public void onResume(){
        super.onResume();

        // When returning to this screen with a non-empty cached list, the rows are rebuilt from it
        // instead of being fetched again; a null or empty list triggers a fetch.
        if (genres != null && genres.size() != 0){
            adapter.clearGenres();
            adapter.addGenres(genres);
            adapter.notifyDataSetChanged();
        } else {
            loadGenreStations();
        }
    }

    protected void loadGenreStations() {
        Log.debug("Loading genre stations");

        // Both callbacks hide the loading screen and stop the pull-to-refresh spinner, so a
        // refresh ends on success and on failure alike.
        ApiClient.getInstance().getGenres(genreCategory.Id, new ApiClient.ResponseListener<Genres>() {
            @Override
            public void onSuccess(Genres genres) {
                hideLoadingScreen();
                swipeRefreshLayout.setRefreshing(false);

                // A successful load replaces both the cached list and the adapter's rows
                // wholesale.
                GenreStationsActivity.this.genres = genres.GenresList;

                adapter.clearGenres();
                adapter.addGenres(GenreStationsActivity.this.genres);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(String exceptionMessage, int errorCode) {
                hideLoadingScreen();
                swipeRefreshLayout.setRefreshing(false);
                Log.debug("Error getting genre stations (" + exceptionMessage + " - " + errorCode + ")");
                // The snackbar appears only while the activity is resumed; a failure that arrives
                // in the background is only logged.
                if (resumed) Snackbar.make(coordinatorLayout, exceptionMessage, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    protected void loadStationInfo(final Genre genre) {
        // The genre is stored in the session before the request and again on success just before
        // navigating.
        session.currentGenre = genre;

        showLoadingScreen();

        ApiClient.getInstance().getStationInfo(genre.StationId, genre.Id, new ApiClient.ResponseListener<StationInformation>() {
            @Override
            public void onSuccess(StationInformation stationInformation) {
                Bundle bundle = new Bundle();
                // The genre's Id string is parsed to an int for the analytics bundle, e.g. "42"
                // becomes 42; a null Id skips the event.
                String stationId = genre.Id;
                if (stationId != null) {
                    bundle.putInt("stationId", Integer.parseInt(stationId));
                    JangoFirebaseMessagingService.logAnalyticsEvent(GenreStationsActivity.this, "stationInformation", bundle);
                }

                hideLoadingScreen();

                // Falls back to the genre's own image when the station information carries none.
                if (stationInformation.imageUrl == null)
                    stationInformation.imageUrl = genre.imageUrl;

                genre.stationInformation = stationInformation;

                // Navigation happens only while the activity is resumed and not finishing;
                // otherwise the information stays attached to the genre but no screen opens.
                // session.station is cleared so no earlier station is left in the session.
                if (resumed && !isFinishing()) {
                    session.currentGenre = genre;
                    session.station = null;
                    startActivity(new Intent(GenreStationsActivity.this, StationInfoActivity.class));
                }
            }

            @Override
            public void onFailure(String exceptionMessage, int errorCode) {
                Log.debug("Error getting station info (" + exceptionMessage + " - " + errorCode + ")");
                hideLoadingScreen();

                // Unlike the genre-list failure, this dialog is shown without checking whether the
                // activity is resumed.
                showMessageDialog(exceptionMessage);
            }
        });

    }
}
