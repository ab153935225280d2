/*
 * Drives the sign-in screen: the email and password fields, buttons and keyboard Done actions all
 * lead to Login, forgotPassword or loginFacebook. Each of these does nothing while
 * facebook.isLoading is true. Login and forgotPassword validate the trimmed input, call
 * jangoService inside a BackgroundTask, and map the returned integer code to a toast or, for a
 * successful login, to the stations screen. Credentials are encrypted with the key from
 * getDeviceId_2 and saved to default shared preferences after a successful login, then restored
 * into the fields when the screen is created.
 */
package com.evdelio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.User;
import com.evdelio.android.service.JangoProxy;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.SimpleCrypto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represents the Login activity.
 */
public class SignInActivity extends ServiceClientActivity {

	private Button btnLogin, btnLoginFacebook, btnSendPassword;
	private EditText txtEmail, txtPassword, txtLostPasswordEmail;
	/**
	 * Trimmed input copied here before a task is built, so the task's run method reads these
	 * values rather than the live text fields.
	 */
	private String Email, Password, LostPasswordEmail;
	
	/** 
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        txtEmail = (EditText)findViewById(R.id.email);
        txtPassword = (EditText)findViewById(R.id.password);
        txtLostPasswordEmail = (EditText)findViewById(R.id.lost_password_email);
        
        btnLogin = (Button)findViewById(R.id.login);
        btnLoginFacebook = (Button)findViewById(R.id.login_facebook);
        btnSendPassword = (Button)findViewById(R.id.btn_send_password);
        
        // Returning true only for IME_ACTION_DONE lets every other editor action keep its default
        // handling; Done hides the keyboard and then submits.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager in = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(txtPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Login();
					isHandled = true;
				}
				return isHandled;
			}	        
		});
        
        txtLostPasswordEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager in = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(txtLostPasswordEmail.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					forgotPassword();
					isHandled = true;
				}
				return isHandled;
			}	        
		});

        btnLogin.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Login();
			}
		});

        btnSendPassword.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		forgotPassword();
			}
		});
        
        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginFacebook();
			}
		});
        
        // Must run after the findViewById calls, because it writes the restored values into
        // txtEmail and txtPassword.
        loadPreferences();
    }

	protected void savePreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The same key must be used in loadPreferences, or the stored values cannot be decrypted.
		String key = getDeviceId_2();
		try {
			// If an encrypt call throws, the puts after it are skipped, so autoLogin and
			// isFacebookUser may not be written for that call.
			editor.putString("email", SimpleCrypto.encrypt(key, txtEmail
					.getText().toString().trim()));
			editor.putString("password", SimpleCrypto.encrypt(key,
					txtPassword.getText().toString().trim()));
			editor.putBoolean("isFacebookUser", false);
			editor.putBoolean("autoLogin", true);
		} catch (Exception ex) {
			Log.e("SignInActivity.savePreferences() - Error saving email/password", ex);
		}
		// Runs even after an exception, so whatever puts succeeded before the failure are still
		// persisted.
		editor.commit();
	}	
	
	protected void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String key = getDeviceId_2();
		try {
			// A missing preference passes the default string to decrypt; any exception leaves both
			// fields unchanged and only logs at debug level.
			txtEmail.setText(SimpleCrypto.decrypt(key, prefs.getString("email",
					"")));
			txtPassword.setText(SimpleCrypto.decrypt(key, prefs.getString(
					"password", "")));
		} catch (Exception e) {
			Log.d("SignInActivity.loadPreferences(): No email/password found");
		}
	}
    
	/*
	 * Checks if the email is valid
	 */
	@Override
	protected boolean isEmailValid(String email) {
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9+._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z]{2,4}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.find();
	}
	
	/*
	 * Logs in a user with a specified username and password
	 */
	protected void Login () {
		// Check if facebook is loading
		if (!facebook.isLoading)
		{
			// Get email and password
			Email = txtEmail.getText().toString().trim();
			Password = txtPassword.getText().toString().trim();		
			
			// Validations
			if (Email.length() == 0 || Password.length() == 0) {
				showToast(R.string.error_email_password_required);
			}
			else if (!isEmailValid(Email)) {
				showToast(R.string.error_email_not_valid);
			}
			else {
				// Do service call in a task
				backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
		    		private int errorCode = 0;

		    		@Override
		    		public void onPreExecute() {
		    		}

		    		@Override
		    		public int run() {
		    			try {
		    				// The user's errorCode becomes the task result, and onPostExecute
		    				// receives it.
		    				User userResult = jangoService.Login(Email, Password);
		    				errorCode = userResult.errorCode;
		    			} catch (RemoteException ex) {
		    				Log.e("SignInActivity.Login(): Error in login", ex);

		    				// A remote failure yields 2, which is neither 0 nor 1, so it reaches
		    				// the default branch and shows the cannot-login message.
		    				errorCode = 2;
		    			}

		    			return errorCode;
		    		}

		    		@Override
		    		public void onPostExecute(int errorCode) {
		    			switch (errorCode) {
		    			case 0:

		    				// Credentials are saved only on code 0, so a failed attempt never
		    				// overwrites the stored login.
		    				JangoProxy.trackPageView("LoginSuccess_JRA");
		    				savePreferences();

		    				startActivity(new Intent(SignInActivity.this, YourStationsActivity.class));
		    				// Finishing removes the sign-in screen from the back stack once the
		    				// stations screen has started.
		    				finish();
		    				
		    				break;

		    			case 1:
		    				showToast(R.string.error_internet_required);
		    				break;

		    			default:
		    				showToast(R.string.error_cannot_login);
		    				break;
		    			}
		    		}
		    	});
		    	backgroundTask.setActivity(this);
		    	backgroundTask.setAllowRetryOnError(false);
		    	backgroundTask.execute();
			}
		}
	}
	
	/*
	 * Retrieves a lost password for an email
	 */
	protected void forgotPassword() {
		// Check if facebook is not loading
		if (!facebook.isLoading) {
			// Get email
			LostPasswordEmail = txtLostPasswordEmail.getText().toString().trim();

			// Validate email
			if (LostPasswordEmail.length() == 0) {
				showToast(R.string.error_email_required);
			}
			else if (!isEmailValid(LostPasswordEmail)) {
				showToast(R.string.error_email_not_valid);
			}
			else {
				// Do service call in a task
				backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
					private int errorCode = 0;

		    		@Override
		    		public void onPreExecute() {
		    		}

		    		@Override
		    		public int run() {
		    			try {
		    				// The service's integer result is used directly as the outcome code: 0
		    				// means sent, 1 means no connection, and any other value means the
		    				// user was not found.
		    				errorCode = jangoService.ForgotPassword(LostPasswordEmail);
		    			} catch (RemoteException ex) {
		    				Log.e("SignInActivity.forgotPassword(): Error requesting new password for email [" + LostPasswordEmail + "]", ex);

		    				// A remote failure yields 22, which also reaches the default branch
		    				// and shows the unable-to-find-user message.
		    				errorCode = 22;
		    			}

		    			return errorCode;
		    		}

		    		@Override
		    		public void onPostExecute(int errorCode) {
		    			switch (errorCode) {
		    			case 0:
		    				showToast(R.string.password_sent);    				
		    				break;

		    			case 1:
		    				showToast(R.string.error_internet_required);
		    				break;

		    			default:
		    				showToast(R.string.unable_find_user);
		    			}
		    		}
		    	});
		    	
		    	backgroundTask.setActivity(this);
		    	backgroundTask.execute();
			}
		}
	}

	/*
	 * Logs in with a Facebook account
	 */
	protected void loginFacebook() {
		// Check if facebook is not loading
		if (!facebook.isLoading) {		
			// Starts the Facebook login before the button animation is set up; the spinner stays
			// on the button because nothing here resets it.
			facebook.login(this);
			
			// Show a loading animation on the button
			btnLoginFacebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loading, 0, 0, 0);
			// Index 0 is the left compound drawable just set, so the cast needs R.drawable.loading
			// to inflate as an AnimationDrawable.
			AnimationDrawable loadAnimation = (AnimationDrawable)btnLoginFacebook.getCompoundDrawables()[0];
			loadAnimation.start();
		}
	}
}
