/*
 * Shows a switch that turns the server-side explicit-content filter on or off, and a details group
 * with a button that reports the playing song as explicit. The switch starts from the stored
 * preference. Each toggle shows or hides the details group at once, then sends the new setting to
 * the API. The preference is saved, an analytics event is logged and an explicit song that is
 * playing is skipped only when that request succeeds. Reporting a song first asks for confirmation
 * in a dialog, then calls the API with the current song's id behind a loading dialog. The host
 * activity, cast in onAttach, shows every message dialog.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.ExplicitFilter;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.util.Log;

public class ExplicitFilterFragment extends Fragment
{
    protected Preferences preferences;
    protected AppSession session;

    protected SwitchMaterial explicitSwitch;

    protected Group detailsGroup;

    /**
     * Set by attachActivity only when the context is a BaseActivity; otherwise it stays null, yet
     * both API callbacks and the report flow call it directly.
     */
    private BaseActivity baseActivity;

    /**
     * Both singletons are fetched once, at construction, and this fragment keeps using these same
     * instances.
     */
    public ExplicitFilterFragment()
    {
        session = AppSession.getInstance();
        preferences = Preferences.getInstance();
    }

    /**
     * The request is asynchronous. On failure the stored preference keeps its previous value and
     * only an error dialog is shown, while the switch already shows the new state.
     */
    private void updateExplicitFilter(boolean isEnabled)
    {
        ApiClient.getInstance().setExplicitFilter(isEnabled, new ApiClient.ResponseListener<ExplicitFilter>()
        {
            @Override
            public void onFailure(String errorMessage, int statusCode)
            {
                Log.debug("Error enabling explicit filter (" + errorMessage + " - " + statusCode + ")");

                baseActivity.showMessageDialog(errorMessage);
            }

            @Override
            public void onSuccess(ExplicitFilter result)
            {
                Bundle logParams = new Bundle();
                // The analytics parameter is an int: 1 when the filter was enabled, 0 when it was
                // disabled.
                logParams.putInt("enabled", isEnabled ? 1 : 0);
                JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(),"toggleExplicitFilter", logParams);
                // Saved before the skip check below, which reads the value back from preferences
                // rather than using isEnabled.
                preferences.setEnableExplicitFilter(isEnabled);

                // A skip happens only when the filter is now on and the player has started. For
                // example, enabling the filter while an explicit song plays sends "skip" to the
                // player, and disabling it never skips.
                if (preferences.isEnableExplicitFilter() && Player.getInstance().started)
                {
                    Song currentSong = session.currentSong;
                    if (currentSong != null && currentSong.IsExplicit)
                    {
                        Log.debug("Skip explicit song");
                        Player.getInstance().requestSong("skip");
                    }
                }

                // A server message is shown even on success, so the API can pass notices to the
                // user through this response.
                if (result.message != null)
                {
                    Log.debug("message: " + result.message);
                    baseActivity.showMessageDialog(result.message);
                }
            }
        });
    }

    /**
     * Visibility follows isChecked right away, before the API answers. INVISIBLE hides the group
     * but keeps its layout space.
     */
    private void onExplicitSwitchChanged(CompoundButton compoundButton, final boolean isChecked)
    {
        updateExplicitFilter(isChecked);

        detailsGroup.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A failed cast is only logged, which leaves baseActivity null.
     */
    protected void attachActivity(Context context)
    {
        try
        {
            baseActivity = (BaseActivity) context;
        }
        catch (ClassCastException ex)
        {
            Log.errorWithThrowable("Error casting activity reference", ex);
        }
    }

    public void onReportSongClicked(View view)
    {
        // Kept as a final local so the success callback can disable this button after the report
        // is accepted.
        final AppCompatButton reportButton = (AppCompatButton)view;

        AlertDialogFragment fragment = AlertDialogFragment.createFromResourcesWithButtons(R.string.report_explicit_title, R.string.report_explicit_message, R.drawable.explicit_dark,
                R.string.dialog_button_report, R.string.dialog_button_cancel, new AlertDialogFragment.AlertDialogAdapter()
                {
                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment dialog)
                    {
                        Log.debug("Report song");
                        baseActivity.showLoadingDialog();

                        // session.currentSong is read when the positive button is pressed, so the
                        // song reported is whichever one is current at that moment, not when the
                        // dialog opened.
                        ApiClient.getInstance().getExplicitFilter(session.currentSong.Id, new ApiClient.ResponseListener<ExplicitFilter>()
                        {
                            @Override
                            public void onFailure(String errorMessage, int statusCode)
                            {
                                Log.debug("Error reporting song (" + errorMessage + " - " + statusCode + ")");

                                // The loading dialog opened above is dismissed on both the failure
                                // path and the success path.
                                baseActivity.dismissProgressDialog();
                                baseActivity.showMessageDialog(errorMessage);
                            }

                            @Override
                            public void onSuccess(ExplicitFilter result)
                            {
                                Bundle logParams = new Bundle();
                                // The song Id is held as a string and parsed for the analytics
                                // parameter; a non-numeric Id makes Integer.parseInt throw
                                // NumberFormatException here, before the dialog is dismissed.
                                logParams.putInt("songId", Integer.parseInt(session.currentSong.Id));
                                JangoFirebaseMessagingService.logAnalyticsEvent(baseActivity,"reportSong", logParams);
                                baseActivity.dismissProgressDialog();
                                // Disabling the button stops the same song being reported twice
                                // from this view. A new, enabled button is created whenever
                                // onCreateView runs again.
                                reportButton.setEnabled(false);

                                if (result.message != null)
                                {
                                    Log.debug("message: " + result.message);
                                    baseActivity.showMessageDialog(result.message);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNegativeButtonClick(AlertDialogFragment dialog)
                    {
                        Log.debug("Report song canceled");
                    }
                });

        fragment.show(getParentFragmentManager(), "reportSong");
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(23)
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Runs after super.onAttach so the activity reference exists before any view or API
        // callback needs it.
        attachActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_explicit_filter, container, false);

        explicitSwitch = rootView.findViewById(R.id.explicitFilterSwitch);
        detailsGroup = rootView.findViewById(R.id.explicitFilterDetailsGroup);
        final AppCompatButton reportButton = rootView.findViewById(R.id.reportSongButton);

        // The initial state is applied before the change listener is attached below, so restoring
        // it never sends an API request.
        explicitSwitch.setChecked(preferences.isEnableExplicitFilter());
        detailsGroup.setVisibility(preferences.isEnableExplicitFilter() ? View.VISIBLE : View.INVISIBLE);

        explicitSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onExplicitSwitchChanged(buttonView, isChecked));

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.debug("Report song clicked");
                onReportSongClicked(view);
            }
        });

        return rootView;
    }
}
