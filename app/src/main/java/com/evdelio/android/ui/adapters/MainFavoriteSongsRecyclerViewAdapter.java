/*
 * Binds favorite song cards for a horizontal list. Each bind shows the song and artist as
 * HTML-styled text and sets a matching accessibility description. It shows a placeholder image,
 * then swaps in the downloaded cover only if the card still shows that song. Clicks go to the
 * listener, but only when it implements this adapter's Listener.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.StringHelper;

import java.util.ArrayList;

public class MainFavoriteSongsRecyclerViewAdapter extends BaseRecyclerViewAdapter<FavoriteSong> {

    public MainFavoriteSongsRecyclerViewAdapter(ArrayList<FavoriteSong> data, int layoutId, BaseListener listener) {
        super(data, layoutId, listener);
    }

    @Override
    void bindView(View view, FavoriteSong data, int position, BaseViewHolder holder) {
        CardView card = view.findViewById(R.id.card);
        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);

        // The same two arguments fill both string resources, so the visible label and the content
        // description always name the same song and artist.
        nameView.setText(StringHelper.htmlToSpanned(view.getContext().getString(R.string.song_artist_card_html, data.Name, data.artistName)));

        String cdstring = view.getContext().getString(R.string.song_artist_description, data.Name, data.artistName);
        card.setContentDescription(cdstring);
        nameView.setContentDescription(cdstring);

        imageView.setImageResource(R.drawable.placeholder_image);
        // The tag is keyed by R.id.image rather than set as the view's single default tag, and the
        // callback below reads it back with the same key.
        imageView.setTag(R.id.image, data);
        data.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(final Bitmap bitmap) {
                // The download may finish after this view has been recycled for another song, so
                // the identity check drops bitmaps that belong to an earlier binding.
                if(imageView.getTag(R.id.image) == data) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // The click listener is attached once per view and reads holder.item and
        // holder.getLayoutPosition() at click time, so it stays correct after recycling.
        if(!view.hasOnClickListeners()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is typed as BaseListener, so this cast succeeds only for
                    // callers that implement this adapter's Listener; any other listener gets no
                    // click.
                    if(listener != null && listener instanceof Listener) {
                        ((Listener)listener).onSongClicked(holder.item, holder.getLayoutPosition());
                    }
                }
            });
        }
    }

    public interface Listener extends BaseListener {
        void onSongClicked(FavoriteSong favoriteSong, int index);
    }
}
