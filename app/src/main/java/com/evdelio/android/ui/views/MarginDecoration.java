package com.evdelio.android.ui.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MarginDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    /** The margin in pixels, applied on each side of every item. */
    public MarginDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The same margin is applied on all four sides, so adjacent items are separated by twice
        // the margin.
        outRect.set(margin, margin, margin, margin);
    }
}
