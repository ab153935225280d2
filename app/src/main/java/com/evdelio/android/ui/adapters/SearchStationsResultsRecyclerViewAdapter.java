/*
 * Shows station search results as cards with each station's name, keeping the caller's list and
 * changing it in place. New holders receive the current listener, and taps report the holder's
 * layout position. Errors during binding are logged with the list size and position instead of
 * being thrown.
 */
package com.evdelio.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class SearchStationsResultsRecyclerViewAdapter extends RecyclerView.Adapter<SearchStationsResultsRecyclerViewAdapter.ViewHolder> {

    public interface Listener {
        void onItemClicked(View v, int position);
    }

    private ArrayList<Station> stations;
    private Listener listener;

    public SearchStationsResultsRecyclerViewAdapter(ArrayList<Station> stations) {
        // The list is stored by reference, so addStations and clearStations change the caller's
        // list as well.
        this.stations = stations;
    }

    public void addStations(ArrayList<Station> newStations) {
        // A null batch is ignored. A non-null batch is appended after the existing results.
        if(newStations != null) {
            stations.addAll(newStations);
        }
    }

    public void clearStations() {
        stations.clear();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Station station = stations.get(position);

            holder.nameView.setText(station.Name);

            holder.card.setContentDescription(station.Name);
        } catch (Exception ex) {
            // The size and position are logged so that a position outside the list can be told
            // apart from a missing view.
            Log.errorWithThrowable("stations.size(): " + stations.size() + "  position: " + position, ex);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_station_result, parent, false);

        // The listener is captured when the holder is created, so holders made before setListener
        // keep the old listener, which may be null.
        return new ViewHolder(v, listener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);

            card = itemView.findViewById(R.id.card_view);
            nameView = itemView.findViewById(R.id.name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        // The layout position is read at tap time, so it reflects where this
                        // recycled holder currently sits.
                        listener.onItemClicked(itemView, ViewHolder.this.getLayoutPosition());
                    }
                }
            });
        }
    }
}
