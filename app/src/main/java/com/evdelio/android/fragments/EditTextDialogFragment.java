/*
 * Shows an alert dialog holding a text field built in code, with an optional title, message, icon
 * and buttons. The resource-id factory resolves strings through the application context and passes
 * them to the string factory. That factory keeps the listener in a field and everything else in
 * the arguments bundle. onCreateDialog rebuilds the dialog from the bundle, and each button hands
 * the field's current text to the listener.
 */
package com.evdelio.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.evdelio.android.core.JangoApplication;

/**
 * A dialog fragment with a simple EditText and optional positive and negative buttons
 * 
 */
public class EditTextDialogFragment 
	extends DialogFragment
{

	/**
	 * Callback's interface for which the callee of static constructor must implement.
	 */
	public interface EditTextDialogListener
	{
		
		/**
		 * Positive button (callback)
		 */
		public void onDialogPositiveClick(EditTextDialogFragment dialog, String potentialEditedText);
		
		/**
		 * Negative button (callback)
		 */
		public void onDialogNegativeClick(EditTextDialogFragment dialog, String potentialEditedText);
		
	}
	
	
    /**
     * Listener (i.e. callback interface) for which the caller of static constructor must implement.
     */
    EditTextDialogListener listener;
    /**
     * Zero or negative title and message ids mean no title or message. Both button label ids are
     * resolved unconditionally, so this path always yields two buttons, and an invalid label id
     * throws Resources.NotFoundException.
     */
    public static EditTextDialogFragment newInstance(int titleResourceId, int titleMessageResourceId, boolean showTitleAsHint, int iconResourceId, String editTextInitialValue, int positiveBtnLabelRId, int negativeBtnLabelRId, EditTextDialogListener listener) 
    {
    	Context ctxt = JangoApplication.getInstance().getApplicationContext();
    	Resources res = ctxt.getResources();
    	String title = null;
    	if (titleResourceId > 0) 
    	{
    		title = res.getString(titleResourceId);
    	}
    	String titleMessage = null;
    	if (titleMessageResourceId > 0) 
    	{
    		titleMessage = res.getString(titleMessageResourceId);
    	}
        String positiveBtnLabel = res.getString(positiveBtnLabelRId);
        String negativeBtnLabel = res.getString(negativeBtnLabelRId);
        return EditTextDialogFragment.newInstance(title, titleMessage, showTitleAsHint, iconResourceId, editTextInitialValue, positiveBtnLabel, negativeBtnLabel, listener);
    }

    /**
     * Null strings are stored as-is, and each one means "omit that part" in onCreateDialog.
     */
    public static EditTextDialogFragment newInstance(String title, String titleMessage, boolean showTitleAsHint, int iconResourceId, String editTextInitialValue, String positiveBtnLabel, String negativeBtnLabel, EditTextDialogListener listener) 
    {
    	EditTextDialogFragment instance = new EditTextDialogFragment();
    	
    	// The listener is held only in this field, not in the bundle, so it is absent on an
    	// instance rebuilt from its arguments. The click handlers check for null.
    	instance.listener = listener;
    	
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", titleMessage);
        // This flag governs where the message, not the title, is shown; onCreateDialog uses it to
        // choose between hint and dialog message.
        args.putBoolean("showMessageAsHint", showTitleAsHint);
        args.putInt("icon", iconResourceId);
        args.putString("defaultValue", editTextInitialValue);
        args.putString("positiveButtonLabel", positiveBtnLabel);
        args.putString("negativeButtonLabel", negativeBtnLabel);
        instance.setArguments(args);
        
        return instance;
    }
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{

	    // Get bundle fields
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final boolean showMessageAsHint = getArguments().getBoolean("showMessageAsHint");
        final int icon = getArguments().getInt("icon");
        final String defaultValue = getArguments().getString("defaultValue");
        final String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        final String negativeButtonLabel = getArguments().getString("negativeButtonLabel");
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Create the EditText for the dialog programmatically
	    final EditText editText = new EditText(getActivity());
	    // setRawInputType sets the keyboard type without replacing the field's transformation
	    // method. The flags ask for a text keyboard that capitalises the start of each sentence.
	    editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    if (defaultValue != null)
	    {
	        // With a null default the field starts empty, and the callbacks then receive "" if the
	        // user types nothing.
	        editText.setText(defaultValue);
	    }
	    builder.setView(editText);
	    
        // Set title (optionally)
        if (title != null)
        {
            builder.setTitle(title);
        }
        
	    // Set message (optionally)
	    if (message != null)
	    {
	    	// The message goes in one place, never both. For example, "Playlist name" with the
	    	// flag true appears as hint text in the empty field and vanishes once typing starts.
	    	// With the flag false, it shows as the dialog's message above the field.
	    	if (showMessageAsHint)
	    	{
	    		editText.setHint(message);
	    	}
	    	else
	    	{
	    		builder.setMessage(message);
	    	}
	    }
	    
        // Set icon (optionally)
        if (icon != 0)
        {
            // Zero means no icon; Bundle.getInt also returns 0 for a missing key.
            builder.setIcon(icon);
        }
        
        // "Positive" button (optionally)
        if (positiveButtonLabel != null)
        {
            // The builder's button dismisses the dialog after onClick returns, so the listener
            // need not close it.
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	if (listener != null)
                	{
                		// The text is read at click time, so the listener gets the user's current
                		// edits: never null, possibly empty.
                		listener.onDialogPositiveClick(EditTextDialogFragment.this, editText.getText().toString());
                	}
                }
            });
        }
        
        // "Negative" button (optionally)
        if (negativeButtonLabel != null)
        {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    if (listener != null)
                    {
                    	// The negative callback receives the text too, letting the caller see what
                    	// was typed even when the user cancels.
                    	listener.onDialogNegativeClick(EditTextDialogFragment.this, editText.getText().toString());
                    }
                }
            });
        }
 
	    // Create and return the AlertDialog object
	    return builder.create();
	}

}
