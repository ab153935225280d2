/*
 * Shows BannedSong items as rows with song and artist text formatted from HTML and an
 * asynchronously loaded image. Two kinds of tap, the whole row and its delete button, go to a
 * listener that implements the nested Listener. Both dispatchers read the holder's current item
 * and layout position at tap time, so recycled views report the item they are showing now.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

/**
 * Adapter that displays a list of banned songs in a RecyclerView
 */
public class BannedSongsRecyclerViewAdapter extends BaseRecyclerViewAdapter<BannedSong> {


    public BannedSongsRecyclerViewAdapter(ArrayList<BannedSong> items, int layoutId, BaseListener listener) {
        super(items, layoutId, listener);
    }

    // --------------------------------------------------------------------------------------------

    private void dispatchButtonClick(BaseViewHolder holder, View view) {
        // A listener that does not implement this adapter's Listener is ignored. The view argument
        // is not used.
        if (listener != null && listener instanceof BannedSongsRecyclerViewAdapter.Listener)
            ((Listener) listener).onButtonClick(holder.item, holder.getLayoutPosition());
    }

    private void dispatchRowClick(BaseViewHolder holder, View view) {
        if (listener != null && listener instanceof BannedSongsRecyclerViewAdapter.Listener)
            ((Listener) listener).onRowClick(holder.item, holder.getLayoutPosition());
    }

    @Override
    void bindView(final View view, final BannedSong bannedSong, final int position, final BaseViewHolder holder) {

        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);
        // The delete_button view is held in addButton, and its taps go to onButtonClick.
        ImageButton addButton = view.findViewById(R.id.delete_button);

        // The song and artist names are put into an HTML string resource, which is then turned
        // into spanned text.
        nameView.setText(StringHelper.htmlToSpanned(view.getContext().getString(R.string.song_artist_row_html, bannedSong.Name, bannedSong.artistName)));

        // Load image
        imageView.setImageResource(R.drawable.placeholder_image);
        // Tagging the view with this song lets the callback discard a bitmap if the view has since
        // been bound to a different song.
        imageView.setTag(bannedSong);
        bannedSong.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(Bitmap image) {
                if (imageView.getTag() == bannedSong)
                    imageView.setImageBitmap(image);
            }
        });

        // Checking hasOnClickListeners attaches each listener once per view rather than on every
        // bind.
        if (!addButton.hasOnClickListeners()) {
            addButton.setOnClickListener((v) -> dispatchButtonClick(holder, v));
        }

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener((v) -> dispatchRowClick(holder, v));
        }

    }

    // --------------------------------------------------------------------------------------------

    public interface Listener extends BaseListener {
        /**
         * Called when the delete button in a row is tapped.
         */
        void onButtonClick(BannedSong bannedSong, int position);

        void onRowClick(BannedSong bannedSong, int position);
    }

}
