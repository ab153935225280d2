/*
 * Shows a Material dialog whose body is inflated from a layout resource, with an optional title
 * and icon and up to two buttons. The factories store the title, icon, layout id and labels in the
 * arguments, while the listener lives in a field. onCreateDialog recovers a missing listener from
 * the parent fragment manager, inflates the layout and passes that same inflated view to the
 * listener on each button click, so the caller can read the values entered in it.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

public class CustomViewDialogFragment extends DialogFragment {
    public interface CustomViewDialogListener {
        void onPositiveButtonClick(CustomViewDialogFragment dialog, View view);
        void onNegativeButtonClick(CustomViewDialogFragment dialog, View view);
    }

    /**
     * Not saved in the arguments; after the system recreates the dialog it is taken from the
     * screen's fragment that listens for it.
     */
    CustomViewDialogListener listener;

    /**
     * A title id of 0 or less gives no title; both button ids are always resolved and must be
     * valid string resources.
     */
    public static CustomViewDialogFragment createFromResources(int titleResId, int icon, int layoutResId, int positiveButtonResId, int negativeButtonResId, CustomViewDialogListener listener) {
        Resources resources = JangoApplication.getInstance().getApplicationContext().getResources();
        return CustomViewDialogFragment.create(titleResId > 0 ? resources.getString(titleResId) : null, icon, layoutResId, resources.getString(positiveButtonResId), resources.getString(negativeButtonResId), listener);
    }

    /**
     * A null label leaves that button out; an icon of 0 means no icon.
     */
    public static CustomViewDialogFragment create(String title, int icon, int layoutResId, String positiveButtonLabel, String negativeButtonLabel, CustomViewDialogListener listener) {
        CustomViewDialogFragment fragment = new CustomViewDialogFragment();

        fragment.listener = listener;

        Bundle bundle = new Bundle();

        bundle.putString("title", title);
        bundle.putInt("icon", icon);
        bundle.putInt("layoutId", layoutResId);
        bundle.putString("positiveButtonLabel", positiveButtonLabel);
        bundle.putString("negativeButtonLabel", negativeButtonLabel);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the listener is missing, every fragment in the parent manager is checked and the
        // last one implementing CustomViewDialogListener is used; if none does, the buttons only
        // dismiss.
        if (listener == null) {
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof CustomViewDialogListener) listener = (CustomViewDialogListener) fragment;
            }
        }
        String title = getArguments().getString("title");
        int icon = getArguments().getInt("icon");
        int layoutResId = getArguments().getInt("layoutId");
        String positiveButtonLabel = getArguments().getString("positiveButtonLabel");
        String negativeButtonLabel = getArguments().getString("negativeButtonLabel");

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated once per dialog creation; the buttons capture this instance, so the listener
        // reads the fields the user edited.
        @SuppressLint("InflateParams") final View customView = inflater.inflate(layoutResId, null);
        builder.setView(customView);

        if (title != null) {
            builder.setTitle(title);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        if (positiveButtonLabel != null) {
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onPositiveButtonClick(CustomViewDialogFragment.this, customView);
                    }
                }
            });
        }
        if (negativeButtonLabel != null) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNegativeButtonClick(CustomViewDialogFragment.this, customView);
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
            com.evdelio.android.util.Log.errorWithThrowable("CustomViewDialogFragment.show()", e);
        }
    }

}
