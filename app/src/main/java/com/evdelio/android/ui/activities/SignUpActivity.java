/*
 * Collects an email, password, gender and birth year for a new account and sends them to the API,
 * or lets the user log in with Facebook instead. Gender and birth year are picked in dialogs whose
 * results come back through the listener callbacks, matched by dialog tag, and stored as the text
 * of the two buttons; signupButtonClicked later reads that text back as form values. A successful
 * signup or Facebook login posts FinishWelcomeActivityEvent and opens the main screen. A failed
 * signup shows a Retry dialog tagged with the signup action, and Retry runs signupButtonClicked
 * again on the current fields.
 */
package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.FacebookException;
import com.facebook.login.widget.LoginButton;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.FinishWelcomeActivityEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.fragments.NumberPickerDialogFragment;
import com.evdelio.android.ui.fragments.SingleChoiceListDialogFragment;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is the listener for all three dialog types, so each callback checks the dialog's
 * tag to tell which dialog answered.
 */
public class SignUpActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener, SingleChoiceListDialogFragment.SingleChoiceListDialogListener, NumberPickerDialogFragment.NumberPickerDialogListener {
	
	protected LoginButton facebookLoginButton;
	protected ImageButton signupButton;
	protected EditText Email;
	protected EditText Password;
	/**
	 * Gender and Birthyear are buttons whose text holds the chosen value; an empty text means
	 * nothing has been picked yet.
	 */
	protected Button Gender;
	protected Button Birthyear;
	protected Button termsPrivacyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		Email = findViewById(R.id.email);
		Password = findViewById(R.id.password);
		Gender = findViewById(R.id.gender);
		Birthyear = findViewById(R.id.stations);
		facebookLoginButton = findViewById(R.id.log_in_with_jango);
		signupButton = findViewById(R.id.sign_up_with_jango);
		termsPrivacyButton = findViewById(R.id.terms_privacy);
		
