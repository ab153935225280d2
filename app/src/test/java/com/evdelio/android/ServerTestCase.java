/*
 * Runs the app's Robolectric tests against a replacement server started in this JVM. Once per test
 * class, the server starts on a free port and its address goes into system properties. Each test
 * starts signed out. After each test, outstanding requests, the player, the settings timer, the
 * event bus and AppCompat's delegates are cleared, because the app's singletons would otherwise
 * carry them into the next test. A test usually calls startService, then signIn or opens screens.
 * The helpers all poll a condition while stepping the main looper through waitFor; await and
 * nextScreen also accept another wait for classes that must step more.
 */
package com.evdelio.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoService;

import com.evdelio.android.stubs.server.ReplacementServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the replacement server, started in this JVM; the system
 * properties that the app reads point it there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * Static and shared by every test in a class: startServer sets it, stopServer stops it, and
     * subclasses use it to read the requested paths or to change the served settings.
     */
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        // This comes before start, so the server's first use of TLS finds its classes already set
        // up without Conscrypt.
        initJdkTls();
        // Port 0 lets the server take any free port, and getPort reports which one it got, so the
        // first property becomes e.g. "localhost:54321" followed by API_PATH, with no scheme.
        server = ReplacementServer.start(0);
        System.setProperty("evdelio.api.base", "localhost:" + server.getPort() + ReplacementServer.API_PATH);
        System.setProperty("evdelio.settings.url", server.getSettingsUrl());
    }

    /**
     * The server runs on the JDK's TLS, whose classes set themselves up once, on first use, with
     * the first security provider. Robolectric puts Android's (Conscrypt) first, which the JDK's
     * TLS can't set up with, so they are set up here without it.
     */
    private static void initJdkTls() {
        // The provider object is kept so the same instance can be put back at the front
        // afterwards.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            // Naming SunJSSE picks the JDK's provider even if another one were first.
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            // Null key and trust managers take the defaults. Creating an engine makes the one-time
            // setup happen now, while Conscrypt is out of the list.
            context.createSSLEngine();
        } catch (GeneralSecurityException e) {
            // Checked security exceptions become an AssertionError, which fails the whole class's
            // setup.
            throw new AssertionError(e);
        } finally {
            // Runs even when setup fails, so the app's own code always sees Robolectric's provider
            // order again.
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Creates JangoService and lets the activities bind to it: Robolectric starts no service on a
     * bind by itself. The service loads the server's settings first, as at the app's start; they
     * are waited for, as the launcher waits for them: a sign-in sent meanwhile would cancel that
     * load, which is then retried 10 s later, in the midst of a later step.
     */
    protected static JangoService startService() {
        JangoService service = Robolectric.buildService(JangoService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Every later bindService for this component gets this instance's binder, so all screens
        // share the one service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JangoService.class), service.onBind(null));
        waitFor("the settings", () -> AppSession.getInstance().settingsLoaded);
        return service;
    }

    /**
     * Signs out, forgets the saved session and the settings: the app's singletons outlive each
     * test's application.
     */
    @Before
    public void startSignedOut() {
        // Clearing the flag makes startService wait for a fresh settings load rather than one a
        // previous test finished.
        AppSession.getInstance().reset();
        AppSession.getInstance().settingsLoaded = false;
        // Persists the cleared session, so nothing saved by an earlier sign-in is restored in this
        // test.
        AppSession.getInstance().save(true);
    }

    /**
     * The requests still out are answered within the test that sent them, and the API client's
     * timer that reloads the settings is stopped: it would fire in a later test, whose launcher
     * would take the settings for its cue to restore the session again. The screens a test
     * opened stay subscribed to the event bus and the player, and known to AppCompat, which
     * recreates them when the night mode changes: the next test gets a fresh bus and none of them.
     */
    @After
    public void forgetTheScreens() throws ReflectiveOperationException {
        Dispatcher http = ApiClient.getInstance().getHttpClient().dispatcher();
        // Counts consecutive polls with nothing running or queued. A busy poll resets it and
        // returns false, since the counter is never negative. Example: idle, idle, busy resets it
        // to 0, and five idle polls in a row then end the wait, leaving room for an answer that
        // sends a further request.
        AtomicInteger quiet = new AtomicInteger();
        waitFor("the requests still out", () -> http.runningCallsCount() + http.queuedCallsCount() > 0
                ? quiet.getAndSet(0) < 0 : quiet.incrementAndGet() >= 5);
        // The player stops, as when the app closes: a song it plays on ends at once here, and it
        // would ask for the next one in a later test.
        if (Player.getInstance().getService() != null) {
            Player.getInstance().reset();
            // Runs now whatever the reset posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // cancelTimer is private, so it is reached by reflection.
        Method cancelTimer = ApiClient.class.getDeclaredMethod("cancelTimer");
        cancelTimer.setAccessible(true);
        cancelTimer.invoke(ApiClient.getInstance());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static instance null, the next EventBus.getDefault builds a new bus, dropping
        // every subscriber this test left behind.
        bus.set(null, null);
        Player.getInstance().setListener(null);
        // AppCompat keeps its delegates in a static collection; emptying it stops a night-mode
        // change from recreating this test's activities.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Runs a request of the app's API client and returns its answer; a refusal fails the test. */
    protected static <T> T await(Consumer<ApiClient.ResponseListener<T>> request) {
        return await(ServerTestCase::waitFor, request);
    }

    /**
     * As await, waiting with the given wait: a test class that must step more than the main looper
     * while it waits hands its own.
     */
    protected static <T> T await(BiConsumer<String, BooleanSupplier> waitFor, Consumer<ApiClient.ResponseListener<T>> request) {
        // Either callback may fire, each on its own reference. A success carrying null counts as
        // no answer yet, so it runs into the time-out.
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        request.accept(new ApiClient.ResponseListener<T>() {
            @Override
            public void onSuccess(T object) {
                value.set(object);
            }

            @Override
            public void onFailure(String errorMessage, int httpCode) {
                // The code and text are joined, e.g. "401 Unauthorized", so a failing assertNull
                // shows both.
                failure.set(httpCode + " " + errorMessage);
            }
        });
        waitFor.accept("an answer", () -> value.get() != null || failure.get() != null);
        assertNull(failure.get());
        return value.get();
    }

    /** Signs in through the API client, as the login screen does. */
    protected static User signIn(String email, String password) {
        return await(l -> ApiClient.getInstance().login(email, password, l));
    }

    /** The next screen the activity opens, once it asks for one. */
    protected static Intent nextScreen(Activity activity) {
        return nextScreen(ServerTestCase::waitFor, activity);
    }

    /** As nextScreen, waiting with the given wait. */
    protected static Intent nextScreen(BiConsumer<String, BooleanSupplier> waitFor, Activity activity) {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor.accept("the next screen", () -> {
            // Robolectric hands out each started intent once and removes it, so every poll takes
            // the next one and a screen already taken here is not seen again.
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    /** The first view under view, itself included, of the type. */
    protected static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /** The first view under view, itself included, of the type that matches. */
    protected static <T extends View> T find(View view, Class<T> type, Predicate<T> matches) {
        // The search is depth-first: a view is tested before its children, and children are
        // visited in index order, so the first match down the earliest branch wins.
        if (type.isInstance(view) && matches.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        // Also returned for a leaf view that is not a match.
        return null;
    }

    /** Taps the row of the preference with the key. */
    protected static void tapPreference(PreferenceFragmentCompat screen, String key) {
        RecyclerView list = screen.getListView();
        // The cast relies on the list's adapter being the preference adapter, which can map a key
        // to its row.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // The scroll only takes effect at the next layout. Measuring and laying out here binds the
        // row, so its view holder can be found.
        list.measure(list.getWidth(), list.getHeight());
        list.layout(0, 0, list.getWidth(), list.getHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as a preference change or a new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock, since the server and HTTP
        // threads run in real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The time is checked before each step, so a condition that stays false fails with
            // e.g. "Timed out waiting for the settings".
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the server and HTTP threads time to answer; idling runs
                // only main-thread work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
