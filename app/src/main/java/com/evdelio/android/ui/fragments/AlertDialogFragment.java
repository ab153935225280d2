/*
 * Builds a Material alert dialog from a title, message, icon and up to three button labels, all
 * kept in the fragment's arguments so they survive recreation. The static factories all end in
 * create, with the resource-based variants resolving string ids first and the narrower variants
 * passing null for the buttons they leave out. onCreateDialog reads the arguments back, skipping
 * any null text or zero icon, and each button forwards its click to the AlertDialogListener given
 * at creation. show skips a finishing host and logs failures instead of throwing.
 */
package com.evdelio.android.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

// this class can capture button click events for the dialog and notify its caller
// via callback interface that was specified in create() static method

public class AlertDialogFragment extends DialogFragment
{
    /**
     * Callback for the three buttons; each gets the fragment, so one listener can tell several
     * dialogs apart, for example by tag.
     */
    public interface AlertDialogListener {
        void onPositiveButtonClick(AlertDialogFragment dialog);
        void onNegativeButtonClick(AlertDialogFragment dialog);
        void onNeutralButtonClick(AlertDialogFragment dialog);
    }

    /**
     * Empty implementations so callers override only the buttons they use.
     */
    public static abstract class AlertDialogAdapter implements AlertDialogListener {
        public void onPositiveButtonClick(AlertDialogFragment dialog) {}
        public void onNegativeButtonClick(AlertDialogFragment dialog) {}
        public void onNeutralButtonClick(AlertDialogFragment dialog) {}
    }

    /**
     * Held only in this field, not in the arguments, so a dialog rebuilt by the system has no
     * listener and its buttons only dismiss it.
     */
    AlertDialogListener listener;


    /**
     * A null label leaves that button out; an icon of 0 means no icon.
     */
    public static AlertDialogFragment create(String title, String message, int icon, String positiveButtonLabel, String neutralButtonLabel, String negativeButtonLabel, AlertDialogListener listener) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        fragment.listener = listener;

        Bundle bundle = new Bundle();

        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putInt("icon", icon);
        bundle.putString("positiveButtonLabel", positiveButtonLabel);
        bundle.putString("neutralButtonLabel", neutralButtonLabel);
        bundle.putString("negativeButtonLabel", negativeButtonLabel);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Title and message ids of 0 or less become null and are left out; the button ids are always
     * resolved, so they must be valid string resources. Strings come from the application context,
     * so they follow its configuration, not an activity's.
     */
    public static AlertDialogFragment createFromResourcesWithButtons(int titleResId, int messageResId, int icon, int positiveButtonResId, int negativeButtonResId, AlertDialogListener listener) {
        Resources resources = JangoApplication.getInstance().getApplicationContext().getResources();
        return AlertDialogFragment.createWithButtons(titleResId > 0 ? resources.getString(titleResId) : null, messageResId > 0 ? resources.getString(messageResId) : null, icon, resources.getString(positiveButtonResId), resources.getString(negativeButtonResId), listener);
    }

    public static AlertDialogFragment createFromResourcesWithNegativeButton(int titleResId, int messageResId, int icon, int negativeButtonResId, AlertDialogListener listener) {
        Resources resources = JangoApplication.getInstance().getApplicationContext().getResources();
        return AlertDialogFragment.createWithNegativeButton(titleResId > 0 ? resources.getString(titleResId) : null, messageResId > 0 ? resources.getString(messageResId) : null, icon, resources.getString(negativeButtonResId), listener);
    }

    /**
     * Passes null for the positive label, so the dialog shows only the negative button.
     */
    public static AlertDialogFragment createWithNegativeButton(String title, String message, int icon, String negativeButtonLabel, AlertDialogListener listener) {
        return AlertDialogFragment.createWithButtons(title, message, icon, null, negativeButtonLabel, listener);
    }

    /**
     * Passes null for the neutral label, so no neutral button is shown.
     */
    public static AlertDialogFragment createWithButtons(String title, String message, int icon, String positiveButtonLabel, String negativeButtonLabel, AlertDialogListener listener) {
        return AlertDialogFragment.create(title, message, icon, positiveButtonLabel, null, negativeButtonLabel, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments set by one of the factories.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String neutralButtonLabel = getArguments().getString("neutralButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");
        int icon = getArguments().getInt("icon");

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        // The span runs from 0 to the title's length, so every character takes alertTitleColor.
        if (title != null) {
            // override the title color so it appropriately display according to the user theme
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.alertTitleColor));
            SpannableStringBuilder ssb = new SpannableStringBuilder(title);
            ssb.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setTitle(ssb);
        }
        // The message uses the same alertTitleColor as the title.
        if (message != null) {
            // override the message color so it appropriately display according to the user theme
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.alertTitleColor));
            SpannableStringBuilder ssb = new SpannableStringBuilder(message);
            ssb.setSpan(foregroundColorSpan, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setMessage(ssb);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        // A button is added only for a non-null label; the listener is checked again at click time
        // because it can be null.
        if (positiveButtonLabel != null) {
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onPositiveButtonClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (neutralButtonLabel != null) {
            builder.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNeutralButtonClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeButtonLabel != null) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNegativeButtonClick(AlertDialogFragment.this);
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // make sure the activity is active and was not destroyed before showing the dialog
            if (getActivity() == null || !getActivity().isFinishing()) {
                super.show(manager, tag);
            }
        } catch (Exception e) {
            com.evdelio.android.util.Log.errorWithThrowable("AlertDialogFragment.show()", e);
        }
    }
}
