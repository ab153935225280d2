/*
 * Shows Station items from a list the caller supplies as cards with a name and an image, using its
 * own ViewHolder. addStations and clearStations change the list without notifying the
 * RecyclerView, so callers must send the matching notify calls themselves. The listener is handed
 * to each ViewHolder when it is created, so setListener has to run before holders are made.
 * Holders created earlier keep whatever listener, possibly null, was set at that time.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Adapter that displays a list of stations in a RecyclerView
 */
public class CreateStationResultsRecyclerViewAdapter extends RecyclerView.Adapter<CreateStationResultsRecyclerViewAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list reference, so the caller and this adapter share one
     * list.
     */
    private ArrayList<Station> stations;
    private Listener listener;


    public CreateStationResultsRecyclerViewAdapter(ArrayList<Station> stations) {

        this.stations = stations;
    }

    public void addStations(ArrayList<Station> stations) {
        // Only the backing list changes here. No notify call is made, so the caller must report
        // the insertion.
        this.stations.addAll(stations);
    }

    public void clearStations() {
        this.stations.clear();
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Any exception during binding, such as a position past the end after an unreported clear,
        // is logged with the list size and position instead of crashing.
        try {

            Station station = stations.get(position);
            holder.titleView.setText(station.Name);
            holder.cardView.setContentDescription(station.Name);

            // Clearing the drawable first keeps the previous station's image from showing on a
            // recycled card while the new one loads.
            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag(station);
            station.loadImage(new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap image) {
                    // Identity check: if the holder was rebound to another station before the
                    // download finished, the bitmap is dropped.
                    if (holder.imageView.getTag() == station)
                        holder.imageView.setImageBitmap(image);
                }
            });

        } catch (Exception e) {
            Log.errorWithThrowable("stations.size(): " + stations.size() + "  position: " + position, e);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_artist_result, parent, false);
        // Captures the listener current at creation time; later setListener calls do not reach
        // this holder.
        return new ViewHolder(view, listener);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * Affects only ViewHolders created after this call.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // --------------------------------------------------------------------------------------------


    public interface Listener {
        void onStationClick(View view, int position);
    }

    // --------------------------------------------------------------------------------------------

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView titleView;
        ImageView imageView;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            titleView = itemView.findViewById(R.id.station_name);
            imageView = itemView.findViewById(R.id.station_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the item view and the holder's current layout position, so the
                    // listener must look up the station itself.
                    if (listener != null)
                        listener.onStationClick(itemView, getLayoutPosition());
                }
            });
        }
    }

}
