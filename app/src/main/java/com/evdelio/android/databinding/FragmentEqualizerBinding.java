package com.evdelio.android.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the equalizer fragment layout.
 */
public final class FragmentEqualizerBinding implements ViewBinding {
}
