/*
 * Holds one root View, set once at construction, and returns it unchanged from getRoot to meet the
 * ViewBinding interface.
 */
package com.evdelio.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

public final class StationInfoPlayButtonBinding implements ViewBinding {
    private final View rootView;

    private StationInfoPlayButtonBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
