/*
 * Serves as the entry screen for users who are not signed in. Three buttons open the login,
 * forgot-password and sign-up screens, each with a shared-element transition on the logo. A
 * Facebook button signs the user in directly: success goes to the main screen, and an error hides
 * the loading screen and shows a dialog. Posting FinishWelcomeActivityEvent closes the screen, and
 * requiresValidSession reports that no valid session is needed here.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookException;
import com.evdelio.android.R;
import com.evdelio.android.core.events.FinishWelcomeActivityEvent;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;

public class WelcomeActivity extends BaseActivity
{
    protected ImageView logoView;
    protected AppCompatButton loginButton;
    protected AppCompatButton forgotPasswordButton;
    protected AppCompatButton signupButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.debug("WelcomeActivity.onCreate");

        setContentView(R.layout.activity_welcome);

        // The views are looked up after setContentView. logoView is kept because all three
        // navigation methods use it as the shared element.
        logoView = findViewById(R.id.jangoLogo);
        loginButton = findViewById(R.id.loginWithJangoButton);
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        signupButton = findViewById(R.id.signupButton);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loginJangoButtonClicked(v);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                forgotPasswordButtonClicked(v);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signupJangoButtonClicked(v);
            }
        });

        // Login success goes straight to startMainScreen. The error callback builds its message
        // from the exception.
        setupFacebookLoginButton(R.id.facebookLoginButton, new FacebookConnectListener() {

            @Override
            public void onError(FacebookException exception) {

                Log.debug("Error logging in with facebook");

                hideLoadingScreen();

                // The result has the form "<localized text> (<exception message>)", so the user
                // sees the Facebook error detail in parentheses.
                String alertMessage = String.format("%s (%s)", getString(R.string.there_was_an_error_authenticating_with_facebook), exception.getMessage());
                // The error can arrive after the activity is destroyed, when a dialog fragment can
                // no longer be shown on it, so the dialog is skipped then.
                if (!WelcomeActivity.this.destroyed) {
                    AlertDialogFragment.createWithNegativeButton(
                        getString(R.string.facebook_login_failed),
                        alertMessage,
                        R.drawable.ic_login_error,
                        getString(R.string.ok),
                        null).show(getSupportFragmentManager(), "facebookLoginError");
                }
            }

            @Override
            public void onSuccess() {

                Log.debug("User logged in. Loading stations");
                startMainScreen();
            }
        });
    }

    /**
     * Lets another part of the app close the welcome screen by posting this event. The name
     * follows the EventBus convention for delivery on the main thread.
     */
    public void onEventMainThread(FinishWelcomeActivityEvent event)
    {
        finish();
    }

    public void loginJangoButtonClicked(View view)
    {
        // The logo is shared under the transition name "jangoLogo". The target screen's logo must
        // use the same name for the animation to match the two views.
        ActivityOptionsCompat ops = ActivityOptionsCompat.makeSceneTransitionAnimation(this, logoView, "jangoLogo");
        ContextCompat.startActivity(this, new Intent(this, LoginActivity.class), ops.toBundle());
    }

    public void forgotPasswordButtonClicked(View view)
    {
        ActivityOptionsCompat ops = ActivityOptionsCompat.makeSceneTransitionAnimation(this, logoView, "jangoLogo");
        ContextCompat.startActivity(this, new Intent(this, ForgotPasswordActivity.class), ops.toBundle());
    }

    public void signupJangoButtonClicked(View view)
    {
        ActivityOptionsCompat ops = ActivityOptionsCompat.makeSceneTransitionAnimation(this, logoView, "jangoLogo");
        ContextCompat.startActivity(this, new Intent(this, SignUpActivity.class), ops.toBundle());
    }


    /**
     * Returning false marks this screen as usable without a valid session.
     */
    @Override
    protected boolean requiresValidSession() {
        return false;
    }
}
