/*
 * Checks which screen the splash screen leads to on start. With no saved session it goes to the
 * welcome screen. After a sign-in whose in-memory session is then reset, it goes to the main
 * screen, and the service has restored the user and their stations from what was saved.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;

import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.service.JangoService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app started from its launcher. */
public class LauncherTest extends ServerTestCase {

    @Test
    public void withoutASavedSessionItOpensWelcome() {
        startService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void withASavedSessionItOpensTheMainScreenWithTheUsersStations() {
        // The service is kept so that, after the splash screen runs, the session it rebuilt from
        // saved data can be read from it.
        JangoService service = startService();
        signIn("listener@example.com", "listen123");
        // The app is closed: what stays is the session it saved.
        AppSession.getInstance().reset();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertEquals("listener@example.com", service.appSession.user.Email);
        assertEquals(2, service.appSession.user.Stations.size());
    }
}
