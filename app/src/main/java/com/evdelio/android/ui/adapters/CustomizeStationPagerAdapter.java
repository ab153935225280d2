/*
 * Gives a FragmentPagerAdapter six fixed station customization tabs, each pairing a title string
 * resource with a fragment built along with the adapter. getCount, getPageTitle and getItem all
 * read the same tabs array by index, so a tab's title, page and position always stay aligned.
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
import com.evdelio.android.ui.fragments.EditStationFragment;
import com.evdelio.android.ui.fragments.ExplicitFilterFragment;
import com.evdelio.android.ui.fragments.ShareFragment;
import com.evdelio.android.ui.fragments.ShuffleFragment;
import com.evdelio.android.ui.fragments.SimilarStationsFragment;
import com.evdelio.android.ui.fragments.VarietyFragment;

/**
 * ViewPager adapter for customizing a station
 */
public class CustomizeStationPagerAdapter extends FragmentPagerAdapter {

    /**
     * All six fragments are built once per adapter instance in an instance initializer.
     */
    private Pair<Integer, Fragment>[] tabs = new Pair[6];

    {
        // Array indices are pager positions, from 0 for variety to 5 for the explicit filter.
        // Adding a tab means raising the array size of 6 and adding an index together.
        tabs[0] = new Pair<Integer, Fragment>(R.string.variety, new VarietyFragment());
        tabs[1] = new Pair<Integer, Fragment>(R.string.similar, new SimilarStationsFragment());
        tabs[2] = new Pair<Integer, Fragment>(R.string.add_artists, new EditStationFragment());
        tabs[3] = new Pair<Integer, Fragment>(R.string.shuffle, new ShuffleFragment());
        tabs[4] = new Pair<Integer, Fragment>(R.string.share, new ShareFragment());
        tabs[5] = new Pair<Integer, Fragment>(R.string.explicit_filter, new ExplicitFilterFragment());
    }

    // --------------------------------------------- Build adapter ------------------------------------------------------

    public CustomizeStationPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    // --------------------------------------------- State Accessors ----------------------------------------------------

    @Override
    public int getCount() {
        // The count follows the array length, so it always matches the six pairs.
        return tabs.length;
    }

    /**
     * Any position outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return JangoApplication.getInstance().getResources().getString(tabs[position].first);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same fragment instance every time this position is asked for.
        return tabs[position].second;
    }
}
