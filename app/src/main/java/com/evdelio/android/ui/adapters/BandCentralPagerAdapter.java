/*
 * Gives a FragmentPagerAdapter three fixed tabs, each pairing a title string resource id with a
 * fragment created along with the adapter. getCount, getPageTitle and getItem all index the same
 * tabs array, so a position's title and page always belong to the same pair.
 */
package com.evdelio.android.ui.adapters;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.ui.fragments.DiscoverFragment;
import com.evdelio.android.ui.fragments.MyBandsFragment;
import com.evdelio.android.ui.fragments.TopPicksFragment;

/**
 * ViewPager adapter for Band Central
 */
public class BandCentralPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each adapter creates its own fragments, so a second Band Central opened while the first is
     * still open gets tabs of its own.
     */
    private final Pair<Integer, Fragment>[] tabs = new Pair[3];

    {
        // Array order is tab order. Moving one of these lines moves both its title and its page to
        // the new position.
        tabs[0] = new Pair<Integer, Fragment>(R.string.my_bands, new MyBandsFragment());
        tabs[1] = new Pair<Integer, Fragment>(R.string.discover, new DiscoverFragment());
        tabs[2] = new Pair<Integer, Fragment>(R.string.top_picks, new TopPicksFragment());
    }

    // --------------------------------------------- Build adapter ------------------------------------------------------

    public BandCentralPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    // --------------------------------------------- State Accessors ----------------------------------------------------

    @Override
    public int getCount() {
        // The count comes from the array, so it always matches the number of pairs.
        return tabs.length;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The title is resolved through the application instance's resources, not a passed-in
        // context. Any position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return JangoApplication.getInstance().getResources().getString(tabs[position].first);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same fragment instance on every call; no new fragment is built here.
        return tabs[position].second;
    }

}
