package com.evdelio.android.core.entities.xml;

import android.content.DialogInterface;
import android.widget.Toast;

import com.evdelio.android.R;
import com.evdelio.android.util.Log;

class Notification$1 implements DialogInterface.OnClickListener {
    Notification notification;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any failure, such as no activity handling the intent, is logged and shown as a long
        // toast.
        try {
            notification.openAction();
        } catch (Exception ex) {
            Log.errorWithThrowable("Notification.show().onClick()", ex);
            Toast.makeText(Notification.getContext(notification), R.string.there_was_an_error_processing_your_request_try_again_later, 1).show();
        }
    }
}
