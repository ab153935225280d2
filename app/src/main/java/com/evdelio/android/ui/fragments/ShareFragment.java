/*
 * Shows the current station's tune-in URL and offers four actions: share via Facebook, share by
 * email, share with other apps, and copy the URL to the clipboard. onAttach stores the host as a
 * BaseActivity. onCreateView binds each button to a private click handler and fills the URL box
 * from the AppSession singleton. Each of the three share paths logs a "shareApp" analytics event
 * tagged with its channel before handing off. The Facebook and others paths delegate to the host
 * activity, while email builds its own ACTION_SEND intent; the copy, Facebook and others paths all
 * call through the activity stored in onAttach.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

public class ShareFragment extends Fragment {

    protected AppCompatButton facebookButton;
    protected AppCompatButton emailButton;
    protected AppCompatButton othersButton;
    protected TextView urlText;
    protected AppCompatButton copyButton;

    /**
     * Set by attachActivity; the copy, Facebook and others handlers call through it, so it must be
     * assigned before any of those buttons is pressed.
     */
    private BaseActivity activity;
    /**
     * Process-wide session whose currentStation supplies the URL both for the text box and for the
     * email body.
     */
    protected AppSession session = AppSession.getInstance();

    /**
     * Copies the station's URL to the device's clipboard
     */
    private void copyUrlToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever the text box currently shows, which onCreateView filled from
        // currentStation; "URL" is only the clip's label.
        ClipData clip = ClipData.newPlainText("URL", urlText.getText());
        clipboard.setPrimaryClip(clip);
        activity.showToastMessage("URL copied to clipboard");
    }

    /**
     * Opens an email client to share this station with someone
     */
    private void shareByEmail() {
        Bundle params = new Bundle();
        params.putString("via", "email");
        // Logged before the thread starts, so the event is recorded even if the user then picks no
        // email app.
        JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "shareApp", params);

        Thread shareByEmail = new Thread(new Runnable() {
            @Override
            public void run() {
                // Read inside the thread, so it uses the station that is current when the thread
                // runs rather than when the button was tapped.
                String url = session.currentStation.getTuneInUrl();
                Intent i = new Intent(Intent.ACTION_SEND);
                // message/rfc822 is the MIME type of an email message, so the chooser lists apps
                // that handle mail.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));
                // Turns escaped ampersands back into "&" before HTML parsing, so "a&amp;b" becomes
                // "a&b" ahead of the fromHtml pass.
                url = url.replace("&amp;", "&");
                // The first HTML pass, followed by toString(), reduces the unescaped URL to plain
                // text and drops any spans.
                url = StringHelper.htmlToSpanned(url).toString();
                // EXTRA_TEXT receives the Spanned result of a second parse of the already-plain
                // URL, not a String.
                i.putExtra(Intent.EXTRA_TEXT, StringHelper.htmlToSpanned(url));
                // Wrapping the intent in a chooser shows the picker titled by
                // email_share_pick_client every time, instead of letting a default mail app open
                // directly.
                startActivity(Intent.createChooser(i, getString(R.string.email_share_pick_client)));
            }
        });

        shareByEmail.start();
    }

    /**
     * Logs the share event and shows the activity's share dialog
     */
    private void shareViaFacebook() {
        Bundle params = new Bundle();
        params.putString("via", "facebook");
        JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "shareApp", params);

        // The dialog belongs to the host activity; this fragment only records the channel.
        activity.showShareDialog();
    }

    private void onFacebookClick(View view) {
        shareViaFacebook();
    }

    private void onEmailClick(View view) {
        shareByEmail();
    }

    private void onOthersClick(View view) {
        shareWithOthers();
    }

    private void onCopyClick(View view) {
        copyUrlToClipboard();
    }

    /**
     * Logs the share event and lets the activity share the current station
     */
    private void shareWithOthers() {
        Bundle params = new Bundle();
        params.putString("via", "others");
        JangoFirebaseMessagingService.logAnalyticsEvent(getActivity(), "shareApp", params);

        activity.shareCurrentStation();
    }

    /**
     * Stores the context as the hosting activity
     */
    protected void attachActivity(Context context) {
        // On a ClassCastException the error is only logged and activity is not assigned.
        try {
            activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

// ##### FRAGMENT LIFE-CYCLE

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        // Each of these five ids must exist in fragment_share, because every result is
        // dereferenced below without a null check.
        facebookButton = view.findViewById(R.id.facebookButton);
        emailButton = view.findViewById(R.id.emailButton);
        othersButton = view.findViewById(R.id.othersButton);
        // urlText is filled from session.currentStation below, so a station must be current
        // whenever this view is created.
        urlText = view.findViewById(R.id.urlText);
        copyButton = view.findViewById(R.id.copyButton);

        // Method references route each click to a private handler that ignores the View and runs
        // the matching action.
        facebookButton.setOnClickListener(this::onFacebookClick);
        emailButton.setOnClickListener(this::onEmailClick);
        othersButton.setOnClickListener(this::onOthersClick);
        copyButton.setOnClickListener(this::onCopyClick);

        // Populate the text box that will contain the URL
        urlText.setText(session.currentStation.getTuneInUrl());
        // TYPE_NULL tells the input method there is no editable text, so no soft keyboard opens
        // for the URL box while it still displays the link.
        urlText.setInputType(InputType.TYPE_NULL);

        return view;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
    }
}
