/*
 * Follows each outside entry point from where the host hands it over to the screen it ends on.
 * Tests sign in through the base class's helpers, inject a message, link or settings file, and
 * then open each screen the app asks for, using the intent it recorded. A test ends once the
 * server sees the tuned song's stream requested, or once the expected dialog, notification or
 * clipboard text appears. After each test, the pending action and saved state in AppSession and
 * the server's settings override are cleared, since they would reach the next test.
 */
package com.evdelio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.ui.activities.LoginActivity;
import com.evdelio.android.ui.activities.MainActivity;
import com.evdelio.android.ui.activities.PlayerActivity;
import com.evdelio.android.ui.activities.SplashActivity;
import com.evdelio.android.ui.activities.WelcomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push messages, app links and the settings' system message, each from where the host hands it to
 * the app (the messaging service, the launcher's link filters, the settings file) to the screen
 * it ends on.
 */
public class LinksAndMessagesJobsTest extends ServerTestCase {

    @After
    public void stopPlayerAndForgetPendingActions() {
        Player.getInstance().reset();
        AppSession.getInstance().activityRunnable = null;
        AppSession.getInstance().savedState = null;
        // Undoes startAppWithSettings, so later tests get the server's usual settings.
        server.setSettings(null);
    }

    /**
     * Waits for the app to ask for the screen. Other screens asked for meanwhile are passed over:
     * the launcher routes on each service connection and on the settings event, and BaseActivity
     * binds twice with one connection, which Android connects once and Robolectric once a bind,
     * so here the launcher asks for its next screen more than once.
     */
    private static Intent nextScreen(Class<? extends Activity> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(screen.getSimpleName() + " to be opened", () -> {
            // This reads the application's queue rather than one activity's, so screens asked for
            // by any activity are seen. Intents for other screens are taken and dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(screen.getName())) {
                next.set(started);
            }
            return next.get() != null;
        });
        return next.get();
    }

    /** Opens the screen the app asks for next. */
    private static <T extends Activity> T open(Class<T> screen) {
        // setup runs the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(screen, nextScreen(screen)).setup().get();
    }

    /** Opens the player screen the tune-in asked for and waits for the tuned-in song's stream. */
    private static void playerPlaysTheTunedInSong(Intent next) {
        // The tune-in marks the player intent so that the player starts playing.
        assertTrue(next.getBooleanExtra("startPlayer", false));
        Robolectric.buildActivity(PlayerActivity.class, next).setup();
        // currentSong is read only after setup, by which time the tune-in has set it.
        waitForTheStreamOf(AppSession.getInstance().currentSong);
    }

    private static void waitForTheStreamOf(Song song) {
        waitFor("the stream of song " + song.Id, () -> server.getRequestedPaths().contains("/audio/" + song.Id + ".wav"));
    }

    /** A tapped link, as Android hands it to the activity whose intent filter takes it. */
    private static void openLink(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // BROWSABLE is added as a browser adds it, so only filters that accept browsable links
        // match.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters as Robolectric's package manager
        // reads them.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no intent filter takes " + url, handler);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);
        // The intent is made explicit for the activity that resolved it, as Android would deliver
        // it.
        Robolectric.buildActivity(SplashActivity.class, link.setClassName(app, handler.activityInfo.name)).setup();
    }

    /** A message as Firebase builds it from what it receives: sender and id, then the payload. */
    private static void receivePushMessage(Bundle payload) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        bundle.putString("google.message_id", "0:1700000000000000%0");
        // The payload goes in last, so its keys override the sender and id if they clash.
        bundle.putAll(payload);
        // Each message gets a freshly created service instance and is delivered by calling the
        // handler directly.
        Robolectric.buildService(JangoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void pushDataMessageTunesItsStationOnceASignedInScreenIsUp() {
        startService();
        signIn("listener@example.com", "listen123");
        Bundle data = new Bundle();
        data.putString("station_id", "5102");
        receivePushMessage(data);

        // MainActivity is built with no intent; the stored station must be acted on once this
        // signed-in screen is up.
        Robolectric.buildActivity(MainActivity.class).setup();

        // The player intent is awaited first, since the tune-in's answer is what sets the current
        // station.
        Intent next = nextScreen(PlayerActivity.class);
        assertEquals("5102", AppSession.getInstance().currentStation.Id);
        playerPlaysTheTunedInSong(next);
    }

    /** On the player screen no new screen opens: the tuned-in song has to start there. */
    @Test
    public void pushDataMessageForThePlayerScreenPlaysItsStation() {
        startService();
        signIn("listener@example.com", "listen123");
        // A null listener: this test waits on the session instead.
        ApiClient.getInstance().startStation("5101", null, null, null);
        waitFor("the first station", () -> AppSession.getInstance().currentSong != null);
        // The player screen is already up when the message arrives.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();

        Bundle data = new Bundle();
        data.putString("station_id", "5102");
        receivePushMessage(data);
        // The user leaves the app and comes back to the player.
        player.pause().stop().restart().start().resume();

        // The new station is picked up when the player screen comes back.
        waitFor("the new station", () -> "5102".equals(AppSession.getInstance().currentStation.Id));
        waitForTheStreamOf(AppSession.getInstance().currentSong);
    }

    @Test
    public void pushNotificationIsPostedAndItsTapOpensTheLauncher() throws Exception {
        Bundle notification = new Bundle();
        // The gcm.n. keys carry the notification part of the data Firebase receives; neither the
        // service nor a sign-in is started here.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "New this week");
        notification.putString("gcm.n.body", "Three new stations to try");
        receivePushMessage(notification);

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New this week", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new stations to try", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records the launch on the application, where the next
        // assertion reads it.
        posted.get(0).contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPushTokenIsWhatCopyTokenGives() {
        // The token arrives before the service starts and before sign-in, so it must be kept until
        // the copy.
        Robolectric.buildService(JangoFirebaseMessagingService.class).create().get().onNewToken("fcm-token-of-this-phone");
        startService();
        signIn("listener@example.com", "listen123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The drawer's handler is called directly rather than through a tap on the menu.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawerCopyCloud));

        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("fcm-token-of-this-phone", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The message box is added by a fragment transaction; running pending transactions now
        // lets the tag lookup find it.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("messageBox");
        assertEquals("fcm-token-of-this-phone", shown.requireArguments().getString("message"));
    }

    @Test
    public void stationLinkTunesThatStation() {
        startService();
        signIn("listener@example.com", "listen123");

        // The test is signed in, and openLink already asserts that SplashActivity takes the link.
        openLink("https://musicapp.example/stations/5102");

        open(MainActivity.class);
        Intent next = nextScreen(PlayerActivity.class);
        assertEquals("5102", AppSession.getInstance().currentStation.Id);
        playerPlaysTheTunedInSong(next);
    }

    @Test
    public void artistLinkTunesTheArtistsStation() {
        startService();
        signIn("listener@example.com", "listen123");

        openLink("https://www.musicapp.example/music/105");

        open(MainActivity.class);
        Intent next = nextScreen(PlayerActivity.class);
        // The link names artist 105, and the assertion expects that artist's station, 5105.
        assertEquals("5105", AppSession.getInstance().currentStation.Id);
        playerPlaysTheTunedInSong(next);
    }

    @Test
    public void songLinkWhileSignedOutPlaysThatSongAfterSignIn() {
        startService();

        // Signed out, the percent-encoded song link leads through the welcome and login screens
        // before it is acted on.
        openLink("https://musicapp.example/music/Copper%20Hollow/Highway%20Nine");

        open(WelcomeActivity.class).findViewById(R.id.loginWithJangoButton).performClick();
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.emailField)).setText("listener@example.com");
        ((EditText) login.findViewById(R.id.passwordField)).setText("listen123");
        // Only after sign-in does the app move on, carrying the song the link named.
        login.findViewById(R.id.loginButton).performClick();
        open(MainActivity.class);

        Intent next = nextScreen(PlayerActivity.class);
        // The current song is the linked one, 10502, not just any song of a station.
        assertEquals("10502", AppSession.getInstance().currentSong.Id);
        playerPlaysTheTunedInSong(next);
    }

    private static String settingsWithMessage(String title, String message) {
        // Title and message are inserted without XML escaping, so they must not contain characters
        // such as < or &.
        return "<settings><general><settings_reload>3600</settings_reload></general><system_message>"
                + "<enabled>true</enabled><title>" + title + "</title><message>" + message + "</message>"
                + "</system_message></settings>";
    }

    /** The settings as the app loads them when it starts. */
    private static void startAppWithSettings(String settings) {
        server.setSettings(settings);
        // Cleared so startService waits for this file's load rather than an earlier one.
        AppSession.getInstance().settingsLoaded = false;
        startService();
    }

    /** The dialog a newly opened screen shows, or null. */
    private static Dialog dialogOnNextScreen() {
        // Remembered so that a dialog left over from an earlier screen is not taken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Null when no new dialog appeared, none exists at all, or it is not showing.
        return latest == before || latest == null || !latest.isShowing() ? null : latest;
    }

    @Test
    public void settingsMessageShowsOncePerTitleAndText() {
        startAppWithSettings(settingsWithMessage("Maintenance", "Tonight from 1 to 2 am."));
        signIn("listener@example.com", "listen123");

        Dialog shown = dialogOnNextScreen();
        assertNotNull(shown);
        assertEquals("Tonight from 1 to 2 am.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        ((Button) shown.findViewById(android.R.id.button1)).performClick();
        assertNull(dialogOnNextScreen());

        // The app starts again and the file has another text under the same title.
        startAppWithSettings(settingsWithMessage("Maintenance", "Moved to Sunday."));
        // Same title but new text, so the message shows again: what was seen is remembered by
        // title and text together.
        shown = dialogOnNextScreen();
        assertNotNull(shown);
        assertEquals("Moved to Sunday.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }
}
