package com.evdelio.android.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the favorite songs activity layout.
 */
public final class ActivityFavoriteSongsBinding implements ViewBinding {
}
