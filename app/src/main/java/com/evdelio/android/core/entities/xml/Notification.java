/*
 * Holds a notification's title, message, type, id, dismissible flag and target url, and opens that
 * target on request. openAction starts a view intent for web urls, or for the store's rate-app
 * page when the url starts with UPDATE. OpenActionListener calls it from a dialog button and, on
 * any exception, logs it and shows an error toast using the notification's context.
 */
package com.evdelio.android.core.entities.xml;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.util.Log;

public class Notification {

    /**
     * Needed both to start activities and to show the error toast.
     */
    private Context context;

    public String title;
    public String url;
    public String message;
    public boolean dismissible;
    public String type;
    public int id;

    /**
     * Static package-level accessor that lets the nested listener read the private context.
     */
    static Context getContext(Notification notification) {
        return notification.context;
    }

    protected void openAction() {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        if (url.startsWith("UPDATE")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.store.getRateAppUrl())));
        }
    }

    /** Opens the notification's action when its dialog's button is pressed. */
    static class OpenActionListener implements DialogInterface.OnClickListener {
        /**
         * Must be set before the button is pressed; onClick uses it for both the action and the
         * toast's context.
         */
        Notification notification;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any exception from openAction, such as no app to handle the intent, is logged and
            // reported with a long toast instead of reaching the dialog.
            try {
                notification.openAction();
            } catch (Exception ex) {
                Log.errorWithThrowable("Notification.show().onClick()", ex);
                Toast.makeText(Notification.getContext(notification), R.string.there_was_an_error_processing_your_request_try_again_later, Toast.LENGTH_LONG).show();
            }
        }
    }
}
