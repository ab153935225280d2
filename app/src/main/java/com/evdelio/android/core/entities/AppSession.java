/*
 * Process-wide singleton holding mutable session state: the user, GUID, stations, genres, settings
 * and sleep timer. Callers read and write most fields directly. restoreSession loads the user and
 * GUID from Preferences, and save writes them back at most once a minute unless forced. reset
 * clears login-related fields in memory only.
 */
package com.evdelio.android.core.entities;

import android.os.Bundle;

import com.evdelio.android.core.entities.xml.Genre;
import com.evdelio.android.core.entities.xml.GenreCategory;
import com.evdelio.android.core.entities.xml.Notification;
import com.evdelio.android.core.entities.xml.Settings;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.util.BaseActivityRunnable;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class AppSession {
	private static final AppSession instance = new AppSession();
	/**
	 * Starts at 0, so the first unforced save always proceeds.
	 */
	private long lastSaveTime;

	public boolean shuffling;
	public String lastError;
	public boolean powerSavePromptDismissed;
	public Bundle savedState;
	public BaseActivityRunnable activityRunnable;
	public Notification notification;
	public String guid;
	public User user;
	public Station station;
	public Station currentStation;
	public Song currentSong;
	public ArrayList<Genre> genres;
	public ArrayList<GenreCategory> genreCategories;
	public Genre currentGenre;
	public boolean guestEnabled;
	public boolean settingsLoaded = false;
	public SleepTimer sleepTimer = new SleepTimer();
	/** Firebase messaging token of this device (JangoFirebaseMessagingService.onNewToken and fetchToken). */
	public String fcmToken;
	/**
	 * Starts as an empty Settings. setSettings may replace it with any value, including null.
	 */
	private Settings settings = new Settings();

	private AppSession() {
		// During static initialisation instance is still null, so only a second construction, such
		// as through reflection, throws.
		if (instance != null) {
			throw new IllegalStateException("Already instantiated");
		}
		powerSavePromptDismissed = false;
	}

	public static AppSession getInstance() {
		return instance;
	}

	public Settings getSettings() {
		return settings;
	}

	public boolean isLoggedIn() {
		// Logged in only when the GUID and a user are both present, the user has an Id and the user
		// is marked authenticated.
		return (guid != null && user != null && user.Id != null && user.IsAuthenticated);
	}

	/**
	 * Station, currentGenre, settings, shuffling and fcmToken are kept. Storage is untouched until
	 * the next save writes the cleared user and GUID.
	 */
	public void reset() {
		guid = null;
		user = null;
		guestEnabled = false;
		currentStation = null;
		currentSong = null;
		genreCategories = null;
		genres = null;
		notification = null;
		sleepTimer.cancel();
	}

	public boolean restoreSession() {
		try {
			Preferences pref = Preferences.getInstance();
			boolean sessionOK = false;

			User user = pref.getUser();
			String guid = pref.getGUID();
			// Stations must be present too, so a stored user without stations is treated as no
			// session.
			if (guid != null && user != null && user.Id != null && user.Stations != null) {
				sessionOK = true;
			}

			if (sessionOK) {
				Log.debug("Valid session found, restoring cookies");

				this.user = user;
				// The stored GUID is restored, as save writes it.
				this.guid = guid;
			} else {
				Log.debug("No valid session found");
			}
			return sessionOK;
		} catch (Exception e) {
			Log.errorWithThrowable("Error storing session", e);
		}
		// Also the result when reading Preferences throws.
		return false;
	}

	public void save() {
		save(false);
	}

	/**
	 * synchronized makes the elapsed-time check and the lastSaveTime update atomic across threads.
	 */
	public synchronized void save(boolean force) {
		try {
			long time = (new Date()).getTime();
			// Example: last save at 100000 ms. A call at 160000 sees 60000 elapsed and is skipped,
			// while one at 160001 saves.
			if (!force && time - lastSaveTime <= 60000) {
				Log.debugFormat("The session has been recently saved. Ignoring (elapsed time: %d ms)", time - lastSaveTime);
				return;
			}
			Preferences pref = Preferences.getInstance();
			pref.setUser(user);
			pref.setGUID(guid);
			// Updated only after both writes succeed, so a failed save is not throttled on the
			// next call.
			lastSaveTime = time;
		} catch (Exception e) {
			Log.errorWithThrowable("Error storing session", e);
		}
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}
}
