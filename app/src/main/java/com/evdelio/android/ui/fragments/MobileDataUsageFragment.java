package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.service.NetworkUsageTracker;
import com.evdelio.android.ui.activities.MobileDataUsageActivity;
import com.evdelio.android.ui.views.MobileDataUsageSummaryPreference;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

public class MobileDataUsageFragment extends PreferenceFragmentCompat implements SingleChoiceListDialogFragment.SingleChoiceListDialogListener
{
    protected AppSession session;
    protected Preferences preferences;

    /**
     * Null if the host is not a MobileDataUsageActivity. The permission check and the show-logs
     * action both use it.
     */
    protected MobileDataUsageActivity dataUsageActivity;

    protected MobileDataUsageSummaryPreference usageSummary;
    protected SwitchPreference limitSwitch;
    protected Preference limitPreference;
    protected PreferenceCategory debugCategory;
    protected CheckBoxPreference trackWifiPreference;
    protected CheckBoxPreference startTimeZeroPreference;
    protected Preference showLogsPreference;

    /**
     * The limit is turned on only if the usage-stats permission is granted; without it the system
     * screen that grants usage access is opened, and the stored value stays off.
     */
    private boolean setDataUsageEnabled(Boolean enable)
    {
        // Example: with enable true and no permission, isEnabled is false, the usage access screen
        // opens, false is stored and the method returns false. With enable false, false is stored
        // and it returns true.
        boolean isEnabled = enable && NetworkUsageTracker.hasUsageStatsPermission(dataUsageActivity);
        if (enable && !isEnabled)
        {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
        preferences.setEnableDataUsageLimit(isEnabled);
        // The return value becomes the preference change result; false makes the preference
        // library reject the toggle, so the switch keeps its old state.
        return isEnabled == enable;
    }

    private boolean onDataUsageLimitToggled(Preference preference, Object newValue)
    {
        return setDataUsageEnabled((Boolean)newValue);
    }

    private boolean onDataUsageLimitClicked(Preference preference)
    {
        // The tag given to show below is what onItemSelected checks to recognise the answer from
        // this dialog.
        SingleChoiceListDialogFragment fragment = SingleChoiceListDialogFragment.createWithTitleRes(R.string.preference_title_data_usage_limit, 0, R.array.dataLimitLabelsInMB, this);
        fragment.show(getParentFragmentManager(), "dataUsageLimit");
        return true;
    }

    private boolean onTrackWifiToggled(Preference preference, Object newValue)
    {
        Boolean isEnabled = (Boolean)newValue;
        preferences.setTrackWifiUsage(isEnabled);

        refreshSummaries();
        return true;
    }

    private boolean onStartTimeZeroToggled(Preference preference, Object newValue)
    {
        Boolean isEnabled = (Boolean)newValue;
        preferences.setStartTimeZero(isEnabled);

        refreshSummaries();
        return true;
    }

    private void refreshSummaries()
    {
        // Sets the switch again from storage so it matches what setDataUsageEnabled actually
        // stored.
        limitSwitch.setChecked(preferences.isEnableDataUsageLimit());
        // The stored limit is in bytes, as written by onItemSelected, and formatSize turns it into
        // readable text.
        limitPreference.setSummary(StringHelper.formatSize(preferences.getDataUsageLimit()));

        // The checkbox is updated only if the preference was found in the XML.
        if (trackWifiPreference != null)
        {
            trackWifiPreference.setChecked(preferences.isTrackWifiUsage());
        }

        usageSummary.updateUsage();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Must run before the findPreference lookups below, which search the inflated hierarchy.
        addPreferencesFromResource(R.xml.mobile_data_usage);

        preferences = Preferences.getInstance();
        session = AppSession.getInstance();

        usageSummary = findPreference("dataUsageSummary");
        limitSwitch = findPreference("enableDataUsageLimit");
        limitPreference = findPreference("dataUsageLimit");
        debugCategory = findPreference("debuggingOptionsCategory");
        trackWifiPreference = findPreference("trackWifi");
        startTimeZeroPreference = findPreference("startTimeZero");
        showLogsPreference = findPreference("showNetworkStatsManagerLogs");

        // The two checkboxes are taken out of the debugging category and then the category is
        // taken off the screen, so none of these debugging options are shown.
        debugCategory.removePreference(trackWifiPreference);
        debugCategory.removePreference(startTimeZeroPreference);

        getPreferenceScreen().removePreference(debugCategory);

        limitSwitch.setOnPreferenceChangeListener((preference, newValue) -> onDataUsageLimitToggled(preference, newValue));
        limitPreference.setOnPreferenceClickListener(preference -> onDataUsageLimitClicked(preference));
        trackWifiPreference.setOnPreferenceChangeListener((preference, newValue) -> onTrackWifiToggled(preference, newValue));
        startTimeZeroPreference.setOnPreferenceChangeListener((preference, newValue) -> onStartTimeZeroToggled(preference, newValue));
        showLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The string returned by copyLogsToClipboard is shown in the activity's message
                // dialog.
                dataUsageActivity.showMessageDialog(NetworkUsageTracker.copyLogsToClipboard());
                return true;
            }
        });
    }

    protected void attachActivity(Context context)
    {
        try
        {
            dataUsageActivity = (MobileDataUsageActivity) context;
        }
        catch (ClassCastException ex)
        {
            Log.errorWithThrowable("Error casting activity reference", ex);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(23)
    public void onAttach(Context context)
    {
        super.onAttach(context);
        attachActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reads the stored values and current usage again each time the screen returns to the
        // foreground, for example after coming back from the usage access settings.
        refreshSummaries();
    }

    @Override
    public void onItemSelected(SingleChoiceListDialogFragment fragment, int position)
    {
        // Only the limit dialog, shown with this tag, is handled here; answers from other dialogs
        // are ignored.
        if (fragment.getTag().equals("dataUsageLimit"))
        {
            // The position chosen from the label list indexes this array of megabyte values; a
            // position past its end is ignored.
            int[] limits = getResources().getIntArray(R.array.dataLimits);
            if (position < limits.length)
            {
                // Convert from MB to bytes
                long dataUsageLimit = (long)(limits[position]) * 1000000l;
                // Example: a 500 MB entry gives 500 × 1,000,000 = 500,000,000 bytes. The cast to
                // long before multiplying keeps entries above 2147 MB from overflowing int.
                preferences.setDataUsageLimit(dataUsageLimit);

                Log.debug("setDataUsageLimit: " + dataUsageLimit);

                refreshSummaries();
            }
        }
    }
}
