/*
 * Turns a list of GenreCategory items into a flat list of rows for a RecyclerView, using header
 * rows (view type 0) and category rows (view type 1). setCategories splits the categories into
 * those whose lowercased name is in the icon map and the rest. If both groups are non-empty, each
 * gets its own header section; otherwise everything goes into one section with no header. Each
 * category row records whether it is first or last in its section, which decides its background,
 * divider and bottom padding when bound. Taps pass the bound category to the Listener.
 */
package com.evdelio.android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.GenreCategory;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that displays a list of genre categories in a RecyclerView
 */
public class GenreCategoriesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys are lowercase and lookups lowercase the name, so matching ignores case. This static map
     * is shared by all instances, and "suggestions" and "recommended" use the same icon.
     */
    private static final Map<String, Integer> iconByName = new HashMap<String, Integer>();

    static {
        iconByName.put("suggestions", R.drawable.ic_category_recommended);
        iconByName.put("recommended", R.drawable.ic_category_recommended);
        iconByName.put("recent", R.drawable.ic_category_recent);
        iconByName.put("top artists", R.drawable.ic_category_top_artists);
        iconByName.put("top stations", R.drawable.ic_category_top_stations);
        iconByName.put("trending", R.drawable.ic_category_trending);
        iconByName.put("holidays", R.drawable.ic_category_holidays);
    }

    /**
     * Rebuilt completely by setCategories. Both getItemViewType and onBindViewHolder index into it
     * by adapter position.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    private Listener listener;

    // --------------------------------------------------------------------------------------------

    public GenreCategoriesRecyclerViewAdapter(ArrayList<GenreCategory> categories) {
        setCategories(categories);
    }

    /**
     * An empty list adds nothing, not even a header. A headerId of 0 means the section gets no
     * header row.
     */
    private void addSection(int headerId, List<GenreCategory> items) {

        if (items.isEmpty())
            return;

        if (headerId != 0) {
            Row headerRow = new Row();
            headerRow.sectionResId = headerId;
            rows.add(headerRow);
        }

        for (int i = 0; i < items.size(); i++) {
            Row row = new Row();
            row.category = items.get(i);
            // In a section with one item, both first and last are true.
            row.first = (i == 0);
            row.last = (i == items.size() - 1);
            rows.add(row);
        }
    }

    private static Integer findIcon(GenreCategory category) {
        // A category with a null name gets no icon, so it lands in the group without icons.
        return category.Name != null ? iconByName.get(category.Name.toLowerCase()) : null;
    }

    /**
     * Returns true exactly for the categories that setCategories puts in the group without icons.
     */
    public static boolean hasNoIcon(GenreCategory category) {
        return findIcon(category) == null;
    }

    // --------------------------------------------------------------------------------------------

    private void dispatchCategoryClick(GenreCategory category, View view) {
        if (listener != null) {
            listener.onCategoryClick(category);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Any binding failure is logged with the row count and position instead of being thrown.
        try {

            final Row row = rows.get(position);

            // The holder's class follows getItemViewType, so a header holder is only ever given a
            // header row.
            if (holder instanceof HeaderViewHolder) {

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.titleView.setText(row.sectionResId);

            } else {

                ViewHolder rowViewHolder = (ViewHolder) holder;
                final GenreCategory category = row.category;

                rowViewHolder.nameView.setText(category.Name);
                rowViewHolder.nameView.setContentDescription(category.Name);

                Integer iconResId = findIcon(category);
                // GONE rather than INVISIBLE, so a row without an icon gives that space back to
                // the name.
                rowViewHolder.icon.setVisibility(iconResId != null ? View.VISIBLE : View.GONE);
                if (iconResId != null)
                    rowViewHolder.icon.setImageResource(iconResId);

                // A one-item section uses the single background. Longer sections use top, middle
                // and bottom; for example, three rows get top, middle, bottom.
                rowViewHolder.container.setBackgroundResource(
                        row.first && row.last ? R.drawable.bg_category_row_single :
                                row.first ? R.drawable.bg_category_row_top :
                                        row.last ? R.drawable.bg_category_row_bottom :
                                                R.drawable.bg_category_row_middle
                );
                // The divider shows between rows but not under the last row of a section.
                rowViewHolder.divider.setVisibility(!row.last ? View.VISIBLE : View.GONE);
                // Top padding is forced to 0, and bottom padding is applied only to the last row,
                // which spaces sections apart. Left and right padding keep their layout values.
                rowViewHolder.itemView.setPadding(
                        rowViewHolder.itemView.getPaddingLeft(),
                        0,
                        rowViewHolder.itemView.getPaddingRight(),
                        row.last ? holder.itemView.getResources().getDimensionPixelSize(R.dimen.category_section_bottom_padding) : 0
                );

                // The click listener is set again on every bind because the category it captures
                // changes with the row.
                rowViewHolder.container.setOnClickListener((v) -> dispatchCategoryClick(category, v));
            }

        } catch (Exception e) {
            Log.errorWithThrowable("rows.size(): " + rows.size() + "  position: " + position, e);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 inflates the header layout; every other value inflates the category layout.
        return viewType == 0 ? new HeaderViewHolder(inflater.inflate(R.layout.item_genre_categories_header, parent, false)) : new ViewHolder(inflater.inflate(R.layout.item_genre_categories, parent, false));
    }

    // --------------------------------------------------------------------------------------------

    public void setCategories(List<GenreCategory> categories) {

        // The rows are cleared first, so a repeated call replaces the list instead of appending to
        // it. No notify call is made here.
        rows.clear();

        ArrayList<GenreCategory> staffPicks = new ArrayList<>();
        ArrayList<GenreCategory> topStations = new ArrayList<>();

        if (categories != null) {
            // Categories with an icon go to staffPicks and the rest to topStations, each keeping
            // the input order.
            for (GenreCategory item : categories)
                (findIcon(item) != null ? staffPicks : topStations).add(item);
        }

        // For example, [Recent, Rock, Jazz] becomes a staff_picks header, Recent, a top_stations
        // header, Rock and Jazz. [Rock, Jazz] becomes just Rock and Jazz with no header.
        if (!staffPicks.isEmpty() && !topStations.isEmpty()) {
            addSection(R.string.staff_picks, staffPicks);
            addSection(R.string.top_stations, topStations);
        } else {
            // With one group empty, the merge is simply the other group. If both are empty,
            // addSection returns early and no rows exist.
            staffPicks.addAll(topStations);
            addSection(0, staffPicks);
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A row with a category is type 1; header rows have a null category and are type 0.
        return rows.get(position).getItemType();
    }

    // --------------------------------------------------------------------------------------------

    public interface Listener {
        void onCategoryClick(GenreCategory category);
    }

    // --------------------------------------------------------------------------------------------

    private static class Row {
        /**
         * Set only on header rows, where it holds the title's string resource id.
         */
        int sectionResId;
        GenreCategory category;
        boolean first;
        boolean last;

        /**
         * The category alone decides the type, so a row built with a category is never treated as
         * a header.
         */
        int getItemType() {
            return category != null ? 1 : 0;
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_title);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView icon;
        TextView nameView;
        View divider;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.row_container);
            icon = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.genre_category_name);
            divider = itemView.findViewById(R.id.separator);
        }
    }

}
