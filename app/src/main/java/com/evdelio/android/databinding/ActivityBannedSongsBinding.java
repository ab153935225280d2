package com.evdelio.android.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the banned songs activity layout.
 */
public final class ActivityBannedSongsBinding implements ViewBinding {
}
