/*
 * Shows a fully expanded bottom sheet of actions for one band and reports the chosen action to a
 * listener. The band and listener come only from the two-argument constructor; when the system
 * recreates the sheet through the empty constructor both are null, so onCreate dismisses it and
 * onViewCreated wires nothing. Every action row shares one click handler, which passes the row's
 * tag to the listener and then closes the sheet.
 */
package com.evdelio.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Band;

public class BandCentralBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
    private Band band;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(String item);
    }

    /**
     * The values are kept only in fields, not in arguments, so they are lost on recreation.
     */
    public BandCentralBottomDialogFragment(Band band, ItemClickListener itemClickListener) {
        this.band = band;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Needed by the framework for recreation; an instance built this way dismisses itself in
     * onCreate.
     */
    public BandCentralBottomDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Only the action TextViews registered in onViewCreated reach here; the row's tag, turned
        // into a string, is the item key passed on.
        final TextView itemTextView = (TextView) v;

        if (itemClickListener != null && band != null) {
            itemClickListener.onItemClick(itemTextView.getTag().toString());
        }

        // Dismisses after every tap, even when nothing was reported.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (band == null || itemClickListener == null) {
            // created without a band or listener, so no work can be done here
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_band_central_bottom_dialog, container, false);
        return view;
    }

    @Override
     public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach keeps a late click from calling back into a host that is
        // gone.
        itemClickListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof BottomSheetDialog) {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            // Skipping the collapsed state makes a downward drag hide the sheet in one step
            // instead of stopping half open.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (band == null) {
            return;
        }

        final TextView search = view.findViewById(R.id.search);
        final TextView rateBand = view.findViewById(R.id.rateBand);
        final TextView viewDetails = view.findViewById(R.id.viewDetails);
        final TextView alarms = view.findViewById(R.id.alarms);
        final TextView timers = view.findViewById(R.id.timers);

        search.setOnClickListener(this);
        rateBand.setOnClickListener(this);
        viewDetails.setOnClickListener(this);
        alarms.setOnClickListener(this);
        timers.setOnClickListener(this);

        // The rate action is hidden for a band that is already rated.
        rateBand.setVisibility(this.band.IsRated ? View.GONE : View.VISIBLE);
    }
}
