/*
 * Extends the app's application so that Firebase and the Facebook SDK are initialised before
 * JangoApplication's own setup runs.
 */
package com.evdelio.android;

import com.evdelio.android.core.JangoApplication;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * The app as a device starts it. Robolectric creates no content providers, so this does what the
 * manifest's FirebaseInitProvider and FacebookInitProvider do on a device before the application
 * starts.
 */
public class TestJangoApplication extends JangoApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        // Called last, so the app's setup finds both already initialised.
        super.onCreate();
    }
}
