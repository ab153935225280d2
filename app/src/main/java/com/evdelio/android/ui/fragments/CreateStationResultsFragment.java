/*
 * Hosts a scrolling list of stations backed by a CreateStationResultsRecyclerViewAdapter that
 * starts empty. The caller sets a listener, which the adapter receives when the view is created,
 * and later pushes results through replaceStations. Touch handling stops parent views from taking
 * over gestures so the list can scroll inside them.
 */
package com.evdelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.ui.adapters.CreateStationResultsRecyclerViewAdapter;

import java.util.ArrayList;

public class CreateStationResultsFragment extends Fragment {
    protected AppSession appSession;
    /**
     * Given to the adapter only in onCreateView, so setListener must be called before the view is
     * created to take effect.
     */
    protected CreateStationResultsRecyclerViewAdapter.Listener listener;
    protected CreateStationResultsRecyclerViewAdapter adapter;

    public CreateStationResultsFragment() {
        appSession = AppSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_create_station_results, container, false);

        RecyclerView stationResultsRecyclerView = mainView.findViewById(R.id.stationResultsRecyclerView);

        stationResultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new CreateStationResultsRecyclerViewAdapter(new ArrayList<Station>());

        adapter.setListener(listener);

        stationResultsRecyclerView.setAdapter(adapter);

        // keep parent views from intercepting touch events so the list can scroll

        stationResultsRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
                // Returning false after the request means the RecyclerView still receives and
                // handles the gesture itself.
                recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        stationResultsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The same request is made from the view's own touch listener, again returning
                // false so normal handling continues.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return mainView;
    }

    public void setListener(CreateStationResultsRecyclerViewAdapter.Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before onCreateView has built the adapter; otherwise the list is emptied and
     * refilled with the given stations, not merged with them.
     */
    public void replaceStations(ArrayList<Station> stations) {
        if (adapter != null) {
            adapter.clearStations();
            adapter.addStations(stations);
            // A full refresh is used because the whole contents were replaced.
            adapter.notifyDataSetChanged();
        }
    }

}
