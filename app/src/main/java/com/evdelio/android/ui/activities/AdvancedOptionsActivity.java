/*
 * Hosts the advanced options screen: it inflates its layout, makes the toolbar the action bar with
 * an up arrow, and adds the options fragment to the fragment container on first creation.
 */
package com.evdelio.android.ui.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.evdelio.android.R;
import com.evdelio.android.ui.fragments.AdvancedOptionsFragment;

public class AdvancedOptionsActivity extends BaseActivity
{
    protected CoordinatorLayout coordinatorLayout;
    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing once the base setup returns, the layout and
        // fragment are skipped.
        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_advanced_options);

        coordinatorLayout = findViewById(R.id.coordinator_layout);
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation, because after recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment, new AdvancedOptionsFragment())
                    .commitAllowingStateLoss();
        }
    }
}
