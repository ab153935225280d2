/*
 * Shows the mobile data usage screen: onCreate inflates the layout, makes the toolbar the action
 * bar with an up arrow, and puts a MobileDataUsageFragment into the content container only on a
 * fresh start.
 */
package com.evdelio.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdelio.android.R;
import com.evdelio.android.ui.fragments.MobileDataUsageFragment;

/**
 * Activity for mobile data usage
 */
public class MobileDataUsageActivity extends BaseActivity {
    protected CoordinatorLayout coordinatorLayout;
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If finish has already been requested, for instance during super.onCreate, the rest of
        // the setup is skipped and no views are inflated.
        if (isFinishing())
            return;

		setContentView(R.layout.activity_mobile_data_usage);
		coordinatorLayout = findViewById(R.id.coordinator_layout);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar is non-null here because the toolbar was just installed as the
		// action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (savedInstanceState == null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Uses add, not replace, and runs only on first create; recreation keeps the restored fragment.
			transaction.add(R.id.content, new MobileDataUsageFragment());
			transaction.commit();
		}
	}
}
