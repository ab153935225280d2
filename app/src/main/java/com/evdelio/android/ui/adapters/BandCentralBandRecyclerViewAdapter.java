/*
 * Shows Band items as cards with the name, a "genre - location" line, an accessibility description
 * and an image that loads asynchronously. Row taps go to a listener that implements the nested
 * Listener interface. addUniqueBands compares incoming bands with the Ids already in the list and
 * passes only the new ones to the base adapter's addItems. Each image view is tagged with its
 * band, so a recycled view ignores a download that was started for an earlier band.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Band;
import com.evdelio.android.util.ImageHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Adapter that displays a list of bands in a RecyclerView
 */
public class BandCentralBandRecyclerViewAdapter extends BaseRecyclerViewAdapter<Band> {


    public BandCentralBandRecyclerViewAdapter(ArrayList<Band> items, int layoutId, BaseListener listener) {
        super(items, layoutId, listener);
    }


    /**
     * Adds bands to the list ensuring no duplicates
     */
    public void addUniqueBands(ArrayList<Band> bands) {

        if (bands == null)
            return;
        // Collects the Ids of the current items. A band whose Id is null is never treated as a
        // duplicate, here or below.
        HashSet<String> existing = new HashSet<>();
        for (Band currentBand : items) {
            if (currentBand.Id != null)
                existing.add(currentBand.Id);
        }
        ArrayList<Band>newItems = new ArrayList<>();
        for (Band newBand : bands) {
            // HashSet.add returns false when the Id is already present, so one call both rejects a
            // known band and records a new Id. This also drops repeats within the incoming list:
            // with existing {a} and incoming [a, b, b, null], the result is [b, null].
            if (newBand.Id == null || existing.add(newBand.Id))
                newItems.add(newBand);
        }

        addItems(newItems);
    }


    @Override
    void bindView(final View view, final Band band, final int position, final BaseViewHolder holder) {

        CardView cardView = view.findViewById(R.id.card);
        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);
        TextView descriptionView = view.findViewById(R.id.description);

        nameView.setText(band.Name);
        descriptionView.setText(band.Genre + " - " + band.Location);

        cardView.setContentDescription(view.getContext().getString(R.string.band_card_description, band.Name, band.Genre, band.Location));


        // Load image
        imageView.setImageResource(R.drawable.placeholder_image);
        // The callback compares the tag by identity, so a bitmap that arrives after this view was
        // rebound to another band is discarded.
        imageView.setTag(band);
        band.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(Bitmap image) {
                if (imageView.getTag() == band)
                    imageView.setImageBitmap(image);
            }
        });

        // The listener is attached only once per view. It reads holder.item and the layout
        // position when tapped, not the band and position captured at the first bind, so it stays
        // right after rebinding.
        if (!view.hasOnClickListeners()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener that does not implement this adapter's Listener gets no band
                    // clicks.
                    if (listener != null && listener instanceof BandCentralBandRecyclerViewAdapter.Listener)
                        ((Listener) listener).onBandClick(holder.item, holder.getLayoutPosition());
                }
            });
        }

    }

    // --------------------------------------------------------------------------------------------

    public interface Listener extends BaseListener {
        void onBandClick(Band band, int position);
    }

}
