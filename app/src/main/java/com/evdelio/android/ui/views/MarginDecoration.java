package com.evdelio.android.ui.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MarginDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The same margin is applied on all four sides, so adjacent items are separated by twice
        // the margin.
        outRect.set(margin, margin, margin, margin);
    }
}
