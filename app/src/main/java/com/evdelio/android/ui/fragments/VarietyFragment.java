/*
 * Lets the user set the music-variety level with a circular seek bar and sends the value to the
 * server after a short pause. Each drag end schedules sendVariety one second later, a new drag
 * cancels it, and onPause sends any scheduled change at once. Only one request runs at a time: a
 * change made during a request is queued and sent when that request finishes. The saved preference
 * is updated only on success.
 */
package com.evdelio.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.util.Log;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class VarietyFragment extends Fragment
{
    /**
     * Wait after the finger lifts before sending, so several quick adjustments produce a single
     * request.
     */
    private static final long APPLY_DELAY_MS = 1000;

    /**
     * Application context, kept so the analytics call in the response callback does not depend on
     * the fragment still being attached.
     */
    private Context appContext;
    protected ConstraintLayout rootLayout;
    protected TextView valueText;
    protected CircularSeekBar seekBar;
    protected int variety;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable applyRunnable = this::sendVariety;
    /**
     * True from drag end until sendVariety runs; onPause uses it to send a change that is still
     * waiting out the delay.
     */
    private boolean pendingChange;
    private boolean requestInFlight;
    /**
     * Set when a send is asked for during a request; onRequestComplete then sends the latest
     * variety.
     */
    private boolean resendRequested;
    /**
     * Last value sent or confirmed; a send whose value equals it is skipped.
     */
    private int sentValue;

    private void onRequestComplete()
    {
        requestInFlight = false;
        // Example: a request for 40 is in flight and the user picks 70; the second call only sets
        // this flag, and when 40 completes, 70 is sent.
        if (resendRequested)
        {
            resendRequested = false;
            sendVariety();
        }
    }

    private void sendVariety()
    {
        pendingChange = false;

        if (requestInFlight)
        {
            resendRequested = true;
            return;
        }

        final int newVariety = variety;
        if (newVariety == sentValue)
        {
            Log.debug("Variety unchanged (" + newVariety + "), not sent");
            return;
        }

        requestInFlight = true;
        // Recorded before the reply arrives so that a repeat call with the same value is dropped
        // while this request is pending.
        sentValue = newVariety;

        ApiClient.getInstance().sendMdc(null, String.valueOf(newVariety), new ApiClient.ResponseListener<RawXmlResponse>()
        {
            @Override
            public void onSuccess(RawXmlResponse response)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("variety", newVariety);
                JangoFirebaseMessagingService.logAnalyticsEvent(appContext, "musicDiscoveryControl", bundle);
                Preferences.getInstance().setVariety(newVariety);

                String message;
                // Levels 1–33, 34–66 and 67–100 get the three messages; for example, 50 gives the
                // even-mix text.
                if (newVariety <= 33)
                {
                    message = "Popular favorites. Setting saved.";
                }
                else if (newVariety <= 66)
                {
                    message = "Even mix. Setting saved.";
                }
                else
                {
                    message = "Wide variety. Setting saved.";
                }

                // The reply can arrive after the view is gone, and the snackbar needs a live root
                // layout.
                if (isAdded() && getView() != null)
                {
                    Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
                }

                onRequestComplete();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode)
            {
                Log.debug("Error setting mdc (" + errorMessage + " - " + errorCode + ")");
                // Falls back to the last saved value so that a retry of the failed value is not
                // skipped as unchanged.
                sentValue = Preferences.getInstance().getVariety();

                if (isAdded() && getView() != null)
                {
                    Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                }

                onRequestComplete();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_variety, container, false);

        rootLayout = view.findViewById(R.id.constraintLayout);
        valueText = view.findViewById(R.id.valueText);
        seekBar = view.findViewById(R.id.seekBar);
        appContext = inflater.getContext().getApplicationContext();

        variety = Preferences.getInstance().getVariety();
        // While a request is pending its callback updates sentValue, so it is only reset here when
        // nothing is in flight.
        if (!requestInFlight)
        {
            sentValue = variety;
        }

        // Set before the listener below is attached, so this initial progress does not pass
        // through the listener.
        seekBar.setProgress(variety);
        valueText.setText(variety + "%");

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser)
            {
                // Rounded and clamped to 1..100: 0.4 rounds to 0 and becomes 1, and 100.6 rounds
                // to 101 and becomes 100.
                variety = Math.min(Math.max(Math.round(progress), 1), 100);
                valueText.setText(variety + "%");
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar)
            {
                // A new drag cancels a send that is still waiting out the delay.
                handler.removeCallbacks(applyRunnable);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar)
            {
                Log.debug("onStopTrackingTouch: " + seekBar.getProgress());
                handler.removeCallbacks(applyRunnable);
                handler.postDelayed(applyRunnable, APPLY_DELAY_MS);
                pendingChange = true;
            }
        });

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancels the delayed send and runs it now, so the change goes out as the user leaves
        // rather than up to a second later.
        if (pendingChange)
        {
            handler.removeCallbacks(applyRunnable);
            sendVariety();
        }
    }
}
