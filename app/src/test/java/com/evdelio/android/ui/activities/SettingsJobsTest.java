/*
 * Robolectric tests that sign in, open the settings screen from the main screen's drawer, and
 * drive its preferences, the advanced options screen and the mobile data usage screen. Each test
 * then checks stored preferences, summaries, outgoing intents, window flags, player requests or
 * notifications. The openers chain: openSettings builds the settings activity, openAdvancedOptions
 * taps a preference on it and uses follow to build the next screen from the launched intent, and
 * openMobileDataUsage adds one more such step. The Preferences and Player singletons and
 * DeviceDataUsage.receivedBytes outlive a test, so restoreDefaults resets them after each one,
 * while publishNetworkStats registers the statistics service that the NetworkStatsManager shadow
 * answers for.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.bumptech.glide.Glide;
import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.fragments.SettingsFragment;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The settings jobs, signed in, from the drawer's Settings entry. */
@Config(shadows = SettingsJobsTest.DeviceDataUsage.class)
public class SettingsJobsTest extends ServerTestCase {

    /** The device's count of mobile data received, which Robolectric doesn't keep. */
    @Implements(NetworkStatsManager.class)
    public static class DeviceDataUsage {
        /**
         * Static, so every NetworkStatsManager instance reports the same figure; tests set it
         * before opening the screens that read it, and restoreDefaults puts it back to 0.
         */
        static long receivedBytes;

