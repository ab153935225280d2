package com.evdelio.android.util;

import com.evdelio.android.ui.activities.BaseActivity;

// override run() by defining your own anonymous class implementation
public abstract class BaseActivityRunnable implements Runnable {
    /**
     * Set by NotificationHandler just before the runnable is posted to that activity's UI thread;
     * null until then.
     */
    protected BaseActivity activity;

    public void setActivity(BaseActivity activity) { this.activity = activity; };

}
