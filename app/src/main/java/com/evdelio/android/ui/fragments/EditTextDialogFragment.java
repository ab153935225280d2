/*
 * Builds a material alert dialog around one text field and passes the typed text to a listener
 * when either button is pressed. The factory methods put the title, message, icon, default text
 * and button labels into the arguments bundle, and onCreateDialog reads them back from it. The
 * listener is kept only in a field. show() does not show the dialog when the activity is
 * finishing, and it logs exceptions instead of throwing them.
 */
package com.evdelio.android.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

public class EditTextDialogFragment
        extends DialogFragment
{
    /**
     * Set by newInstance and not stored in the arguments; when it is null, the buttons just close
     * the dialog.
     */
    EditTextDialogListener listener;

    /**
     * A title or message id of zero or less becomes null, so that part is left out; both button
     * label ids are always resolved, so they must be valid resources. Example: messageResId 0
     * gives a dialog with no message and no hint.
     */
    public static EditTextDialogFragment createWithResources(int titleResId, int messageResId, boolean showMessageAsHint, int iconResId, String defaultValue, int positiveButtonLabelResId, int negativeButtonLabelResId, EditTextDialogListener listener)
    {
        JangoApplication app = JangoApplication.getInstance();
        Resources res = app.getApplicationContext().getResources();

        String title = titleResId > 0 ? res.getString(titleResId) : null;
        String message = messageResId > 0 ? res.getString(messageResId) : null;

        return newInstance(title, message, showMessageAsHint, iconResId, defaultValue, res.getString(positiveButtonLabelResId), res.getString(negativeButtonLabelResId), listener);
    }

    /**
     * Any null string argument makes onCreateDialog leave out that title, message, default text or
     * button.
     */
    public static EditTextDialogFragment newInstance(String title, String message, boolean showMessageAsHint, int iconResId, String defaultValue, String positiveButtonLabel, String negativeButtonLabel, EditTextDialogListener listener)
    {
        EditTextDialogFragment dialog = new EditTextDialogFragment();

        // Save listener
        dialog.listener = listener;

        // Setup data persistence
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("showMessageAsHint", showMessageAsHint);
        args.putInt("icon", iconResId);
        args.putString("defaultValue", defaultValue);
        args.putString("positiveButtonLabel", positiveButtonLabel);
        args.putString("negativeButtonLabel", negativeButtonLabel);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get arguments
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean showMessageAsHint = getArguments().getBoolean("showMessageAsHint");
        int icon = getArguments().getInt("icon");
        String defaultValue = getArguments().getString("defaultValue");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        // Create input field
        final EditText editText = new EditText(getActivity());
        // Sets a text keyboard that capitalizes sentences; as a raw type, it doesn't change how
        // the text is displayed.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if(defaultValue != null) editText.setText(defaultValue);

        // Display the input field
        builder.setView(editText);

        // Set the title
        if(title != null) builder.setTitle(title);

        // Set the message into a hint or into the content area
        if(message != null)
        {
            // With showMessageAsHint, the message appears as a hint inside the empty field instead
            // of as text above it.
            if(showMessageAsHint)
            {
                editText.setHint(message);
            } else
            {
                builder.setMessage(message);
            }
        }

        // Set the icon
        if(icon != 0) builder.setIcon(icon);

        // Add action buttons
        if(positiveButtonLabel != null)
        {
            // Both buttons report the current text, so the caller also sees what was typed when
            // the negative button is pressed.
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Send the positive button event back to the listener
                    if(listener != null) listener.onPositiveClick(EditTextDialogFragment.this, editText.getText().toString());
                }
            });
        }
        if(negativeButtonLabel != null)
        {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Send the negative button event back to the listener
                    if(listener != null) listener.onNegativeClick(EditTextDialogFragment.this, editText.getText().toString());
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Interface for passing results back to the caller
    public interface EditTextDialogListener
    {
        void onPositiveClick(EditTextDialogFragment dialog, String value);
        void onNegativeClick(EditTextDialogFragment dialog, String value);
    }

    @Override
    public void show(FragmentManager fm, String tag)
    {
        try
        {
            // Returns when an attached activity is finishing; otherwise it shows the dialog, and
            // any exception from showing it is logged rather than thrown.
            if(getActivity() != null && (getActivity() == null || getActivity().isFinishing()))
            {
                return;
            }

            super.show(fm, tag);
        }
        catch(Exception e)
        {
            Log.errorWithThrowable("EditTextDialogFragment.show()", e);
        }
    }
}
