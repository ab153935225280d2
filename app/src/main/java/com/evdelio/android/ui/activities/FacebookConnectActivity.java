/*
 * Offers Facebook sign-in. A successful login opens the main screen; a failed one hides the
 * loading screen and shows an error dialog. Clicking connectButton, or receiving a
 * FacebookMessageCompletedEvent, takes the cancel path. That path opens PlayerActivity with
 * facebookConnectCancelled set to true and finishes this activity.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.facebook.FacebookException;
import com.evdelio.android.R;
import com.evdelio.android.core.events.FacebookMessageCompletedEvent;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;

public class FacebookConnectActivity extends BaseActivity {

    protected AppCompatButton connectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's setup has already finished the activity, skip inflating the layout
        // and wiring the views.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_facebook_connect);
        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookCancelButtonClicked(v);
            }
        });

        // Facebook login
        setupFacebookLoginButton(R.id.auth_fb_button, new BaseActivity.FacebookConnectListener() {
            @Override
            public void onSuccess() {
                Log.debug("User logged in. Loading stations");
                FacebookConnectActivity.this.startMainScreen();
            }

            @Override
            public void onError(FacebookException error) {
                Log.debug("Error logging in with facebook");
                FacebookConnectActivity.this.hideLoadingScreen();
                // The dialog text is the localized error followed by the exception's message in
                // parentheses.
                String message = String.format("%s (%s)", getString(R.string.facebook_login_error), error.getMessage());
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.createWithNegativeButton(getString(R.string.error_alert_title), message,
                        R.drawable.ic_error_outline_white_24dp, getString(R.string.app_ok), null);
                alertDialogFragment.show(getSupportFragmentManager(), "facebookLoginError");
            }
        });
    }

    /**
     * The view argument is not read, which lets onEventMainThread call this with null.
     */
    public void facebookCancelButtonClicked(View v) {
        Log.debug("Connect with facebook canceled");
        Intent mainIntent = new Intent(this, PlayerActivity.class);
        mainIntent.putExtra("facebookConnectCancelled", true);
        startActivity(mainIntent);
        finish();
    }

    public void onEventMainThread(FacebookMessageCompletedEvent event) {
        this.facebookCancelButtonClicked(null);
    }
}
