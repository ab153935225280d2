/*
 * Adapts a held list to a RecyclerView with one row layout. onCreateViewHolder inflates layoutId
 * whatever the view type. onBindViewHolder stores the position's item in the holder and hands the
 * row, item, position and holder to the subclass's bindView. The mutators change the shared list
 * and then send the matching change notice, so edits made to the list from outside show only after
 * a notify call.
 */
package com.evdelio.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One-layout adapter over a list it holds by reference: each row inflates the same layout, the
 * holder keeps the item it shows, and subclasses fill the row in bindView.
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseRecyclerViewAdapter<T>.BaseViewHolder> {

    /**
     * This is the caller's own list, read live by getItemCount and binding, so it must not be
     * null.
     */
    protected ArrayList<T> items;
    private final int layoutId;
    protected BaseListener listener;

    public BaseRecyclerViewAdapter(ArrayList<T> items, int layoutId, BaseListener listener) {
        this.items = items;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout's params apply, but attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        T item = items.get(position);
        // Set on each bind, so click handlers read the item the holder shows now.
        holder.item = item;
        bindView(holder.itemView, item, position, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends the items and reports them as inserted after the existing ones.
     */
    public void addItems(ArrayList<T> newItems) {
        // Taken before addAll: with 3 items and 2 new ones, rows 3 and 4 are reported as inserted.
        int position = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    /**
     * Shows the given list from now on (held by reference, not copied).
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the item and reports its position as removed.
     */
    public void removeItem(T item) {
        // indexOf compares with equals, so of duplicates only the first goes; -1 (absent) changes
        // nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Empties the held list without notifying; the caller refreshes the view.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Package-private and abstract, so only subclasses in this package can implement it.
     */
    abstract void bindView(View view, T item, int position, BaseViewHolder holder);

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public T item;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface BaseListener {
    }
}
