/*
 * Builds a single-choice list dialog from either a string-array resource id or a CharSequence
 * array, and forwards the tapped index to a SingleChoiceListDialogListener. The static factories
 * keep the title, icon and items in the arguments bundle and set the listener field directly.
 * onCreateDialog reads the bundle back and, when the field is empty, looks for a listener among
 * the parent manager's fragments and then the activity. It wires both item sources to the same
 * kind of callback. show proceeds only when the host activity is not finishing, and it logs any
 * failure instead of throwing.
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
import com.evdelio.android.util.Log;

public class SingleChoiceListDialogFragment extends DialogFragment {

    /**
     * The listener is a plain field, not an argument; after the fragment is recreated from saved
     * state it is taken from the screen's fragment or activity that listens for it.
     */
    SingleChoiceListDialogListener listener;

    public static SingleChoiceListDialogFragment createWithTitleRes(int title, int icon, int itemsId, SingleChoiceListDialogListener listener) {
        JangoApplication application = JangoApplication.getInstance();
        Context context = application.getApplicationContext();
        Resources res = context.getResources();
        // A title id of 0 or below gives a null title, so the dialog shows none; the string is
        // resolved from the application's resources.
        String stringTitle = title > 0 ? res.getString(title) : null;
        return createWithItemsId(stringTitle, icon, itemsId, listener);
    }

    public static SingleChoiceListDialogFragment createWithItemsId(String title, int icon, int itemsId, final SingleChoiceListDialogListener listener) {
        SingleChoiceListDialogFragment frag = new SingleChoiceListDialogFragment();
        frag.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("icon", icon);
        // Only itemsId is stored; the "items" key stays absent, which onCreateDialog reads back as
        // a null array.
        args.putInt("itemsId", itemsId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * A copy of {@link SingleChoiceListDialogFragment#createWithItemsId(String, int, int, SingleChoiceListDialogListener)}
     * but accepting a CharSequence array as items to display in the list, instead of a string resource
     */
    public static SingleChoiceListDialogFragment createWithItemArray(String title, int icon, CharSequence[] items, final SingleChoiceListDialogListener listener) {
        SingleChoiceListDialogFragment frag = new SingleChoiceListDialogFragment();
        frag.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("icon", icon);
        // No itemsId key is written, so getInt later returns 0 and the array branch is taken.
        args.putCharSequenceArray("items", items);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Forwards the selected item to the listener
     */
    private void onItemClick(DialogInterface di, int which) {
        // which is the zero-based position of the tapped item.
        if (listener != null)
            listener.onItemSelected(SingleChoiceListDialogFragment.this, which);
    }

    /**
     * Alternative method for array items
     */
    private void onArrayItemClick(DialogInterface di, int which) {
        // Same forwarding as onItemClick; here the index refers to the items array.
        if (listener != null)
            listener.onItemSelected(SingleChoiceListDialogFragment.this, which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            // There is no break, so when several fragments implement the interface the last one in
            // getFragments() wins; the activity is tried only if none matches.
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof SingleChoiceListDialogListener) listener = (SingleChoiceListDialogListener) fragment;
            }
            if (listener == null && getActivity() instanceof SingleChoiceListDialogListener) listener = (SingleChoiceListDialogListener) getActivity();
        }
        String title = getArguments().getString("title");
        int icon = getArguments().getInt("icon");
        int itemsId = getArguments().getInt("itemsId");
        CharSequence[] items = getArguments().getCharSequenceArray("items");

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        if (title != null)
            builder.setTitle(title);

        if (icon != 0)
            builder.setIcon(icon);

        // A non-zero itemsId takes precedence over the array; with neither, the dialog has no list
        // and shows only its title and icon.
        if (itemsId != 0) {
            builder.setItems(itemsId, this::onItemClick);
        } else if (items != null && items.length > 0) {
            builder.setItems(items, this::onArrayItemClick);
        }

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // A finishing host activity turns the call into a no-op.
            if (getActivity() == null || (getActivity() != null && !getActivity().isFinishing())) {
                super.show(manager, tag);
            }
        } catch (Exception err) {
            // Exceptions from super.show are logged rather than rethrown, so the caller never sees
            // them.
            Log.errorWithThrowable("SingleChoiceListDialogFragment.show()", err);
        }
    }

    /**
     * Interface that the listener of this dialog must implement, in order to receive its events
     */
    public interface SingleChoiceListDialogListener {
        void onItemSelected(SingleChoiceListDialogFragment dialog, int which);
    }

}
