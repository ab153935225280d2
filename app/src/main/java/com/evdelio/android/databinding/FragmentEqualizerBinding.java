/*
 * Stores the root view of the equalizer fragment's layout and hands it back through getRoot. No
 * instance can be made from outside this class.
 */
package com.evdelio.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the equalizer fragment layout.
 */
public final class FragmentEqualizerBinding implements ViewBinding {
    private final View rootView;

    private FragmentEqualizerBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
