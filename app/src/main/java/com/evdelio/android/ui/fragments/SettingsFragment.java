/*
 * Builds the settings and account preference screens and handles each action they offer: audio
 * quality, appearance, sharing, rating, password change, support email and account deletion.
 * Preference clicks open single-choice or custom-view dialog fragments tagged with a string, and
 * onItemSelected and the button callbacks branch on that tag to apply the choice. Most actions go
 * through the hosting SettingsActivity bound in onAttach, and several email actions build their
 * intent on a separate thread. Account deletion runs as a chain: an option dialog, an optional
 * password check by logging in again, a server request, then a confirmation that logs out.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.LogoutEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.AdvancedOptionsActivity;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.activities.SettingsActivity;
import com.evdelio.android.ui.activities.WelcomeActivity;
import com.evdelio.android.ui.views.GroupedListDecoration;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import de.greenrobot.event.EventBus;

/**
 * Settings page implementation
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SingleChoiceListDialogFragment.SingleChoiceListDialogListener, CustomViewDialogFragment.CustomViewDialogListener {
    protected Preferences preferences;
    /**
     * Set in onAttach through bindActivity and stays unset if the host is not a SettingsActivity;
     * most actions below call into it.
     */
    protected SettingsActivity activity;

    // Preferences
    protected Preference audioQualityPref;
    protected Preference appearancePref;
    protected Preference advancedOptionsPref;
    protected Preference shareAppPref;
    protected Preference rateAppPref;
    protected Preference changePasswordPref;
    protected Preference contactHelpPref;
    protected Preference deleteAccountPref;

    // Change password dialog
    protected String currentPassword;
    /**
     * These two fields are filled by the changePassword branch of onPositiveButtonClick and read
     * by submitPasswordChange, so validation must run before the request is sent.
     */
    protected String newPassword;

    /**
     * Activity's bottom bar, looked up in onCreateView and read by adjustBottomPadding; cleared in
     * onDestroyView.
     */
    private View bottomBar;
    /**
     * Kept so onDestroyView can remove the same listener it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener insetsListener;

    /**
     * Holds the deletion reason from requestDeleteAccount until the password check in
     * onPositiveButtonClick succeeds and passes it to deleteAccount.
     */
    protected String pendingPassword;

    /**
     * Any stored value other than system or light, including dark, falls to the default label.
     */
    private String getAppearanceLabel() {
        String appearance = preferences.getAppearance();
        switch (appearance) {
            case "system":
                return getString(R.string.appearance_system);
            case "light":
                return getString(R.string.appearance_light);
            default:
                return getString(R.string.appearance_default);
        }
    }

    /**
     * Offers the system option only on API 29 and later. The array order is the index order used
     * by showAppearanceDialog and onItemSelected, so the two must stay aligned.
     */
    private String[] getAppearanceValues() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{"dark", "light", "system"};
        }
        return new String[]{"dark", "light"};
    }

    /**
     * Finds the label at the same index as the stored value in two parallel resource arrays,
     * matching case-insensitively; returns null when nothing matches.
     */
    private String getAudioQualityLabel() {
        String audioQuality = preferences.getAudioQuality();

        String[] labels = getResources().getStringArray(R.array.pref_audio_quality);
        String[] values = getResources().getStringArray(R.array.pref_audio_quality_values);

        for (int i = 0; i < values.length; i++) {
            if (audioQuality.equalsIgnoreCase(values[i])) {
                return labels[i];
            }
        }

        return null;
    }

    /**
     * Buttons inside a custom view don't close the alert on their own, so each handler dismisses
     * it before acting.
     */
    private void onSupportEmailClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        sendSupportEmailAsync();
    }

    private void onDeleteOptionOneClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        requestDeleteAccount(getString(R.string.delete_account_stop_music_from_receiving_messages));
    }

    private void onDeleteOptionTwoClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        requestDeleteAccount(getString(R.string.delete_account_dont_need_jango_anymore));
    }

    private void onDeleteOtherClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        showDeleteAccountOtherDialog();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates only the hierarchy under rootKey, so the same fragment serves both the main
        // screen and the account sub-screen.
        setPreferencesFromResource(R.xml.settings, rootKey);

        preferences = Preferences.getInstance();

        audioQualityPref = findPreference("audioQuality");
        appearancePref = findPreference("appearance");
        advancedOptionsPref = findPreference("advancedOptions");
        shareAppPref = findPreference("shareApp");
        rateAppPref = findPreference("rateApp");
        changePasswordPref = findPreference("changePassword");
        contactHelpPref = findPreference("contactHelp");
        deleteAccountPref = findPreference("deleteAccount");
        Preference emailPref = findPreference("email");

        // bindPreferenceClick skips keys that are absent from the current screen, for which
        // findPreference returns null.
        bindPreferenceClick(audioQualityPref, this::onAudioQualityClicked);
        bindPreferenceClick(appearancePref, this::showAppearanceDialog);
        bindPreferenceClick(advancedOptionsPref, this::openAdvancedOptions);
        bindPreferenceClick(shareAppPref, this::showShareAppDialog);
        bindPreferenceClick(rateAppPref, this::openRateApp);
        bindPreferenceClick(changePasswordPref, this::showChangePasswordDialog);
        bindPreferenceClick(contactHelpPref, this::sendFeedbackEmail);
        bindPreferenceClick(deleteAccountPref, this::showDeleteAccountDialog);

        // Account and email summaries show the session user's email, or nothing when there is no
        // user.
        String email = null;
        User user = AppSession.getInstance().user;
        if (user != null) {
            email = user.Email;
        }

        Preference accountPref = findPreference("account");
        if (accountPref != null)
        {
            accountPref.setSummary(email);
        }
        if (emailPref != null)
        {
            emailPref.setSummary(email);
        }
    }

    protected void showAppearanceDialog()
    {
        // Labels are built in the same order as values, so the picked index maps back to a value;
        // any value other than light or system gets the dark label.
        String[] values = getAppearanceValues();
        CharSequence[] labels = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = getString(
                    values[i].equals("light") ? R.string.appearance_light :
                    values[i].equals("system") ? R.string.appearance_system :
                                                 R.string.appearance_dark
            );
        }

        DialogFragment dialog = SingleChoiceListDialogFragment.createWithItemArray(
            getString(R.string.pref_appearance_title),
            0,
            labels,
            this
        );
        dialog.show(getParentFragmentManager(), "appearance");
    }

    protected void showAudioQualityDialog()
    {
        Log.debug("showAudioQualityDialog");
        DialogFragment dialog = SingleChoiceListDialogFragment.createWithTitleRes(R.string.audio_quality_dialog_title, 0, R.array.pref_audio_quality, this);
        dialog.show(getParentFragmentManager(), "audioQuality");
    }

    protected void showChangePasswordDialog()
    {
        DialogFragment dialog = CustomViewDialogFragment.createFromResources(
                R.string.change_password_title,
                0,
                R.layout.dialog_change_password,
                R.string.OK,
                R.string.cancel,
                this);
        dialog.show(getParentFragmentManager(), "changePassword");
    }

    /**
     * Opens an email draft to contact support
     */
    protected void sendFeedbackEmail()
    {
        // Builds the support draft on a new thread. A failed version lookup falls back to
        // "Unknown"; the body carries the user id, app version, device model, OS release and which
        // player mode is enabled.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String versionName;
                try {
                    PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    versionName = packageInfo.versionName;
                }
                catch (Exception e) {
                    Log.errorWithThrowable("Error getting app versionName", e);
                    versionName = "Unknown";
                }

                String body = getString(R.string.contact_help_email,
                        AppSession.getInstance().user.Id,
                        versionName,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Preferences.getInstance().isExoPlayerEnabled() ? "Alternative" : "Basic");

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);

                // Subject and body go into the mailto URI query, each percent-encoded; the body is
                // converted from HTML to plain text first.
                emailIntent.setData(Uri.parse("mailto:" + Uri.encode("support@mail.example")
                        + "?subject=" + Uri.encode(getString(R.string.contact_help_subject))
                        + "&body=" + Uri.encode(StringHelper.htmlToSpanned(body).toString())));

                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_help_send_email)));
            }
        });

        thread.start();
    }

    /**
     * Opens the URL to rate the app
     */
    protected void openRateApp()
    {
        // Holds the store's rating URL; any failure to open it is logged and shown in a message
        // dialog.
        String appPackageName = Constants.store.getRateAppUrl();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName)));
        }
        catch (Exception e) {
            Log.errorWithThrowable("Error opening rate app url", e);
            activity.showMessageDialog(e.getLocalizedMessage());
        }
    }

    protected void showShareAppDialog()
    {
        DialogFragment dialog = SingleChoiceListDialogFragment.createWithTitleRes(R.string.share_dialog_title, 0, R.array.share_options, this);
        dialog.show(getParentFragmentManager(), "shareApp");
    }

    protected void openTermsUrl()
    {
        String termsUrl = "https://www.site.example/terms";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.errorWithThrowable("No app available to open terms URL", e);
            Toast.makeText(getActivity(), termsUrl, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.errorWithThrowable("Failed to open terms URL", e);
        }
    }

    private void onAudioQualityClicked() {
        Log.debug("audioQualityPreference.onPreferenceClick");
        showAudioQualityDialog();
    }

    private void onLogoutClicked(View v) {
        logout();
    }

    private void onTermsClicked(View v) {
        openTermsUrl();
    }

    /**
     * Bottom padding is the system bar inset, plus 80dp when the activity's bottom bar is visible,
     * plus 8dp. For example, with the bar shown it is inset + 80dp + 8dp, and with it hidden only
     * inset + 8dp.
     */
    private void adjustBottomPadding(View footer) {
        WindowInsetsCompat root = ViewCompat.getRootWindowInsets(footer);
        int inset = 0;
        if (root != null) {
            inset = root.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        }
        int bottomAdjust = inset;
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            bottomAdjust += BaseActivity.dpToPx(80);
        }
        bottomAdjust += BaseActivity.dpToPx(8);

        // Writes only when the value differs, so the repeated global-layout callbacks don't reset
        // the padding on every pass.
        if (footer.getPaddingBottom() != bottomAdjust) {
            footer.setPadding(
                    footer.getPaddingLeft(),
                    footer.getPaddingTop(),
                    footer.getPaddingRight(),
                    bottomAdjust
            );
        }
    }

    /**
     * Returning true marks the click as handled.
     */
    private static void bindPreferenceClick(Preference preference, Runnable callback) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(p -> {
                callback.run();
                return true;
            });
        }
    }

    /**
     * The Context overload binds the host activity; a failed cast is logged and leaves activity
     * unset.
     */
    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    /**
     * Only calls super; binding happens in the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View listView = super.onCreateView(inflater, container, savedInstanceState);

        // The account screen is returned as it is, without the logout and terms footer.
        boolean isAccountScreen = "account".equals(getPreferenceScreen().getKey());
        if (isAccountScreen) {
            return listView;
        }

        LinearLayout wrapper = new LinearLayout(inflater.getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);

        // Height 0 with weight 1 lets the list fill whatever space the footer leaves, and the
        // footer keeps its own height at the bottom.
        wrapper.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));

        View footer = inflater.inflate(R.layout.fragment_settings_footer, wrapper, false);
        wrapper.addView(footer);

        footer.findViewById(R.id.logoutButton).setOnClickListener(this::onLogoutClicked);
        footer.findViewById(R.id.termsButton).setOnClickListener(this::onTermsClicked);

        // Null when the fragment is detached or the activity has no such view, which drops the
        // 80dp from the padding.
        bottomBar = getActivity() != null ? getActivity().findViewById(R.id.AppBottomBar) : null;
        insetsListener = () -> adjustBottomPadding(footer);
        // Runs adjustBottomPadding on every layout pass, so the padding follows changes in the
        // insets and in bottom bar visibility.
        wrapper.getViewTreeObserver().addOnGlobalLayoutListener(insetsListener);

        return wrapper;
    }

    @Override
    public void onDestroyView() {
        // getView() is the wrapper returned from onCreateView, whose observer received the
        // listener; on the account screen the listener is null and nothing is removed.
        if (insetsListener != null && getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(insetsListener);
        }
        insetsListener = null;
        bottomBar = null;
        super.onDestroyView();
    }

    @Override
	public void onResume()
	{
		super.onResume();

        // Summaries are refreshed on every resume, so values changed elsewhere show when the user
        // returns here.
        if (audioQualityPref != null)
        {
            audioQualityPref.setSummary(getAudioQualityLabel());
        }
        if (appearancePref != null)
        {
            appearancePref.setSummary(getAppearanceLabel());
        }

        if (	(getActivity() instanceof AppCompatActivity) &&
                (((AppCompatActivity)getActivity()).getSupportActionBar() != null))
        {
            // The title follows the screen key: the account title for the account screen, the
            // settings title otherwise.
            boolean isAccountSettings = "account".equals(getPreferenceScreen().getKey());

            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(isAccountSettings ? R.string.account_title : R.string.settings_title);
        }

	}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GroupedListDecoration.attach(this);
    }

    @Override
    public void onItemSelected(SingleChoiceListDialogFragment dialog, int which) {

        // The tag passed to show() tells which dialog made the choice.
        String tag = dialog.getTag();

        if ("audioQuality".equals(tag))
        {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putInt("quality", which);
            JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "setAudioQuality", analyticsBundle);

            String quality = null;
            // Index 0, 1 and 2 map to "l", "m" and "h", and any other index leaves quality null
            // before it is passed to setAudioQuality. For example, picking the second row stores
            // "m", and the summary becomes the label whose value matches it.
            switch (which) {
                case 0:
                    quality = "l";
                    break;
                case 1:
                    quality = "m";
                    break;
                case 2:
                    quality = "h";
                    break;
            }

            Log.debug("Set audio quality to '" + quality + "'");
            Preferences.getInstance().setAudioQuality(quality);

            audioQualityPref.setSummary(getAudioQualityLabel());
        }
        else if ("appearance".equals(tag))
        {
            String[] values = getAppearanceValues();
            // The index is checked against the same array that showAppearanceDialog used; for
            // example, on API 29 and later index 2 selects "system". The dialog is dismissed at
            // once, before applyAppearance runs.
            if (which >= 0 && which < values.length) {
                Log.debug("Set appearance to '" + values[which] + "'");
                Preferences.getInstance().setAppearance(values[which]);
                appearancePref.setSummary(getAppearanceLabel());
                dialog.dismissNow();
                JangoApplication.applyAppearance();
            }
        }
        else if ("shareApp".equals(tag))
        {
            // Row 0 goes to shareAppViaFacebook and row 1 to shareAppViaEmail; other rows do
            // nothing.
            switch (which) {
                case 0:
                    shareAppViaFacebook();
                    break;
                case 1:
                    shareAppViaEmail();
                    break;
            }
        }
    }

    protected void logout()
    {
        // A failed service logout is logged and ignored, so the local logout still goes on: the
        // event is posted, the welcome screen opens and this activity finishes.
        try {
            activity.jangoService.logout();
        } catch (Exception e) {
            Log.errorWithThrowable("Error logging out", e);
        }

        EventBus.getDefault().post(new LogoutEvent());

        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(intent);
        activity.finish();
    }

    protected void bindActivity(Context context)
    {
        // A host that is not a SettingsActivity throws ClassCastException, which is logged, and
        // activity stays unset.
        try {
            activity = (SettingsActivity)context;
        }
        catch (ClassCastException e) {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    protected void shareAppViaEmail()
    {
        // Log analytics events
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("via", "email");
        JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "shareApp", analyticsBundle);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                String appSharingEmailContent = Constants.store.getShareAppEmailBody();

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type steers the chooser toward email apps.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_sharing_email_subject));
                // fromHtml is applied twice, after replacing "&amp;" with "&", so content with
                // doubly escaped entities decodes in full.
                emailIntent.putExtra(Intent.EXTRA_TEXT, StringHelper.htmlToSpanned(StringHelper.htmlToSpanned(appSharingEmailContent.replace("&amp;", "&")).toString()));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_help_send_email)));
            }
        });

        thread.start();
    }

    protected void shareAppViaFacebook()
    {
        // Log analytics events
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("via", "facebook");
        JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "shareApp", analyticsBundle);

        // The share event is logged before the activity shows its share dialog.
        activity.showShareDialog();
    }

    protected void openAdvancedOptions()
    {
        Intent intent = new Intent(activity, AdvancedOptionsActivity.class);
        startActivity(intent);
    }

    protected void submitPasswordChange()
    {
        // Change the user's password
        ApiClient.getInstance().changePassword(currentPassword, newPassword, new ApiClient.ResponseListener<User>() {
            @Override
            public void onSuccess(User user) {
                activity.showErrorSnackbar(R.string.password_changed);
            }

            @Override
            public void onFailure(String error, int errorCode) {
                Log.debug("Error changing password (" + error + " - " + errorCode + ")");

                // Failure messages show only while both the activity and this fragment are
                // resumed. Code 403 shows the incorrect-password message, and any other code shows
                // the server's error text.
                if (activity.resumed && SettingsFragment.this.isResumed()) {
                    if (errorCode == 403) {
                        activity.showMessageResId(R.string.incorrect_password);
                    }
                    else {
                        activity.showMessageDialog(error);
                    }
                }
            }
        });
    }

    protected void showDeleteAccountDialog()
    {
        // Dialog with the account deletion options
        View customView = LayoutInflater.from(activity).inflate(R.layout.dialog_delete_account, null);
        // The option buttons live in the custom view rather than in the dialog's button bar, so
        // they are wired by hand below.
        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.delete_account_title)
                .setIcon(R.drawable.ic_delete_forever_24px)
                .setView(customView)
                .setNegativeButton(R.string.not_now, null)
                .create();

        customView.findViewById(R.id.emailSupportButton).setOnClickListener(v -> onSupportEmailClicked(dialog, v));
        customView.findViewById(R.id.deleteOptionOneButton).setOnClickListener(v -> onDeleteOptionOneClicked(dialog, v));
        customView.findViewById(R.id.deleteOptionTwoButton).setOnClickListener(v -> onDeleteOptionTwoClicked(dialog, v));
        customView.findViewById(R.id.deleteOtherButton).setOnClickListener(v -> onDeleteOtherClicked(dialog, v));

        dialog.show();
    }

    protected void showDeleteAccountOtherDialog()
    {
        DialogFragment dialog = CustomViewDialogFragment.createFromResources(
                R.string.delete_account_other_title,
                0,
                R.layout.dialog_delete_account_other,
                R.string.delete_and_continue,
                R.string.not_now,
                this
        );
        dialog.show(getParentFragmentManager(), "deleteAccountOther");
    }

    protected void showValidatePasswordDialog()
    {
        DialogFragment dialog = CustomViewDialogFragment.createFromResources(
                R.string.validate_password_title,
                0,
                R.layout.dialog_validate_password,
                R.string.OK,
                R.string.cancel,
                this
        );
        dialog.show(getParentFragmentManager(), "validatePassword");
    }

    protected void requestDeleteAccount(String reason)
    {
        pendingPassword = reason;

        // Users with isFacebookUser set skip the password check and go straight to deleteAccount.
        // Everyone else must confirm their password first, and the flow resumes in the
        // validatePassword branch of onPositiveButtonClick.
        boolean isFacebookUser = Preferences.getInstance().isFacebookUser();
        if (isFacebookUser) {
            deleteAccount(reason);
        }
        else {
            // Ensure user's current password is valid
            showValidatePasswordDialog();
        }
    }

    protected void sendSupportEmailAsync() {
        // Moves sendSupportEmail off the calling thread.
        Thread thread = new Thread(this::sendSupportEmail);

        thread.start();
    }

    /**
     * The body carries the session user's id and email and is converted from HTML to plain text
     * before being encoded into the mailto URI.
     */
    protected void sendSupportEmail() {
        // Opens an email draft to the support team for the user
        String body = getString(R.string.support_email_body,
                AppSession.getInstance().user.Id,
                AppSession.getInstance().user.Email);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode("support@mail.example")
                + "?subject=" + Uri.encode(getString(R.string.support_subject))
                + "&body=" + Uri.encode(StringHelper.htmlToSpanned(body).toString())));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_help_send_email)));
    }

    protected void deleteAccount(String reason)
    {
        // The loading screen is hidden first in both callbacks.
        activity.showLoadingScreen();

        // Send account deletion request to server
        ApiClient.getInstance().requestAccountDeletion(reason, new ApiClient.ResponseListener<RawXmlResponse>() {
            @Override
            public void onSuccess(RawXmlResponse apiResponse) {
                activity.hideLoadingScreen();

                // If the fragment was removed while the request ran, getString and
                // getParentFragmentManager can't be used, so no confirmation is shown.
                if (!isAdded()) {
                    Log.debug("Account deletion request submitted, Settings already closed");
                    return;
                }

                String title = getString(R.string.two_weeks_before_account_delete_title);
                String message = getString(R.string.two_weeks_before_account_delete_text);
                String positiveText = getString(R.string.OK);

                // Log the user out when OK is pressed
                AlertDialogFragment.AlertDialogAdapter adapter = new AlertDialogFragment.AlertDialogAdapter() {
                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment fragment) {
                        logout();
                    }
                };

                // Has only a positive button, and pressing it logs the user out through the
                // adapter above.
                DialogFragment alertDialog = AlertDialogFragment.createWithButtons(title, message, 0, positiveText, null, adapter);
                alertDialog.show(SettingsFragment.this.getParentFragmentManager(), "deleteAccountSubmitted");
            }

            @Override
            public void onFailure(String error, int errorCode) {
                activity.hideLoadingScreen();
                activity.showMessageDialog(error);
            }
        });
    }

    @Override
    public void onPositiveButtonClick(CustomViewDialogFragment dialog, View contentView) {

        if (dialog.getTag().equals("changePassword")) {

            // The keyboard is hidden first, using the old-password field's window token.
            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.oldPassword).getWindowToken());

            currentPassword = ((EditText)contentView.findViewById(R.id.oldPassword)).getText().toString();
            newPassword = ((EditText)contentView.findViewById(R.id.newPassword)).getText().toString();
            String confirmNewPassword = ((EditText)contentView.findViewById(R.id.newPasswordConfirmation)).getText().toString();

            // Checks run in order and stop at the first failure with a toast: current password not
            // empty, new one at least 4 characters, no spaces, matches the confirmation. For
            // example, "ab cd" passes the length check but fails on the space.
            if (currentPassword.length() <= 0) {
                activity.showToast(R.string.must_provide_password);
                return;
            }

            if (newPassword.length() < 4) {
                activity.showToast(R.string.password_must_contain_4_chars);
                return;
            }
            if (newPassword.length() < 4) {
                activity.showToast(R.string.password_must_contain_4_chars);
                return;
            }
            if (newPassword.contains(" ")) {
                // Alert user that password must not contain any spaces
                activity.showToast(R.string.password_should_have_no_spaces);
                return;
            }
            if (! newPassword.equals(confirmNewPassword)) {
                activity.showToast(R.string.password_change_password_mismatch);
                return;
            }

            submitPasswordChange();
        }
        else if (dialog.getTag().equals("validatePassword")) {

            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.password).getWindowToken());

            String password = ((EditText)contentView.findViewById(R.id.password)).getText().toString();

            if (password.length() <= 0) {
                activity.showToast(R.string.must_provide_password);
                return;
            }

            // Checks the password by logging in again with the session user's email; success
            // continues the deletion with the stored reason, and failure shows the error.
            ApiClient.getInstance().loginUser(AppSession.getInstance().user.Email, password, new ApiClient.ResponseListener<User>() {
                @Override
                public void onSuccess(User user) {
                    Log.debug("User password is valid. Delete account");
                    deleteAccount(pendingPassword);
                }

                @Override
                public void onFailure(String error, int errorCode) {
                    Log.debug("Error validating user (" + error + " - " + errorCode + ")");
                    activity.showMessageDialog(error);
                }
            });
        }
        else if (dialog.getTag().equals("deleteAccountOther")) {

            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.reason).getWindowToken());
            // The reason is trimmed, and an empty one is sent as null.
            final String reason = ((EditText)contentView.findViewById(R.id.reason)).getText().toString().trim();

            requestDeleteAccount(reason.length() <= 0 ? null : reason);
        }
    }

    @Override
    public void onNegativeButtonClick(CustomViewDialogFragment dialog, View contentView) {

        // Cancel only hides the keyboard, using the token of a field from that dialog's layout.
        if (dialog.getTag().equals("changePassword")) {
            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.oldPassword).getWindowToken());
        }
        else if (dialog.getTag().equals("validatePassword")) {
            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.password).getWindowToken());
        }
        else if (dialog.getTag().equals("deleteAccountOther")) {
            activity.hideKeyboardFromWindow(contentView.findViewById(R.id.reason).getWindowToken());
        }
    }
}
