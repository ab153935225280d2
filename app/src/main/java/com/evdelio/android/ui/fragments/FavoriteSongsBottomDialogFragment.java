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
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.FavoriteSong;

public class FavoriteSongsBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Set only by the one-argument constructor; null means there is no song to act on, and the
     * sheet closes.
     */
    private FavoriteSong favoriteSong;

    private ItemClickListener itemClickListener;

    public FavoriteSongsBottomDialogFragment() {
        // Required empty public constructor
    }

    public FavoriteSongsBottomDialogFragment(FavoriteSong song) {
        favoriteSong = song;
    }



    public interface ItemClickListener {
        public void onItemSelected(String tag);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement ItemClickListener; any other context makes attach fail with a
        // RuntimeException.
        if (context instanceof ItemClickListener) {
            itemClickListener = (ItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ItemClickListener");
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked row's tag names the action. A row with no tag would make getTag().toString()
        // throw a NullPointerException.
        TextView selectedView = (TextView) view;

        if ((null != itemClickListener) && (null != favoriteSong)) {
            itemClickListener.onItemSelected(selectedView.getTag().toString());
        }

        // The sheet closes after every click, even when no listener or song is set and nothing was
        // reported.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once when there is no song, for example after the system re-creates the
        // fragment through the empty constructor.
        if (null == favoriteSong) dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_songs_bottom_dialog, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the sheet holds no reference to an activity it is no longer attached to.
        itemClickListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof BottomSheetDialog) {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            // Skipping the collapsed state means a drag down closes the sheet instead of stopping
            // at peek height. Setting STATE_EXPANDED shows every row when the sheet opens.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a song no click listeners are attached, and the rows keep their layout defaults.
        if (null == favoriteSong) return;

        TextView returnToPlayerView = view.findViewById(R.id.favoriteSongBackToPlayer);
        TextView playRadioSongView = view.findViewById(R.id.favoriteSongPlayRadioSong);
        TextView deleteSongView = view.findViewById(R.id.favoriteSongDelete);
        TextView cancelView = view.findViewById(R.id.favoriteSongCancel);

        returnToPlayerView.setOnClickListener(this);
        playRadioSongView.setOnClickListener(this);
        deleteSongView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // Both the youtubeSupportEnabled setting and a video id are needed. GONE removes the row's
        // space, so the rows below move up.
        if (AppSession.getInstance().getSettings().youtubeSupportEnabled && favoriteSong.youtubeVideoId != null) {
            returnToPlayerView.setVisibility(View.VISIBLE);
        } else {
            returnToPlayerView.setVisibility(View.GONE);
        }

        playRadioSongView.setVisibility(favoriteSong.radioSongId != null ? View.VISIBLE : View.GONE);
    }
}
