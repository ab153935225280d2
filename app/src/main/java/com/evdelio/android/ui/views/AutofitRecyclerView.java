/*
 * Lays out items in a grid whose column count follows the measured width. The android:columnWidth
 * attribute is read once at construction, and each measure pass divides the width by it and passes
 * the result to the grid layout manager.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager gridLayoutManager;
    private int columnWidth = -1;

    public int columnCount;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColumns(context, attrs);
    }

    private void initColumns(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = { android.R.attr.columnWidth };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Stays -1 when the attribute is absent, so onMeasure never changes the span and the
            // grid keeps one column.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(gridLayoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division with a floor of one column: 1080 px wide with 300 px columns gives
            // 3, and 200 px wide gives 1.
            columnCount = Math.max(1, getMeasuredWidth() / columnWidth);
            gridLayoutManager.setSpanCount(columnCount);
        }
    }
}
