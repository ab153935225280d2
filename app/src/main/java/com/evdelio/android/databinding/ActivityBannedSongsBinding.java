/*
 * Holds the root view of the banned songs screen's layout and returns it from getRoot. Its only
 * constructor is private, so no outside code can create one.
 */
package com.evdelio.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the banned songs activity layout.
 */
public final class ActivityBannedSongsBinding implements ViewBinding {
    private final View rootView;

    private ActivityBannedSongsBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
