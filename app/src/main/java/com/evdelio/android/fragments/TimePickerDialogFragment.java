/*
 * Shows a dialog with a TimePicker preset from a Calendar's hour and minute, and reports the
 * chosen time through TimePickerDialogListener. The factory overloads turn resource ids into
 * strings and end in one overload that copies only the hour of day and minute into the arguments
 * Bundle. onCreateDialog rebuilds the picker from those values and resolves the listener. Each
 * button passes the picker's current hour (0 to 23) and minute.
 */
package com.evdelio.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerDialogFragment extends DialogFragment {
	
    public interface TimePickerDialogListener {
        public void onDialogPositiveClick(TimePickerDialogFragment dialog, int hourOfDay, int minute);
        public void onDialogNegativeClick(TimePickerDialogFragment dialog, int hourOfDay, int minute);
    }
    
    /**
     * A title id of zero or below gives no title. The dismiss label id is always resolved.
     */
    public static TimePickerDialogFragment newInstance(
    int titleResId, int iconResId, Calendar defaultCalendar,
    int dismissButtonLabelResId,
    TimePickerDialogListener listener) {
    	Resources res = JangoApplication.getInstance().getApplicationContext().getResources();
    	String title = titleResId > 0 ? res.getString(titleResId) : null;
    	String dismissButtonLabel = res.getString(dismissButtonLabelResId);
		return newInstance(title, iconResId, defaultCalendar, dismissButtonLabel, listener);
	} 

    /**
     * The dismiss label becomes the negative button and the positive label is null, so only
     * onDialogNegativeClick can fire.
     */
    public static TimePickerDialogFragment newInstance(
    String title, int iconResId, Calendar defaultCalendar, 
    String dismissButtonlabel,
    TimePickerDialogListener listener) {
		return newInstance(title, iconResId, defaultCalendar, null, dismissButtonlabel, listener);
	} 
        	
    /**
     * Both button label ids are resolved, so both buttons are shown.
     */
    public static TimePickerDialogFragment newInstance(
    int titleResId, int iconResId, Calendar defaultCalendar, 
    int positiveButtonLabelResId, int negativeButtonLabelResId,
    TimePickerDialogListener listener) {
    	Resources res = JangoApplication.getInstance().getApplicationContext().getResources();
    	String title = titleResId > 0 ? res.getString(titleResId) : null;
    	String positiveButtonLabel = res.getString(positiveButtonLabelResId);
    	String negativeButtonLabel = res.getString(negativeButtonLabelResId);
        return newInstance(title, iconResId, defaultCalendar, 
            positiveButtonLabel, negativeButtonLabel, listener);
    } 
    
    /**
     * defaultCalendar must be non-null. Its date is dropped, and only its 24-hour hour and its
     * minute are kept.
     */
    public static TimePickerDialogFragment newInstance(
        String title, int iconResId, Calendar defaultCalendar, 
        String positiveButtonLabel, String negativeButtonLabel,
        TimePickerDialogListener listener) {
    	TimePickerDialogFragment f = new TimePickerDialogFragment();
    	// The listener is not saved in the arguments. After the fragment is recreated, the
    	// target fragment or the activity is used instead if it implements the listener.
    	f.listener = listener;
		
		Bundle args = new Bundle();	
        args.putString("title", title);
        args.putInt("icon", iconResId);
      	args.putInt("defaultHour", defaultCalendar.get(Calendar.HOUR_OF_DAY));
      	args.putInt("defaultMinute", defaultCalendar.get(Calendar.MINUTE));
      	args.putString("positiveButtonLabel", positiveButtonLabel);
      	args.putString("negativeButtonLabel", negativeButtonLabel);
        f.setArguments(args);
        return f;
    } 
    
    /**
     * Left null when no listener is given and no host implements the interface; clicks then do
     * nothing.
     */
    TimePickerDialogListener listener;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        int icon = getArguments().getInt("icon");
    	int defaultHour = getArguments().getInt("defaultHour");
    	int defaultMinute = getArguments().getInt("defaultMinute");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");
        // The caller's listener wins. Otherwise the target fragment is tried before the activity.
        if (listener == null) {
            if (getTargetFragment() instanceof TimePickerDialogListener) {
                listener = (TimePickerDialogListener) getTargetFragment();
            } else if (getActivity() instanceof TimePickerDialogListener) {
                listener = (TimePickerDialogListener) getActivity();
            }
        }
 
        final TimePicker picker = new TimePicker(getActivity());
        Log.d(String.format(Locale.US, "TimePicker default time: %02d:%02d", defaultHour, defaultMinute));
        // The values come from HOUR_OF_DAY, so an evening time such as 21:30 sets hour 21 and
        // minute 30.
        picker.setCurrentHour(defaultHour);
        picker.setCurrentMinute(defaultMinute);

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(picker);
        if (title!=null) builder.setTitle(title);        
        if (icon!=0) builder.setIcon(icon);        
        if (positiveButtonLabel!=null) {
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Reads the picker at click time, so the listener gets the time the user
                    	// last set, not the default.
                    	if (listener!=null) listener.onDialogPositiveClick(TimePickerDialogFragment.this, picker.getCurrentHour(), picker.getCurrentMinute());
                    }
                }
            );
        }
        if (negativeButtonLabel!=null) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The negative button also reports the picker's current time.
                        if (listener!=null) listener.onDialogNegativeClick(TimePickerDialogFragment.this, picker.getCurrentHour(), picker.getCurrentMinute());
                    }
                }
            );
        }
        return builder.create();
    }

}
