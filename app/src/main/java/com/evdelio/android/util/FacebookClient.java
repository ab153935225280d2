/*
 * Runs Facebook login or signup for a ServiceClientActivity and collects the user's profile.
 * facebookLogin records the action and activity and restores any token saved encrypted in shared
 * preferences. If the SDK reports a valid session it requests the profile at once; otherwise it
 * opens the authorize dialog first. getUserInfo saves the session, requests "me" through the
 * asynchronous runner and copies the reply into the public fields. Each outcome after that point
 * reaches the activity's facebookLoginCallback with lastFacebookAction and an ErrorCode, except a
 * JSON parse failure, which is only logged. loadSession and saveSession read the activity field,
 * so they rely on facebookLogin having set it.
 */
package com.evdelio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.evdelio.android.activities.ServiceClientActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {
	protected Facebook facebook;
	/**
	 * Built on the same Facebook instance, so its requests carry whatever token that instance
	 * holds.
	 */
	protected AsyncFacebookRunner facebookRunner;
	protected ServiceClientActivity activity;
	/**
	 * Echoed back to the activity in every callback, so it can tell a signup attempt from a login.
	 */
	protected int lastFacebookAction;
	/**
	 * Both actions run the same flow; the value only tags the callback.
	 */
	public static int ACTION_SIGNUP = 1;
	public static int ACTION_LOGIN = 2;
	/**
	 * True from facebookLogin until a listener finishes; it is volatile so a change made in a
	 * listener is visible to other threads.
	 */
	public volatile boolean isLoading = false;
	/**
	 * True only while the authorize dialog is open; each dialog listener clears it.
	 */
	public boolean authorizationInProgress = false;
	public long accessExpires;
	public String accessToken;

	public String userId;
	public String email;
	public String firstName;
	public String lastName;
	public String birthyear;
	public String gender;

	public FacebookClient() 
	{
		if (facebook == null) {
  	        // The app id string is passed to the SDK exactly as written.
  	        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
  	    }
  	    if (facebookRunner == null) {
  	    	facebookRunner = new AsyncFacebookRunner(facebook);
  	    }
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data){
		// Passes an activity result on to the SDK, so a pending authorize can complete and reach
		// its listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void dialog(Context context, String action, Bundle parameters, Facebook.DialogListener listener){
		facebook.dialog(context, action, parameters, listener);
	}

	public void login(ServiceClientActivity activity)
	{
		facebookLogin(activity, ACTION_LOGIN);
	}

	public void signup(ServiceClientActivity activity)
	{
		facebookLogin(activity, ACTION_SIGNUP);
	}

	public void logout(Context context)
	{
		try
		{
			// The in-memory token is cleared, the stored keys are removed and autoLogin is turned
			// off before the SDK logout, so loadSession finds nothing on the next login. Any
			// exception is logged and otherwise ignored.
			accessToken = null;
			accessExpires = 0;
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edit.remove("facebookAccessToken");
			edit.remove("facebookAccessExpires");
			edit.putBoolean("autoLogin", false);
			edit.commit();
			// The SDK logout runs only while its session is valid.
			if (facebook.isSessionValid())
				facebook.logout(context);
		}
		catch (Exception ex)
		{
			  Log.e("FacebookClient.logout()", ex);
		}
	}
	
	protected void loadSession()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// saveSession uses the same device-derived key, so values written there can be decrypted
		// here.
		String key = activity.getDeviceId_2(); 
		try {
			accessToken = SimpleCrypto.decrypt(key, settings.getString("facebookAccessToken", null));
			String tmp = SimpleCrypto.decrypt(key, settings.getString("facebookAccessExpires", "0"));
			// An exception from decrypting or parsing leaves the earlier values in place; if only
			// the expiry fails, the new token is kept alongside the old expiry.
			accessExpires = Long.parseLong(tmp);
		}
		catch (Exception ex) {
			Log.d("FacebookClient.loadSession(): Previous credentials not found");
		}
		// Only present values are pushed, so a missing stored token does not clear one the SDK
		// already holds.
		if (accessToken != null)
			facebook.setAccessToken(accessToken);
		if (accessExpires != 0)
			facebook.setAccessExpires(accessExpires);
	}
	
	protected void saveSession()
	{  	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = settings.edit();
		String key = activity.getDeviceId_2();
		try {
	    	String encryptedAccessToken = SimpleCrypto.encrypt(key, accessToken);
	    	edit.putString("facebookAccessToken", encryptedAccessToken);
	    	String encryptedAccessExpires = SimpleCrypto.encrypt(key, String.valueOf(accessExpires));
	    	edit.putString("facebookAccessExpires", encryptedAccessExpires);
	    	// These flags are put only when both encryptions succeed; commit still runs after a
	    	// failure and writes whatever was put before it.
	    	edit.putBoolean("isFacebookUser", true);
	    	edit.putBoolean("autoLogin", true);
	    }
	    catch (Exception ex) 
	    {
			  Log.e("FacebookClient.saveSession() - Error saving credentials" , ex);
	    }
    	edit.commit();
	}
	
	public boolean isSessionValid()
	{
		return facebook.isSessionValid();
	}
	
	protected void facebookLogin(final ServiceClientActivity activity, final int action)
	{
 	   isLoading = true;
 	   lastFacebookAction = action;
 	   // activity must be set before loadSession, which reads the preferences and the key through
 	   // it.
 	   this.activity = activity;
 	   loadSession();
 	   // A restored session that is still valid skips the dialog and goes straight to the profile
 	   // request.
 	   if (facebook.isSessionValid())
 	   {
 		  getUserInfo();
 	   }
 	   else
 	   {
 		   authorizationInProgress = true;
 		   // These are the permissions requested at authorization.
 		   facebook.authorize(activity, new String[]{"email", "user_birthday", "user_likes", "friends_likes", "publish_actions"}, new Facebook.DialogListener() 
 		   {
	    	    @Override
	    	    public void onComplete(Bundle values) 
	    	    {
	    	    	authorizationInProgress = false;
	    	    	// Token and expiry are read from the SDK after authorize, so getUserInfo can
	    	    	// persist them through saveSession.
	    	    	accessToken = facebook.getAccessToken();
	    	    	accessExpires = facebook.getAccessExpires();
	    	    	getUserInfo();
	    	    }
	    	 
	    	    @Override
	    	    public void onFacebookError(FacebookError error) {
		    	   // Each failure path clears both flags before calling back, so the activity is
		    	   // told only once the client is idle again.
		    	   authorizationInProgress = false;
	    	       isLoading = false;
	    	       Log.e("FacebookClient.facebookLogin().onFacebookError()", error);
	    	       activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_LOGIN_ERROR,  error.getMessage());
	    	    }
	    	 
	    	    @Override
	    	    public void onError(DialogError error) 
	    	    {
		    	   authorizationInProgress = false;
	    	       isLoading = false;
	    	       Log.e("FacebookClient.facebookLogin().onError()", error);
	    	       activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_LOGIN_ERROR, error.getMessage());
	    	    }
	    	 
	    	    @Override
	    	    public void onCancel() 
	    	    {
		    	   authorizationInProgress = false;
			       isLoading = false;
	    	       Log.e("FacebookClient.facebookLogin().onCancel()");
	    	       // A cancel reports FACEBOOK_LOGIN_CANCELLED and passes no message.
	    	       activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_LOGIN_CANCELLED, null);
	    	    }
		   });
 	   }
	}
	
	protected void getUserInfo()
	{
    	// The session is saved before the request, so the token is stored even if the profile
    	// request fails.
    	saveSession();
    	facebookRunner.request("me", 
    			new AsyncFacebookRunner.RequestListener() 
    			{
	    	      @Override
	    	      public void onMalformedURLException(MalformedURLException e, Object state) {
	    	    	// Each transport failure maps to its own ErrorCode and passes the exception
	    	    	// message, while the log receives only the cause.
	    	    	isLoading = false;
	  	    	    Log.e("FacebookClient.facebookLogin().onMalformedURLException()", e.getCause());
	  	    	    activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_MALFORMED_URL_EXCEPTION, e.getMessage());
	    	      }
	    	      
	    	      @Override
	    	      public void onIOException(IOException e, Object state) {
	    	    	isLoading = false;
	    	        Log.e("FacebookClient.facebookLogin().onIOException()", e.getCause());
	    	        activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_IO_EXCEPTION, e.getMessage());
	    	       }
	    	      
	    	      @Override
	    	      public void onFileNotFoundException(FileNotFoundException e, Object state) {
	    	    	isLoading = false;
	    	        Log.e("FacebookClient.facebookLogin().onFileNotFoundException()", e.getCause());
	    	        activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_FILE_NOT_FOUND_EXCEPTION, e.getMessage());
	    	      }
	    	      
	    	      @Override
	    	      public void onFacebookError(FacebookError e, Object state) {
	    	        isLoading = false;
	    	        Log.e("FacebookClient.facebookLogin().onFacebookError()", e.getCause());
	    	        activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_LOGIN_ERROR, e.getMessage());
	    	      }

	    	      @Override
	    	      public void onComplete(String response, Object state) 
	    	      {
	    	    	// isLoading is cleared before parsing, so it is false even when parsing
	    	    	// throws.
	    	    	isLoading = false;
	    	        try 
	    	        {
	    	          JSONObject jsonObject = new JSONObject(response);
	    	          if (jsonObject.has("error"))
	    	          {
	    					JSONObject error = jsonObject.getJSONObject("error");
	    					// An error object that lacks type or message is not treated as an
	    					// error; parsing continues with the other keys.
	    					if (error.has("type") && error.has("message"))
	    					{
	    						activity.facebookLoginCallback(lastFacebookAction, ErrorCode.FACEBOOK_LOGIN_ERROR, error.getString("message"));
	    						return;
	    					}
	    	          }
	    	          // Absent keys set the field to null, which replaces values from an earlier
	    	          // login.
	    	          userId = jsonObject.has("id") ? jsonObject.getString("id") : null;
	    	          firstName = jsonObject.has("first_name") ? jsonObject.getString("first_name") : null;
	    	          lastName = jsonObject.has("last_name") ? jsonObject.getString("last_name") : null;
	    	          email = jsonObject.has("email") ? jsonObject.getString("email") : null;
	    	          // Gender is matched ignoring case: "MALE" becomes "Male", and an absent or
	    	          // other value becomes "Unknown".
	    	          String tmp = (jsonObject.has("gender")) ? jsonObject.getString("gender") : "Unknown";
	    	          if (tmp.equalsIgnoreCase("male"))
	    	        	  gender = "Male";
	    	          else if (tmp.equalsIgnoreCase("female"))
	    	        	  gender = "Female";
	    	          else
	    	        	  gender = "Unknown";
	    	          tmp = (jsonObject.has("birthday")) ? jsonObject.getString("birthday") : null;
	    	          // Keeps the last four characters of the birthday, so the value must end with
	    	          // the year; a missing or shorter value leaves birthyear as it was.
	    	          if (tmp != null && tmp.length() >= 4)
	    	        	  birthyear = tmp.substring(tmp.length() - 4, tmp.length());
	    	          activity.facebookLoginCallback(lastFacebookAction, ErrorCode.OK, null);
	    	        } 
	    	        catch (JSONException ex) 
	    	        {
	    	          // A malformed reply is only logged, and the activity gets no callback.
	    	          Log.e("FacebookClient.facebookLogin().onComplete()", ex);
	    	        }
	    	      }
	        	});
	}
}
