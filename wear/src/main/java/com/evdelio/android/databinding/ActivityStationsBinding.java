/*
 * Inflates the activity_stations layout and keeps its list, its empty-state text and its top
 * drawer as final fields, each found by ID once in the constructor. Callers get an instance only
 * through the static inflate method, which casts the root to WearableDrawerLayout, so that must
 * stay the layout's top element.
 */
package com.evdelio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.wear.widget.WearableRecyclerView;
import androidx.wear.widget.drawer.WearableDrawerLayout;
import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.evdelio.android.R;

/**
 * Binding of layout activity_stations (the watch's station list).
 */
public final class ActivityStationsBinding implements ViewBinding {
    @NonNull
    private final WearableDrawerLayout rootView;
    @NonNull
    public final WearableRecyclerView stationsRecyclerView;
    @NonNull
    public final TextView noStations;
    @NonNull
    public final WearableNavigationDrawerView topNavigationDrawer;

    private ActivityStationsBinding(@NonNull WearableDrawerLayout rootView) {
        this.rootView = rootView;
        this.stationsRecyclerView = rootView.findViewById(R.id.stations_recycler_view);
        this.noStations = rootView.findViewById(R.id.no_stations);
        this.topNavigationDrawer = rootView.findViewById(R.id.top_navigation_drawer);
    }

    @Override
    @NonNull
    public WearableDrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStationsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent and attachToRoot false returns a detached tree; the caller must
        // install getRoot(), such as through setContentView, for it to appear.
        View root = inflater.inflate(R.layout.activity_stations, null, false);
        return new ActivityStationsBinding((WearableDrawerLayout) root);
    }
}
