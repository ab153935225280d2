/*
 * Stacks titled sections in an outer list, and each section supplies its own layout. A section
 * either hosts a nested horizontal RecyclerView fed by its adapter, or hands its inflated view to
 * an initializer. Because the view type equals the position, every section gets its own holder and
 * layout. A title becomes clickable, and shows a trailing chevron, only when the section has an
 * action.
 */
package com.evdelio.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;

import java.util.ArrayList;
import java.util.function.Consumer;

public class MainSectionsRecyclerViewAdapter extends RecyclerView.Adapter<MainSectionsRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Section> sections;

    public MainSectionsRecyclerViewAdapter(ArrayList<Section> sections) {
        this.sections = sections;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Section section = sections.get(position);

        holder.titleView.setText(section.title);
        // Setting the listener to null when there is no action clears any listener left from an
        // earlier bind.
        holder.titleView.setOnClickListener((section.action != null ? view -> section.action.run() : null));
        holder.titleView.setClickable(section.action != null);
        // Passing 0 for a drawable slot leaves that slot empty, so the chevron appears only beside
        // actionable titles.
        holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, section.action != null ? R.drawable.ic_chevron_right : 0, 0);

        if(section.initializer != null) {
            section.initializer.accept(holder.itemView);
        }

        if(holder.recyclerView != null) {
            // A new horizontal LinearLayoutManager is built on every bind, replacing any manager
            // the nested list already had.
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(), RecyclerView.HORIZONTAL, false));
            holder.recyclerView.setAdapter(section.adapter);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        // The second parameter is the view type, which getItemViewType sets to the position, so it
        // indexes sections directly. For example, section 2 inflates sections.get(2).layoutResId.
        Section section = sections.get(layoutId);

        View view = LayoutInflater.from(parent.getContext()).inflate(section.layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each section a distinct type, so holders are never shared
        // between sections with different layouts.
        return position;
    }

    public static class Section {

        String title;
        int layoutResId;
        RecyclerView.Adapter adapter;
        Runnable action;
        Consumer<View> initializer;

        public Section(String title, int layoutResId, RecyclerView.Adapter adapter, Runnable action) {
            this.title = title;
            this.layoutResId = layoutResId;
            this.adapter = adapter;
            this.action = action;
        }

        public Section(String title, int layoutResId, Consumer<View> initializer, Runnable action) {
            // The cast is needed because a bare null would be ambiguous between the Adapter and
            // Consumer constructors.
            this(title, layoutResId, (RecyclerView.Adapter) null, action);
            this.initializer = initializer;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            // This is null when the section's layout has no horizontal_list, and onBindViewHolder
            // then skips adapter setup.
            recyclerView = itemView.findViewById(R.id.horizontal_list);
        }
    }
}
