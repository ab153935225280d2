/*
 * Shows Genre items from a list the caller owns as cards with a name and an image. Each card shows
 * a genre placeholder until its download arrives. addGenres and clearGenres change the list
 * without notifying the RecyclerView, so callers must send the matching notify calls. The listener
 * is handed to each ViewHolder when it is created, so setListener must run before the RecyclerView
 * creates holders.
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
import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Adapter that displays a list of genre stations in a RecyclerView
 */
public class GenreStationsRecyclerViewAdapter extends RecyclerView.Adapter<GenreStationsRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the caller's list reference, so changes made by either side affect the same list.
     */
    private ArrayList<Genre> genres;
    private Listener listener;


    public GenreStationsRecyclerViewAdapter(ArrayList<Genre> genres) {

        this.genres = genres;
    }

    public void addGenres(ArrayList<Genre> genres) {
        // Only the list changes; the caller must report the inserted range to the RecyclerView.
        this.genres.addAll(genres);
    }

    public void clearGenres() {
        // Empties the shared list without notifying. Binding before a notify can then hit a
        // position past the end, which the catch below logs.
        this.genres.clear();
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Any exception during binding is logged with the list size and position instead of
        // crashing.
        try {

            Genre genre = genres.get(position);

            holder.cardView.setContentDescription(genre.Name);
            holder.nameView.setText(genre.Name);
            // The placeholder replaces the previous genre's image at once on a recycled card.
            holder.imageView.setImageResource(R.drawable.ic_genre_placeholder);
            holder.imageView.setTag(genre);
            genre.loadImage(new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap image) {
                    // Identity check: a download that finishes after this holder was rebound to
                    // another genre is ignored.
                    if (holder.imageView.getTag() == genre)
                        holder.imageView.setImageBitmap(image);
                }
            });

        } catch (Exception e) {
            Log.errorWithThrowable("genreStations.size(): " + genres.size() + "  position: " + position, e);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre_stations, parent, false);
        // The listener current at creation time is fixed into this holder.
        return new ViewHolder(view, listener);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return genres.size();
    }

    /**
     * Only holders created after this call get the new listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // --------------------------------------------------------------------------------------------


    public interface Listener {
        void onGenreClick(View view, int position);
    }

    // --------------------------------------------------------------------------------------------

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView nameView;
        ImageView imageView;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nameView = itemView.findViewById(R.id.station_name);
            imageView = itemView.findViewById(R.id.station_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the item view and the current layout position; the listener maps the
                    // position to a genre itself.
                    if (listener != null)
                        listener.onGenreClick(itemView, getLayoutPosition());
                }
            });
        }
    }

}
