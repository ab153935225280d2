package com.evdelio.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.events.SettingsLoadedEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.util.AppLinkHandler;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.NotificationHandler;

/**
 * Launch screen: waits for settings, then routes to player, main or welcome screen.
 */
public class SplashActivity extends BaseActivity {
	
	private boolean broadcastReceived;
	
	public SplashActivity() {
		broadcastReceived = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// An app link or a notification payload is queued in the session's activityRunnable. The
		// handlers never run it on this screen, so it runs on the first screen opened from here.
		if (getIntent().getData() != null) {
			if (!AppLinkHandler.getInstance().handleUrl(getIntent().getData().toString(), this))
				AppLinkHandler.getInstance().resolveDynamicLink(getIntent(), this, null);
		}
		NotificationHandler.getInstance().handleBundle(getIntent().getExtras(), this);
	}
	
	@Override
	protected boolean requiresValidSession() {
		// This screen restores the session, so it must open without one.
		return false;
	}
	
	@Override
	public void onServiceStarted() {
		super.onServiceStarted();
		// If settings were already loaded before the service connected, the event may have gone
		// by, so autologin starts here. ApiClient sets session.settingsLoaded once the settings are
		// loaded.
		if (session.settingsLoaded) {
			Log.d("Settings already loaded. Autologin...");
			autoLoginIfAvailable();
		} else {
			Log.d("Waiting for settings...");
		}
	}
	
	public void onEventMainThread(SettingsLoadedEvent event) {
		// Only the first settings event is acted on; broadcastReceived blocks repeats (the
		// settings are reloaded on a timer) so autologin is not started twice.
		if (!broadcastReceived && event.loaded) {
			Log.d("Settings loaded");
			Log.d("Autologin");
			autoLoginIfAvailable();
		}
		if (!broadcastReceived && !event.loaded) {
			Log.d("Settings request failed. Continue with autologin");
			autoLoginIfAvailable();
		}
		broadcastReceived = true;
	}
	
	protected void autoLoginIfAvailable() {
		// A stored session (user and GUID in the preferences) wins over the in-memory session; the
		// session is restored from preferences before MainActivity opens.
		if (session.restoreSession()) {
			startMainScreen();
		} else if (AppSession.getInstance().user != null && AppSession.getInstance().user.IsAuthenticated){
			// A user who is already signed in and has a started player goes straight back to the
			// player screen.
			if (Player.getInstance().started) {
				startActivity(new Intent(SplashActivity.this, PlayerActivity.class));
				finish();
			} else {
				startMainScreen();
			}
		} else {
			// With no session, a silent Facebook login is tried first; stored email and password
			// are used only when it fails.
			tryFacebookExpressLogin(new FacebookConnectListener() {
				@Override
				public void onSuccess() {
					Log.d("Logged into facebook");
					Log.d("User logged in");
					startMainScreen();
				}
				@Override
				public void onError(FacebookException error) {
					Log.d("No active facebook session found. Trying to log in with jango");
					String email = preferences.getEmail();
					String password = preferences.getPassword();
					if (email != null && password != null) {
						try {
							// Success or failure of this login picks the next screen.
							apiClient.login(email, password, new ApiClient.ResponseListener<User>() {
								@Override
								public void onSuccess(User user) {
									Log.d("User logged in");
									startMainScreen();
								}
								@Override
								public void onFailure(String errorMessage, int errorCode) {
									Log.d("Login error: " + errorMessage);
									startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
									finish();
								}
							});
						} catch (Exception e) {
							Log.e("Error logging in", e);
							startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
							finish();
						}
					} else {
						Log.d("Credentials not found. Loading welcome screen");
						startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
						finish();
					}
				}
			});
		}
	}
	
}
