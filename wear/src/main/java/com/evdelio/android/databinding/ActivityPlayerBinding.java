/*
 * Inflates the activity_player layout and caches its child views as final fields, each looked up
 * once by ID in the constructor, so callers reach them without repeated findViewById calls. The
 * static inflate method is the only public way to get an instance; it casts the inflated root to
 * WearableDrawerLayout, so the layout's top element must be that type or the cast throws
 * ClassCastException.
 */
package com.evdelio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.wear.widget.drawer.WearableDrawerLayout;
import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.evdelio.android.R;

/**
 * Binding of layout activity_player (the watch's now-playing screen).
 */
public final class ActivityPlayerBinding implements ViewBinding {
    @NonNull
    private final WearableDrawerLayout rootView;
    @NonNull
    public final ImageSwitcher backgroundSwitcher;
    @NonNull
    public final TextView songName;
    @NonNull
    public final TextView artistName;
    @NonNull
    public final ImageButton playPause;
    @NonNull
    public final ImageButton thumbsUp;
    @NonNull
    public final ImageButton thumbsDown;
    @NonNull
    public final ImageButton skip;
    @NonNull
    public final WearableNavigationDrawerView topNavigationDrawer;

    /**
     * Each lookup searches the tree under the root by ID; findViewById returns null for an ID the
     * layout lacks, so a field is non-null only while the layout keeps that ID.
     */
    private ActivityPlayerBinding(@NonNull WearableDrawerLayout rootView) {
        this.rootView = rootView;
        this.backgroundSwitcher = rootView.findViewById(R.id.background_switcher);
        this.songName = rootView.findViewById(R.id.song_name);
        this.artistName = rootView.findViewById(R.id.artist_name);
        this.playPause = rootView.findViewById(R.id.play_pause);
        this.thumbsUp = rootView.findViewById(R.id.thumbs_up);
        this.thumbsDown = rootView.findViewById(R.id.thumbs_down);
        this.skip = rootView.findViewById(R.id.skip);
        this.topNavigationDrawer = rootView.findViewById(R.id.top_navigation_drawer);
    }

    @Override
    @NonNull
    public WearableDrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false leaves the view detached; the caller must install
        // getRoot() itself, for example through setContentView.
        View root = inflater.inflate(R.layout.activity_player, null, false);
        return new ActivityPlayerBinding((WearableDrawerLayout) root);
    }
}
