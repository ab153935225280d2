/*
 * Shows mobile received bytes against a stored limit in a preference row. A text view shows the
 * count in millions of bytes, and an arc shows the percentage and both sizes formatted.
 * onBindViewHolder captures the two views and then fills them; updateUsage does nothing before
 * that first bind.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.evdelio.android.R;
import com.evdelio.android.service.NetworkUsageTracker;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

/**
 * Custom summary view for the mobile data preference
 */
public class MobileDataUsageSummaryPreference extends Preference {

    public MobileDataUsageSummaryPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MobileDataUsageSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView usageText;
    private ArcProgress arcProgress;

    public void updateUsage() {
        if (usageText != null && arcProgress != null) {
            long used = NetworkUsageTracker.getMobileRxBytes();
            long limit = NetworkUsageTracker.getPreferenceValue();

            // A negative byte count is shown as zero.
            if (used < 0) {
                used = 0;
            }

            // For example, 750,000,000 bytes used of a 1,000,000,000 limit gives 75. The result is
            // clamped to 0–100 and then truncated by the int cast below.
            double progressPct = ((double)used / (double)limit) * 100d;
            if (progressPct < 0) {
                progressPct = 0;
            } else if (progressPct > 100) {
                progressPct = 100;
            }

            Log.debugFormat("used=%d  limit=%d  progress=%f", used, limit, progressPct);

            // Integer division by a million bytes, so 2,500,000 shows as 2.
            usageText.setText(String.valueOf(used / 1000000));

            arcProgress.setBottomText(StringHelper.formatSize(used) + " / " + StringHelper.formatSize(limit));

            arcProgress.setProgress((int)progressPct);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        usageText = (TextView) holder.findViewById(R.id.view_progress_summary_preference);
        arcProgress = (ArcProgress)holder.findViewById(R.id.view_arc_progress);
        updateUsage();
    }

}
