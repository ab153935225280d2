/*
 * Turns incoming app links and dynamic links into station playback. A URL is parsed into a station
 * id, a numeric artist id, or an artist and song name. Each case becomes a runnable stored in the
 * shared AppSession, replacing any earlier one. runPendingAction posts that runnable to the main
 * thread only when a user is authenticated and the activity is not the splash screen; otherwise
 * the runnable stays queued for a later call. Each action asks ApiClient to start playback, logs
 * an analytics event on success, and replaces the current activity with PlayerActivity.
 */
package com.evdelio.android.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.activities.PlayerActivity;

import java.net.URLDecoder;

import okhttp3.HttpUrl;

public class AppLinkHandler {

    /**
     * Main-looper handler, so queued actions run on the UI thread whichever thread queued them.
     */
    protected  Handler handler;

    private final static AppLinkHandler INSTANCE = new AppLinkHandler();

    private AppLinkHandler()
    {
        // INSTANCE is still null while its own initializer runs this constructor, so only a later
        // construction trips the check.
        if (INSTANCE != null)
        {
            throw new IllegalStateException("Already instantiated");
        }

        this.handler = new Handler(Looper.getMainLooper());
    }

    public static AppLinkHandler getInstance()
    {
        return INSTANCE;
    }

	/**
	 * Queues tuning by artist and song name, overwriting any pending action. Returns true only if
	 * runPendingAction posted it at once.
	 */
	public boolean handleArtistSong(String artistName, final String songName, final BaseActivity activity) {
	    Log.debug("artistName: [" + artistName + "]  -  songName: [" + songName + "]");

        // NOTE: activityRunnable is a queued action that is to be performed
        //          later, once other conditions are met
        AppSession.getInstance().activityRunnable = new BaseActivityRunnable() {
            public void run() {
                // inside the runnable, activity is the runnable's own field set by setActivity

                Log.debug("artisSongAppLink: tune station artist [" + artistName + "] song [" + songName + "]");

                ApiClient.getInstance().requestArtistSong(artistName, songName, new ApiClient.ResponseListener<Song>() {
                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        Log.debug("Error tuning into artist station (" + errorMessage + " - " + errorCode + ")");
                        // Dialogs appear only while the activity is resumed; otherwise the failure
                        // is only logged.
                        if (activity.resumed) {
                            activity.showMessageDialog(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(Song song) {
                        // A song counts as found only when Id, Name and AudioUrl are all set.
                        // PlayerActivity gets just the two flags below, not the song.
                        if (song != null && song.Id != null && song.Name != null && song.AudioUrl != null) {
                             Log.debug("artisSongAppLink: start player activity");

                            Bundle params = new Bundle();
                            // The station id must parse as an int, or parseInt throws
                            // NumberFormatException before the player starts.
                            params.putInt("stationId", Integer.parseInt(song.Station.Id));
                            params.putInt("extend_session", 1);
                            JangoFirebaseMessagingService.logAnalyticsEvent(activity, "tunedIntoStation", params);

                            Intent intent = new Intent(activity, PlayerActivity.class);
                            intent.putExtra("hideTrackInfo", true);
                            intent.putExtra("startPlayer", true);
                            activity.startActivity(intent);
                            // finish removes the launching activity, so Back does not return to
                            // it.
                            activity.finish();
                        } else {
                            Log.error("Song not found: " + song.errorMessage);
                            if (song.errorMessage != null && activity.resumed) {
                                activity.showMessageDialog(song.errorMessage);
                            }
                        }
                    }
                });
            }
        };

        return runPendingAction(activity);
    }

	/**
	 * Same queue-then-run flow as handleArtistSong. It starts a station from the numeric artist id
	 * and shows a loading screen while the request is pending.
	 */
	public boolean handleArtistId(String artistId, final BaseActivity activity) {
	    Log.debug("artistId: " + artistId);

        // NOTE: activityRunnable is a queued action that is to be performed
        //          later, once other conditions are met
        AppSession.getInstance().activityRunnable = new BaseActivityRunnable() {
            public void run() {
                // inside the runnable, activity is the runnable's own field set by setActivity

                Log.debug("artistAppLink: tune artist station " + artistId);

                activity.showLoadingScreen();

                // The artist id goes in the second argument with the others null; handleStationId
                // uses the first slot instead.
                ApiClient.getInstance().startStation(null, artistId, null, new ApiClient.ResponseListener<Song>() {
                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        Log.debug("Error tuning into station (" + errorMessage + " - " + errorCode + ")");
                        // The loading screen is hidden on both paths before any dialog or
                        // navigation.
                        activity.hideLoadingScreen();
                        if (activity.resumed) {
                            activity.showMessageDialog(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(Song song) {
                        Log.debug("artistAppLink: start player activity");
                        Bundle params = new Bundle();
                        // The artist id is logged under the stationId key.
                        params.putInt("stationId", Integer.parseInt(artistId));
                        params.putInt("extend_session", 1);
                        JangoFirebaseMessagingService.logAnalyticsEvent(activity, "tunedIntoStation", params);
                        activity.hideLoadingScreen();
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        intent.putExtra("hideTrackInfo", true);
                        intent.putExtra("startPlayer", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
        };

        return runPendingAction(activity);
    }

    /**
     * Asks Firebase Dynamic Links for the link carried by the intent. The listeners are bound to
     * the activity, so they are removed when it stops. onCompleteListener gets true whenever a
     * deep link was found and passed to handleUrl, even if handleUrl ignored or only queued it;
     * otherwise it gets false.
     */
    public void resolveDynamicLink(Intent intent, final BaseActivity activity, final OnCompleteListener onCompleteListener) {

        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }
                    if (deepLink != null) {

                        // check for campaign parameters
                        String utm_source = deepLink.getQueryParameter("utm_source");
                        String utm_campaign = deepLink.getQueryParameter("utm_campaign");
                        String utm_medium = deepLink.getQueryParameter("utm_medium");
                        // Campaign events need both source and campaign; medium may be null and is
                        // stored as null.
                        if (utm_source != null && utm_campaign != null) {
                            Log.debug("Campaign parameters found");
                            Bundle params = new Bundle();
                            params.putString("source", utm_source);
                            params.putString("medium", utm_medium);
                            params.putString("campaign", utm_campaign);

                            // log these custom events when opening link from campaign
                            JangoFirebaseMessagingService.logAnalyticsEvent(activity, "campaign_details", params);
                            JangoFirebaseMessagingService.logAnalyticsEvent(activity, "app_open", params);
                        }

                        Log.debug("Found deep link: " + deepLink);
                        // getInstance returns this same singleton, so this is the usual URL
                        // parsing path.
                        AppLinkHandler.getInstance().handleUrl(deepLink.toString(), activity);
                        if (onCompleteListener != null) {
                            onCompleteListener.onResult(true);
                        }
                    }
                    else {
                        Log.debug("getDynamicLink: no link found");
                        if (onCompleteListener != null) {
                            onCompleteListener.onResult(false);
                        }
                    }
                }
            }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failure logs and reports no link to onCompleteListener.
                    Log.warnWithThrowable("getDynamicLink:onFailure", e);
                    if (onCompleteListener != null) {
                        onCompleteListener.onResult(false);
                    }
                }
            });
    }

    // Run the queued action once the user is logged in and the
    // activity is not the splash screen
    public boolean runPendingAction(BaseActivity activity)
    {
        Log.debug("activity: " + activity.className);

        // Exact, case-sensitive match on the className string.
        boolean isSplashActivity = activity.className.equals("SplashActivity");

        boolean result = false;

        AppSession app = AppSession.getInstance();
        User user = app.user;

        // All conditions must hold. Otherwise the action stays in AppSession for a later call, for
        // example after login, and false is returned.
        if (user != null && user.Id != null && user.IsAuthenticated &&
                app.activityRunnable != null && !isSplashActivity)
        {
            Log.debug("Start pending runnable");

            // The activity passed here, not the one that queued the action, is attached to the
            // runnable.
            app.activityRunnable.setActivity(activity);
            runOnMainThread(app.activityRunnable);
            // Cleared right after posting so the same action is never posted twice. Posting is
            // asynchronous, so the action still runs afterwards.
            app.activityRunnable = null;

            result = true;
        }

        return result;
    }


    /**
     * Returns true only when an action was posted right away. Returns false for unparsable URLs,
     * the app's own scheme, unmatched hosts or paths, and recognised links whose action had to
     * stay queued.
     */
    public boolean handleUrl(String urlString, BaseActivity activity)
    {
        Log.debug("handleUrl: " + urlString);

        // check URL for meaningful data
        HttpUrl url = HttpUrl.parse(urlString);
        // HttpUrl.parse returns null for malformed input and for schemes other than http and
        // https.
        if (url == null) {
            return false;
        }

        if (url.scheme().equals("musicapp")) {
            return false; // for the app's own scheme, ignore
        }

        // The host matches by suffix, so subdomains match too. Example: path /stations/123 gives
        // segments stations and 123, and tunes station 123. Segments after the id are ignored.
        if (url.host().endsWith("musicapp.example") && url.pathSegments() != null &&
                url.pathSegments().size() >= 2 && url.pathSegments().get(0).equals("stations")) {

            String stationId = url.pathSegments().get(1);
            return handleStationId(stationId, activity);
        }
        // check url format
        // format 1: /music/ARTIST_ID
        // format 2: /music/ARTIST_NAME/SONG_NAME
        else if (url.host().endsWith("musicapp.example") && url.pathSegments() != null &&
                url.pathSegments().size() >= 2 && url.pathSegments().get(0).equals("music")) {

            String artistId = url.pathSegments().get(1);
            String song = null;

            // A second segment that StringHelper.isNumeric accepts is treated as an artist id, and
            // any third segment is ignored. For example, /music/42 and /music/42/x both tune
            // artist 42.
            if (StringHelper.isNumeric(artistId)) {
                return handleArtistId(artistId, activity);
            }

            if (url.pathSegments().size() >= 3) {
                song = url.pathSegments().get(2);
            }

            String artistName = null;
            String songName = null;

            // decode artist name
            try {
                // URLDecoder turns + into a space and resolves %XX escapes. If decoding throws,
                // the name stays null and the lookup is still queued with that null.
                artistName = artistId != null ? URLDecoder.decode(artistId, "UTF-8") : null;
            } catch (Exception ex) {
                Log.errorWithThrowable("Error decoding artist name", ex);
            }

            // decode song name
            try {
                songName = song != null ? URLDecoder.decode(song, "UTF-8") : null;
            } catch (Exception ex) {
                Log.errorWithThrowable("Error decoding song name", ex);
            }

            // Without a third segment songName is null and is passed on as such.
            return handleArtistSong(artistName, songName, activity);
        }

        return false;
    }


    protected void runOnMainThread(Runnable runnable) {
        // A zero-delay post still runs after the current main-thread message, never inline, even
        // when called on the main thread.
        scheduleOnMainThread(runnable, 0);
    }

    protected void scheduleOnMainThread(final Runnable runnable, long millisecondDelay ) {
        // The delay is in milliseconds and is measured on the main looper.
        handler.postDelayed(runnable, millisecondDelay);
    }

    /**
     * Same flow as handleArtistId, but the path's station id goes in startStation's first
     * argument. The analytics step needs that id to parse as an int.
     */
    public boolean handleStationId(String stationId, final BaseActivity activity) {
        Log.debug("stationId: " + stationId);

        // NOTE: activityRunnable is a queued action that is to be performed
        //          later, once other conditions are met
        AppSession.getInstance().activityRunnable = new BaseActivityRunnable() {
            public void run() {
                // inside the runnable, activity is the runnable's own field set by setActivity

                Log.debug("stationAppLink: tune station " + stationId);

                activity.showLoadingScreen();

                ApiClient.getInstance
                        ().startStation(stationId, null, null, new ApiClient.ResponseListener<Song>() {
                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        Log.debug("Error tuning into station (" + errorMessage + " - " + errorCode + ")");
                        activity.hideLoadingScreen();
                        if (activity.resumed) {
                            activity.showMessageDialog(errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(Song song) {
                        Log.debug("stationAppLink: start player activity");
                        Bundle params = new Bundle();
                        params.putInt("stationId", Integer.parseInt(stationId));
                        params.putInt("extend_session", 1);
                        JangoFirebaseMessagingService.logAnalyticsEvent(activity, "tunedIntoStation", params);
                        activity.hideLoadingScreen();
                        Intent intent = new Intent(activity, PlayerActivity.class);
                        intent.putExtra("hideTrackInfo", true);
                        intent.putExtra("startPlayer", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
        };

        return runPendingAction(activity);
    }

    /**
     * Receives whether resolveDynamicLink found a deep link.
     */
    public interface OnCompleteListener {
        void onResult(boolean success);
    }
}
