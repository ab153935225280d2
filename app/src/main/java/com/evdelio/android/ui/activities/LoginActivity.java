/*
 * Signs a user in with email and password, checking the input locally before calling
 * apiClient.login, and reports failed requests from the event bus in a dialog. The login button
 * and the keyboard's Done action on the password field both go through loginButtonClicked. On
 * success it logs an analytics event, posts FinishWelcomeActivityEvent and calls startMainScreen;
 * on failure it offers a path to ForgotPasswordActivity carrying the typed email.
 * requiresValidSession returns false, and the email field is pre-filled from preferences once
 * onServiceStarted runs.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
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
import com.evdelio.android.core.events.FinishWelcomeActivityEvent;
import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.core.events.RetryingRequestEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity {

    protected ImageView logoImage;

    protected AppCompatEditText emailField;

    protected AppCompatEditText passwordField;

    protected AppCompatButton loginButton;




    /**
     * The view argument is not read, so it may be null, as it is when called from the password
     * field's Done action.
     */
    public void loginButtonClicked(View view) {
        hideKeyboard();

        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        final String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Email is checked first, so when both fields are bad only the email dialog appears; a
        // password such as "abc", shorter than four characters, is rejected before any request is
        // sent.
        if (email.length() <= 0 || !StringHelper.isValidEmail(email)) {
            Log.debug("Email not valid");
            AlertDialogFragment.createFromResourcesWithNegativeButton(
                    R.string.sorry, R.string.login_not_valid, R.drawable.ic_alert,
                    R.string.OK, null)
                    .show(getSupportFragmentManager(), "loginEmailNotValid");
            return;
        } else if (password.length() < 4) {
            Log.debug("Password not valid");
            AlertDialogFragment.createFromResourcesWithNegativeButton(
                    R.string.sorry, R.string.login_no_password, R.drawable.ic_alert,
                    R.string.OK, null)
                    .show(getSupportFragmentManager(), "loginPasswordNotValid");
            return;
        }

        // Each login callback hides this loading screen again.
        showLoadingScreen();
        Log.debug("Email and password ok. Logging in");

        apiClient.login(email, password, new ApiClient.ResponseListener<User>() {
            @Override
            public void onSuccess(User result) {
                Log.debug("User signed up. Loading stations");

                Bundle bundle = new Bundle();
                bundle.putInt("provider", 0);
                JangoFirebaseMessagingService.logAnalyticsEvent(LoginActivity.this, "login", bundle);

                hideLoadingScreen();
                // The FinishWelcomeActivityEvent is posted on the default EventBus before
                // startMainScreen is called.
                EventBus.getDefault().post(new FinishWelcomeActivityEvent());
                startMainScreen();
            }

            @Override
            public void onFailure(String message, int errorCode) {
                Log.debug("Error logging in (" + message + " - " + errorCode + ")");
                hideLoadingScreen();
                // OK only dismisses; the second button, wired as the negative action, opens
                // ForgotPasswordActivity and finishes this screen. The email is read when that
                // button is clicked, so edits made after the failure are carried over.
                AlertDialogFragment.createWithButtons(
                        getString(R.string.sorry), "Error logging in.\nIf you've forgotten your password, you can reset it using the Forgot Password button.", R.drawable.ic_alert,
                        getString(R.string.OK), getString(R.string.forgot_password), new AlertDialogFragment.AlertDialogAdapter() {
                            @Override
                            public void onNegativeButtonClick(AlertDialogFragment dialog) {
                                Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                                i.putExtra("email", emailField.getText().toString().trim());
                                startActivity(i);
                                finish();
                            }
                        })
                        .show(getSupportFragmentManager(), "loginOnError");
            }
        });
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        logoImage = findViewById(R.id.logoImage);
        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButtonClicked(view);
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a login; any other action returns false so the
                // keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                    loginButtonClicked(null);
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected boolean requiresValidSession() {
        // Returning false opts this screen out of the base class's valid-session requirement.
        return false;
    }

    @Override
    public void onServiceStarted() {
        super.onServiceStarted();

        // Runs after the superclass handler and overwrites whatever is already in the email field
        // with the saved address.
        emailField.setText(preferences.getEmail());

    }

    /**
     * Handles a failed request. If the activity is not resumed, the event is kept in
     * pendingStickyEvent to be handled later. Only one retry dialog is shown at a time, guarded by
     * retryDialogVisible.
     */
    @Override
    public synchronized void onEventMainThread(RequestFailedEvent event) {
        if (!resumed) {
            Log.debug("isVisible=false");
            pendingStickyEvent = event;
            return;
        }

        // Once handled while resumed, nothing is left pending for a later resume.
        pendingStickyEvent = null;

        if (retryDialogVisible) {
            Log.debug("retryRequestDialogVisible");
            return;
        }

        // The flag is set before branching; the 401 branch resets it at once, the dialog branch
        // only when OK is tapped.
        retryDialogVisible = true;

        // A 401 shows no dialog: the sticky event is dropped, the loading screen hidden and the
        // request's listener told to cancel.
        if (event.errorCode == 401) {
            retryDialogVisible = false;
            EventBus.getDefault().removeStickyEvent(RequestFailedEvent.class);
            hideLoadingScreen();
            event.listener.onCancel();
        } else {
            AlertDialogFragment.AlertDialogAdapter alertDialogAdapter = new AlertDialogFragment.AlertDialogAdapter() {
                @Override
                public void onPositiveButtonClick(AlertDialogFragment dialog) {

                }

                @Override
                public void onNegativeButtonClick(AlertDialogFragment dialog) {
                    Log.debug("Dialog dismissed");
                    retryDialogVisible = false;
                    EventBus.getDefault().removeStickyEvent(RequestFailedEvent.class);
                    hideLoadingScreen();
                }
            };

            hideLoadingScreen();
            AlertDialogFragment dialog = AlertDialogFragment.createWithNegativeButton(
                    getString(R.string.sorry), event.message, R.drawable.ic_alert,
                    getString(R.string.OK), alertDialogAdapter);
            // The dialog cannot be cancelled, so the OK button is the only way out. That button is
            // what resets retryDialogVisible and clears the sticky event.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "loginPasswordNotValid");
        }
    }

    @Override
    public synchronized void onEventMainThread(RetryingRequestEvent event) {
        // retryCount is divided by 1000 as milliseconds, e.g. 5000 gives "Retrying in 5 seconds".
        showToastMessage("Retrying in " + event.retryCount / 1000 + " seconds");
    }
}
