/*
 * Shows station search results in a vertical RecyclerView list. onCreateView builds the view,
 * creating an empty adapter and handing it the listener stored by setListener. showResults later
 * replaces the adapter's stations. Touch handling keeps parent views from taking over gestures
 * that start on the list.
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
import com.evdelio.android.ui.adapters.SearchStationsResultsRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Results screen for station searches
 */
public class SearchStationsResultsFragment extends Fragment {
    protected SearchStationsResultsRecyclerViewAdapter adapter;
    protected SearchStationsResultsRecyclerViewAdapter.Listener listener;

    protected AppSession session;

    public SearchStationsResultsFragment()
    {
        session = AppSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_search_stations_results, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.stationsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list starts empty and showResults fills it; calls made before this point find a null
        // adapter and do nothing.
        adapter = new SearchStationsResultsRecyclerViewAdapter(new ArrayList<>());
        // setListener only stores the field, so a listener set after the view exists never reaches
        // this adapter.
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);

        // Both listeners ask the parent not to intercept and return false, so the RecyclerView
        // still scrolls and handles the touches itself.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Keep the parent view from intercepting touch events
                rv.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keep the parent view from intercepting touch events
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return v;
    }

    public void setListener(SearchStationsResultsRecyclerViewAdapter.Listener listener)
    {
        this.listener = listener;
    }

    public void showResults(ArrayList<Station> stations)
    {
        // Clears, adds, then refreshes the whole list, so each call replaces the previous results
        // instead of appending to them.
        if (adapter != null) {
            adapter.clearStations();
            adapter.addStations(stations);
            adapter.notifyDataSetChanged();
        }
    }
}