        @Implementation
        protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long startTime, long endTime) {
            // Builds the bucket through reflection and fills only its received-bytes field, so the
            // other counters are whatever the bare constructor leaves.
            NetworkStats.Bucket bucket = ReflectionHelpers.callConstructor(NetworkStats.Bucket.class);
            // Only a mobile query sees the count: with receivedBytes at 250_000_000, a TYPE_MOBILE
            // query reports 250,000,000 received bytes and any other network type reports 0.
            ReflectionHelpers.setField(bucket, "mRxBytes", networkType == ConnectivityManager.TYPE_MOBILE ? receivedBytes : 0L);
            return bucket;
        }
    }

    /** Android's network statistics service, which Robolectric doesn't publish. */
    @Before
    public void publishNetworkStats() {
        // Registers the AIDL Default stub, whose methods return default values, under the network
        // stats name, so the app can obtain a NetworkStatsManager whose device query the
        // DeviceDataUsage shadow answers.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default());
    }

    /** The app's preferences outlive each test's application: back to their defaults. */
    @After
    public void restoreDefaults() {
        // Reset first, before the preferences it may read are restored.
        Player.getInstance().reset();
        DeviceDataUsage.receivedBytes = 0;
        Preferences preferences = Preferences.getInstance();
        preferences.setAudioQuality(null);
        preferences.setAppearance(null);
        // The default night mode is static in AppCompatDelegate and survives the test; a test that
        // picks Light leaves it at MODE_NIGHT_NO, so it is forced back after the appearance is
        // cleared.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        preferences.setResumePlaybackHeadset(false);
        preferences.setDisableScreenTimeout(false);
        preferences.setEnableExoPlayer(true);
        preferences.setEnableDataUsageLimit(false);
        // 100 MB, the first value in the limit picker, which
        // pastTheLimitOnMobileDataTheServiceNotifies relies on.
        preferences.setDataUsageLimit(100_000_000L);
    }

    /** Builds the screen that the activity opened next, after checking which one it is. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Expects an explicit intent: the check reads its component's class name, so the wrong
        // screen fails here before anything is built.
        Intent intent = nextScreen(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the activity through creation to resumed with the same intent, so the screen
        // sees the extras the previous one sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signed in, on the main screen: the drawer's Settings entry. */
    private static ActivityController<SettingsActivity> openSettings() {
        // Each call starts the service and signs in afresh, so every opener further down the chain
        // starts from a signed-in main screen.
        startService();
        signIn("listener@example.com", "listen123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Acts as a tap on the drawer's Settings item without opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(R.id.drawerSettings, 0);
        Intent intent = nextScreen(main);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller instead of the activity so tests can recreate the screen as
        // Android would on a rotation or a night mode change.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static PreferenceFragmentCompat settingsList(SettingsActivity settings) {
        // Each screen hosts its list under a different container id (settings_content here,
        // fragment and content below); the cast fails if another kind of fragment sits there.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Settings → Advanced options. */
    private static AdvancedOptionsActivity openAdvancedOptions(SettingsActivity settings) {
        tapPreference(settingsList(settings), "advancedOptions");
        return follow(settings, AdvancedOptionsActivity.class);
    }

    private static PreferenceFragmentCompat advancedList(AdvancedOptionsActivity advanced) {
        return (PreferenceFragmentCompat) advanced.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Settings → Advanced options → Mobile data usage. */
    private static MobileDataUsageActivity openMobileDataUsage() {
        // Goes through the whole chain: main screen, settings, then advanced options.
        AdvancedOptionsActivity advanced = openAdvancedOptions(openSettings().get());
        tapPreference(advancedList(advanced), "mobileDataUsage");
        return follow(advanced, MobileDataUsageActivity.class);
    }

    private static PreferenceFragmentCompat dataUsageList(MobileDataUsageActivity dataUsage) {
        return (PreferenceFragmentCompat) dataUsage.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static boolean isChecked(PreferenceFragmentCompat screen, String key) {
        // The cast means the key must name a switch or checkbox preference.
        return ((TwoStatePreference) screen.findPreference(key)).isChecked();
    }

    /** Picks an item of the list dialog shown under the tag. */
    private static void choose(FragmentActivity activity, String tag, int item) {
        // DialogFragment.show commits its transaction asynchronously, so the main looper is
        // drained first or the tag lookup may find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("the dialog " + tag, dialog);
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks the row built by the dialog's own adapter, passing the index as both position and
        // id; e.g. choose(settings, "audioQuality", 2) picks the third entry, which the tests
        // expect to be High.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        // Drains again so the click's effects, such as dismissing and storing the choice, have run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tunes in the artist station 101 as the main screen's search does, then skips to the next song as the player does. */
    private static Song nextSong() {
        // Only the first call in a test tunes the station; later calls find it current and just
        // skip.
        if (AppSession.getInstance().currentStation == null) {
            AtomicReference<Song> tuned = new AtomicReference<>();
            ApiClient.getInstance().startStation(null, "101", null, new ApiClient.ResponseListener<Song>() {
                @Override
                public void onSuccess(Song song) {
                    tuned.set(song);
                }

                @Override
                public void onFailure(String errorMessage, int httpCode) {
                }
            });
            // The listener runs off the test thread, hence the atomic holder and the poll; a
            // failure never sets it, so waitFor gives up on its own terms.
            waitFor("the station's song", () -> tuned.get() != null);
        }
        // Kept to detect the change by identity, since a skip may return a song equal in content.
        Song playing = AppSession.getInstance().currentSong;
        Player.getInstance().requestSong("skip");
        // Also waits for requestInFlight to clear, so the song request has finished before the
        // caller inspects the log, the player or the server.
        waitFor("the next song", () -> AppSession.getInstance().currentSong != playing && !Player.getInstance().requestInFlight);
        return AppSession.getInstance().currentSong;
    }

    /** The address of the app's last request for the action, from its log. */
    private static String lastRequest(String action) {
        // Stays null when no request matched, which makes the caller's contains call throw.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Jango")) {
            // Keeps the last matching message, so the most recent request wins; for "song" it
            // matches any logged request containing "/song.xml?".
            if (item.msg.contains("Runnable.run(): ") && item.msg.contains("/" + action + ".xml?")) {
                found = item.msg;
            }
        }
        return found;
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Tests the window's flag bits, set by the app through its window attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** What the system's usage access screen sets for the app (Robolectric allows every operation unless told). */
    private static void setUsageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the mode for this app's own uid and package; MODE_DEFAULT is used to stand for
        // access not yet granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Puts the device on a network of the transport, e.g. NetworkCapabilities.TRANSPORT_CELLULAR. */
    private static void useNetwork(int transport) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities carry only the given transport.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // Applies to whichever network is currently active, so the app sees the change on its next
        // capability check.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static boolean dataLimitNotified(Context context) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Matches notifications by title only, against the app's own string, so other
            // notifications are ignored.
            if (context.getString(R.string.data_limit_notification_title).equals(shadowOf(notification).getContentTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- Settings

    @Test
    public void audioQualityGoesWithTheNextSongRequest() {
        SettingsActivity settings = openSettings().get();

        tapPreference(settingsList(settings), "audioQuality");
        choose(settings, "audioQuality", 2);

        assertEquals("High", settingsList(settings).findPreference("audioQuality").getSummary());
        nextSong();
        // The URL serves as the failure message so a missing br=h shows what was sent.
        assertTrue(lastRequest("song"), lastRequest("song").contains("br=h"));
    }

    @Test
    public void audioQualityPickedOnAScreenRebuiltUnderItsDialogIsSet() {
        ActivityController<SettingsActivity> controller = openSettings();

        tapPreference(settingsList(controller.get()), "audioQuality");
        // Android rebuilds the screen and its open dialog, as on a rotation.
        controller.recreate();
        // The dialog is found under the same tag on the rebuilt activity, so picking from it must
        // still reach the new list.
        choose(controller.get(), "audioQuality", 2);

        assertEquals("High", settingsList(controller.get()).findPreference("audioQuality").getSummary());
    }

    @Test
    public void appearanceLightTurnsNightModeOffAndTheScreenComesBackOnce() {
        ActivityController<SettingsActivity> controller = openSettings();

        tapPreference(settingsList(controller.get()), "appearance");
        choose(controller.get(), "appearance", 1);

        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Android recreates the screen in the new mode.
        controller.recreate();
        // Counts settings lists after recreation: a restored fragment plus a newly added one would
        // give 2.
        int lists = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            lists += fragment instanceof SettingsFragment ? 1 : 0;
        }
        assertEquals(1, lists);
        assertEquals("Light", settingsList(controller.get()).findPreference("appearance").getSummary());
    }

    @Test
    public void shareTheAppByEmail() {
        SettingsActivity settings = openSettings().get();

        tapPreference(settingsList(settings), "shareApp");
        // Item 1 is the email choice.
        choose(settings, "shareApp", 1);

        Intent chooser = nextScreen(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(settings.getString(R.string.app_sharing_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Listen to free radio"));
    }

    @Test
    public void rateTheAppOpensTheStore() {
        SettingsActivity settings = openSettings().get();

        tapPreference(settingsList(settings), "rateApp");

        Intent store = nextScreen(settings);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from this build's package name, whatever it is.
        assertEquals("market://details?id=" + settings.getPackageName(), store.getDataString());
    }

    @Test
    public void contactHelpWritesToSupport() {
        SettingsActivity settings = openSettings().get();

        tapPreference(settingsList(settings), "contactHelp");

        Intent chooser = nextScreen(settings);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getDataString().startsWith("mailto:support%40mail.example?subject="));
        // The mailto address is percent-encoded (the @ appears as %40), so the body is decoded
        // before looking for the user id.
        assertTrue(Uri.decode(email.getDataString()).contains("User ID: " + AppSession.getInstance().user.Id));
    }

    @Test
    public void termsOpenInTheBrowser() {
        SettingsActivity settings = openSettings().get();

        // Terms is a plain view on the screen, not a preference, hence the direct click.
        settings.findViewById(R.id.termsButton).performClick();

        Intent terms = nextScreen(settings);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.site.example/terms", terms.getDataString());
    }

    // ---------------------------------------------------------------- Advanced options

    @Test
    public void resumeOnHeadsetIsKept() {
        AdvancedOptionsActivity advanced = openAdvancedOptions(openSettings().get());

        tapPreference(advancedList(advanced), "resumePlaybackHeadset");

        assertTrue(Preferences.getInstance().isResumePlaybackHeadset());
        // Checks both the stored value and the switch, which could disagree if only one were
        // updated.
        assertTrue(isChecked(advancedList(advanced), "resumePlaybackHeadset"));
    }

    @Test
    public void keepScreenOnReachesTheOpenScreens() {
        SettingsActivity settings = openSettings().get();
        AdvancedOptionsActivity advanced = openAdvancedOptions(settings);
        // Baseline, so the later true shows the tap caused it.
        assertFalse(keepsScreenOn(advanced));

        tapPreference(advancedList(advanced), "disableScreenTimeout");

        assertTrue(keepsScreenOn(advanced));
        // The settings screen still open beneath must get the flag too, not only the screen where
        // the switch was tapped.
        assertTrue(keepsScreenOn(settings));
    }

    @Test
    public void theNextSongPlaysThroughTheChosenPlayer() {
        List<DataSource> basicPlayerSources = new CopyOnWriteArrayList<>();
        // Records every source handed to the platform MediaPlayer and reports each as 2000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            basicPlayerSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        AdvancedOptionsActivity advanced = openAdvancedOptions(openSettings().get());
        // ExoPlayer starts enabled, the value restoreDefaults puts back.
        assertTrue(isChecked(advancedList(advanced), "enableExoPlayer"));

        // The first tap turns ExoPlayer off, so the next song must reach the basic player.
        tapPreference(advancedList(advanced), "enableExoPlayer");
        Song basic = nextSong();
        waitFor("the basic player to load the song", () -> basicPlayerSources.contains(DataSource.toDataSource(basic.AudioUrl)));

        // The second tap turns it back on: the song is then fetched from the test server as
        // /audio/<id>.wav and never handed to MediaPlayer.
        tapPreference(advancedList(advanced), "enableExoPlayer");
        Song exo = nextSong();
        waitFor("ExoPlayer to stream the song", () -> server.getRequestedPaths().contains("/audio/" + exo.Id + ".wav"));
        assertFalse(basicPlayerSources.contains(DataSource.toDataSource(exo.AudioUrl)));
    }

    @Test
    public void clearCachedImages() throws IOException {
        // Glide keeps the first test's application, and so its cache directory: this test's one.
        Glide.tearDown();
        AdvancedOptionsActivity advanced = openAdvancedOptions(openSettings().get());
        // Places a file inside Glide's default disk cache directory under this test's cache dir.
        File cached = new File(advanced.getCacheDir(), "image_manager_disk_cache/artist-101.0");
        // mkdirs returns false when the directory already exists, hence the second check.
        assertTrue(cached.getParentFile().mkdirs() || cached.getParentFile().isDirectory());
        assertTrue(cached.createNewFile());

        tapPreference(advancedList(advanced), "clearCachedImages");

        // Clearing completes asynchronously; the toast marks its end.
        waitFor("the cache to be cleared", () -> advanced.getString(R.string.cached_images_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        // The preference must be usable again once clearing is done.
        assertTrue(advancedList(advanced).findPreference("clearCachedImages").isEnabled());
    }

    // ---------------------------------------------------------------- Mobile data usage

    @Test
    public void limitSwitchAsksForUsageAccessFirst() {
        // Without granted usage access, a tap sends the user to the system's usage access screen
        // and leaves the switch and the stored flag off.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MobileDataUsageActivity dataUsage = openMobileDataUsage();

        tapPreference(dataUsageList(dataUsage), "enableDataUsageLimit");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextScreen(dataUsage).getAction());
        assertFalse(isChecked(dataUsageList(dataUsage), "enableDataUsageLimit"));
        assertFalse(Preferences.getInstance().isEnableDataUsageLimit());

        // Once access is granted, the switch toggles normally, on and then off again.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        tapPreference(dataUsageList(dataUsage), "enableDataUsageLimit");
        assertTrue(isChecked(dataUsageList(dataUsage), "enableDataUsageLimit"));
        assertTrue(Preferences.getInstance().isEnableDataUsageLimit());

        tapPreference(dataUsageList(dataUsage), "enableDataUsageLimit");
        assertFalse(isChecked(dataUsageList(dataUsage), "enableDataUsageLimit"));
        assertFalse(Preferences.getInstance().isEnableDataUsageLimit());
    }

    @Test
    public void limitPickerSetsTheLimitAndTheSummaryShowsItWithTheDataUsed() {
        // 250 MB received on mobile; picking entry 2 gives a 500 MB limit, so the arc shows 250 of
        // 500, progress 50.
        DeviceDataUsage.receivedBytes = 250_000_000L;
        MobileDataUsageActivity dataUsage = openMobileDataUsage();

        tapPreference(dataUsageList(dataUsage), "dataUsageLimit");
        choose(dataUsage, "dataUsageLimit", 2);

        assertEquals(500_000_000L, Preferences.getInstance().getDataUsageLimit());
        assertEquals("500 MB", dataUsageList(dataUsage).findPreference("dataUsageLimit").getSummary());
        TextView used = dataUsage.findViewById(R.id.view_progress_summary_preference);
        ArcProgress arc = dataUsage.findViewById(R.id.view_arc_progress);
        // Shown in decimal megabytes: 250,000,000 bytes divided by 1,000,000 is 250.
        assertEquals("250", used.getText().toString());
        assertEquals("250 MB / 500 MB", arc.getBottomText());
        assertEquals(50, arc.getProgress());
    }

    @Test
    public void pastTheLimitOnMobileDataTheServiceNotifies() {
        // 120 MB received, over the 100 MB default limit.
        DeviceDataUsage.receivedBytes = 120_000_000L;
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        MobileDataUsageActivity dataUsage = openMobileDataUsage();
        // The limit is the first of the picker's, 100 MB.
        tapPreference(dataUsageList(dataUsage), "enableDataUsageLimit");

        // On Wi-Fi the limit is ignored even though the count is past it.
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        nextSong();
        assertFalse(dataLimitNotified(dataUsage));

        // Switching to cellular with the same count must raise the data limit notification on the
        // next song.
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        nextSong();
        assertTrue(dataLimitNotified(dataUsage));
    }
}
