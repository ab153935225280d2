package com.evdelio.android.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evdelio.android.R;
import com.evdelio.android.ui.adapters.CustomizeStationPagerAdapter;

public class CustomizeStationActivity extends BaseActivity
{
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_customize_station);
        // Pads the app bar by the top system inset so the toolbar is not drawn under the status
        // bar.
        applyTopInsetPadding(R.id.appbar);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.customize_station);

        // Tabs come from the pager adapter; setupWithViewPager creates one tab per adapter page,
        // so changing the pages changes the tabs.
        CustomizeStationPagerAdapter adapter = new CustomizeStationPagerAdapter(getSupportFragmentManager());

        // Set the pager with the given adapter
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
