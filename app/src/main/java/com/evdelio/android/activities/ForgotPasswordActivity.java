/*
 * Collects an email address, checks it locally, and asks jangoService to send a password email,
 * reporting the outcome in dialogs. The request shows a progress dialog, and the service's reply
 * arrives as a queued intent. processQueuedIntent hides that dialog and shows either the error or
 * an email-sent notice.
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

public class ForgotPasswordActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

	protected EditText Email;
	protected ImageButton sendPasswordButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password);

		Email = (EditText)findViewById(R.id.email);
		sendPasswordButton = (ImageButton)findViewById(R.id.send_password);

		// Pressing Done on the keyboard hides it and runs the same path as the send button.
		Email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(Email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					sendPasswordButtonClicked(null);
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public void onServiceStarted() {
		super.onServiceStarted();

		// The field is cleared each time the service starts.
		Email.setText("");
	}

	public void sendPasswordButtonClicked(View v) {
		final String email = Email.getText().toString().trim();

		// The address is trimmed first. An empty or malformed address opens an error dialog
		// instead of calling the service.
		if (email != null && email.length() > 0 && StringHelper.isEmailValid(email)) {
			// ok, call service
			Log.d("Email ok. Send password");
			showProgressDialog(R.string.wait_a_moment);

			try {
				jangoService.forgotPassword(email);
			} catch (RemoteException e) {
				// No reply will come after a failed call, so the progress dialog is hidden here.
				hideProgressDialog();

				Log.e("Error sending password", e);
			}

		} else {
			// email not valid
			Log.d("Email not valid");

			AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.error, R.string.you_need_to_enter_a_valid_email_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this);
			alertDialog.show(getSupportFragmentManager(), "forgotPasswordEmailNotValid");
		}
	}

	@Override
	protected synchronized void processQueuedIntent() {
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_FORGOT_PASSWORD");
		if (intent != null) {
			Intent theIntent = intent;
			Log.d(theIntent.getAction());

			hideProgressDialog();
			if (theIntent.hasExtra("error")) {
				showIntentErrorMessage(theIntent, ForgotPasswordActivity.this);
			} else {
				Log.d("Email sent");

				AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.email_sent, 0, android.R.drawable.ic_dialog_info, R.string.ok, this);
				alertDialog.show(getSupportFragmentManager(), "forgotPasswordEmailSent");
			}
		}
	}

	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {
		// Only a dialog tagged with the forgot-password action retries the send. The two dialogs
		// this class shows use other tags, so their OK does nothing here.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_FORGOT_PASSWORD"))
			sendPasswordButtonClicked(null);
	}

	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {

	}
}
