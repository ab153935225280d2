/*
 * Lists the stations stored with the current station's information and tunes into one when it is
 * tapped. onCreateView takes that list from session.currentStation when every link in the chain is
 * non-null, and otherwise keeps an empty list. Tapping a row calls tuneToStation. If the tapped
 * station is already current, tuneToStation goes back to the running player. Otherwise it asks
 * ApiClient to start the station behind a loading screen and, on success, opens PlayerActivity and
 * finishes the host. Both paths use the activity field set in onAttach.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.activities.PlayerActivity;
import com.evdelio.android.ui.adapters.StationsRecyclerViewAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class SimilarStationsFragment extends Fragment {

    BaseActivity activity;
    /**
     * Starts empty, so the adapter gets a non-null list even when the current station carries no
     * similar stations.
     */
    protected ArrayList<Station> stations = new ArrayList<Station>();
    protected StationsRecyclerViewAdapter stationsAdapter;
    AppSession session = AppSession.getInstance();

    // ### Hooks

    /**
     * Stores the context as the hosting activity
     */
    protected void attachActivity(Context context) {
        try {
            activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    // ### Fragment Life-cycle

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_similar_stations, container, false);

        if (session.currentStation != null && session.currentStation.stationInformation != null && session.currentStation.stationInformation.stations != null) {
            // Uses the session's list object itself, which the adapter below then reads.
            stations = session.currentStation.stationInformation.stations;
        }

        // List the stations similar to the current one
        RecyclerView stationsListView = view.findViewById(R.id.stationsListView);
        stationsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        stationsAdapter = new StationsRecyclerViewAdapter(stations);
        stationsListView.setAdapter(stationsAdapter);
        // setSelectionMode is not called here, which leaves the checked-change callback below with
        // nothing to do.
        stationsAdapter.setListener(new StationsRecyclerViewAdapter.Listener() {
            @Override
            public void onItemClicked(View v, int position) {
                try {
                    Log.debug("Station " + position + " selected");
                    // Errors from get, or from the synchronous part of tuneToStation, are logged
                    // rather than thrown.
                    Station station = stations.get(position);
                    tuneToStation(station);
                } catch (Exception err) {
                    Log.errorWithThrowable("Error getting station", err);
                }
            }

            @Override
            public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {

            }
        });

        return view;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
    }

// ##### WORKFLOW

    /**
     * Returns to the player if it has been started
     */
    public void returnToPlayer() {
        Log.debug("Return to player");
        Player player = Player.getInstance();
        // When the player has not started, the call does nothing and the user stays on this
        // screen.
        if (player.started) {
            Intent i = new Intent(activity, PlayerActivity.class);
            startActivity(i);
            activity.finish();
        }
    }

    /**
     * Tunes into the given station, or returns to the player if it is already the current station
     * @param station station to tune into
     */
    public void tuneToStation(final Station station) {
        // Check if the user is already tuning into the requested station
        Station currentStation = session.currentStation;
        // Compared by Id rather than by object, so a list entry matches the current station even
        // when it is a separate Station instance.
        if (currentStation != null && station.Id.equals(currentStation.Id)) {
            // Return to current player screen
            returnToPlayer();
            return;
        } else {
            Log.debug("Tune user station '" + station.Name + "'");
            // The loading screen stays up until one of the two callbacks below hides it.
            activity.showLoadingScreen();
            ApiClient apiClient = ApiClient.getInstance();
            apiClient.startStation(station.Id, null, null, new ApiClient.ResponseListener<Song>() {
                @Override
                public void onSuccess(Song result) {
                    Bundle params = new Bundle();
                    // station.Id must be a decimal integer string, because Integer.parseInt throws
                    // NumberFormatException otherwise; for example, "1234" logs stationId 1234.
                    params.putInt("stationId", Integer.parseInt(station.Id));
                    params.putInt("extend_session", 1);
                    JangoFirebaseMessagingService.logAnalyticsEvent(activity, "tunedIntoStation", params);
                    // Hidden before the isAdded check, so the loading screen is removed even if
                    // the fragment was detached meanwhile.
                    activity.hideLoadingScreen();

                    // startActivity on a fragment that is not attached throws
                    // IllegalStateException, so the player is opened only while this fragment is
                    // still added.
                    if (!isAdded())
                        return;

                    Intent i = new Intent(activity, PlayerActivity.class);
                    i.putExtra("hideTrackInfo", true);
                    i.putExtra("startPlayer", true);
                    startActivity(i);
                    activity.finish();
                }

                @Override
                public void onFailure(String errorMessage, int code) {
                    Log.debug("Error tuning into station (" + errorMessage + " - " + code + ")");
                    activity.hideLoadingScreen();
                    // The error dialog is shown only while the host is resumed; otherwise the
                    // failure is only logged.
                    if (activity.resumed)
                        activity.showMessageDialog(errorMessage);
                }
            });
        }
    }
}
