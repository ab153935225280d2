/*
 * Binds station cards and can put a synthetic "Last Station Shuffle" card first when the session
 * user has shuffle stations. Binding shows the name, sets the accessibility description, loads the
 * image with a stale-view guard, and reports clicks to listeners that implement this adapter's
 * Listener.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.util.ImageHelper;

import java.util.ArrayList;

public class MainStationsRecyclerViewAdapter extends BaseRecyclerViewAdapter<Station> {

    public MainStationsRecyclerViewAdapter(ArrayList<Station> data, int layoutId, BaseListener listener) {
        // A non-null list is copied, so inserting the shuffle card does not change the caller's
        // list.
        super(data != null ? new ArrayList<Station>(data) : null, layoutId, listener);

        final AppSession session = AppSession.getInstance();
        // The shuffle card is added only when the user has at least two shuffle stations.
        if(session.user.ShuffleStations != null && session.user.ShuffleStations.size() >= 2) {
            // Populate first item with last station shuffle
            Station station = new Station();
            station.Id = "Shuffle";
            station.Name = "Last Station Shuffle";

            // With two or three stations, the first station's image is used. With four or more,
            // albumArt collects the images of stations 0 to 3; for example, with six stations,
            // stations 4 and 5 are left out.
            if(session.user.ShuffleStations.size() < 4) {
                station.imageUrl = session.user.ShuffleStations.get(0).imageUrl;
            } else {
                station.albumArt = new ArrayList<>();
                for(int i = 0; i < 4; i++) {
                    station.albumArt.add(session.user.ShuffleStations.get(i).imageUrl);
                }
            }

            // Inserting at index 0 shifts every real station up by one, so click indexes count the
            // shuffle card, whose Id is "Shuffle".
            items.add(0, station);
        }
    }

    @Override
    void bindView(View view, Station data, int position, BaseViewHolder holder) {
        CardView card = view.findViewById(R.id.card);
        TextView nameView = view.findViewById(R.id.name);
        ImageView imageView = view.findViewById(R.id.image);

        nameView.setText(data.Name);

        card.setContentDescription(data.Name);
        nameView.setContentDescription(data.Name);

        imageView.setImageResource(R.drawable.placeholder_image);
        imageView.setTag(data);
        data.loadImage(new ImageHelper.DownloadImageListener() {
            @Override
            public void onImageDownloaded(final Bitmap bitmap) {
                // The download can outlive the binding, so a bitmap is set only if the view still
                // shows this station.
                if(imageView.getTag() == data) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        if(!view.hasOnClickListeners()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && listener instanceof Listener) {
                        ((Listener)listener).onStationClicked(holder.item, holder.getLayoutPosition());
                    }
                }
            });
        }
    }

    public interface Listener extends BaseListener {
        void onStationClicked(Station station, int index);
    }
}
