package com.evdelio.android.databinding;

import androidx.viewbinding.ViewBinding;

/**
 * Declares no members of its own; callers see only the ViewBinding type.
 */
public final class ActivitySplashBinding implements ViewBinding {}
