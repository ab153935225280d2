/*
 * Keeps the root view of the favorite songs screen's layout and returns it from getRoot. The
 * private constructor means only this class can create an instance.
 */
package com.evdelio.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the favorite songs activity layout.
 */
public final class ActivityFavoriteSongsBinding implements ViewBinding {
    private final View rootView;

    private ActivityFavoriteSongsBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
