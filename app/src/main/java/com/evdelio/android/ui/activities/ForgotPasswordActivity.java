/*
 * Validates an email typed by the user and asks the server to send a password reset for it, then
 * reports the outcome in an alert dialog. onCreate binds the views and routes both the send button
 * and the keyboard's Done action to sendPasswordButtonClicked. The email field is filled later, in
 * onServiceStarted, so that callback relies on onCreate having already bound emailEditText. A
 * loading screen covers the request and is hidden in both the success and the failure callback.
 */
package com.evdelio.android.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

/**
 * Sends a password reset for an email address. Works without a logged-in session.
 */
public class ForgotPasswordActivity extends BaseActivity {

    protected AppCompatEditText emailEditText;
    protected AppCompatButton sendButton;
    protected ImageView logoView;

    @Override
    protected boolean requiresValidSession() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        logoView = findViewById(R.id.logo);
        emailEditText = findViewById(R.id.emailEditText);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordButtonClicked(v);
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard submits the form, the same as tapping the send
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    sendPasswordButtonClicked(null);
                    // Returning true consumes the Done action so nothing else handles it; any
                    // other action returns false and keeps its default handling.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onServiceStarted() {
        super.onServiceStarted();
        // The email field is filled once the service has started: with the "email" extra when
        // present, and cleared otherwise.
        if (getIntent() != null && getIntent().hasExtra("email")) {
            Log.debug("email: " + getIntent().getStringExtra("email"));
            emailEditText.setText(getIntent().getStringExtra("email"));
        }
        else {
            emailEditText.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The view argument is never read, so the Done handler can pass null.
     */
    public void sendPasswordButtonClicked(final View view) {
        hideKeyboard();
        // Trimming makes an entry of only spaces count as empty, and keeps leading or trailing
        // spaces out of the address that is checked and sent.
        String email = emailEditText.getText().toString().trim();
        // Empty or malformed input shows a local error dialog and sends no request.
        if (email.length() > 0 && StringHelper.isValidEmail(email)) {
            Log.debug("Email ok. Send password");
            showLoadingScreen();
            apiClient.forgotPassword(email, new ApiClient.ResponseListener<User>() {
                @Override
                public void onSuccess(User result) {
                    Log.debug("Email sent");
                    ForgotPasswordActivity.this.hideLoadingScreen();
                    // On success a dialog confirms the email was sent; the screen stays open, so
                    // the user can send again.
                    AlertDialogFragment alertDialogFragment = AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.forgot_password_email_sent,
                            0, R.drawable.ic_info_outline_white_24dp, R.string.app_ok, null);
                    alertDialogFragment.show(getSupportFragmentManager(), "forgotPasswordEmailSent");
                }

                @Override
                public void onFailure(String message, int errorCode) {
                    Log.debug("Error requesting password (" + message + " - " + errorCode + ")");
                    ForgotPasswordActivity.this.hideLoadingScreen();
                    // The failure text comes from the request callback and is shown as it is, with
                    // no local message added.
                    showMessageDialog(message);
                }
            });
        }
        else {
            // The same dialog covers both an empty field and a malformed address; the email check
            // runs only when the field is not empty.
            Log.debug("Email not valid");
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.forgot_password_email_invalid,
                    R.string.forgot_password_email_invalid_message, R.drawable.ic_error_outline_white_24dp, R.string.app_ok, null);
            alertDialogFragment.show(getSupportFragmentManager(), "forgotPasswordEmailNotValid");
        }
    }
}
