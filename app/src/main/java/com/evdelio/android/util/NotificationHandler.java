/*
 * Turns push-notification payloads into a deferred tune-to-station action. A payload arrives
 * either as a Bundle or stored in AppSession. Its first station_id entry makes tuneToStation store
 * a BaseActivityRunnable in AppSession and try runPendingAction at once. runPendingAction runs the
 * stored action only for an authenticated user outside the splash screen; otherwise it stays in
 * AppSession for a later call. The action starts the station through ApiClient, then opens or
 * refreshes the player.
 */
package com.evdelio.android.util;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.SongRequestCompletedEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.activities.PlayerActivity;

import de.greenrobot.event.EventBus;

public class NotificationHandler {

    /**
     * The check runs while INSTANCE is still null during class initialisation, so only a second
     * construction, such as through reflection, throws.
     */
    private NotificationHandler() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    private static final NotificationHandler INSTANCE = new NotificationHandler();

    // singleton pattern
    public static NotificationHandler getInstance() {
        return INSTANCE;
    }

    // launch a runnable stored against the AppSession
    public boolean runPendingAction(BaseActivity activity) {
        Log.debug("activity: " + activity.className);
        // The splash screen never runs the action; it stays pending for the next activity that
        // calls this method.
        boolean isSplashActivity = activity.className.equals("SplashActivity");

        AppSession session = AppSession.getInstance();
        User user = session.user;
        if (    user != null &&
                user.Id != null &&
                user.IsAuthenticated &&
                session.activityRunnable != null &&
                !isSplashActivity ) {
            Log.debug("Start pending runnable");
            session.activityRunnable.setActivity(activity);
            // Posted to the UI thread, then removed from the session, so each stored action runs
            // at most once; true is returned only when it was handed to the activity.
            activity.runOnUiThread(session.activityRunnable);
            session.activityRunnable = null;
            return true;
        }
        return false;
    }

    public boolean handleBundle(Bundle savedState, BaseActivity activity) {
        // extract station_id from payload
        if (savedState == null) {
            Log.debug("No remote notification payload");
            return false;
        }

        Log.debug("Messsage data payload: " + savedState);
        // Returns on the first key equal to station_id, ignoring case and surrounding spaces, that
        // has a non-null value; a payload without one returns false.
        for (String key : savedState.keySet()) {
            Log.debug(key + "=" + savedState.get(key));
            if (key.trim().equalsIgnoreCase("station_id") && savedState.get(key) != null) {
                return tuneToStation(savedState.get(key).toString(), activity);
            }
        }
        return false;
    }

    // handle the notification payload saved in the AppSession
    public boolean handlePendingPayload(BaseActivity activity) {
        BaseBundle savedState = AppSession.getInstance().savedState;
        // Cleared before parsing, so a stored payload is handled only once even when it holds no
        // station id.
        AppSession.getInstance().savedState = null;

        // extract station_id from payload
        if (savedState == null) {
            Log.debug("No remote notification payload");
            return false;
        }

        Log.debug("Messsage data payload: " + savedState);
        for (String key : savedState.keySet()) {
            Log.debug(key + "=" + savedState.get(key));
            if (key.trim().equalsIgnoreCase("station_id") && savedState.get(key) != null) {
                return tuneToStation(savedState.get(key).toString(), activity);
            }
        }
        return false;
    }

    /**
     * Returns true when the action ran at once, false when it was left pending; a newer call
     * replaces any action still pending.
     */
    public boolean tuneToStation(final String stationId, final BaseActivity activity) {
        Log.debug("stationId: " + stationId);
        AppSession.getInstance().activityRunnable = new BaseActivityRunnable() {
            @Override
            public void run() {
                // tune in to station
                Log.debug("NotificationHelper: Tune station " + stationId);
                activity.showLoadingScreen();
                ApiClient.getInstance().startStation(stationId, null, null, new ApiClient.ResponseListener<Song>() {
                    @Override
                    public void onSuccess(Song song) {
                        Log.debug("stationAppLink: start player activity");
                        Bundle data = new Bundle();
                        // parseInt needs stationId to be a decimal integer string, or it throws
                        // NumberFormatException.
                        data.putInt("stationId", Integer.parseInt(stationId));
                        data.putInt("extend_session", 1);
                        JangoFirebaseMessagingService.logAnalyticsEvent(activity, "tunedIntoStation", data);

                        activity.hideLoadingScreen();
                        // From any other activity the player is opened with the hideTrackInfo and
                        // startPlayer extras and the current activity finishes; when the player is
                        // already showing, playback starts in place and a
                        // SongRequestCompletedEvent tells it to refresh.
                        if (!activity.className.equals("PlayerActivity")) {
                            // player activity not running, start it now
                            Log.debug("Start player activity");
                            Intent intent = new Intent(activity, PlayerActivity.class);
                            intent.putExtra("hideTrackInfo", true);
                            intent.putExtra("startPlayer", true);
                            activity.startActivity(intent);
                            activity.finish();
                        } else {
                            // player activity running: start the tuned-in song and tell it to refresh
                            Log.debug("Refresh player activity");
                            Player.getInstance().startPlayer();
                            EventBus.getDefault().post(new SongRequestCompletedEvent());
                        }
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        Log.debug("Error tuning into station (" + message + " - " + code + ")");
                        activity.hideLoadingScreen();
                        // The error dialog appears only while the activity is resumed; otherwise
                        // the failure is only logged.
                        if (activity.resumed) {
                            activity.showMessageDialog(message);
                        }
                    }
                });
            }
        };
        return runPendingAction(activity);
    }

}
