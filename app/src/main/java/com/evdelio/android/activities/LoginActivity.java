/*
 * Signs the user in with an email and password that are prefilled from stored preferences and
 * checked locally before jangoService.Login is called. The reply arrives as a queued intent, and
 * processQueuedIntent hides the progress dialog. On error it shows the message; otherwise it
 * broadcasts that the welcome screen should close, opens MainActivity and finishes this activity.
 */
package com.evdelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

public class LoginActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

	protected EditText Email;
	protected EditText Password;
	protected ImageButton loginButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		Email = (EditText)findViewById(R.id.email);
		Password = (EditText)findViewById(R.id.password);
		loginButton = (ImageButton)findViewById(R.id.log_in_with_jango);

		// Done on the password keyboard hides it and submits as if the login button were pressed.
		Password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(Password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					loginButtonClicked(null);
					handled = true;
				}
				return handled;
			}
		});

	}

	@Override
	public void onServiceStarted() {
		super.onServiceStarted();

		// Fields are filled once the service has started, from the base class's preferences.
		Email.setText(preferences.getEmail());
		Password.setText(preferences.getPassword());
	}

	/**
	 * The email is checked before the password. For example, a valid email with password "abc" (3
	 * characters) shows the password dialog, while "abcd" calls the service. An invalid email
	 * shows only the email dialog, whatever the password.
	 */
	public void loginButtonClicked(View v) {
		final String email = Email.getText().toString().trim();
		// Unlike the email, the password is not trimmed, so spaces count toward its length.
		final String password = Password.getText().toString();

		// check email and password
		if (email != null && email.length() > 0 && StringHelper.isEmailValid(email)) {
			// ok, check password
			if (password != null && password.length() >= 4) {
				// ok, call service
				showProgressDialog(R.string.logging_in);
				Log.d("Email and password ok. Logging in");
				try {
					jangoService.Login(email, password);
				} catch (RemoteException e) {
					// A failed call gets no reply, so the progress dialog is dismissed here.
					hideProgressDialog();
					Log.e("Error logging in", e);
				}
			} else {
				// password not valid
				Log.d("Password not valid");

				AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.error, R.string.password_must_be_4_characters_or_more_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this);
				alertDialog.show(getSupportFragmentManager(), "loginPasswordNotValid");
			}
		} else {
			// email not valid
			Log.d("Email not valid");

			AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.error, R.string.you_need_to_enter_a_valid_email_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this);
			alertDialog.show(getSupportFragmentManager(), "loginEmailNotValid");
		}
	}

	@Override
	protected synchronized void processQueuedIntent() {
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_LOGIN");
		if (intent != null) {
			Intent theIntent = intent;
			Log.d(theIntent.getAction());

			hideProgressDialog();
			if (theIntent.hasExtra("error")) {
				showIntentErrorMessage(theIntent, LoginActivity.this);
			} else {
				// user logged in ok
				Log.d("User logged in. Loading stations");

				// close the welcome screen and open the main screen
				sendBroadcast(new Intent("com.evdelio.android.JangoService.FINISH_WELCOME_ACTIVITY"));
				// Starting MainActivity and then finishing removes this screen from the back
				// stack.
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {
		// Retries only for a dialog tagged with the login action name.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_LOGIN"))
			loginButtonClicked(null);
	}

	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {

	}
}
