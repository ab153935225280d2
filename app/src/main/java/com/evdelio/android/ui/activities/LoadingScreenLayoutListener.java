package com.evdelio.android.ui.activities;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/*
    Shows the loading screen as soon as the root view has been laid out, then runs the
    optional runnable.
 */
class LoadingScreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    ViewGroup rootView;
    BaseActivity activity;
    Runnable runnable;

    @Override
    public void onGlobalLayout()
    {
        // Removed first so it runs once even if the runnable triggers another layout.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.showLoadingScreen();
        if (runnable != null) runnable.run();
    }
}
