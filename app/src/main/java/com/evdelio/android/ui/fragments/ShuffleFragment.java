/*
 * Lets the user pick which of their stations take part in shuffle play, and lets them turn
 * shuffling off. onCreateView points the stations field at session.user.Stations itself and drives
 * a StationsRecyclerViewAdapter in selection mode. Its callbacks, along with the select-all and
 * unselect-all buttons, write IsSelected directly on those Station objects. onResume then re-marks
 * the current station and any saved ShuffleStations as selected, and shows the turn-off button
 * only while session.shuffling is true. The back button hands the whole list, flags included, to
 * the host's shuffleStations; the turn-off button clears the shuffle state in the session and
 * saves it.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.adapters.StationsRecyclerViewAdapter;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class ShuffleFragment extends Fragment {

    protected AppSession session = AppSession.getInstance();

    protected StationsRecyclerViewAdapter stationsAdapter;
    /**
     * Same list object as session.user.Stations, not a copy, so every IsSelected change made here
     * is visible through the session.
     */
    protected ArrayList<Station> stations;
    protected ImageButton backButton;
    protected ExtendedFloatingActionButton turnOffButton;
    protected ExtendedFloatingActionButton unselectAllButton;
    protected ExtendedFloatingActionButton selectAllButton;

    private BaseActivity activity;

    // ### Event handlers

    private void onBackClick(View v) {
        // Passes the full list rather than a filtered one, so the receiver gets every station
        // together with its IsSelected flag.
        activity.shuffleStations(stations);
    }

// ### Hooks

    /**
     * Stores the context as the hosting activity
     */
    protected void attachActivity(Context context) {
        try {
            // On a ClassCastException the error is only logged and activity is not assigned.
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
        View view = inflater.inflate(R.layout.fragment_shuffle, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClick);

        // Assigned by reference; session.user must already be set when this view is created.
        stations = session.user.Stations;

        // List the user's stations
        RecyclerView stationsListView = view.findViewById(R.id.stationsListView);
        stationsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        stationsAdapter = new StationsRecyclerViewAdapter(stations);
        stationsListView.setAdapter(stationsAdapter);
        // Selection mode on this adapter; the callbacks below keep each station's IsSelected and
        // its row's check box in step.
        stationsAdapter.setSelectionMode(true);
        stationsAdapter.setListener(new StationsRecyclerViewAdapter.Listener() {
            @Override
            public void onItemClicked(View v, int position) {
                try {
                    // Toggle the check box of the clicked station
                    Log.debug("Station " + position + " selected");
                    // The new check state is the opposite of IsSelected, not of the box itself,
                    // and IsSelected is not changed here; for example, a station with IsSelected
                    // false gets setChecked(true).
                    Station station = stations.get(position);
                    CheckBox isCheckedCheckBox = v.findViewById(R.id.isCheckedCheckBox);
                    // A row view without isCheckedCheckBox is skipped without error.
                    if (isCheckedCheckBox != null) {
                        isCheckedCheckBox.setChecked(!station.IsSelected);
                    }
                } catch (Exception err) {
                    // An out-of-range position or any other error is logged and the click is
                    // dropped.
                    Log.errorWithThrowable("Error getting station", err);
                }
            }

            @Override
            public void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {
                try {
                    Station station = stations.get(position);
                    // Writes straight into the shared Station, so the choice survives row
                    // rebinding and reaches shuffleStations when back is pressed.
                    station.IsSelected = isChecked;
                    Log.debug("Station " + position + " selected (" + stations.get(position).Name + "): isCkecked = "+isChecked);
                } catch (Exception err) {
                    Log.errorWithThrowable("Error getting station["+position+"]", err);
                }
            }
        });

        // Buttons
        turnOffButton = view.findViewById(R.id.turnOffShuffleButton);
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("turnOffShuffleButtonClicked");
                // Set the status as not available and store this into the AppSession
                if (session.shuffling) {
                    session.shuffling = false;
                    // Dropping the saved list stops onResume from preselecting its stations, and
                    // save() persists the cleared state before the activity closes.
                    session.user.ShuffleStations = null;
                    session.save();

                    // Close the activity
                    activity.finish();
                }
            }
        });

        unselectAllButton = view.findViewById(R.id.fabUnselectAllButton);
        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("fabUnselectAllButtonClicked");
                // Only the flags change here; notifyDataSetChanged then rebinds every row so the
                // check boxes match.
                for (Station s: stations) {
                    s.IsSelected = false;
                }
                stationsAdapter.notifyDataSetChanged();
            }
        });

        selectAllButton = view.findViewById(R.id.fabSelectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("fabSelectAllButtonClicked");
                // Same as unselect-all but sets every flag to true before rebinding.
                for (Station s: stations) {
                    s.IsSelected = true;
                }
                stationsAdapter.notifyDataSetChanged();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mark the current station and the saved shuffle stations as selected
        for (Station s: stations) {
            // Selection is only ever added here, never cleared, so stations already selected stay
            // selected. For example, with current station id 3 and ShuffleStations ids 5 and 9,
            // stations 3, 5 and 9 are marked and every other station keeps its previous flag.
            if (session.currentStation != null && s.Id.equals(session.currentStation.Id)) {
                s.IsSelected = true;
            }

            // Matching is by Id, so ShuffleStations may hold different Station objects from the
            // user's list; break stops at the first match.
            if (session.user.ShuffleStations != null && session.user.ShuffleStations.size() > 0) {
                for (int pos = 0; pos < session.user.ShuffleStations.size(); pos++) {
                    if (session.user.ShuffleStations.get(pos).Id.equals(s.Id)) {
                        s.IsSelected = true;
                        break;
                    }
                }
            }
        }
        // One rebind after all flags are set. The turn-off button that follows is shown only while
        // shuffling; INVISIBLE keeps its layout space.
        stationsAdapter.notifyDataSetChanged();

        // Enable or disable the turn off button from UI
        turnOffButton.setVisibility(session.shuffling ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
    }
}
