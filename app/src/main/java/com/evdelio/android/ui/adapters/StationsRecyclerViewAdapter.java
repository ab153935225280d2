/*
 * Lists stations as cards with a name, image and optional checkbox, and backs a list that can
 * switch into a multi-select mode. The adapter keeps a weak reference to its RecyclerView so that
 * setSelectionMode can update visible rows directly and mark the others for rebinding. Options
 * such as flat cards and the listener are read when holders are created, so they must be set
 * before the list creates its views. Selection state lives in each station's IsSelected, which
 * bindings copy into the checkbox.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StationsRecyclerViewAdapter extends RecyclerView.Adapter<StationsRecyclerViewAdapter.ViewHolder> {

    public interface Listener {
        void onItemClicked(View v, int position);

        void onItemCheckedChanged(CompoundButton chk, boolean isChecked, int position);
    }

    private ArrayList<Station> stations;
    /**
     * The reference is weak, so the adapter does not keep a detached RecyclerView alive. It is
     * only set once the adapter is attached.
     */
    private WeakReference<RecyclerView> recyclerViewRef;
    private Listener listener;
    private boolean flatCards;
    private boolean selectionMode;

    public StationsRecyclerViewAdapter(ArrayList<Station> stations) {
        this.stations = stations;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
    }

    public void addStations(ArrayList<Station> newStations) {
        // newStations must be non-null, because addAll is called on it directly. A full data-set
        // change is then posted so every row rebinds.
        stations.addAll(newStations);

        notifyDataSetChanged();
    }

    public void clearStations() {
        stations.clear();

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Station station = stations.get(position);

            // In selection mode the checkbox takes 40dp. Otherwise it is hidden and has zero
            // width, so it takes no horizontal space.
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setWidth(selectionMode ? BaseActivity.dpToPx(40) : 0);
            holder.nameView.setText(station.Name);

            // The description uses a one-based position, so the first row is described as position
            // 1.
            String cdstring = holder.nameView.getContext().getString(R.string.station_position_description, position + 1, station.Name);
            holder.nameView.setContentDescription(cdstring);
            holder.imageView.setImageResource(R.drawable.placeholder_image);
            holder.imageView.setTag(station);
            // The checkbox listener is attached at creation, so this call reports
            // onItemCheckedChanged whenever the recycled checkbox's state differs from IsSelected.
            holder.checkBox.setChecked(station.IsSelected);

            station.loadImage(new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(final Bitmap bitmap) {
                    // The tag ties the image view to this station, and a late bitmap for an
                    // earlier binding is dropped.
                    if(holder.imageView.getTag() == station) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        } catch (Exception ex) {
            Log.errorWithThrowable("stations.size(): " + stations.size() + "  position: " + position, ex);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stations, parent, false);

        // Flat cards have no side margins and square corners. Only holders created after
        // setFlatCards reflect the current value.
        if(flatCards) {
            CardView card = v.findViewById(R.id.card_view);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            card.setRadius(0);
        }

        return new ViewHolder(v, listener);
    }

    public void setSelectionMode(boolean selectionMode) {
        // Nothing happens when the mode is unchanged, which avoids a loop over every station.
        if(this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;

            // This needs the adapter to have been attached, because recyclerViewRef is only
            // assigned in onAttachedToRecyclerView.
            RecyclerView rv = recyclerViewRef.get();

            for(int index = 0; index < stations.size(); index++) {
                // Rows that are on screen are changed in place. Rows without a holder get
                // notifyItemChanged so they bind with the new mode. For example, with 20 stations
                // and 8 on screen, 8 are updated directly and 12 are notified.
                ViewHolder viewHolder = (ViewHolder) rv.findViewHolderForAdapterPosition(index);

                if(viewHolder != null) {
                    if(this.selectionMode) {
                        // The checked state is restored before the box is shown, so the box first
                        // appears with the station's current selection.
                        viewHolder.checkBox.setChecked(stations.get(index).IsSelected);
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.checkBox.setWidth(BaseActivity.dpToPx(40));
                    } else {
                        viewHolder.checkBox.setVisibility(View.GONE);
                        viewHolder.checkBox.setWidth(0);
                    }
                } else {
                    notifyItemChanged(index);
                }
            }
        }
    }

    public void setFlatCards(boolean flatCards) {
        this.flatCards = flatCards;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView imageView;
        CheckBox checkBox;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.isCheckedCheckBox);
            nameView = itemView.findViewById(R.id.station_name);
            imageView = itemView.findViewById(R.id.station_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // Click and check events report the layout position at event time, because
                        // a holder may have moved since it was created.
                        listener.onItemClicked(itemView, ViewHolder.this.getLayoutPosition());
                    }
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
                    if(listener != null) {
                        listener.onItemCheckedChanged(chk, isChecked, ViewHolder.this.getLayoutPosition());
                    }
                }
            });
        }
    }
}
