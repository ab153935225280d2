package com.evdelio.android.core.entities.xml;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdelio.android.Constants;

public class Notification {

    private Context context;

    public String title;
    public String url;
    public String message;
    public boolean dismissible;
    public String type;
    public int id;

    /**
     * Package accessor so the dialog click listener can reach the private context.
     */
    static Context getContext(Notification notification) {
        return notification.context;
    }

    /**
     * Web links open in a viewer, and an UPDATE prefix opens the store update page. url must be
     * non-null.
     */
    protected void openAction() {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        if (url.startsWith("UPDATE")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.store.getRateAppUrl())));
        }
    }
}
