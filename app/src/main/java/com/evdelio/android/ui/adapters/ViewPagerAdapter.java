/*
 * Pages through a fixed list of views that were built in advance, each with a title. Instantiating
 * a page adds its stored view to the container, and destroying it removes that view. The view
 * itself serves as the page key, so isViewFromObject compares by identity.
 */
package com.evdelio.android.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    protected ArrayList<ViewPagerItem> pages;

    public ViewPagerAdapter(ArrayList<ViewPagerItem> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view must be removed here because a view can have only one parent. It is added again
        // when the page is instantiated.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each title request is logged together with its position.
        Log.debug("getPageTitle(" + position + "): " + this.pages.get(position).title);
        return this.pages.get(position).title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same stored View is reused each time the page is instantiated, so the page keeps its
        // state.
        View view = this.pages.get(position).view;
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static class ViewPagerItem {
        View view;
        String title;

        public ViewPagerItem(String title, View view) {
            this.title = title;
            this.view = view;
        }
    }
}
