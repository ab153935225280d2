/*
 * Stand-in for com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator
 * (MaterialViewPager 1.2.3, not served): puts the first row (the first line of a grid) of a list
 * below the MaterialViewPager header.
 */
package com.github.florent37.materialviewpager.header;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int headerCells = 1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            headerCells = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        int position = parent.getChildAdapterPosition(view);
        if (position >= 0 && position < headerCells) {
            outRect.top = MaterialViewPagerHelper.getContentOffset(parent.getContext());
        }
    }
}
