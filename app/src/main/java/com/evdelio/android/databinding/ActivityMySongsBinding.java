/*
 * Holds one root View, set once at construction, and returns it unchanged from getRoot for the
 * ViewBinding interface.
 */
package com.evdelio.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class ActivityMySongsBinding implements ViewBinding {
    private final View rootView;

    private ActivityMySongsBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
