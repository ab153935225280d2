/*
 * Shows a server-provided message once, in a non-cancelable dialog. When the user confirms, the
 * message is stored in Preferences, so later show calls skip any message with the same title and
 * body.
 */
package com.evdelio.android.core.entities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.R;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

public class SystemMessage {
    public boolean available = false;
    public String title = null;
    public String body = null;

    private void onConfirm(DialogInterface dialog, int which) {
        Preferences.getInstance().setSystemMessage(this);
    }

    /**
     * A message is new only if it is available, has both a title and a body, and differs from the
     * stored one; a null stored message never equals it, so it counts as new.
     */
    public boolean isNew() {
        SystemMessage systemMessage = Preferences.getInstance().getSystemMessage();
        return available &&
                title != null && body != null &&
                !equals(systemMessage);
    }

    public void show(Context context) {
        if (!isNew()) {
            Log.debug("System message not available");
            return;
        }

        try {
            new MaterialAlertDialogBuilder(context)
                    .setMessage(StringHelper.htmlToSpanned(body))
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, this::onConfirm)
                    .create()
                    .show();
        } catch (Exception e) {
            Log.error("Notification.show(): Unable to show retry dialog", e);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SystemMessage)) {
            return false;
        }

        SystemMessage other = (SystemMessage) obj;
        // Two messages match when both title and body are equal; available is not compared.
        return title.equals(other.title) & body.equals(other.body);
    }
}
