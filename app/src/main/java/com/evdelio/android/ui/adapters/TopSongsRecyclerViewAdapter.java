/*
 * Binds top song rows: bindView renders the name and artist from an HTML string resource, resets
 * the image to a placeholder and starts an asynchronous image load. The favorite icon and its
 * label come from the song's isFavorite flag. Taps on the favorite button and on the row go to the
 * two private handlers, which forward the holder's current item and layout position. Nothing here
 * changes isFavorite, so the icon only changes when the row is bound again.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

/**
 * Top songs rows with a favorite toggle and a row tap, both sent to the listener.
 */
public class TopSongsRecyclerViewAdapter extends BaseRecyclerViewAdapter<Song> {

    public TopSongsRecyclerViewAdapter(ArrayList<Song> data, int layoutId, BaseListener listener) {
        super(data, layoutId, listener);
    }

    @Override
    void bindView(View view, Song data, int position, BaseViewHolder holder) {
        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);
        ImageButton favoriteButton = view.findViewById(R.id.toggle_favorite);

        // Assumes data.Artist is non-null; the formatted HTML is logged before being rendered.
        String html = view.getContext().getString(R.string.song_artist_row_html, data.Name, data.Artist.Name);
        Log.debug("html: " + html);
        nameView.setText(StringHelper.htmlToSpanned(html));

        imageView.setImageResource(R.drawable.placeholder_image);
        // The tag records which song this image view currently shows, so the download callback can
        // tell whether the row was recycled meanwhile.
        imageView.setTag(data);

        // Icon and accessibility label both follow the favorite state and are refreshed on every
        // bind.
        if(data.isFavorite) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_on);
            favoriteButton.setContentDescription(view.getContext().getString(R.string.remove_from_favorites));
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_off);
            favoriteButton.setContentDescription(view.getContext().getString(R.string.add_to_favorites));
        }

        data.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(final Bitmap bitmap) {
                // Identity comparison: if the view was rebound to another song before the download
                // finished, this bitmap is dropped instead of overwriting the newer row.
                if(imageView.getTag() == data) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Listeners are attached once and read the holder at click time, so they survive
        // recycling.
        if(!favoriteButton.hasOnClickListeners()) {
            favoriteButton.setOnClickListener(view1 -> onFavoriteButtonClick(holder, view1));
        }

        if(!view.hasOnClickListeners()) {
            view.setOnClickListener(view1 -> onRowClick(holder, view1));
        }
    }

    /**
     * A listener that does not implement this adapter's Listener makes the tap a no-op.
     */
    private void onFavoriteButtonClick(BaseViewHolder holder, View v) {
        if(listener != null && listener instanceof Listener) {
            ((Listener)listener).onFavoriteClicked(holder.item, holder.getLayoutPosition());
        }
    }

    private void onRowClick(BaseViewHolder holder, View v) {
        if(listener != null && listener instanceof Listener) {
            ((Listener)listener).onSongClicked(holder.item, holder.getLayoutPosition());
        }
    }

    /**
     * Both callbacks receive the layout position read at tap time, not the position passed to
     * bindView.
     */
    public interface Listener extends BaseListener {
        void onSongClicked(Song song, int index);
        void onFavoriteClicked(Song song, int index);
    }
}
