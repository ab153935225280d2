package com.evdelio.android.ui.adapters;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.ui.fragments.DiscoverFragment;
import com.evdelio.android.ui.fragments.MyBandsFragment;
import com.evdelio.android.ui.fragments.TopPicksFragment;

/**
 * ViewPager adapter for Band Central
 */
public class BandCentralPagerAdapter extends FragmentPagerAdapter {

    /**
     * The fragments are created once in a static initializer and shared by every adapter instance.
     * getItem therefore returns the same fragment objects each time rather than new ones.
     */
    private static final Pair<Integer, Fragment>[] tabs = new Pair[3];

    static {
        tabs[0] = new Pair<Integer, Fragment>(2131952086, new MyBandsFragment());
        tabs[1] = new Pair<Integer, Fragment>(2131951787, new DiscoverFragment());
        tabs[2] = new Pair<Integer, Fragment>(2131952260, new TopPicksFragment());
    }

    // --------------------------------------------- Build adapter ------------------------------------------------------

    public BandCentralPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    // --------------------------------------------- State Accessors ----------------------------------------------------

    @Override
    public int getCount() {
        // The tab count is fixed at three; getPageTitle and getItem assume a position in the range
        // 0 to 2.
        return tabs.length;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The first value of each pair is a string resource id, resolved through the application
        // instance.
        return JangoApplication.getInstance().getResources().getString(tabs[position].first);
    }

    @Override
    public Fragment getItem(int position) {
        return tabs[position].second;
    }

}
