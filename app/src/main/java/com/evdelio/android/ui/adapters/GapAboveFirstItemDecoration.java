/*
 * Fills a colored band above the adapter's first item while the RecyclerView draws. The band runs
 * from gap pixels above that item's top down to the top of its first inner child. It only paints
 * and sets no item offsets, so it covers whatever space already lies there.
 */
package com.evdelio.android.ui.adapters;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints the gap above the first item in the RecyclerView
 */
public class GapAboveFirstItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    private final int gap;

    public GapAboveFirstItemDecoration(int color, int gap) {

        paint.setColor(color);
        this.gap = gap;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        // Only attached children are scanned, so nothing is drawn once item 0 has scrolled out of
        // view.
        for (int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);

            // Ignore the row if it isn't the first item
            if (parent.getChildAdapterPosition(child) != 0)
                continue;

            // Fill rectangle
            int topOfMainRow = child.getTop();
            // For a ViewGroup row, the fill reaches down to its first child's top, which also
            // covers the row's top padding. For example, with the row top at 100, the inner top at
            // 16 and a gap of 24, the rectangle spans y 76 to 116.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                topOfMainRow += ((ViewGroup) child).getChildAt(0).getTop();
            }

            canvas.drawRect(
                    0,
                    child.getTop() - gap,
                    parent.getWidth(),
                    topOfMainRow,
                    paint
            );

            // At most one item can have adapter position 0, so the scan stops here.
            break;
        }

    }

}
