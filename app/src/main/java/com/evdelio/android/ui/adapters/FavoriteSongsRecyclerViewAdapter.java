/*
 * Binds favorite-song rows: each row shows the song and artist as styled text, loads a cover image
 * over a placeholder, and forwards row and more-button clicks to a listener. Item storage, the
 * holder and the listener field come from BaseRecyclerViewAdapter, and this class supplies its
 * bindView. Clicks reach the listener only when it implements the nested Listener interface.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

/**
 * Adapter that displays a list of favorite songs in a RecyclerView
 */
public class FavoriteSongsRecyclerViewAdapter extends BaseRecyclerViewAdapter<FavoriteSong> {


    public FavoriteSongsRecyclerViewAdapter(ArrayList<FavoriteSong> items, int layoutId, BaseListener listener) {
        super(items, layoutId, listener);
    }

    // --------------------------------------------------------------------------------------------

    private void dispatchButtonClick(BaseViewHolder holder, View view) {
        // Clicks are forwarded only when the listener implements this adapter's Listener.
        if (listener != null && listener instanceof FavoriteSongsRecyclerViewAdapter.Listener)
            ((Listener) listener).onButtonClick(holder.item, holder.getLayoutPosition());
    }

    /**
     * Row clicks follow the same rule as button clicks: a listener that is not this adapter's
     * Listener receives nothing.
     */
    private void dispatchRowClick(BaseViewHolder holder, View view) {
        if (listener != null && listener instanceof FavoriteSongsRecyclerViewAdapter.Listener)
            ((Listener) listener).onRowClick(holder.item, holder.getLayoutPosition());
    }

    @Override
    void bindView(final View view, final FavoriteSong favoriteSong, final int position, final BaseViewHolder holder) {

        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);
        // The more_button view is the one wired to onButtonClick below.
        ImageButton clearButton = view.findViewById(R.id.more_button);

        // The song and artist names are filled into an HTML string resource and converted to
        // styled text.
        nameView.setText(StringHelper.htmlToSpanned(view.getContext().getString(R.string.song_artist_row_html, favoriteSong.Name, favoriteSong.artistName)));

        // Load image
        imageView.setImageResource(R.drawable.placeholder_image);
        // The tag records which song this view last showed, and the callback compares it by
        // identity, so a late image for a view since rebound to another song is dropped.
        imageView.setTag(favoriteSong);
        favoriteSong.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(Bitmap image) {
                if (imageView.getTag() == favoriteSong)
                    imageView.setImageBitmap(image);
            }
        });

        // The listeners are attached once per recycled view and read the item and position from
        // the holder when clicked.
        if (!clearButton.hasOnClickListeners()) {
            clearButton.setOnClickListener((v) -> dispatchButtonClick(holder, v));
        }

        if (!view.hasOnClickListeners()) {
            view.setOnClickListener((v) -> dispatchRowClick(holder, v));
        }

    }

    // --------------------------------------------------------------------------------------------

    public interface Listener extends BaseListener {
        /**
         * Receives the song under the row and its layout position at click time.
         */
        void onButtonClick(FavoriteSong favoriteSong, int position);

        void onRowClick(FavoriteSong favoriteSong, int position);
    }

}
