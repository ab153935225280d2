package com.evdelio.android.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

import android.widget.NumberPicker;

public class NumberPickerDialogFragment extends DialogFragment
{
    /**
     * The listener is not saved in arguments; after the fragment is rebuilt it is taken from the
     * activity, when that implements NumberPickerDialogListener.
     */
    NumberPickerDialogListener listener;

    public static NumberPickerDialogFragment newInstanceFromResources(int titleRes, int messageRes, int iconResourceId, int fromValue, int toValue, int okButtonTextRes, int cancelButtonTextRes, NumberPickerDialogListener listener)
    {
        // Uses the application's resources, so the dialog can be built without an activity.
        Resources resources = JangoApplication.getInstance().getApplicationContext().getResources();

        String title = null;
        // A resource id of 0 or less leaves the title out; the message below follows the same
        // rule.
        if (titleRes > 0)
        {
            title = resources.getString(titleRes);
        }

        String message = null;
        if (messageRes > 0)
        {
            message = resources.getString(messageRes);
        }

        // Both button labels are always looked up, so these ids must name existing string
        // resources or getString throws.
        String okButtonText = resources.getString(okButtonTextRes);
        String cancelButtonText = resources.getString(cancelButtonTextRes);

        return newInstance(title, message, iconResourceId, fromValue, toValue, okButtonText, cancelButtonText, listener);
    }

    public static NumberPickerDialogFragment newInstance(String title, String message, int iconResourceId, int fromValue, int toValue, String okButtonText, String cancelButtonText, NumberPickerDialogListener listener)
    {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        // The listener lives only in this field; it is not part of the arguments.
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", iconResourceId);
        args.putInt("fromValue", fromValue);
        args.putInt("toValue", toValue);
        args.putString("positiveButtonLabel", okButtonText);
        args.putString("negativeButtonLabel", cancelButtonText);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Fallback for a re-created fragment whose field is empty; a listener set by the factory
        // takes precedence.
        if (listener == null && getActivity() instanceof NumberPickerDialogListener)
        {
            listener = (NumberPickerDialogListener) getActivity();
        }
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final int icon = getArguments().getInt("icon");
        final int fromValue = getArguments().getInt("fromValue");
        final int toValue = getArguments().getInt("toValue");

        final String positiveText = getArguments().getString("positiveButtonLabel");
        final String negativeText = getArguments().getString("negativeButtonLabel");

        final NumberPicker picker = new NumberPicker(getActivity());
        String[] nums;

        // Equal bounds take the else branch and yield a single value.
        boolean increasing = fromValue < toValue;
        if (increasing)
        {
            // Example: from 3 to 7 gives 7 - 3 + 1 = 5 strings, "3" through "7", on a picker range
            // of 3..7.
            nums = new String[toValue - fromValue + 1/* Inclusive */];

            for (int i = 0; i < nums.length; i++)
            {
                nums[i] = String.valueOf(fromValue + i);
            }

            picker.setMinValue(fromValue);
            picker.setMaxValue(toValue);
        }
        else
        {
            // Example: from 10 to 8 gives the strings "10", "9", "8" on a picker range of 8..10,
            // so the first row shows 10.
            nums = new String[fromValue - toValue + 1/* Inclusive */];

            for (int i = 0; i < nums.length; i++)
            {
                nums[i] = String.valueOf(fromValue - i);
            }

            picker.setMinValue(toValue);
            picker.setMaxValue(fromValue);
        }

        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        // Without wrapping, the first and last values stay at the ends of the wheel instead of
        // cycling.
        picker.setWrapSelectorWheel(false);

        // Both branches make the array length equal max - min + 1, which is the number of picker
        // positions.
        picker.setDisplayedValues(nums);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        builder.setView(picker);

        if (title != null)
        {
            builder.setTitle(title);
        }
        if (message != null)
        {
            builder.setMessage(message);
        }
        // An icon id of 0 means no icon.
        if (icon != 0)
        {
            builder.setIcon(icon);
        }

        if (positiveText != null)
        {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The offset from the lower bound indexes the displayed strings. In the
                    // 10-to-8 example, picker value 9 gives index 1 and reports 9, and value 8
                    // gives index 0 and reports 10.
                    int index = picker.getValue() - Math.min(fromValue, toValue);

                    if (listener != null)
                    {
                        listener.onPositiveValue(NumberPickerDialogFragment.this, Integer.parseInt(picker.getDisplayedValues()[index]));
                    }
                }
            });
        }
        if (negativeText != null)
        {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The negative button also reports the currently selected value, so the
                    // listener sees what was on screen when the user cancelled.
                    int index = picker.getValue() - Math.min(fromValue, toValue);

                    if (listener != null)
                    {
                        listener.onNegativeValue(NumberPickerDialogFragment.this, Integer.parseInt(picker.getDisplayedValues()[index]));
                    }
                }
            });
        }

        return builder.create();
    }

    public interface NumberPickerDialogListener
    {
        public void onPositiveValue(NumberPickerDialogFragment dialog, int value);

        public void onNegativeValue(NumberPickerDialogFragment dialog, int value);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Skip showing while the hosting activity is finishing
        try
        {
            // getActivity() is null until the fragment is attached, so a new instance passes this
            // check. Any exception from super.show is logged instead of being passed on to the
            // caller.
            if (getActivity() == null || (getActivity() != null && !getActivity().isFinishing()))
            {
                super.show(manager, tag);
            }
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("NumberPickerDialogFragment.show()", ex);
        }
    }
}
