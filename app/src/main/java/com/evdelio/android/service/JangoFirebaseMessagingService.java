/*
 * Connects the app to Firebase. logAnalyticsEvent forwards named events to Firebase Analytics, and
 * ConversionEvents uses it for its conversion events. fetchToken and onNewToken both keep the
 * current FCM registration token in AppSession.fcmToken. onMessageReceived copies a message's data
 * payload into AppSession.savedState and shows any notification payload as a system notification
 * that opens SplashActivity.
 */
package com.evdelio.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.ui.activities.SplashActivity;
import com.evdelio.android.util.Log;

import java.util.Map;

public class JangoFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * See {@link FirebaseAnalytics#logEvent(String, Bundle)}.
     *
     * @param context the context to get the {@linkplain FirebaseAnalytics} instance
     * @param event the name of the event
     * @param params the event parameters, or null for no parameters
     */
    public static void logAnalyticsEvent(@NonNull Context context,
                                         @NonNull @Size String event,
                                         @Nullable Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    /**
     * Fetches the current token from Firebase and stores it in the {@link AppSession}.
     */
    public static void fetchToken() {
        // The token arrives asynchronously on this listener, so AppSession.fcmToken is unchanged
        // until the task completes, and stays unchanged if it fails.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.warn("Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Store the FCM registration token
                AppSession.getInstance().fcmToken = task.getResult();

                Log.debug("FCM registration token received");
            }
        });
    }

    /**
     * Show notification to the user
     *  @param data Message notification
     */
    private void showNotification(RemoteMessage.Notification data) {

        // CLEAR_TOP closes activities above an existing SplashActivity in the task, so tapping the
        // notification returns to it rather than stacking a new copy.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // FLAG_ONE_SHOT lets the pending intent be sent only once, and FLAG_IMMUTABLE stops the
        // sender from filling in the intent.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon = R.drawable.ic_notification_small;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(icon)
                        .setContentTitle(data.getTitle())
                        .setContentText(data.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.default_notification_channel_name);

            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the one still shown from an earlier
        // message.
        notificationManager.notify(0, notificationBuilder.build());
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            super.onMessageReceived(remoteMessage);

            Log.debug("From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            Map<String,String> data = remoteMessage.getData();
            // Each data entry becomes a string extra; an empty payload stores null rather than an
            // empty Bundle, so a message without data clears any earlier saved state.
            Bundle bundle = new Bundle();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            AppSession.getInstance().savedState = bundle.size() <= 0 ? null : bundle;

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());

                showNotification(remoteMessage.getNotification());
            }

        } catch (Exception e) {
            // Any exception while handling the message is logged and not rethrown, so it does not
            // propagate out of the messaging callback.
            Log.error("Error handling message", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called when Firebase issues a new token; it overwrites whatever fetchToken stored
        // earlier.
        super.onNewToken(token);
        // Store the FCM registration token, as fetchToken does
        AppSession.getInstance().fcmToken = token;
        Log.debug("New token received");
    }

}
