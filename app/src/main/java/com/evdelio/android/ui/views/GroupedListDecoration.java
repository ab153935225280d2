/*
 * Draws filled card backgrounds behind runs of consecutive grouped items in a RecyclerView. It
 * rounds only the outer corners of each run and draws dividers between the items inside it. A
 * Grouping callback says which adapter positions are grouped; getItemOffsets narrows those rows by
 * a side margin, and onDraw paints beneath them using the same test. attach connects this to a
 * preference fragment, replaces its default dividers and takes the grouping from the visible
 * preference tree.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import com.evdelio.android.R;

public class GroupedListDecoration extends RecyclerView.ItemDecoration {

    /**
     * isGroupedItem checks positions against the adapter's bounds before it asks this callback.
     */
    public interface Grouping {
        boolean isGrouped(int position);
    }

    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint= new Paint();
    private final Path  path        = new Path();
    private final RectF rect        = new RectF();

    private final Grouping grouping;
    private final float cornerRadius;
    private final int horizontalMargin;
    private final int dividerInset;

    public GroupedListDecoration(Context context, Grouping grouping) {
        this.grouping = grouping;

        // Sizes are given in dp and converted to pixels. At density 2.75 the corner radius is 33
        // px, and the margin and the inset are 44 px each.
        float density = context.getResources().getDisplayMetrics().density;
        cornerRadius  = 12f * density;
        horizontalMargin = Math.round(16f * density);
        dividerInset = Math.round(16f * density);

        fillPaint.setColor(ContextCompat.getColor(context, R.color.grouped_list_card_fill));
        dividerPaint.setColor(ContextCompat.getColor(context, R.color.grouped_list_divider));
        // At least one pixel wide, so the divider stays visible at densities below 1.
        dividerPaint.setStrokeWidth(Math.max(1f, density));
    }

    public static void attach(PreferenceFragmentCompat fragment) {
        // Removes the fragment's own dividers so only the ones drawn here appear.
        fragment.setDivider(null);

        GroupedListDecoration decoration = new GroupedListDecoration(
                fragment.requireContext(),
                position -> {
                    // The flags are rebuilt from the preference tree on every query, so changes in
                    // visibility are picked up without attaching again. A position past the end of
                    // the list counts as not grouped.
                    List<Boolean> groups = collectItemFlags(fragment.getPreferenceScreen());
                    return position < groups.size() && groups.get(position);
                }
        );

        fragment.getListView().addItemDecoration(decoration);
    }

    /**
     * Flattens the visible preferences in order. Each category adds false for its header and then
     * true for each visible child; any other top-level preference adds true. For example, a
     * category with children x, hidden y and z, followed by a plain preference, gives [false,
     * true, true, true].
     */
    private static List<Boolean> collectItemFlags(PreferenceGroup root) {
        List<Boolean> flags = new ArrayList<>();
        if (root == null) return flags;
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference p = root.getPreference(i);
            if (!p.isVisible()) continue;
            if (p instanceof PreferenceCategory) {
                flags.add(false);
                PreferenceCategory cat = (PreferenceCategory) p;
                for (int j = 0; j < cat.getPreferenceCount(); j++) {
                    if (cat.getPreference(j).isVisible()) flags.add(true);
                }
            } else {
                flags.add(true);
            }
        }
        return flags;
    }

    private boolean isGroupedItem(RecyclerView parent, int position) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // Out-of-range neighbours count as false, so the first and last items, and any item next
        // to a non-grouped one, get rounded outer corners.
        return adapter != null
                && position >= 0 && position < adapter.getItemCount()
                && grouping.isGrouped(position);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || !isGroupedItem(parent, position)) return;

        // Horizontal margin only.
        outRect.left  = horizontalMargin;
        // The card is drawn at the child's bounds, so this inset narrows the card as well.
        outRect.right = horizontalMargin;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas,
                  @NonNull RecyclerView parent,
                  @NonNull RecyclerView.State state) {
        // This runs before the children are drawn, so the cards sit behind each row's content.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !isGroupedItem(parent, position))
                continue;

            boolean topConnected    = isGroupedItem(parent, position - 1);
            boolean bottomConnected = isGroupedItem(parent, position + 1);

            // Adding translationY makes the card follow an item while it is being animated.
            float top    = child.getTop()    + child.getTranslationY();
            float bottom = child.getBottom() + child.getTranslationY();
            rect.set(child.getLeft(), top, child.getRight(), bottom);

            float rTop    = topConnected    ? 0f : cornerRadius;
            float rBottom = bottomConnected ? 0f : cornerRadius;

            path.reset();
            // Eight radii in corner order top-left, top-right, bottom-right, bottom-left, each
            // given as x then y. An item with no grouped neighbour is rounded on all four corners,
            // and an item in the middle of a run is square.
            path.addRoundRect(rect, new float[]{
                    rTop, rTop, rTop, rTop,
                    rBottom, rBottom, rBottom, rBottom
            }, Path.Direction.CW);
            canvas.drawPath(path, fillPaint);

            // Drawn along the bottom of each item except the last in a run, from the inset left
            // edge to the right edge.
            if (bottomConnected) {
                float y = bottom;
                canvas.drawLine(
                        child.getLeft() + dividerInset,
                        y,
                        child.getRight(),
                        y,
                        dividerPaint
                );
            }
        }

    }
}
