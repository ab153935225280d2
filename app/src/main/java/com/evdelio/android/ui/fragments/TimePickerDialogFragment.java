/*
 * Shows a TimePicker inside a Material alert dialog, preset to the hour and minute of a Calendar,
 * and reports the picker's values when either button is pressed. The factories store the title,
 * icon, default hour of day and minute, and both button labels in the arguments bundle, and set
 * the listener field directly. onCreateDialog reads these back; when the field is empty after
 * recreation, it looks for a listener only among the parent manager's fragments. show skips a
 * finishing activity and logs any failure.
 */
package com.evdelio.android.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.core.JangoApplication;
import android.widget.TimePicker;
import com.evdelio.android.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog around a TimePicker that reports the chosen hour and minute through the listener.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Held as a field, not in arguments, so after recreation it is taken from the fragment beside
     * this dialog that implements TimePickerDialogListener. The click handlers check it for null.
     */
    TimePickerDialogListener listener;

    /**
     * Create a dialog with resource IDs
     */
    public static TimePickerDialogFragment createWithResIds(int title, int icon, Calendar defaultTime, int positiveLabel, int negativeLabel, final TimePickerDialogListener listener) {
        JangoApplication application = JangoApplication.getInstance();
        Context context = application.getApplicationContext();
        Resources res = context.getResources();
        // Only the title may be 0, which gives no title; both label ids are resolved
        // unconditionally, so Resources.getString throws Resources.NotFoundException for an
        // invalid one.
        String stringTitle = title > 0 ? res.getString(title) : null;
        String stringPositive = res.getString(positiveLabel);
        String stringNegative = res.getString(negativeLabel);
        return createWithLabels(stringTitle, icon, defaultTime, stringPositive, stringNegative, listener);
    }

    /**
     * Create a dialog with string titles and labels
     */
    public static TimePickerDialogFragment createWithLabels(String title, int icon, Calendar defaultTime, String positiveLabel, String negativeLabel, final TimePickerDialogListener listener) {
        TimePickerDialogFragment frag = new TimePickerDialogFragment();
        frag.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("icon", icon);
        // Only the hour of day (0 to 23) and the minute are kept; for example, a Calendar at 21:05
        // stores 21 and 5, and its seconds and date are dropped.
        args.putInt("defaultHour", defaultTime.get(Calendar.HOUR_OF_DAY));
        args.putInt("defaultMinute", defaultTime.get(Calendar.MINUTE));
        // A null label stored here means that button is left off the dialog.
        args.putString("positiveButtonLabel", positiveLabel);
        args.putString("negativeButtonLabel", negativeLabel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            // The last matching fragment wins; unlike the list dialog there is no fallback to the
            // activity, so the listener can remain null.
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof TimePickerDialogListener) listener = (TimePickerDialogListener) fragment;
            }
        }
        String title = getArguments().getString("title");
        int icon = getArguments().getInt("icon");
        int defaultHour = getArguments().getInt("defaultHour");
        int defaultMinute = getArguments().getInt("defaultMinute");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");

        // Created in code rather than inflated, and handed to the builder as the dialog's custom
        // view.
        final TimePicker picker = new TimePicker(getActivity());

        // Locale.US keeps the digits ASCII, and %02d pads them, so 21 and 5 log as 21:05.
        Log.debug(String.format(Locale.US, "TimePicker default time: %02d:%02d", defaultHour, defaultMinute));
        // setHour takes the 0 to 23 hour stored above, whatever the picker's 12- or 24-hour
        // display mode.
        picker.setHour(defaultHour);
        picker.setMinute(defaultMinute);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        builder.setView(picker);

        if (title != null)
            builder.setTitle(title);

        if (icon != 0)
            builder.setIcon(icon);

        // Each button is added only when its label is non-null.
        if (positiveButtonLabel != null)
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The picker is read at click time, so the listener gets what the user dialed
                    // rather than the defaults.
                    if (listener != null)
                        listener.onPositiveClick(TimePickerDialogFragment.this, picker.getHour(), picker.getMinute());
                }
            });

        if (negativeButtonLabel != null)
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The negative button also passes the picker's current values, so a listener
                    // can see the last choice even on cancel.
                    if (listener != null)
                        listener.onNegativeClick(TimePickerDialogFragment.this, picker.getHour(), picker.getMinute());
                }
            });

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A finishing host activity turns the call into a no-op; any exception from super.show
            // is only logged.
            if (getActivity() == null || (getActivity() != null && !getActivity().isFinishing())) {
                super.show(manager, tag);
            }
        } catch (Exception err) {
            Log.errorWithThrowable("TimePickerDialogFragment.show()", err);
        }
    }


    /**
     * Interface that the listener of this dialog must implement, in order to receive its events
     */
    public interface TimePickerDialogListener {
        /**
         * hour is in the 0 to 23 range returned by TimePicker.getHour.
         */
        void onPositiveClick(TimePickerDialogFragment dialog, int hour, int minute);
        void onNegativeClick(TimePickerDialogFragment dialog, int hour, int minute);
    }


}
