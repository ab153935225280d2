/*
 * Inflates the activity_splash layout and keeps three of its child views as final fields, found by
 * ID once in the constructor. The static inflate method is the public entry point and casts the
 * inflated root to FrameLayout, which the layout's top element must be.
 */
package com.evdelio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdelio.android.R;

/**
 * Binding of layout activity_splash (the watch's splash screen).
 */
public final class ActivitySplashBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageView jangoLogo;
    @NonNull
    public final TextView signInLabel;
    @NonNull
    public final Button remoteInstallButton;

    private ActivitySplashBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        this.jangoLogo = rootView.findViewById(R.id.jango_logo);
        this.signInLabel = rootView.findViewById(R.id.sign_in_label);
        this.remoteInstallButton = rootView.findViewById(R.id.remote_install_button);
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent and not attached; the caller must add getRoot() to a window
        // before anything shows.
        View root = inflater.inflate(R.layout.activity_splash, null, false);
        return new ActivitySplashBinding((FrameLayout) root);
    }
}