		// The Facebook button logs in with the Facebook SDK itself; the listener gets the result
		// of the login to the API that follows.
		setupFacebookLoginButton(R.id.log_in_with_jango, new FacebookConnectListener() {
			@Override
			public void onSuccess() {
				Log.d("onSuccess");
				Log.d("User logged in. Loading stations");
				EventBus.getDefault().post(new FinishWelcomeActivityEvent());
				startMainScreen();
			}
			@Override
			public void onError(FacebookException error) {
				Log.d("onFailure");
				// Hides the loading screen so the form can be used again after the error is shown.
				hideLoadingScreen();
				showMessageDialog(error.getMessage());
			}
		});
	}
	
	@Override
	protected boolean requiresValidSession() {
		// Sign-up happens before there is a session.
		return false;
	}
	
	@Override
	public void onServiceStarted() {
		super.onServiceStarted();
		// Clearing the fields whenever the service starts drops earlier input, and the empty
		// gender and birth year make signup refuse until both are picked again.
		Email.setText("");
		Password.setText("");
		Gender.setText("");
		Birthyear.setText("");
	}
	
	public void GenreClicked(View view) {
		// The tag given to show must match the one onItemSelected checks, or the choice is
		// dropped.
		SingleChoiceListDialogFragment.createWithTitleRes(R.string.select_an_option, 0 , R.array.genders, this)
		.show(getSupportFragmentManager(), "genreDialog");
	}
	
	public void BirthyearClicked(View view) {
	    Calendar calendar = Calendar.getInstance(Locale.US);
	    calendar.setTime(new Date());
	    int year = calendar.get(Calendar.YEAR);
	    // With current year Y, the picker runs from Y-13 down to Y-100, so it offers birth years
	    // for ages 13 through 100.
	    int yearFrom = year - 13;
	    int yearTo = year - 100;
	    
		// The "birthyearDialog" tag is what onPositiveValue checks before storing the picked year.
		NumberPickerDialogFragment.newInstanceFromResources(R.string.select_an_option, 0, 0, yearFrom, yearTo, R.string.ok, R.string.cancel, this)
		.show(getSupportFragmentManager(), "birthyearDialog");
	}
	
	public void signupButtonClicked(View view) {
		String email = Email.getText().toString().trim();
		String password = Password.getText().toString();
		String gender = Gender.getText().toString();
		String birthyear = Birthyear.getText().toString();
		
		// The checks run in order, and the first one that fails shows its own error dialog and
		// returns, so only one problem is reported per tap.
		if (email == null || email.length() <= 0 || !StringHelper.isValidEmail(email)) {
			Log.d("Email not valid");
			AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.error, R.string.you_need_to_enter_a_valid_email_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupEmailNotValid");
			return;
		}
		// The email is trimmed but the password is not, so spaces count toward the minimum: "ab c"
		// has length 4 and passes.
		if (password == null || password.length() < 4) {
			Log.d("Password not valid");
			AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.error, R.string.password_must_be_4_characters_or_more_please_try_again, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupPasswordNotValid");
			return;
		}
		if (gender == null || gender.length() <= 0) {
			Log.d("Gender is empty");
			AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.error, R.string.gender_required, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupGenderEmpty");
			return;
		}
		if (birthyear == null || birthyear.length() <= 0) {
			Log.d("Birthyear is empty");
			AlertDialogFragment.createFromResourcesWithNegativeButton(R.string.error, R.string.birthyear_required, android.R.drawable.ic_dialog_alert, R.string.ok, this)
			.show(getSupportFragmentManager(), "signupBirthyearEmpty");
			return;
		}
		// The progress dialog stays up until the signup reply arrives.
		showProgressDialog(R.string.wait_a_moment);
		Log.d("Info is ok. Signing up");
		// The call only sends the request; the result arrives later in the listener.
		apiClient.signUp(email, password, gender, birthyear, new ApiClient.ResponseListener<User>() {
			@Override
			public void onSuccess(User user) {
				dismissProgressDialog();
				Log.d("User signed in. Loading stations");
				EventBus.getDefault().post(new FinishWelcomeActivityEvent());
				startMainScreen();
			}
			@Override
			public void onFailure(String errorMessage, int errorCode) {
				dismissProgressDialog();
				Log.e("Error signing up (" + errorMessage + " - " + errorCode + ")");
				// The action string becomes the dialog tag, and onPositiveButtonClick compares the
				// tag to this exact literal, so both must stay equal for Retry to work.
				showIntentErrorMessage("com.evdelio.android.JangoService.API_CLIENT_SIGNUP", errorMessage);
			}
		});
	}
	
	public void termsPrivacyButtonClicked(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.musicsite.example/terms")));
	}

	/**
	 * Shows a request error with Retry and Cancel. The tag names the request, so a Retry click
	 * can repeat it.
	 */
	protected void showIntentErrorMessage(String action, String error) {
		Log.d("Intent error: " + error);
		AlertDialogFragment
				.createWithButtons(getString(R.string.error), error,
						android.R.drawable.ic_dialog_alert, getString(R.string.retry), getString(R.string.cancel), this)
				.show(getSupportFragmentManager(), action);
	}

	@Override
	public void onPositiveButtonClick(AlertDialogFragment dialog) {
		// The validation dialogs carry other tags and only a negative button, so only the signup
		// error dialog reaches this branch. The view argument is not used, and the fields are read
		// again.
		if (dialog.getTag().equals("com.evdelio.android.JangoService.API_CLIENT_SIGNUP")) {
			signupButtonClicked(null);
		}
	}
	
	@Override
	public void onNegativeButtonClick(AlertDialogFragment dialog) {
		Log.d("Dialog closed");
	}
	
	@Override
	public void onNeutralButtonClick(AlertDialogFragment dialog) {
	}

	@Override
	public void onItemSelected(SingleChoiceListDialogFragment dialog, int which) {
		Log.d("Item selected: " + which);
		if (dialog.getTag().equals("genreDialog")) {
			// which indexes into R.array.genders, the same array the dialog was built from, so the
			// index maps to the label that was shown.
			Gender.setText(getResources().getStringArray(R.array.genders)[which]);
		}
	}

	@Override
	public void onPositiveValue(NumberPickerDialogFragment dialog, int selectedValue) {
		Log.d("Selected value: " + selectedValue);
		if (dialog.getTag().equals("birthyearDialog")) {
			// The year is stored as decimal text, and that text is sent as the birth year at
			// signup.
			Birthyear.setText("" + selectedValue);
		}
	}
	
	@Override
	public void onNegativeValue(NumberPickerDialogFragment dialog, int selectedValue) {
		// Cancelling the picker leaves Birthyear unchanged.
		Log.d("Selected value: " + selectedValue);
	}

}
