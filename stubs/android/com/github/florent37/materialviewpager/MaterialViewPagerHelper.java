/*
 * Stand-in for com.github.florent37.materialviewpager.MaterialViewPagerHelper (MaterialViewPager
 * 1.2.3, not served): ties a page's scrolling content to the MaterialViewPager of the same
 * activity, so the content starts below the header and its scrolling moves the header.
 */
package com.github.florent37.materialviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

public class MaterialViewPagerHelper {

    private static final Map<Context, MaterialViewPager> pagers = new WeakHashMap<>();
    private static final Map<Object, Boolean> registered = new WeakHashMap<>();

    static void attach(Context context, MaterialViewPager pager) {
        pagers.put(owner(context), pager);
    }

    public static MaterialViewPager getMaterialViewPager(Context context) {
        return pagers.get(owner(context));
    }

    /** Space a registered list leaves above its first row for the header, 0 without a pager. */
    public static int getContentOffset(Context context) {
        MaterialViewPager pager = getMaterialViewPager(context);
        return pager != null ? pager.getContentOffset() : 0;
    }

    public static void registerScrollView(Context context, final NestedScrollView scrollView) {
        final MaterialViewPager pager = getMaterialViewPager(context);
        if (scrollView == null || pager == null || registered.put(scrollView, Boolean.TRUE) != null) {
            return;
        }
        scrollView.setClipToPadding(false);
        scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + pager.getContentOffset(),
                scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> pager.onContentScrolled(scrollY));
    }

    public static void registerRecyclerView(Context context, RecyclerView recyclerView) {
        final MaterialViewPager pager = getMaterialViewPager(context);
        if (recyclerView == null || pager == null || registered.put(recyclerView, Boolean.TRUE) != null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                pager.onContentScrolled(view.computeVerticalScrollOffset());
            }
        });
    }

    private static Context owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null) {
                break;
            }
            context = base;
        }
        return context;
    }
}
