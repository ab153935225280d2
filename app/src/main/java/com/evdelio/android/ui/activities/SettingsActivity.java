/*
 * Shows the settings screen inside the navigation drawer layout. onCreate adds a SettingsFragment
 * on a fresh start. When a nested PreferenceScreen opens, a new SettingsFragment rooted at that
 * screen's key replaces it and is pushed on the back stack, so back returns to the parent. A
 * failed request event clears its stored copies and cancels its listener.
 */
package com.evdelio.android.ui.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.ui.fragments.SettingsFragment;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

/**
 * Activity to display preferences
 */
public class SettingsActivity extends NavigationDrawerActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback  {
	protected AppBarLayout appBarLayout;

	@Override
	public boolean onPreferenceStartScreen(@NonNull PreferenceFragmentCompat fragment, @NonNull PreferenceScreen screen) {
	        SettingsFragment preferenceFragment = new SettingsFragment();
	        Bundle args = new Bundle();
	        // ARG_PREFERENCE_ROOT makes the new fragment show only the preferences under this
	        // screen's key.
	        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.getKey());
	        preferenceFragment.setArguments(args);
	        getSupportFragmentManager().beginTransaction()
	                .replace(R.id.settings_content, preferenceFragment)
	                .addToBackStack(screen.getKey())
	                .commit();
	        // Returning true tells the preference library that this activity handled the screen
	        // change.
	        return true;
	}

    public void showErrorSnackbar(int message) {
		// Uses the inherited coordinatorLayout assigned in setupNavigationDrawer, so onCreate must
		// have finished before this is called.
		if (resumed)
			Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;

		setContentView(R.layout.activity_settings);
		appBarLayout = findViewById(R.id.app_bar_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// After recreation from saved state (e.g. an appearance change) the fragment manager
		// restores the fragment itself.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.settings_content, new SettingsFragment())
					.commit();
        setupNavigationDrawer();
    }
	
	@Override
	public synchronized void onEventMainThread(RequestFailedEvent event) {
		Log.debug("RequestFailedEvent");
		
		// The pending copy in BaseActivity and the sticky copy on EventBus are both cleared before
		// onCancel, so neither is kept for later delivery.
		BaseActivity.pendingStickyEvent = null;
		EventBus.getDefault().removeStickyEvent(RequestFailedEvent.class);
		event.listener.onCancel();
	}
}
