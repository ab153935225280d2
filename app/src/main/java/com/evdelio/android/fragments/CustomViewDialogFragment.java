/*
 * Builds an alert dialog around a caller's layout resource, with an optional title and icon and up
 * to two buttons. The resource-id factories turn ids into strings through the application context
 * and hand them to the string-based factory. That factory keeps the listener in a field and the
 * display values in the arguments bundle. onCreateDialog reads the bundle back, inflates the
 * layout and links each labelled button to the listener, passing it the inflated view.
 */
package com.evdelio.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.evdelio.android.core.JangoApplication;

/**
 * A custom dialog fragment holding a custom layout (View) (OnClick)
 * 
 */
public class CustomViewDialogFragment 
	extends DialogFragment
{

	/**
	 * Callback's interface for which the callee of static constructor must implement.
	 */
	public interface CustomViewDialogListener
	{
		
		/**
		 * Positive button (callback)
		 */
		public void onDialogPositiveClick(CustomViewDialogFragment dialog, View view);
		
		/**
		 * Negative button (callback)
		 */
		public void onDialogNegativeClick(CustomViewDialogFragment dialog, View view);
		
	}
	
	
    /**
     * Listener (i.e. callback interface) for which the caller of static constructor must implement.
     */
    CustomViewDialogListener listener;
    /**
     * Single-button variant from resource ids. A title id of zero or less means no title. The
     * dismiss label id is always resolved, so it must name a real string or getString throws
     * Resources.NotFoundException.
     */
    public static CustomViewDialogFragment newInstance(int titleResourceId, int iconResourceId, int layoutId, int dismissBtnLabelRId, CustomViewDialogListener listener) 
    {
    	Context ctxt = JangoApplication.getInstance().getApplicationContext();
    	Resources res = ctxt.getResources();
    	String title = null;
    	if (titleResourceId > 0) 
    	{
    		title = res.getString(titleResourceId);
    	}
        String dismissBtnLabel = res.getString(dismissBtnLabelRId);    
        return CustomViewDialogFragment.newInstance(title, iconResourceId, layoutId, dismissBtnLabel, listener);
    }
    // The single dismiss button is shown as the negative button
    public static CustomViewDialogFragment newInstance(String title, int iconResourceId, int layoutId, String dismissBtnLabel, CustomViewDialogListener listener) 
    {
    	// Passing null as the positive label leaves onCreateDialog without a positive button, so
    	// the dismiss button is the only one and reports through onDialogNegativeClick.
    	return CustomViewDialogFragment.newInstance(title, iconResourceId, layoutId, null, dismissBtnLabel, listener);
    }
    
    /**
     * Two-button variant from resource ids. The same title rule applies, and both label ids are
     * resolved unconditionally, so a dialog built here always shows both buttons.
     */
    public static CustomViewDialogFragment newInstance(int titleResourceId, int iconResourceId, int layoutId, int positiveBtnLabelRId, int negativeBtnLabelRId, CustomViewDialogListener listener) 
    {
    	Context ctxt = JangoApplication.getInstance().getApplicationContext();
    	Resources res = ctxt.getResources();
    	String title = null;
    	if (titleResourceId > 0) 
    	{
    		title = res.getString(titleResourceId);
    	}
        String positiveBtnLabel = res.getString(positiveBtnLabelRId);
        String negativeBtnLabel = res.getString(negativeBtnLabelRId);
        return CustomViewDialogFragment.newInstance(title, iconResourceId, layoutId, positiveBtnLabel, negativeBtnLabel, listener);
    }
    public static CustomViewDialogFragment newInstance(String title, int iconResourceId, int layoutId, String positiveBtnLabel, String negativeBtnLabel, CustomViewDialogListener listener) 
    {
    	CustomViewDialogFragment instance = new CustomViewDialogFragment();
    	
    	// The listener lives only in this field, not in the bundle, so it is not restored with the
    	// arguments. The null checks in the click handlers cover an instance whose listener is
    	// unset.
    	instance.listener = listener;
    	
        // These keys must match the ones read in onCreateDialog. A mismatch would yield null
        // strings or a zero int, silently dropping that part of the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("icon", iconResourceId);
        args.putInt("layoutId", layoutId);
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
        final int icon = getArguments().getInt("icon");
        final int layoutId = getArguments().getInt("layoutId");
        final String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        final String negativeButtonLabel = getArguments().getString("negativeButtonLabel");
		
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
	    final View view = getActivity().getLayoutInflater().inflate(layoutId, null);
	    // The click handlers below capture this inflated view, so each callback receives the same
	    // instance the user interacted with.
	    builder.setView(view);
	 
        // Set title (optionally)
        if (title != null)
        {
            builder.setTitle(title);
        }
        
        // Set icon (optionally)
        if (icon != 0)
        {
            // Zero is not a valid resource id, so it marks "no icon". For example, a factory call
            // with iconResourceId 0 yields a dialog without an icon.
            builder.setIcon(icon);
        }
        
        // "Positive" button (optionally)
        if (positiveButtonLabel != null)
        {
            // The builder's button closes the dialog after onClick returns, so the listener sees
            // the view just before dismissal and need not dismiss the dialog itself.
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	if (listener != null)
                	{
                		listener.onDialogPositiveClick(CustomViewDialogFragment.this, view);
                	}
                }
            });
        }
        
        // "Negative" button (optionally)
        if (negativeButtonLabel != null)
        {
            // Mirrors the positive button. With the single-button factories this is the only
            // button shown.
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    if (listener != null)
                    {
                    	listener.onDialogNegativeClick(CustomViewDialogFragment.this, view);
                    }
                }
            });
        }
 
	    // Create and return the AlertDialog object
	    return builder.create();
	}

}
