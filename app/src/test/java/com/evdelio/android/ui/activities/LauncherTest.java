package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app started from its launcher. */
public class LauncherTest extends ServerTestCase {

    /** The next screen the activity opens. */
    private static Intent nextScreen(Activity activity) {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor("the next screen", () -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    @Test
    public void withoutASavedSessionItOpensWelcome() {
        startService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(WelcomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void withASavedSessionItOpensTheMainScreenWithTheUsersStations() {
        JangoService service = startService();
        AtomicReference<User> signedIn = new AtomicReference<>();
        ApiClient.getInstance().login("listener@example.com", "listen123", new ApiClient.ResponseListener<User>() {
            @Override
            public void onSuccess(User user) {
                signedIn.set(user);
            }

            @Override
            public void onFailure2(String errorMessage, int httpCode) {
            }
        });
        waitFor("the login", () -> signedIn.get() != null);
        // The app is closed: what stays is the session it saved.
        AppSession.getInstance().reset();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertEquals("listener@example.com", service.appSession.user.Email);
        assertEquals(2, service.appSession.user.Stations.size());
    }
}
