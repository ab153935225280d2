/*
 * Builds a dialog that lets the user pick one integer from an inclusive range given as fromValue
 * and toValue, in either order, and reports it through NumberPickerDialogListener. The factory
 * overloads resolve string resources and all end in one overload that stores everything in the
 * arguments Bundle. onCreateDialog reads those arguments back, fills a NumberPicker with text
 * labels and wires up the buttons. Each button reports the label under the wheel parsed as an int,
 * so a descending range returns descending values.
 */
package com.evdelio.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.NumberPicker;

public class NumberPickerDialogFragment extends DialogFragment {
	
    /**
     * Both callbacks receive the picked value, so a dialog with only a dismiss button still
     * reports what was on the wheel.
     */
    public interface NumberPickerDialogListener {
        public void onDialogPositiveClick(NumberPickerDialogFragment dialog, int value);
        public void onDialogNegativeClick(NumberPickerDialogFragment dialog, int value);
    }
    
    /**
     * A title or message id of zero or below leaves that text null, and it is not shown. The
     * dismiss label id is always looked up.
     */
    public static NumberPickerDialogFragment newInstance(
    int titleResId, int messageResId, int iconResId, int fromValue, int toValue, 
    int dismissButtonLabelResId,
    NumberPickerDialogListener listener) {
    	Resources res = JangoApplication.getInstance().getApplicationContext().getResources();
    	String title = titleResId > 0 ? res.getString(titleResId) : null;
    	String message = messageResId > 0 ? res.getString(messageResId) : null;
    	String dismissButtonLabel = res.getString(dismissButtonLabelResId);
		return newInstance(title, message, iconResId, fromValue, toValue, 
		dismissButtonLabel, listener);
	} 

    /**
     * Passes null as the positive label and the dismiss label as the negative one, so only one
     * button shows, and it calls onDialogNegativeClick.
     */
    public static NumberPickerDialogFragment newInstance(
    String title, String message, int iconResId, int fromValue, int toValue, 
    String dismissButtonlabel,
    NumberPickerDialogListener listener) {
		return newInstance(title, message, iconResId, fromValue, toValue, null, dismissButtonlabel, listener);
	} 
        	
    /**
     * Uses the same resource rule as the dismiss-only overload, but resolves both button labels,
     * so both buttons show.
     */
    public static NumberPickerDialogFragment newInstance(
    int titleResId, int messageResId, int iconResId, int fromValue, int toValue, 
    int positiveButtonLabelResId, int negativeButtonLabelResId,
    NumberPickerDialogListener listener) {
    	Resources res = JangoApplication.getInstance().getApplicationContext().getResources();
    	String title = titleResId > 0 ? res.getString(titleResId) : null;
    	String message = messageResId > 0 ? res.getString(messageResId) : null;
    	String positiveButtonLabel = res.getString(positiveButtonLabelResId);
    	String negativeButtonLabel = res.getString(negativeButtonLabelResId);
        return newInstance(title, message, iconResId, fromValue, toValue, 
            positiveButtonLabel, negativeButtonLabel, listener);
    } 
    
    /**
     * The listener is held in a field, not in the arguments Bundle, so after the fragment is
     * recreated it is taken from the target fragment or the activity, whichever implements
     * NumberPickerDialogListener.
     */
    public static NumberPickerDialogFragment newInstance(
        String title, String message, int iconResId, int fromValue, int toValue, 
        String positiveButtonLabel, String negativeButtonLabel,
        NumberPickerDialogListener listener) {
    	NumberPickerDialogFragment f = new NumberPickerDialogFragment();
    	f.listener = listener;
		
		Bundle args = new Bundle();	
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", iconResId);
      	args.putInt("fromValue", fromValue);
      	args.putInt("toValue", toValue);
      	args.putString("positiveButtonLabel", positiveButtonLabel);
      	args.putString("negativeButtonLabel", negativeButtonLabel);
        f.setArguments(args);
        return f;
    } 
    
    /**
     * Stays null when no listener is passed in and no host implements the interface; button clicks
     * are then ignored.
     */
    NumberPickerDialogListener listener;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener passed to newInstance wins. Otherwise the target fragment is checked before
        // the activity.
        if (listener == null) {
            if (getTargetFragment() instanceof NumberPickerDialogListener) {
                listener = (NumberPickerDialogListener) getTargetFragment();
            } else if (getActivity() instanceof NumberPickerDialogListener) {
                listener = (NumberPickerDialogListener) getActivity();
            }
        }
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        int icon = getArguments().getInt("icon");
    	final int fromValue = getArguments().getInt("fromValue");
    	final int toValue = getArguments().getInt("toValue");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");
 
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        String[] displayedValues;
        // Example: fromValue 3 and toValue 6 give labels 3, 4, 5, 6 and wheel values 3 to 6. Equal
        // bounds fall to the else branch and give a single label.
        if (fromValue<toValue) {
	        displayedValues = new String[toValue-fromValue+1];
        	for (int i=0; i<toValue-fromValue+1; i++) {
        		displayedValues[i] = String.valueOf(fromValue+i);
        	}
	        numberPicker.setMinValue(fromValue);
	        numberPicker.setMaxValue(toValue);        	
        } else {
	        // Example: fromValue 10 and toValue 5 give labels 10, 9, 8, 7, 6, 5 while the wheel
	        // values run from 5 to 10, so the lowest wheel value shows 10.
	        displayedValues = new String[fromValue-toValue+1];
        	for (int i=0; i<fromValue-toValue+1; i++) {
        		displayedValues[i] = String.valueOf(fromValue-i);
        	}
	        numberPicker.setMinValue(toValue);
	        numberPicker.setMaxValue(fromValue);
        	
        }
		numberPicker.setFocusable(true);
		numberPicker.setFocusableInTouchMode(true);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDisplayedValues(displayedValues);

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(numberPicker);
        if (title!=null) builder.setTitle(title);        
        if (message!=null) builder.setMessage(message);        
        // An icon id of zero means no icon.
        if (icon!=0) builder.setIcon(icon);        
        if (positiveButtonLabel!=null) {
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The wheel value minus the lower bound gives the label index. With 10 to
                    	// 5 and wheel value 7, index 2 is label "8", and 8 is what the listener
                    	// receives.
                    	int valueIndex = numberPicker.getValue()-Math.min(fromValue, toValue);
                    	if (listener!=null) listener.onDialogPositiveClick(NumberPickerDialogFragment.this, 
                    		Integer.parseInt(numberPicker.getDisplayedValues()[valueIndex])
                    		);
                    }
                }
            );
        }
        if (negativeButtonLabel!=null) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Uses the same lookup as the positive button, so both callbacks get the
                    	// same number for the same wheel position.
                    	int valueIndex = numberPicker.getValue()-Math.min(fromValue, toValue);
                    	if (listener!=null) listener.onDialogNegativeClick(NumberPickerDialogFragment.this, Integer.parseInt(numberPicker.getDisplayedValues()[valueIndex]));
                    }
                }
            );
        }
        return builder.create();
    }

}
