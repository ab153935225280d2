package com.evdelio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evdelio.android.R;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.fragments.NumberPickerDialogFragment;
import com.evdelio.android.fragments.SingleChoiceListDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener, SingleChoiceListDialogFragment.SingleChoiceListDialogListener, NumberPickerDialogFragment.NumberPickerDialogListener {
	
	protected ImageButton facebookLoginButton;
	protected ImageButton signupButton;
	protected EditText Email;
	protected EditText Password;
	protected Button Gender;
	protected Button Birthyear;
	protected Button termsPrivacyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		Email = (EditText) findViewById(R.id.email);
		Password = (EditText) findViewById(R.id.password);
		Gender = (Button) findViewById(R.id.gender);
		// The birth-year button is looked up under the id named stations; the layout defines which
		// view that is.
		Birthyear = (Button) findViewById(R.id.stations);
		facebookLoginButton = (ImageButton) findViewById(R.id.log_in_with_jango);
		signupButton = (ImageButton) findViewById(R.id.sign_up_with_jango);
		termsPrivacyButton = (Button) findViewById(R.id.terms_privacy);
	}
	
	@Override
	public void onServiceStarted() {
		// Fields are cleared each time the service connects, so values picked before a reconnect
		// are dropped.
		super.onServiceStarted();
		Email.setText("");
		Password.setText("");
		Gender.setText("");
		Birthyear.setText("");
	}

	public void facebookLoginButtonClicked(View view) {
		facebookLogin(true, new FacebookConnectHandler() {
			@Override
			public void onSuccess() {
				Log.d("onSuccess");
			}
			@Override
			public void onFailure() {
				Log.d("onFailure");
			}
		});
	}
	
	public void GenreClicked(View view) {
		SingleChoiceListDialogFragment.newInstance(R.string.select_an_option, 0 , R.array.genders, this)
		.show(getSupportFragmentManager(), "genreDialog");
	}
	
	public void BirthyearClicked(View view) {
	    Calendar calendar = Calendar.getInstance(Locale.US);
	    calendar.setTime(new Date());
	    int year = calendar.get(Calendar.YEAR);
	    // The picker range runs from 13 years ago back to 100 years ago, so yearFrom is greater
	    // than yearTo; in 2024 the range is 2011 down to 1924.
	    int yearFrom = year - 13;
	    int yearTo = year - 100;
	    
		NumberPickerDialogFragment.newInstance(R.string.select_an_option, 0, 0, yearFrom, yearTo, R.string.ok, R.string.cancel, this)
		.show(getSupportFragmentManager(), "birthyearDialog");
	}
	
	public void signupButtonClicked(View view) {
		// Only the email is trimmed; the password keeps leading and trailing spaces and they count
		// toward its length.
		String email = Email.getText().toString().trim();
		String password = Password.getText().toString();
		String gender = Gender.getText().toString();
		String birthyear = Birthyear.getText().toString();
		
		// Checks run in the order email, password, gender, birth year, and stop at the first
		// failure, so only one error dialog shows at a time.
		if (email == null || email.length() <= 0 || !StringHelper.isEmailValid(email)) {
			Log.d("Email not valid");
			AlertDialogFragment.newInstance(R.string.error, R.string.you_need_to_enter_a_valid_email_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupEmailNotValid");
			return;
		}
		// Four characters is the minimum, so "abcd" passes and "abc" fails.
		if (password == null || password.length() < 4) {
			Log.d("Password not valid");
			AlertDialogFragment.newInstance(R.string.error, R.string.password_must_be_4_characters_or_more_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupPasswordNotValid");
			return;
		}
		if (gender == null || gender.length() <= 0) {
			Log.d("Gender is empty");
			AlertDialogFragment.newInstance(R.string.error, R.string.gender_required, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupGenderEmpty");
			return;
		}
		if (birthyear == null || birthyear.length() <= 0) {
			Log.d("Birthyear is empty");
			AlertDialogFragment.newInstance(R.string.error, R.string.birthyear_required, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupBirthyearEmpty");
			return;
		}
		// The progress dialog stays up until processQueuedIntent handles the signup reply, or
		// until the remote call throws.
		showProgressDialog(R.string.wait_a_moment);
		Log.d("Info is ok. Signing up");
		try {
			// The call only sends the request; the result arrives later as a queued intent.
			jangoService.signUp(email, password, gender, birthyear);
		} catch (RemoteException e) {
			hideProgressDialog();
			Log.e("Error signing up", e);
		}
	}
	
	public void termsPrivacyButtonClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musicsite.example/terms")));
	}

	@Override
	protected synchronized void processQueuedIntent() {
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_SIGNUP");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			if (intent.hasExtra("error")) {
				showIntentErrorMessage(intent, this);
			} else {
				Log.d("User signed in. Loading stations");
				sendBroadcast(new Intent("com.evdelio.android.JangoService.FINISH_WELCOME_ACTIVITY"));
				startActivity(new Intent(SignUpActivity.this, MainActivity.class));
				finish();
			}
		}
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_FACEBOOK_LOGIN");
		if (intent != null) {
			Log.d(intent.getAction());
			hideProgressDialog();
			if (intent.hasExtra("error")) {
				showIntentErrorMessage(intent, this);
			} else {
				Log.d("User logged in. Loading stations");
				sendBroadcast(new Intent("com.evdelio.android.JangoService.FINISH_WELCOME_ACTIVITY"));
				startActivity(new Intent(SignUpActivity.this, MainActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onDialogPositiveClick(AlertDialogFragment dialog) {
		// A retry only happens for a dialog tagged with the signup action name; the validation
		// dialogs here use other tags, so OK on them does nothing more.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_SIGNUP")) {
			signupButtonClicked(null);
		}
	}
	
	@Override
	public void onDialogNegativeClick(AlertDialogFragment dialog) {
		Log.d("Dialog closed");
	}

	@Override
	public void onItemSelected(SingleChoiceListDialogFragment dialog, int which) {
		Log.d("Item selected: " + which);
		if (dialog.getTag().equals("genreDialog")) {
			// The index from the dialog is used directly into the genders array, so the dialog has
			// to be built from that same array.
			Gender.setText(getResources().getStringArray(R.array.genders)[which]);
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialogFragment dialog, int selectedValue) {
		Log.d("Selected value: " + selectedValue);
		if (dialog.getTag().equals("birthyearDialog")) {
			Birthyear.setText("" + selectedValue);
		}
	}
	
	@Override
	public void onDialogNegativeClick(NumberPickerDialogFragment dialog, int selectedValue) {
		Log.d("Selected value: " + selectedValue);
	}

}
