package com.evdelio.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.ads.AdType;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.entities.Player;
import com.evdelio.android.util.Log;
import com.newrelic.agent.android.NewRelic;

/**
 * Launch screen: waits for settings, maybe shows a launch ad, then routes to player, main or
 * welcome screen.
 */
public class SplashActivity extends BaseActivity {
	
	private boolean broadcastReceived;
	
	public SplashActivity() {
		broadcastReceived = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
	    NewRelic.withApplicationToken(Constants.NEW_RELIC_TOKEN).start(getApplication());
		setContentView(R.layout.splash);
	    
		Log.d("Registering broadcast receiver for settings");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdelio.android.JangoService.SETTINGS_LOADED");
		intentFilter.addAction("com.evdelio.android.JangoService.SETTINGS_FAILED");
		// The receiver is registered in onCreate and unregistered in onDestroy, so it lives as
		// long as the activity.
		registerReceiver(broadcastReceiverSettings, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiverSettings);
	}
	
	@Override
	public void onServiceStarted() {
		super.onServiceStarted();
		// If settings were already loaded before the service connected, the broadcast may have
		// gone by, so autologin starts here unless an interstitial is loaded and will trigger it
		// on dismissal.
		if (session.SettingsLoaded && (session.adManager == null || !session.adManager.isInterstitialAdLoaded())) {
			Log.d("No ad loaded. Autologin...");
			autoLoginIfAvailable();
		} else {
			Log.d("Waiting for settings...");
		}
	}
	
	private BroadcastReceiver broadcastReceiverSettings = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first settings broadcast is acted on; broadcastReceived blocks repeats so
			// autologin is not started twice.
			if (!broadcastReceived && intent.getAction().equals("com.evdelio.android.JangoService.SETTINGS_LOADED")) {
				Log.d("Settings loaded");
				// When showAd returns true, autologin waits for the ad callbacks below instead.
				if (!showAd(AdType.ONLAUNCH)) {
					Log.d("Autologin");
					autoLoginIfAvailable();
				}
			}
			if (!broadcastReceived && intent.getAction().equals("com.evdelio.android.JangoService.SETTINGS_FAILED")) {
				Log.d("Settings request failed. Continue with autologin");
				autoLoginIfAvailable();
			}
			broadcastReceived = true;
		}
	};
	
	@Override
	// Ad request failed. Continue with autologin.
	public void onInterstitialAdFailed(String errorMessage) {
		super.onInterstitialAdFailed(errorMessage);
		Log.d("Ad request failed. Continue with autologin");
		autoLoginIfAvailable();
	}
	
	@Override
	// Ad dismissed. Continue with autologin.
	public void onInterstitialDismissed() {
		super.onInterstitialDismissed();
		Log.d("Ad dismissed. Continue with autologin");
		autoLoginIfAvailable();
	}
	
	protected void autoLoginIfAvailable() {
		// A stored authenticated flag wins over the in-memory session; the session is restored
		// from preferences before MainActivity opens.
		if (preferences.getIsAuthenticated()) {
			session.restore();
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
		} else if (AppSession.getInstance().User != null && AppSession.getInstance().User.IsAuthenticated){
			// A user who is already signed in and has a started player goes straight back to the
			// player screen.
			if (Player.getInstance().IsStarted) {
				startActivity(new Intent(SplashActivity.this, PlayerActivity.class));
				finish();
			} else {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		} else {
			// With no session, a silent Facebook login is tried first; stored email and password
			// are used only when it fails.
			facebookLogin(false, new FacebookConnectHandler() {
				@Override
				public void onSuccess() {
					Log.d("Logged into facebook");
				}
				@Override
				public void onFailure() {
					Log.d("No active facebook session found. Trying to log in with jango");
					String email = preferences.getEmail();
					String password = preferences.getPassword();
					if (email != null && password != null) {
						try {
							// Success or failure of this login arrives through
							// processQueuedIntent, which then picks the next screen.
							jangoService.Login(email, password);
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
	
	@Override
	protected synchronized void processQueuedIntent() {
		Log.d("processQueuedIntent");
		// Any login reply, success or error, leads to finishing this activity, so the splash
		// screen never stays after a reply.
		Intent intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_LOGIN");
		if (intent != null) {
			Log.d(intent.getAction());
			if (intent.hasExtra("error")) {
				Log.d("Login error: " + intent.getStringExtra("error"));
				startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
				finish();
			} else {
				Log.d("User logged in");
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}
		intent = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_FACEBOOK_LOGIN");
		if (intent != null) {
			Log.d(intent.getAction());
			if (intent.hasExtra("error")) {
				Log.d("Facebook login error: " + intent.getStringExtra("error"));
				startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
				finish();
			} else {
				Log.d("User logged in");
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		}
	}
	
}
