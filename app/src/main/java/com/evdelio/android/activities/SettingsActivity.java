/*
 * Shows the preference screen loaded from R.xml.preferences and keeps its sleep-timer entries in
 * step with the stored values. A change to screenAwake sends a broadcast at once. A change to any
 * of the three sleep-timer keys, seen through onSharedPreferenceChanged, refreshes those entries
 * and sends a sleep-timer broadcast. updateSleepTimerPreferences enables or disables the time and
 * wait-song entries and turns the stored time into the time entry's summary.
 */
package com.evdelio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evdelio.android.R;
import com.evdelio.android.util.Log;

import java.util.Date;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	protected ListPreference audioQuality;
	protected CheckBoxPreference sleepTimerEnabled;
	protected Preference sleepTimerTime;
	protected CheckBoxPreference sleepTimerWaitSong;
	protected CheckBoxPreference screenAwake;
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
	                
		audioQuality = (ListPreference)findPreference("audioQuality");
		sleepTimerEnabled = (CheckBoxPreference)findPreference("sleepTimerEnabled");
		sleepTimerTime = findPreference("sleepTimerTime");
		sleepTimerWaitSong = (CheckBoxPreference)findPreference("sleepTimerWaitSong");
		screenAwake = (CheckBoxPreference)findPreference("screenAwake");		
		// Registered so that onSharedPreferenceChanged sees stored changes from every preference
		// on this screen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);		
		
		audioQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// Accepts every value; returning false would keep the old one.
				return true;
			}
		});
		
		screenAwake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// Sent from onPreferenceChange, which runs before the new value is stored.
				SettingsActivity.this.sendBroadcast(new Intent("com.evdelio.android.JangoService.BROADCAST_SCREEN_AWAKE_UPDATED"));
				return true;
			}
		});
		
		sleepTimerEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Uses newValue because the stored value is still the old one when this runs.
				updateSleepTimerPreferences((Boolean)newValue);			
				return true;
			}
		});		
		// Applies the stored state when the screen opens; with no stored value the timer counts as
		// off.
		boolean sleepTimerEnabledValue = getPreferenceScreen().getSharedPreferences().getBoolean("sleepTimerEnabled", false);
		updateSleepTimerPreferences(sleepTimerEnabledValue);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean sleepTimerEnabledValue = getPreferenceScreen().getSharedPreferences().getBoolean("sleepTimerEnabled", false);		
		// Other keys are ignored; for these three the enabled state is read back from storage, so
		// it already holds the new value.
		if(key.equals("sleepTimerEnabled") || key.equals("sleepTimerTime") || key.equals("sleepTimerWaitSong")) {						
			updateSleepTimerPreferences(sleepTimerEnabledValue);
			sendBroadcast(new Intent("com.evdelio.android.JangoService.BROADCAST_SLEEP_TIMER_UPDATED"));									
		}
	}
		
	private void updateSleepTimerPreferences(boolean sleepTimerEnabled) {
		sleepTimerTime.setEnabled(sleepTimerEnabled);
		sleepTimerWaitSong.setEnabled(sleepTimerEnabled);
		// Stored as hours and minutes joined by a colon: 22:30 sets today's date to 22:30:00,
		// shown in the locale's format, while 7 has no second part and, like non-numeric text,
		// falls into the catch and shows not selected.
		String sleepTimerTimeValue = getPreferenceScreen().getSharedPreferences().getString("sleepTimerTime", null);
		if(sleepTimerTimeValue != null) {
			try {
			    String[] timeParts = sleepTimerTimeValue.split(":");		    
			    Date date = new Date();
			    date.setHours(Integer.parseInt(timeParts[0]));
			    date.setMinutes(Integer.parseInt(timeParts[1]));
			    date.setSeconds(0);		    
			    sleepTimerTime.setSummary(date.toLocaleString());
			} catch(Exception ex) {
				Log.d("SettingsActivity.updateSleepTimerPreferences(): Error parsing sleep timer date. Ignoring");
				sleepTimerTime.setSummary(R.string.not_selected);
			}
		} else {
			sleepTimerTime.setSummary(R.string.not_selected);
		}		
	}
}
