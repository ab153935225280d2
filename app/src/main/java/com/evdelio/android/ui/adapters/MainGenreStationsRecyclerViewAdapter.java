/*
 * Binds genre cards that show the genre name, use it as the accessibility description, and load
 * each genre's image in the background. A stale-image guard and a click listener that is attached
 * once per view keep recycled cards correct. Clicks are reported only to listeners that implement
 * this adapter's Listener.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.util.ImageHelper;

import java.util.ArrayList;

public class MainGenreStationsRecyclerViewAdapter extends BaseRecyclerViewAdapter<Genre> {

    public MainGenreStationsRecyclerViewAdapter(ArrayList<Genre> data, int layoutId, BaseListener listener) {
        super(data, layoutId, listener);
    }

    @Override
    void bindView(View view, Genre data, int position, BaseViewHolder holder) {
        CardView card = view.findViewById(R.id.card);
        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);

        nameView.setText(data.Name);

        card.setContentDescription(data.Name);
        nameView.setContentDescription(data.Name);

        imageView.setImageResource(R.drawable.placeholder_image);
        // The plain view tag records which genre the view currently shows, so the download
        // callback can tell whether the view has been rebound since.
        imageView.setTag(data);
        data.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(final Bitmap bitmap) {
                // If the view was rebound before the download finished, the tag is a different
                // genre and the bitmap is ignored.
                if(imageView.getTag() == data) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // Without this check, each rebind would replace the listener. The listener reads
        // holder.item at click time, so it stays valid after recycling.
        if(!view.hasOnClickListeners()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && listener instanceof Listener) {
                        ((Listener)listener).onGenreClicked(holder.item, holder.getLayoutPosition());
                    }
                }
            });
        }
    }

    public interface Listener extends BaseListener {
        void onGenreClicked(Genre genre, int index);
    }
}
