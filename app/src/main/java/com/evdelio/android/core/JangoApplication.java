/*
 * Keeps the process-wide Application instance and, on start, records the first-start event and
 * sets the night mode from the stored appearance. The static helpers read that instance, so they
 * work only after onCreate has run.
 */
package com.evdelio.android.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.service.ConversionEvents;

public class JangoApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before then.
	 */
	private static JangoApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();

		INSTANCE = this;
		ConversionEvents.recordFirstStart();
		applyAppearance();
	}

	public static JangoApplication getInstance() {
		return INSTANCE;
	}

	/** Applies the stored appearance ("dark", "light" or "system") as the app's night mode. */
	public static void applyAppearance() {
		String appearance = Preferences.getInstance().getAppearance();
		if ("light".equals(appearance)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		} else if ("system".equals(appearance)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		} else {
			// Reached for "dark" and for any other or missing value, which makes night mode the
			// default.
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
	}

	/** True while the app shows light: artwork is then tinted with the muted swatch instead. */
	public static boolean useAlternateTint() {
		// Masks uiMode to its night bits. Both "no" and "undefined" count as light, so the
		// alternate tint is used.
		int nightMode = INSTANCE.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode != Configuration.UI_MODE_NIGHT_YES;
	}

	public boolean isPowerSaveMode() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager is treated as power saving off.
		return powerManager != null && powerManager.isPowerSaveMode();
	}

}
