/*
 * Presents the advanced settings screen and keeps it in step with two shared singletons: the
 * Preferences store for playback and screen options, and the AppSession sleep timer.
 * onCreatePreferences inflates the preference XML, looks up each row by key and attaches listeners
 * that write each toggle straight back to those singletons. bindPreferenceValues works the other
 * way, copying stored state into the widgets on every onResume and again after the sleep timer is
 * switched on or off. Tapping the sleep time row opens a TimePickerDialogFragment tagged
 * "sleepTimerSetTime", whose positive callback turns the picked hour and minute into the timer's
 * end time and starts it.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.SleepTimer;
import com.evdelio.android.core.events.ScreenTimeoutUpdatedEvent;
import com.evdelio.android.ui.activities.AdvancedOptionsActivity;
import com.evdelio.android.ui.activities.MobileDataUsageActivity;
import com.evdelio.android.ui.views.GroupedListDecoration;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.LogcatHelper;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.Calendar;

public class AdvancedOptionsFragment extends PreferenceFragmentCompat implements TimePickerDialogFragment.TimePickerDialogListener {
    protected Preferences preferences;
    protected AppSession appSession;
    /**
     * Set by attachActivity when the host is an AdvancedOptionsActivity; stays null otherwise.
     */
    protected AdvancedOptionsActivity activity;

    protected CheckBoxPreference resumePlaybackHeadsetPreference;
    protected CheckBoxPreference disableScreenTimeoutPreference;
    protected CheckBoxPreference enableExoPlayerPreference;
    protected CheckBoxPreference playbackPreference;
    protected CheckBoxPreference enableSleepTimerPreference;
    protected Preference sleepTimerTimePreference;
    protected CheckBoxPreference enableSleepPlayLastSongToEndPreference;

    @Override
    public void onPositiveClick(TimePickerDialogFragment dialog, int hour, int minute) {
        // Only the dialog shown with the tag "sleepTimerSetTime" is handled, so other time pickers
        // using this listener cannot change the sleep timer.
        if (dialog.getTag().equals("sleepTimerSetTime")) {
            Log.debug("selectedHour=" + hour + "  selectedMinute=" + minute);

            // The timer is changed in place on the shared session, so the new end time is seen by
            // every other reader of AppSession.
            SleepTimer sleepTimer = AppSession.getInstance().sleepTimer;

            // verify timer is actually in the future
            Calendar currentTime = Calendar.getInstance();

            // The end time starts from now, and only hour, minute and second are replaced, so the
            // date is today and milliseconds keep their current value.
            sleepTimer.endTime = Calendar.getInstance();
            sleepTimer.endTime.set(Calendar.HOUR_OF_DAY, hour);
            sleepTimer.endTime.set(Calendar.MINUTE, minute);
            sleepTimer.endTime.set(Calendar.SECOND, 0);

            // A time earlier than now is taken to mean tomorrow. Example: at 23:30, picking 07:15
            // gives today at 07:15:00, which is already past, so one day is added and the timer
            // ends at 07:15 the next morning.
            if (sleepTimer.endTime.getTimeInMillis() < currentTime.getTimeInMillis()) {
                // add a day to the timestamp
                sleepTimer.endTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            // The summary shows the end date and time in the default locale's medium date and
            // short time format.
            sleepTimerTimePreference.setSummary(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(sleepTimer.endTime.getTime()));
            Log.debug("sleepTimerCalendar=" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(sleepTimer.endTime.getTime()));

            // Started only after endTime is fully set, so the timer runs with the newly chosen
            // time.
            sleepTimer.start();
        }
    }

    /**
     * Cancelling the picker leaves the existing sleep timer as it was.
     */
    @Override
    public void onNegativeClick(TimePickerDialogFragment dialog, int hour, int minute) {

    }

    /**
     * Static wrapper so the anonymous listeners can re-bind through an explicit fragment
     * reference.
     */
    static void refreshPreferences(AdvancedOptionsFragment fragment) {
        fragment.bindPreferenceValues();
    }

    /**
     * Disables the row while the cache is being cleared so repeated taps cannot start overlapping
     * clears; the completion callback enables it again. Returning true marks the click as handled.
     */
    private boolean clearCachedImages(Preference preference) {
        Log.debug("Clear cached images");
        preference.setEnabled(false);
        ImageHelper.clearCache(() -> onCachedImagesCleared(preference));
        return true;
    }

    private void onCachedImagesCleared(Preference pref) {
        pref.setEnabled(true);
        // requireContext throws once the fragment is detached, so the toast is shown only while it
        // is still added; the row is re-enabled either way.
        if (this.isAdded()) {
            Toast.makeText(requireContext(), R.string.cached_images_cleared, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean openMobileDataUsage(Preference preference) {
        // open the Mobile Data Usage activity
        Intent intent = new Intent(requireContext(), MobileDataUsageActivity.class);
        this.startActivity(intent);
        return true;
    }

    /**
     * Copies stored values into the widgets. setChecked does not invoke the change listeners, so
     * binding writes nothing back to Preferences or the timer.
     */
    private void bindPreferenceValues() {
        resumePlaybackHeadsetPreference.setChecked(preferences.isResumePlaybackHeadset());
        disableScreenTimeoutPreference.setChecked(preferences.isDisableScreenTimeout());
        enableExoPlayerPreference.setChecked(preferences.isExoPlayerEnabled());
        enableSleepTimerPreference.setChecked(appSession.sleepTimer.enabled);
        // The time row and the last-song option can be used only while the timer is enabled.
        sleepTimerTimePreference.setEnabled(appSession.sleepTimer.enabled);
        // A null end time means no time has been chosen yet, shown with the no_sleep_timer text.
        if (appSession.sleepTimer.endTime != null) {
            sleepTimerTimePreference.setSummary(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(appSession.sleepTimer.endTime.getTime()));
        } else {
            sleepTimerTimePreference.setSummary(R.string.no_sleep_timer);
        }
        enableSleepPlayLastSongToEndPreference.setEnabled(appSession.sleepTimer.enabled);
        enableSleepPlayLastSongToEndPreference.setChecked(appSession.sleepTimer.waitForSongEnd);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // attach to the preference XML file
        addPreferencesFromResource(R.xml.advanced_options_activity_preferences);

        // The singletons are fetched here, before any listener or bindPreferenceValues uses them;
        // onResume depends on this having already run.
        preferences = Preferences.getInstance();
        appSession = AppSession.getInstance();

        // These six rows must exist in the XML under these keys, because their listeners are
        // attached without null checks; only the two action rows below are checked.
        resumePlaybackHeadsetPreference = findPreference("resumePlaybackHeadset");
        disableScreenTimeoutPreference = findPreference("disableScreenTimeout");
        enableExoPlayerPreference = findPreference("enableExoPlayer");
        enableSleepTimerPreference = findPreference("enableSleepTimer");
        sleepTimerTimePreference = findPreference("sleepTimerTime");
        enableSleepPlayLastSongToEndPreference = findPreference("enableSleepPlayLastSongToEnd");
        Preference clearCachedImages = findPreference("clearCachedImages");
        if (clearCachedImages != null) {
            clearCachedImages.setOnPreferenceClickListener(this::clearCachedImages);
        }

        Preference openMobileDataUsage = findPreference("mobileDataUsage");
        if (openMobileDataUsage != null) {
            openMobileDataUsage.setOnPreferenceClickListener(this::openMobileDataUsage);
        }

        // Each change listener casts the new value to Boolean and stores it; returning true lets
        // the checkbox accept and show the new state.
        resumePlaybackHeadsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean result = (Boolean) newValue;
                preferences.setResumePlaybackHeadset(result);
                return true;
            }
        });

        disableScreenTimeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean result = (Boolean) newValue;
                preferences.setDisableScreenTimeout(result);
                // Posting ScreenTimeoutUpdatedEvent tells subscribers on the default EventBus that
                // the setting has just changed.
                EventBus.getDefault().post(new ScreenTimeoutUpdatedEvent());
                return true;
            }
        });

        enableExoPlayerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean result = (Boolean) newValue;
                preferences.setEnableExoPlayer(result);
                return true;
            }
        });

        if (playbackPreference != null) {
            playbackPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean result = (Boolean) newValue;
                        preferences.setEnableLogcat(result);
                        LogcatHelper.stop();
                        return true;
                }
            });
        }

        enableSleepTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The flag is written before start() and the refresh, so both see the new state;
                // the refresh then enables or greys out the time and last-song rows.
                appSession.sleepTimer.enabled = (Boolean) newValue;
                appSession.sleepTimer.start();
                refreshPreferences(AdvancedOptionsFragment.this);
                return true;
            }
        });

        sleepTimerTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens at the current end time, cloned so the dialog cannot change the
                // live timer; with no end time it opens five minutes from now.
                Calendar selectedDate = Calendar.getInstance();

                if (appSession.sleepTimer.endTime != null) {
                    selectedDate = (Calendar)appSession.sleepTimer.endTime.clone();
                } else {
                    // add 5 minutes to the current time
                    selectedDate.add(Calendar.MINUTE, 5);
                }

                // Passing this fragment as the listener routes the chosen time to onPositiveClick;
                // the tag given to show must match the one checked there.
                TimePickerDialogFragment dialog = TimePickerDialogFragment.createWithResIds(R.string.sleep_timer, 0, selectedDate, R.string.set, R.string.cancel, AdvancedOptionsFragment.this);
                dialog.show(getParentFragmentManager(), "sleepTimerSetTime");

                return true;
            }
        });

        enableSleepPlayLastSongToEndPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only the flag is stored; the timer is not restarted.
                appSession.sleepTimer.waitForSongEnd = (Boolean) newValue;
                return true;
            }
        });
    }

    protected void attachActivity(Context context) {
        try {
            // A host that is not an AdvancedOptionsActivity is logged and leaves activity null
            // instead of failing the attach.
            activity = (AdvancedOptionsActivity) context;
        } catch (ClassCastException e) {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binding on every resume picks up changes made to the singletons while the screen was
        // not visible.
        bindPreferenceValues();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated so the preference list view already exists.
        GroupedListDecoration.attach(this);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }
}
