/*
 * Lazily created singleton over the plain preferences file "jango_prefs". On first construction it
 * copies every readable value out of the legacy encrypted store. A background thread then deletes
 * the legacy files once the copy has been written. Every typed getter and setter logs and swallows
 * exceptions, and a getter returns the caller's default when it fails. Strings use a convention:
 * null is stored as "", and "" reads back as null.
 */
package com.evdelio.android.core.entities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppPreferences {
	/**
	 * Created on first use inside the synchronized getInstance, so two threads never build two
	 * instances.
	 */
	private static AppPreferences instance = null;
	private final SharedPreferences prefs;

	private AppPreferences(Context context) {
		prefs = context.getSharedPreferences("jango_prefs", Context.MODE_PRIVATE);
		// One-time migration of stored values out of the encrypted store
		if (!prefs.getBoolean("migratedFromEncryptedPrefs", false)) {
			// Runs on whichever thread first calls getInstance, while the class lock is held. The
			// flag is written in the same edit as the migrated values, so later launches skip this
			// step.
			migrateFromEncryptedPrefs(context);
		}
	}

	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			// The application context keeps the singleton from holding a shorter-lived context.
			instance = new AppPreferences(JangoApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	// Deletes the encrypted store only after the migrated values are known to be on disk
	private void deleteLegacyPrefs(Context context) {
		// An empty commit blocks until earlier queued writes, including the migration's apply,
		// reach disk. It returns false if writing fails, and then nothing is deleted.
		if (prefs.edit().commit()) {
			context.deleteSharedPreferences("jango_encrypted_prefs");
			// This is the store in which the androidx security library keeps the keysets for
			// encrypted preferences.
			context.deleteSharedPreferences("__androidx_security_crypto_encrypted_prefs__");
		}
	}

	// Reads everything it can from the old encrypted prefs and moves it into the plain store.
	// If the encrypted prefs cannot be opened, falls back to the entries whose keys are still readable.
	private void migrateFromEncryptedPrefs(Context context) {
		Map<String, ?> old = readEncryptedPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : old.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Each value is written back with the typed put that matches its runtime type, so
			// types survive the move.
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Set) {
				// SharedPreferences only holds string sets, so the unchecked cast matches what
				// getAll can return.
				@SuppressWarnings("unchecked")
				Set<String> set = (Set<String>) value;
				editor.putStringSet(key, set);
			}
		}
		// The flag is set even when the map is empty, so a missing or unreadable legacy store is
		// not retried on every launch.
		editor.putBoolean("migratedFromEncryptedPrefs", true);
		// apply updates memory at once, so reads through prefs see the migrated values
		// immediately, while the disk write happens asynchronously.
		editor.apply();
		Log.debug("Preferences: moved " + old.size() + " values out of encrypted prefs");

		// Wipe the legacy store only once the new file is durably on disk
		new Thread(() -> deleteLegacyPrefs(context), "PrefsMigration").start();
	}

	private Map<String, ?> readEncryptedPrefs(Context context) {
		// Android keeps preferences as shared_prefs/<name>.xml under the data directory. Checking
		// first avoids building a master key when no legacy store exists.
		File prefsFile = new File(context.getApplicationInfo().dataDir, "shared_prefs/jango_encrypted_prefs.xml");
		if (!prefsFile.exists()) {
			return Collections.emptyMap();
		}
		try {
			// The key and encryption schemes must match those the legacy store was written with,
			// or opening or reading fails and the catch branch runs.
			SharedPreferences old = EncryptedSharedPreferences.create(
					context,
					"jango_encrypted_prefs",
					new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			return old.getAll();
		} catch (Exception e) {
			Log.errorWithThrowable("Preferences: encrypted prefs unreadable, keeping plain entries", e);
			// Keep only the raw entries whose keys look like plain preference names
			Map<String, ?> all = context.getSharedPreferences("jango_encrypted_prefs", Context.MODE_PRIVATE).getAll();
			Map<String, Object> plain = new HashMap<>();
			for (Map.Entry<String, ?> entry : all.entrySet()) {
				// Example: "volume" and "lastStation_3" match. "last_station" does not, because
				// only digits may follow the single underscore, and more than 40 letters also
				// fails.
				if (entry.getKey().matches("[A-Za-z]{1,40}(_[0-9]+)?")) {
					plain.put(entry.getKey(), entry.getValue());
				}
			}
			return plain;
		}
	}

	public boolean getBoolean(String key, boolean defaultVal) {
		try {
			// SharedPreferences throws ClassCastException when the key holds another type. That
			// case lands in the catch and yields the default.
			return prefs.getBoolean(key, defaultVal);
		} catch (Exception e) {
			Log.errorWithThrowable("Error getting boolean preference: " + key, e);
			return defaultVal;
		}
	}

	public int getInt(String key, int defaultVal) {
		try {
			return prefs.getInt(key, defaultVal);
		} catch (Exception e) {
			Log.errorWithThrowable("Error getting int preference: " + key, e);
			return defaultVal;
		}
	}

	public long getLong(String key, long defaultVal) {
		try {
			return prefs.getLong(key, defaultVal);
		} catch (Exception e) {
			Log.errorWithThrowable("Error getting long preference: " + key, e);
			return defaultVal;
		}
	}

	public String getString(String key, String defaultVal) {
		try {
			// Empty strings are returned as null, so a null saved by putString reads back as null
			// even when the default is "".
			String value = prefs.getString(key, defaultVal);
			// Example: if putString(k, null) stored "", then getString(k, "x") returns null, not
			// "x".
			if (value != null && value.equals("")) {
				value = null;
			}
			return value;
		} catch (Exception e) {
			Log.errorWithThrowable("Error getting string preference: " + key, e);
			// This path returns the default unchanged, so a default of "" can come back as ""
			// here.
			return defaultVal;
		}
	}

	public void putBoolean(String key, boolean value) {
		try {
			// Errors are only logged, so the caller is never told that a write failed.
			prefs.edit().putBoolean(key, value).apply();
		} catch (Exception e) {
			Log.errorWithThrowable("Error putting boolean preference: " + key, e);
		}
	}

	public void putInt(String key, int value) {
		try {
			prefs.edit().putInt(key, value).apply();
		} catch (Exception e) {
			Log.errorWithThrowable("Error putting int preference: " + key, e);
		}
	}

	public void putLong(String key, long value) {
		try {
			prefs.edit().putLong(key, value).apply();
		} catch (Exception e) {
			Log.errorWithThrowable("Error putting long preference: " + key, e);
		}
	}

	public void putString(String key, String value) {
		try {
			if (value == null) {
				// Storing "" keeps the key present instead of removing it, so null round-trips
				// through getString.
				value = "";
			}
			prefs.edit().putString(key, value).apply();
		} catch (Exception e) {
			Log.errorWithThrowable("Error putting string preference: " + key, e);
		}
	}
}
