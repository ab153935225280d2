/*
 * Shared base for the app's screens. Each subclass instance starts and binds JangoService, keeps
 * the IJangoService proxy in jangoService, and listens for the service's logout, close and
 * notification broadcasts. Once the service is bound, onServiceStarted wires the four tab views
 * and shows any pending notification; most service helpers dereference jangoService directly, so
 * they must only run after that bind. Long service calls go through the inner BackgroundTask,
 * which wraps an IAsyncTaskRunnable, drives a progress dialog on the attached activity and offers
 * a retry dialog on a non-zero result code. Dialogs are built by id in onCreateDialog and shown
 * through showDialogCompat, and the options menu routes to the login, logout, settings, log, share
 * and exit handlers.
 */
package com.evdelio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.evdelio.android.R;
import com.evdelio.android.ads.IAdListener;
import com.evdelio.android.ads.IAdManager;
import com.evdelio.android.ads.MoPubManager;
import com.evdelio.android.entities.IJangoService;
import com.evdelio.android.entities.Notification;
import com.evdelio.android.entities.Song;
import com.evdelio.android.entities.Station;
import com.evdelio.android.entities.User;
import com.evdelio.android.service.JangoProxy;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.util.DialogItem;
import com.evdelio.android.util.DialogItemAdapter;
import com.evdelio.android.util.FacebookClient;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.JangoParams;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.SimpleCrypto;
import com.evdelio.android.util.StrictModeWrapper;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for activities that need to use the JangoService.
 * 
 * 
 */
public abstract class ServiceClientActivity extends Activity implements IAdListener {
	// Local class variables
	private static Method overridePendingTransition = null;
	/**
	 * Both reflective handles are filled once by the static initializer and stay null when the
	 * running platform's Activity lacks the method; the wrappers test for null before invoking.
	 */
	private static Method showDialogMethod = null;
	/**
	 * Static, so every screen shares one client. onActivityResult reads its
	 * authorizationInProgress flag, and facebookLoginCallback reads userId, accessToken, email and
	 * the profile fields from it.
	 */
	protected static FacebookClient facebook = new FacebookClient();

	// Local instance variables
	protected IAdManager adManager;
	/**
	 * The task most recently started by this activity. The retry dialog clones it, onPause and
	 * onDestroy detach it, and onRetainNonConfigurationInstance hands it to the recreated
	 * activity.
	 */
	protected BackgroundTask backgroundTask;
	/**
	 * Holds the dialog last built by onCreateDialog, whatever its id. It is read later by the
	 * basic login buttons and dismissed in onDestroy.
	 */
	protected volatile Dialog dialog;
	/**
	 * Only the most recent progress dialog is tracked. Showing a second one overwrites this
	 * reference, so hideProgressDialog can then dismiss only the newer one.
	 */
	protected volatile ProgressDialog progressDialog;
	protected volatile Handler handler = new Handler();
	/**
	 * Set only in onServiceStarted and never cleared in this class, so it stays true after
	 * onServiceDisconnected nulls jangoService.
	 */
	protected boolean isServiceStarted = false; // Flag used to show if jango
												// service has been started or
												// not
	private boolean shutdownService = false;

	// Task bar tabs
	protected TextView tabYourStations;
	protected TextView tabGenreStations;
	protected TextView tabNewStation;
	protected TextView tabNowPlaying;

	// Protected instance variables
	protected IJangoService jangoService = null; // Remote interface with
													// all service methods
													// called from activities
	protected ServiceConnection jangoServiceConnection = new ServiceConnection() {
		// When the service connection is lost, the proxy is dropped. Helpers that null-check
		// jangoService, such as isUserAuthenticated and the notification branch of the receiver,
		// then fall back to their defaults.
		public void onServiceDisconnected(ComponentName className) {
			Log.d(ServiceClientActivity.this.className
					+ ".ServiceConnection.onServiceDisconnected()");
			ServiceClientActivity.this.jangoService = null;
		}

		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			Log.d(ServiceClientActivity.this.className
					+ ".ServiceConnection.onServiceConnected()");
			// The proxy must be stored before onServiceStarted runs, because that method calls
			// jangoService.getNotification without a null check.
			ServiceClientActivity.this.jangoService = IJangoService.Stub
					.asInterface(boundService); // Fetch interface
												// when service is
												// bound
			onServiceStarted();
		}
	};

	// Receives logout, close and notification broadcasts from the JangoService
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The three action checks are separate ifs on the same action string, so a broadcast
			// matches at most one of them. A logout broadcast finishes every screen built on this
			// class except the one whose simple class name is WelcomeActivity.
			if (intent.getAction().equals("com.evdelio.android.JangoService.LOGOUT")) {
				Log.d(ServiceClientActivity.this.className
						+ ".BroadcastReceiver.onReceive(): BROADCAST_LOGOUT");

				// Exit this activity unless it is WelcomeActivity
				if (!ServiceClientActivity.this.className.equals("WelcomeActivity"))
					finish();
			}

			// Received broadcast to close all activities of the app
			if (intent.getAction().equals("com.evdelio.android.JangoService.CLOSE")) {
				Log.d(ServiceClientActivity.this.className
						+ ".BroadcastReceiver.onReceive(): BROADCAST_CLOSE");
				finish();
			}

			// Checks for any notifications
			if (intent.getAction().equals("com.evdelio.android.JangoService.NOTIFICATION")) {
				Log.d(ServiceClientActivity.this.className
						+ ".BroadcastReceiver.onReceive(): BROADCAST_NOTIFICATION");
				// The notification is pulled from the service rather than carried in the intent.
				// When the service is not bound, service is null and nothing is shown.
				try {
					// Read once into a local, so the null test and the call below both use the
					// same proxy even if a disconnect clears the field in between.
					IJangoService service = ServiceClientActivity.this.jangoService;
					Notification notification = (service != null) ? service
							.getNotification() : null;

					// Display notification if one exists
					if (notification != null) {
						notification.show(ServiceClientActivity.this);
					}
				} catch (RemoteException ex) {
					Log.e(ServiceClientActivity.this.className
							+ ".BroadcastReceiver.onReceive(): Error calling service",
							ex);
				}
			}
		}
	};

	/**
	 * Captures the name of the class, used for logging.
	 */
	public final String className = getClass().getSimpleName();

	/**
	 * Static initializer.
	 */
	static {
		// getMethod is used instead of direct calls so this class still loads and runs where these
		// Activity methods do not exist. A missing method leaves the handle null, and the wrappers
		// below then skip the call or fall back.
		try {
			overridePendingTransition = Activity.class.getMethod(
					"overridePendingTransition", new Class[] { int.class,
							int.class });
		} catch (NoSuchMethodException ex) {
			// Method not available on this platform
			overridePendingTransition = null;
		}

		try {
			// When this lookup fails, showDialogCompat builds the dialog itself by calling
			// onCreateDialog and showing the result.
			showDialogMethod = Activity.class.getMethod("showDialog", int.class, Bundle.class);
		} catch (NoSuchMethodException ex) {
			// Method not available on this platform
			showDialogMethod = null;
		}
	}

	/**
	 * Called when this activity is bound to the service.
	 */
	public void onServiceStarted() {
		// Runs on every bind, after jangoService is set. The tabs are initialised here because
		// onResume skips initTabs when it ran before the bind completed.
		isServiceStarted = true;

		// Initialize the task bar tabs
		initTabs();

		// Check for any notifications
		try {
			Notification notification = jangoService.getNotification();

			// Display notification if one exists
			if (notification != null) {
				notification.show(this);
			}
		} catch (RemoteException ex) {
			Log.e(className + ".onResume(): Error calling service", ex);
		}
	}

	/**
	 * Returns an identifier for this device, used as the key for the stored
	 * credentials.
	 */
	public String getDeviceId_2() {
		// The returned string is the key SimpleCrypto uses when login and changePassword store the
		// email and password. It must be the same value each time credentials are written for the
		// stored entries to match one key.
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		// getDeviceId throws SecurityException when the phone-state permission is missing, and it
		// can return null on a device without telephony; both cases end up as null here.
		try {
			deviceId = telephonyManager.getDeviceId();
		} catch (SecurityException ex) {
			deviceId = null;
		}

		// Fall back to fixed values when there is no device id
		if (deviceId == null) {
			deviceId = "android_id";
		}

		if (deviceId == null) {
			deviceId = Build.PRODUCT; // Devices product name
		}

		if (deviceId == null) {
			deviceId = "android2"; // Last resort is fixed value
		}

		return deviceId;
	}

	/**
	 * Called on every bind and on each resume while bound. It re-finds the four tab views,
	 * replaces their click listeners, and recomputes each enabled state from the authentication
	 * status read once at the top.
	 */
	protected void initTabs() {
		boolean isUserAuthenticated = isUserAuthenticated();

		// Layouts without a tab bar return null here, which is why every tab block below is
		// guarded.
		tabYourStations = (TextView) findViewById(R.id.tab1);
		tabGenreStations = (TextView) findViewById(R.id.tab2);
		tabNewStation = (TextView) findViewById(R.id.tab3);
		tabNowPlaying = (TextView) findViewById(R.id.tab4);

		if (tabYourStations != null) {
			tabYourStations.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Clicking the tab of the screen already showing does nothing. The check
					// compares the runtime simple class name of the current activity.
					if (!className.equals("YourStationsActivity")) {
						// Authentication is checked again at click time rather than reusing the
						// value read at the top, since a login may have happened after the tabs
						// were set up.
						if (!isUserAuthenticated()) {
							showToast(R.string.please_create_or_tunein_to_a_station);
						} else {
							Intent intent = new Intent(ServiceClientActivity.this,
									YourStationsActivity.class);
							// FLAG_ACTIVITY_NO_ANIMATION and a zero/zero pending transition make
							// the tab switch without a slide. The transition call does nothing
							// where the platform method is unavailable.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
							overridePendingTransition(ServiceClientActivity.this, 0, 0);
						}
					}
				}
			});

			// Example: for a guest with JangoService.guestDisabled true the tab is disabled; with
			// guestDisabled false, guests keep it enabled.
			if (isUserAuthenticated || !JangoService.guestDisabled) {
				tabYourStations.setEnabled(true);
			} else {
				tabYourStations.setEnabled(false);
			}
		}

		// Show disabled tabs for guests
		if (tabGenreStations != null) {
			tabGenreStations.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!className.equals("GenreStationsActivity")) {
						Intent intent = new Intent(ServiceClientActivity.this,
								GenreStationsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(ServiceClientActivity.this, 0, 0);
					}
				}
			});

			if (isUserAuthenticated || !JangoService.guestDisabled) {
				tabGenreStations.setEnabled(true);
			} else {
				tabGenreStations.setEnabled(false);
			}
		}
		if (tabNewStation != null) {
			tabNewStation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!className.equals("NewStationActivity")) {
						Intent intent = new Intent(ServiceClientActivity.this,
								NewStationActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(ServiceClientActivity.this, 0, 0);
					}
				}
			});

			if (isUserAuthenticated || !JangoService.guestDisabled) {
				tabNewStation.setEnabled(true);
			} else {
				tabNewStation.setEnabled(false);
			}
		}
		if (tabNowPlaying != null) {
			tabNowPlaying.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!className.equals("PlayerActivity")) {
						try {
							// Needs a bound service. The Now Playing tab asks the service whether
							// playback has started and only then opens PlayerActivity; a remote
							// failure is logged and the click does nothing.
							if (!jangoService.isPlayerStarted()) {
								showToast(R.string.please_create_or_tunein_to_a_station);
							} else {
								Intent intent = new Intent(ServiceClientActivity.this,
										PlayerActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(intent);
								overridePendingTransition(ServiceClientActivity.this, 0, 0);
							}
						} catch (RemoteException ex) {
							Log.e(className + ".tabYourStations.onClick()", ex);
						}
					}
				}
			});
		}
	}

	/**
	 * Called when the activity is created. Override this method to initialize
	 * your activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictModeWrapper.disable();

		// Bind to the service
		Intent jangoService = new Intent(this, JangoService.class);
		// Starting the service before binding keeps it alive after this activity unbinds in
		// onDestroy. Only menuClose, through shutdownService, stops it from here.
		this.startService(jangoService);
		// BIND_AUTO_CREATE creates the service if needed. The proxy arrives later in
		// onServiceConnected, so jangoService is still null when onCreate returns.
		this.bindService(jangoService, this.jangoServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Set up a filter to listen for events that the service might send
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evdelio.android.JangoService.LOGOUT");
		filter.addAction("com.evdelio.android.JangoService.CLOSE");
		filter.addAction("com.evdelio.android.JangoService.NOTIFICATION");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity, including while it sits paused in the back stack. That is what lets CLOSE and
		// LOGOUT finish screens that are not visible.
		this.registerReceiver(this.broadcastReceiver, filter);

		// Initialize the ad manager
		adManager = new MoPubManager(this, this);
	}

	/**
	 * Called when the activity is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Restoring first reattaches a task that was running across a configuration change, so its
		// progress dialog is hidden through this new instance.
		restoreState();

		// The listener is set again on every resume, so the ad manager reports back to this
		// activity.
		if (adManager != null) {
			adManager.setAdListener(this);
		}

		// Refresh the tabs if already bound to the service
		if (this.jangoService != null) {
			// Initialize the task bar tabs
			initTabs();
		}
	}

	/**
	 * Called when this activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (backgroundTask != null) {
			// Detaching stops the task from showing or hiding progress dialogs on a paused
			// activity. restoreState reattaches it only if it is still running and uses a progress
			// dialog.
			backgroundTask.setActivity(null);
		}
	}

	/**
	 * Called when this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adManager != null) {
			adManager.destroy();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		if (backgroundTask != null) {
			backgroundTask.setActivity(null);
		}

		// Unbind from the service
		unbindService(jangoServiceConnection);
		// Unbinding must happen before the connection is cleared, because unbindService needs the
		// same ServiceConnection object that was passed to bindService.
		this.jangoServiceConnection = null;

		// Close the service upon menu exit
		if (shutdownService) {
			// Only menuClose sets this flag. Every other destroy, such as rotation or back
			// navigation, leaves the started service running.
			stopService(new Intent(this, JangoService.class));
		}

		// Unregister all broadcast receivers we've registered
		try {
			// Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
			// is not registered.
			this.unregisterReceiver(this.broadcastReceiver);
		} catch (Exception ex) {
			Log.d(className
					+ ".onDestroy(): Unable to unregister receiver", ex);
		}

		shutdownService = false;
	}

	/**
	 * This method is called internally by the Android operating system. We
	 * override it so that we can deliver callbacks to the activity for the
	 * Facebook SDK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The flag is cleared before forwarding, so a later result is not passed on as well.
		// Results reach authorizeCallback only while an authorization started through the shared
		// client is pending.
		if (facebook != null && facebook.authorizationInProgress) {
			facebook.authorizationInProgress = false;
			facebook.authorizeCallback(requestCode, resultCode, data);
		}

		// Returning from any started activity while an ad is loaded is treated as the ad being
		// closed, which resets the JangoService ad flags in onAdClosed.
		if (adManager != null && adManager.isAdLoaded()) {
			onAdClosed();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();

		// Only the current background task survives a configuration change. restoreState reads it
		// back through getLastNonConfigurationInstance.
		ActivityState state = new ActivityState();
		state.backgroundTask = backgroundTask;
		return state;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Each id builds a new dialog, stores it in the dialog field and returns it; an unknown id
		// returns null. Ids used: 1 retry, 2 message box, 3 login choice, 4 audio quality, 5 share
		// app, 6 basic login, 15 change password.
		dialog = null;

		switch (id) {
		case 1: // Retry
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.error_connection).setCancelable(false)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									try {
										// An AsyncTask can execute only once, so retry runs a
										// clone. The clone keeps the runnable and activity but
										// resets retry, progress visibility and message id to
										// their defaults, so a retried task shows the default
										// progress dialog and may offer retry again.
										backgroundTask = backgroundTask.clone();
										backgroundTask.execute();
									} catch (Exception ex) {
										Log.e(className
												+ ".retryBackgroundTask()", ex);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();

			// Clear the request for another thread that could block
			JangoService.requestInProgress = false;
			break;
		case 2: // Message box
			// args must be non-null here. showMessageBox is the caller that supplies the text
			// under the key message.
			AlertDialog alert = new AlertDialog.Builder(this).setMessage(
					args.getString("message")).setCancelable(false)
					.setNeutralButton(R.string.ok, null).create();
			dialog = alert;
			break;
		case 3: // Login or sign up
			// Item order matters: the click handler below maps position 0 to Facebook login, 1 to
			// the basic login dialog and 2 to sign up.
			DialogItem[] items = { new DialogItem(
					getString(R.string.log_in_with_facebook),
					R.drawable.ic_dialog_facebook), new DialogItem(
					getString(R.string.log_in), R.drawable.ic_dialog_login),
					new DialogItem(getString(R.string.sign_up),
							R.drawable.ic_dialog_signup), };
			ListAdapter adapter = new DialogItemAdapter(this, items);

			AlertDialog loginDialog = new AlertDialog.Builder(this).setTitle(
					R.string.log_in_to_jango_radio).setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								facebook.login(ServiceClientActivity.this);
								break;
							case 1:
								showLoginDialog();
								break;
							case 2:
								// Avoids stacking a second sign-up screen on top of the one
								// already showing.
								if (!className.equals("SignUpActivity")) {
									startActivity(new Intent(
											ServiceClientActivity.this,
											SignUpActivity.class));
								}
								break;
							}
						}
					}).create();
			dialog = loginDialog;
			break;
		case 4: // Audio quality
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String audioQuality = preferences.getString("audioQuality",
					getString(R.string.audio_quality_default_value));
			// Stays -1, meaning no radio item is checked, when the stored value matches no entry
			// of audio_quality_values.
			int checkedItem = -1;
			String[] audioQualityValues = getResources().getStringArray(
					R.array.audio_quality_values);
			// Example: if the stored value equals the third entry of audio_quality_values,
			// ignoring case, checkedItem becomes 2 and the third label of audio_quality_entries is
			// shown checked. The two arrays must therefore have the same length and order.
			for (int i = 0; i < audioQualityValues.length; i++) {
				if (audioQualityValues[i].equalsIgnoreCase(audioQuality)) {
					checkedItem = i;
					break;
				}
			}

			AlertDialog audioQualityDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_quality_settings)
					.setSingleChoiceItems(R.array.audio_quality_entries,
							checkedItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									String[] audioQualityValues = getResources()
											.getStringArray(
													R.array.audio_quality_values);
									// The clicked position indexes the values array, not the
									// displayed labels, so the preference always stores the value
									// form.
									String value = audioQualityValues[item];
									SharedPreferences preferences = PreferenceManager
											.getDefaultSharedPreferences(ServiceClientActivity.this);
									preferences.edit()
											.putString("audioQuality", value)
											.commit();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel, null).create();
			dialog = audioQualityDialog;
			break;
		case 5: // Share app
			// Position 0 shares by email and position 1 posts through the Facebook feed dialog,
			// matching the switch below.
			DialogItem[] itemsShareApp = {
					new DialogItem(getString(R.string.email),
							R.drawable.ic_dialog_email),
					new DialogItem(getString(R.string.facebook),
							R.drawable.ic_dialog_facebook) };
			ListAdapter shareAppAdapter = new DialogItemAdapter(this,
					itemsShareApp);

			AlertDialog shareAppDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.share_this_app).setAdapter(
							shareAppAdapter,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch (item) {
									case 0:
										shareAppEmail();
										break;
									case 1:
										shareAppFacebook();
										break;
									}
								}
							}).create();
			dialog = shareAppDialog;
			break;
		case 6: // Basic login
			AlertDialog.Builder dialogLoginBasicBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogLoginBasicView = inflater.inflate(R.layout.login_dialog, null);
			final EditText email = (EditText) dialogLoginBasicView.findViewById(R.id.email);
			final EditText password = (EditText) dialogLoginBasicView.findViewById(R.id.password);
			Button btnLogin = (Button) dialogLoginBasicView.findViewById(R.id.btn_login);
			Button btnForgotPassword = (Button) dialogLoginBasicView.findViewById(R.id.btn_forgot_password);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// These listeners read the activity's dialog field when clicked. On success,
					// login and forgotPassword dismiss whatever it holds, which is this login
					// dialog as long as no other dialog was built after it.
					login(email.getText().toString().trim(), password.getText().toString(), dialog);
				}
			});
			btnForgotPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					forgotPassword(email.getText().toString().trim(), dialog);
				}
			});
			dialog = dialogLoginBasicBuilder.setTitle(R.string.log_in_to_jango_radio).setView(dialogLoginBasicView).create();
			break;
		case 15: // Change password
			AlertDialog.Builder dialogChangePasswordBuilder = new AlertDialog.Builder(this);
			LayoutInflater changePasswordInflater = getLayoutInflater();
			View dialogChangePasswordView = changePasswordInflater.inflate(
					R.layout.change_password_dialog, null);
			final EditText currentPassword = (EditText) dialogChangePasswordView.findViewById(R.id.current_password);
			final EditText newPassword = (EditText) dialogChangePasswordView.findViewById(R.id.new_password);
			final EditText confirmPassword = (EditText) dialogChangePasswordView.findViewById(R.id.confirm_password);
			// The three fields are cleared when the dialog is built, so a new dialog never starts
			// with old password text.
			currentPassword.setText("");
			newPassword.setText("");
			confirmPassword.setText("");
			dialog = dialogChangePasswordBuilder.setTitle(R.string.change_password).setView(dialogChangePasswordView)
					.setPositiveButton(R.string.submit,	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// changePassword does its own validation and shows a toast for each
							// failure; the dialog closes on the positive button either way.
							changePassword(currentPassword.getText().toString(), newPassword.getText().toString(), confirmPassword.getText().toString());
						}
					})
					.setNegativeButton(R.string.cancel, null).create();
			break;
		}

		return dialog;
	}

	/**
	 * Called when re-started to restore the state.
	 */
	protected void restoreState() {
		ActivityState state = (ActivityState) this.getLastNonConfigurationInstance();
		if (state != null) {
			Log.d(className + ".restoreState()");
			backgroundTask = (BackgroundTask) state.backgroundTask;
		}

		if (backgroundTask != null) {
			// Handle possible orientation change
			if (backgroundTask.getStatus() == AsyncTask.Status.RUNNING
					&& backgroundTask.progressDialogVisible) {
				backgroundTask.setActivity(this);
			}
		}
	}

	/**
	 * Returns the current user, or null if the service call fails.
	 * 
	 * @return User
	 */
	protected User getCurrentUser() {
		// Precondition: the service must be bound, since jangoService is dereferenced without a
		// null check. A remote failure yields null.
		User user;
		try {
			user = this.jangoService.getCurrentUser();
		} catch (RemoteException ex) {
			Log.e(className
					+ ".getCurrentUser(): Error calling getCurrentUser()", ex);
			user = null;
		}
		return user;
	}

	/**
	 * Returns the current song.
	 * 
	 * @return Song object
	 */
	protected Song getCurrentSong() {
		Song song;
		try {
			// Same rule as getCurrentUser: needs a bound service, and returns null when the remote
			// call fails.
			song = this.jangoService.getCurrentSong();
		} catch (RemoteException ex) {
			Log.e(className
					+ ".getCurrentSong(): Error calling getCurrentSong()", ex);
			song = null;
		}
		return song;
	}

	/**
	 * Returns the current station.
	 * 
	 * @return Station object
	 */
	protected Station getCurrentStation() {
		Station station;
		try {
			// Same rule as getCurrentUser: needs a bound service, and returns null when the remote
			// call fails.
			station = this.jangoService.GetCurrentStation();
		} catch (RemoteException ex) {
			Log.e(className + ".getCurrentStation(): Error calling getCurrentStation()", ex);
			station = null;
		}
		return station;
	}

	/**
	 * Returns a boolean value specifying if the current user is logged in or
	 * not.
	 * 
	 * @return boolean
	 */
	protected boolean isUserAuthenticated() {
		// Defaults to false both before binding and when the remote call fails, so callers treat
		// an unreachable service like a guest session.
		boolean isAuthenticated = false;
		try {
			if (this.jangoService != null) {
				isAuthenticated = this.jangoService.isUserAuthenticated();
			}
		} catch (RemoteException ex) {
			Log.e(className + ".isUserAuthenticated(): Error calling service", ex);
		}
		return isAuthenticated;
	}

	/**
	 * Shows a progress dialog with the default message.
	 */
	public void showProgressDialog() {
		try {
			// Indeterminate dialog with an empty title. Exceptions, such as a show against a
			// window token that is no longer valid, are logged instead of crashing.
			progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_a_moment), true);
		} catch (Exception ex) {
			Log.e(className + ".showProgressDialog()", ex);
		}
	}

	/**
	 * Shows a progress dialog with the message specified by the messageId.
	 * 
	 * @param idMessage The message to display, something like R.string.hello
	 */
	public void showProgressDialog(int idMessage) {
		try {
			progressDialog = ProgressDialog.show(this, "", getString(idMessage), true);
		} catch (Exception ex) {
			Log.e(className + ".showProgressDialog()", ex);
		}
	}

	/**
	 * Hides a progress dialog.
	 */
	public void hideProgressDialog() {
		// Only dismisses what progressDialog references, and leaves the reference in place
		// afterwards.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				Log.e(className + ".hideProgressDialog()", ex);
			}
		}
	}

	/**
	 * Displays a toast message with the text specified by the messageId.
	 * 
	 * @param idMessage
	 */
	public void showToast(int idMessage) {
		showToast(getString(idMessage));
	}

	/**
	 * Displays a toast message with the given text.
	 * 
	 * @param message
	 */
	public void showToast(String message) {
		try {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			Log.e(className + ".showToast()", ex);
		}
	}

	/**
	 * Displays a message box dialog with the message specified by the
	 * idMessage.
	 * 
	 * @param idMessage
	 */
	public void showMessageBox(int idMessage) {
		showMessageBox(getString(idMessage));
	}

	/**
	 * Displays a message box dialog with the specified text.
	 * 
	 * @param message
	 */
	public void showMessageBox(String message) {
		try {
			// The text travels in the Bundle under the key message, which case 2 of onCreateDialog
			// reads.
			Bundle args = new Bundle();
			args.putString("message", message);
			showDialogCompat(2, args);
		} catch (Exception ex) {
			Log.e(className + ".showMessageBox(): Unable to show dialog", ex);
		}
	}

	/**
	 * Retries executing the default background task. This gets called if the
	 * default background task had errors.
	 */
	protected void retryBackgroundTask() {
		try {
			// Opens the retry dialog, whose positive button reruns a clone of backgroundTask.
			// BackgroundTask calls this on a non-zero result.
			showDialogCompat(1, null);
		} catch (Exception ex) {
			Log.e(className + ".retryBackgroundTask(): Unable to show retry dialog", ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids must match the switch in onMenuItemSelected and the findItem calls in
		// onPrepareOptionsMenu. All items share order 0, so they appear in insertion order.
		menu.add(0, 1, 0, R.string.menu_sign_up_log_in).setIcon(R.drawable.ic_menu_login);
		menu.add(0, 2, 0, R.string.menu_logout).setIcon(R.drawable.ic_menu_logout);
		menu.add(0, 4, 0, R.string.audio_settings).setIcon(R.drawable.ic_menu_audio_quality);
		menu.add(0, 5, 0, R.string.menu_contact_help).setIcon(R.drawable.ic_menu_contact);
		menu.add(0, 6, 0, R.string.menu_rate_this_app).setIcon(R.drawable.ic_menu_rate_app);
		menu.add(0, 7, 0, R.string.menu_share_this_app).setIcon(R.drawable.ic_menu_share_app);
		// Items 9 and 10 exist only when EnableLogMenu is set, which is why onPrepareOptionsMenu
		// tests the same flag before looking them up; otherwise findItem would return null.
		if (JangoParams.AppEnvironment.EnableLogMenu) {
			menu.add(0, 9, 0, R.string.menu_start_log).setIcon(R.drawable.ic_menu_start_log);
			menu.add(0, 10, 0, R.string.menu_stop_log).setIcon(R.drawable.ic_menu_stop_log);
		}
		menu.add(0, 11, 0, R.string.change_password).setIcon(R.drawable.ic_menu_change_passwd);
		menu.add(0, 8, 0, R.string.menu_quit).setIcon(R.drawable.ic_menu_close);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the login and logout items swap as soon as
		// authentication changes.
		boolean isUserAuthenticated = this.isUserAuthenticated();

		// Show the correct items for the logged in state
		menu.findItem(1).setVisible(!isUserAuthenticated);
		menu.findItem(2).setVisible(isUserAuthenticated);

		if (JangoParams.AppEnvironment.EnableLogMenu) {
			// Exactly one of start log and stop log is visible, following Log.isEnabled.
			menu.findItem(9).setVisible(!Log.isEnabled());
			menu.findItem(10).setVisible(Log.isEnabled());
		}
		menu.findItem(11).setVisible(isUserAuthenticated);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Unknown ids fall through the switch, and the method still reports the selection as
		// handled.
		switch (item.getItemId()) {
		case 1:
			Log.d(className + ".onMenuItemSelected(): MENU_LOGIN");
			menuLoginSignUp();
			break;
		case 2:
			Log.d(className + ".onMenuItemSelected(): MENU_LOGOUT");
			menuLogout();
			break;
		case 4:
			Log.d(className + ".onMenuItemSelected(): MENU_AUDIO_SETTINGS");
			menuAudioSettings();
			break;
		case 5:
			Log.d(className + ".onMenuItemSelected(): MENU_CONTACT");
			menuContactHelp();
			break;
		case 6:
			Log.d(className + ".onMenuItemSelected(): MENU_RATE_APP");
			menuRateApp();
			break;
		case 7:
			Log.d(className + ".onMenuItemSelected(): MENU_SHARE_APP");
			menuShareApp();
			break;
		case 8:
			Log.d(className + ".onMenuItemSelected(): MENU_CLOSE");
			menuClose();
			break;
		case 9:
			Log.d(className + ".onMenuItemSelected(): MENU_START_LOG");
			menuStartLog();
			break;
		case 10:
			Log.d(className + ".onMenuItemSelected(): MENU_STOP_LOG");
			menuStopLog();
			break;
		case 11:
			Log.d(className + ".onMenuItemSelected(): MENU_CHANGE_PASSWD");
			menuChangePassword();
			break;
		}
		return true;
	}

	protected void menuLoginSignUp() {
		try {
			showDialogCompat(3, null);
		} catch (Exception ex) {
			Log.e(className + ".menuLoginSignUp(): Unable to show dialog", ex);
		}
	}

	protected void menuLogout() {
		// Logout and facebook.logout both run on a worker thread through BackgroundTask, with the
		// logging-out progress text.
		backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
			public int run() {
				int err;
				try {
					ServiceClientActivity.this.jangoService.Logout();
					facebook.logout(ServiceClientActivity.this); // Invalidate the
																	// facebook
																	// session
					err = 0;
				} catch (RemoteException ex) {
					Log.d(className + ".menuLogout()", ex);
					// 39 is also the code BackgroundTask uses when a runnable throws. Any non-zero
					// result skips the navigation below and, since retry is allowed by default,
					// opens the retry dialog.
					err = 39;
				}

				return err;
			}

			public void onPreExecute() {
			}

			public void onPostExecute(int result) {
				if (result == 0) {
					Intent intent = new Intent(ServiceClientActivity.this,
							WelcomeActivity.class);
					// The progress dialog is hidden before leaving; BackgroundTask hides it again
					// afterwards, and the second call has no effect once the dialog is no longer
					// showing.
					hideProgressDialog();
					startActivity(intent);
					finish();
				}
			}
		});
		// Set before execute because onPreExecute reads the message id when it shows the progress
		// dialog.
		backgroundTask.setIdProgressDialogMessage(R.string.logging_out);
		backgroundTask.setActivity(this);
		backgroundTask.execute();
	}

	protected void menuAudioSettings() {
		try {
			// Open the settings unless they are already shown
			if (!className.equals("SettingsActivity")) {
				Intent settingsActivity = new Intent(this, SettingsActivity.class);
				startActivity(settingsActivity);
			}
		} catch (Exception ex) {
			Log.e(className + ".menuAudioSettings(): Unable to start activity", ex);
		}
	}

	protected void menuAudioQuality() {
		try {
			showDialogCompat(4, null);
		} catch (Exception ex) {
			Log.e(className + ".menuAudioQuality(): Unable to show dialog", ex);
		}
	}

	protected void menuContactHelp() {
		// Open the mail dialog
		new Thread(new Runnable() {
			public void run() {
				String versionName = "Unknown";
				boolean alternativePlaybackMode = false;
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					alternativePlaybackMode = PreferenceManager.getDefaultSharedPreferences(
							ServiceClientActivity.this).getBoolean("playbackMode", false);
				} catch (Exception ex) {
					Log.e(className + ".menuContactHelp(): Error getting app versionName", ex);
				}

				// The format resource is filled with version name, device model, OS release and
				// the playback mode label.
				String emailText = getString(R.string.email_feedback_content, versionName, Build.MODEL,
						Build.VERSION.RELEASE, alternativePlaybackMode ? "Alternative" : "Basic");

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_subject));
				// fromHtml runs twice. The first pass turns escaped entities in the resource, such
				// as &lt;b&gt;, into literal markup <b>, and the second pass turns that markup
				// into styled text for the mail body.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(Html.fromHtml(emailText).toString()));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			}
		}).start();
	}

	protected void menuRateApp() {
		// If no installed app can handle the URL, startActivity throws and the error is only
		// logged.
		String link = JangoParams.MarketProvider.getRateAppUrl(this);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		try {
			startActivity(intent);
		} catch (Exception ex) {
			Log.e("ServiceClientActivity.menuRateApp()", ex);
		}
	}

	protected void menuShareApp() {
		try {
			showDialogCompat(5, null);
		} catch (Exception ex) {
			Log.e(className + ".menuShareApp(): Unable to show dialog", ex);
		}
	}
	
	protected void menuChangePassword() {
		try {
			showDialogCompat(15, null);
		} catch (Exception ex) {
			Log.e(className + ".menuChangePassword(): Unable to show dialog", ex);
		}
	}

	/**
	 * Order matters: shutdownService is set before finish, so onDestroy stops the service after
	 * unbinding.
	 */
	protected void menuClose() {
		// Close things up and exit the app
		this.shutdownService = true;

		try {
			// Precondition: the service must be bound, since jangoService is used here without a
			// null test.
			jangoService.Close();
		} catch (RemoteException ex) {
			Log.d(className + ".menuLogout()", ex);
		}

		// Send a broadcast to close all open activities as well
		sendBroadcast(new Intent("com.evdelio.android.JangoService.CLOSE"));
		// By this point the CLOSE broadcast has been sent, and every live activity based on this
		// class finishes in its receiver. Stopping log capture here ends any log file being
		// written.
		Log.stopCapture();

		// Exit from here
		finish();
	}

	protected void menuStartLog() {
		// Make sure we have a SDCard to write to
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Log capture writes to external storage, so without mounted media only a toast is
			// shown.
			showToast(R.string.sdcard_required);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_start_log)
					.setCancelable(true)
					.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// startCapture reports failure by returning false. On success,
									// the toast names the file that Log.getFileName returns.
									if (Log.startCapture() == false) {
										showToast(R.string.error_starting_log);
									} else {
										String message = getString(
												R.string.log_started, Log.getFileName());
										showToast(message);
									}
								}
							}).setNegativeButton(R.string.cancel, null);
			Dialog sendLogDialog = builder.create();
			sendLogDialog.show();
		}
	}

	protected void menuStopLog() {
		// Stop recording the log into a file
		if (Log.stopCapture() == false) {
			// A failed stop shows a toast, but the send prompt still follows and names the same
			// file.
			showToast(R.string.error_sending_log);
		}

		String message = getString(R.string.send_log_confirmation, Log.getFileName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.send,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sendLog();
							}
						}).setNegativeButton(R.string.cancel, null);
		Dialog sendLogDialog = builder.create();
		sendLogDialog.show();
	}

	protected void sendLog() {
		// Open the mail dialog and attach the log file to it
		new Thread(new Runnable() {
			// Same mail flow as menuContactHelp, run on a new thread, with the log file attached.
			public void run() {
				String versionName = "Unknown";
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception ex) {
					Log.e(className + ".menuContactHelp(): Error getting app versionName", ex);
				}

				String emailText = getString(R.string.email_feedback_content, versionName, Build.MODEL,
						Build.VERSION.RELEASE);

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_subject));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(Html.fromHtml(emailText).toString()));
				// The log file is attached through a file: URI built from the path that
				// Log.getFileName returns, so the chosen mail app must be able to read that path.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + Log.getFileName()));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			}
		}).start();
	}

	protected void shareAppEmail() {
		// Open the mail dialog
		new Thread(new Runnable() {
			public void run() {
				// Track a page view event
				JangoProxy.trackPageView("ShareApp_EM.Mess_JRA");

				// Fetch the base email body
				String emailText = JangoParams.MarketProvider.getShareAppEmailBody(ServiceClientActivity.this);

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.share_app_email_subject));
				// Escaped ampersands are unescaped once before the two fromHtml passes, which work
				// as described in menuContactHelp.
				String share_app_email = emailText.replace("&amp;", "&");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						Html.fromHtml(Html.fromHtml(share_app_email).toString()));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			}
		}).start();
	}

	protected void shareAppFacebook() {
		// Track a page view event
		JangoProxy.trackPageView("ShareApp_FB.Wall_JRA");

		// The feed dialog is pre-filled with an empty message plus fixed link, caption and
		// description text. The listener ignores every outcome, so nothing follows a post, a
		// cancel or an error.
		Bundle params = new Bundle();
		params.putString("message", "");
		params.putString("link", "http://www.melodia.example");
		params.putString("caption", "Melodia FM now available on Mobile (iPhone,iPod & Android)!");
		params.putString("description", "Melodia FM is a free personalized radio that streams music to your mobile device. www.melodia.example");
		facebook.dialog(this, "feed", params, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
			}

			public void onFacebookError(FacebookError error) {
			}

			public void onError(DialogError e) {
			}

			public void onCancel() {
			}
		});
	}

	/**
	 * Displays the login dialog.
	 */
	protected void showLoginDialog() {
		try {
			showDialogCompat(6, null);
		} catch (Exception ex) {
			Log.e(className + ".showLoginDialog(): Unable to show dialog", ex);
		}
	}

	/**
	 * Performs the actual login on a background thread.
	 * 
	 * @param email
	 * @param password
	 * @param dialog
	 */
	protected void login(final String email, final String password, final Dialog dialog) {
		// Check email and password for proper input
		if (email.length() == 0 || password.length() == 0) {
			// Checks run in order. An empty email or password gives the required toast before the
			// format check, so a blank email never reaches isEmailValid.
			showToast(R.string.error_email_password_required);
		} else {
			if (!isEmailValid(email)) {
				showToast(R.string.error_email_not_valid);
			} else {
				backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
					public int run() {
						int err;
						try {
							User user = ServiceClientActivity.this.jangoService.Login(
									email, password);
							// The service reports the outcome through user.errorCode, where 0 is
							// success and 1 means the network is unavailable. A RemoteException is
							// mapped to 2.
							err = user.errorCode;
						} catch (RemoteException ex) {
							Log.e(className + ".Login(): Error in login", ex);
							err = 2;
						}
						return err;
					}

					public void onPreExecute() {
					}

					public void onPostExecute(int result) {
						switch (result) {
						case 0:
							// Track login success
							JangoProxy.trackPageView("LoginSuccess_JRA");

							// Store the encrypted email/password on the devices
							// preferences
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(ServiceClientActivity.this);
							SharedPreferences.Editor editor = preferences.edit();
							// The device id is the encryption key for both values. autoLogin is
							// set and isFacebookUser cleared, which marks the stored credentials
							// for a plain email login.
							String key = getDeviceId_2();
							try {
								editor.putString("email", SimpleCrypto.encrypt(key, email));
								editor.putString("password", SimpleCrypto.encrypt(key, password));
								editor.putBoolean("isFacebookUser", false);
								editor.putBoolean("autoLogin", true);
							} catch (Exception ex) {
								Log.e(className
										+ ".savePreferences() - Error saving email/password",
										ex);
							}
							// Committed even when encryption threw; in that case any entries put
							// before the failure are still saved.
							editor.commit();

							if (dialog != null) {
								dialog.dismiss();
							}

							// Check the base class to see if we need to reload
							// the stations or need to move to the new page
							if (className.equals("YourStationsActivity")) {
								// On YourStationsActivity the list is reloaded in place. Any other
								// screen opens YourStationsActivity and finishes itself, so the
								// login screen does not stay in the back stack.
								YourStationsActivity activity = (YourStationsActivity) ServiceClientActivity.this;
								activity.loadStations();
							} else {
								startActivity(new Intent(ServiceClientActivity.this,
										YourStationsActivity.class));
								finish();
							}

							break;
						case 1: // Network unavailable
							showToast(R.string.error_internet_required);
							break;
						default:
							showToast(R.string.error_cannot_login);
							break;
						}
					}
				});
				backgroundTask.setActivity(this);
				// Retry is off because each failure code already leads to a specific toast.
				backgroundTask.setAllowRetryOnError(false);
				backgroundTask.execute();
			}
		}
	}

	/**
	 * Callback for the facebook session.
	 * 
	 * @param action
	 * @param error
	 * @param message
	 */
	public void facebookLoginCallback(final int action, final int error, final String message) {
		// Facebook authentication error
		if (error != 0) {
			// Return back to the facebook login welcome screen
			startActivity(new Intent(this, WelcomeActivity.class));

			// Example: error 34 with message timeout shows the Facebook error text followed by ":
			// timeout", and error 36 shows the cancelled toast. Other non-zero codes show no toast
			// but still open WelcomeActivity.
			switch (error) {
			case 33:
			case 34:
			case 35:
				showToast(getString(
						R.string.there_was_an_error_authenticating_with_facebook)
						+ ((message != null) ? ": " + message : ""));
				break;
			case 36: // Cancelled by the user
				showToast(R.string.cancelled_by_user);
				break;
			}

			// If this is sign up or login activity, then finish this up
			if (className.equals("SignInActivity")
					|| className.equals("SignUpActivity")) {
				finish();
			}
		}

		// Facebook authentication is OK, now we log in the user on Jango
		// side
		else {
			backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
				public int run() {
					User user = null;
					int err;
					try {
						// Do facebook login for existing user
						if (action == FacebookClient.ACTION_LOGIN) {
							// Login sends only id, access token and email. Sign up also sends
							// first name, last name, gender and birth year, all read from the
							// shared facebook client.
							user = ServiceClientActivity.this.jangoService.FacebookLogin(
									facebook.userId, facebook.accessToken, facebook.email, null,
									null, null, null);
						}

						// Do facebook sign up for new user
						else if (action == FacebookClient.ACTION_SIGNUP) {
							user = ServiceClientActivity.this.jangoService.FacebookLogin(
									facebook.userId, facebook.accessToken, facebook.email,
									facebook.firstName, facebook.lastName, facebook.gender,
									facebook.birthyear);
						}

						// An action that is neither login nor sign up leaves user null. The
						// exception thrown here is not a RemoteException, so BackgroundTask
						// catches it and returns 39.
						err = user.errorCode;
					} catch (RemoteException ex) {
						Log.e(className + ".facebookLoginCallback(): Error in login", ex);
						err = 2;
					}
					return err;
				}

				public void onPreExecute() {
				}

				public void onPostExecute(int result) {
					switch (result) {
					case 0:
						// Open the your stations screen
						if (action == FacebookClient.ACTION_LOGIN) {
							// Login opens YourStationsActivity and sign up opens
							// NewStationActivity. The current screen then finishes unless it is
							// already that target.
							startActivity(new Intent(ServiceClientActivity.this,
									YourStationsActivity.class));
						}

						// Open the new station scree since this is a brand new user
						if (action == FacebookClient.ACTION_SIGNUP) {
							startActivity(new Intent(ServiceClientActivity.this,
									NewStationActivity.class));
						}

						// If this is sign up or login activity, then finish this up
						if (action == FacebookClient.ACTION_LOGIN) {
							if (!className.equals("YourStationsActivity")) {
								finish();
							}
						}
						if (action == FacebookClient.ACTION_SIGNUP) {
							if (!className.equals("NewStationActivity")) {
								finish();
							}
						}
						break;
					case 1: // Network unavailable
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
			// This flow has no progress dialog and no retry; its outcome shows only through
			// navigation or a toast.
			backgroundTask.setProgressDialogVisible(false);
			backgroundTask.execute();
		}
	}

	/**
	 * Sends the user an email to reset their password.
	 * 
	 * @param email
	 * @param dialog
	 */
	protected void forgotPassword(final String email, final DialogInterface dialog) {
		if (email.length() == 0) {
			showToast(R.string.error_email_required);
		} else {
			if (!isEmailValid(email)) {
				showToast(R.string.error_email_not_valid);
			} else {
				backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
					public int run() {
						int err;
						try {
							// The service returns the result code directly, and a RemoteException
							// maps to 22.
							err = ServiceClientActivity.this.jangoService.ForgotPassword(email);
						} catch (RemoteException ex) {
							Log.e(className + ".forgotPassword(): Error requesting new password for email [" + email + "]", ex);
							err = 22;
						}
						return err;
					}

					public void onPreExecute() {
					}

					public void onPostExecute(int result) {
						switch (result) {
						case 0:
							showToast(R.string.password_sent);
							if (dialog != null) {
								dialog.dismiss();
							}
							break;
						case 1: // Network unavailable
							showToast(R.string.error_internet_required);
							break;
						default:
							showToast(R.string.unable_find_user);
							break;
						}
					}
				});
				// Retry stays enabled, so a non-zero result shows its toast and then the retry
				// dialog.
				backgroundTask.setActivity(this);
				backgroundTask.execute();
			}
		}
	}
	
	/**
	 * Asks the Jango service to change the user's password.
	 * 
	 * @param currentPassword
	 * @param newPassword
	 * @param confirmPassword
	 */
	protected boolean changePassword(final String currentPassword, final String newPassword, final String confirmPassword) {
		// Returns true once the request task has been started, not when the password has changed;
		// the real outcome arrives later as a toast.
		boolean success = false;
		// Checks run in this order: logged in, current password present, no spaces, at least 4
		// characters, confirmation matches. Example: the new password "ab c" fails on the space
		// check before the length check is reached.
		if (!isUserAuthenticated()) {
			showToast(R.string.must_be_logged_in);
		} else if (currentPassword.length() <= 0) {
			showToast(R.string.current_password_is_required);
		} else if (newPassword.contains(" ")) {
			showToast(R.string.new_password_cannot_contain_spaces);
		} else if (newPassword.length() < 4) {
			showToast(R.string.new_password_must_be_4_or_more_characters);
		} else if (!newPassword.equals(confirmPassword)) {
			showToast(R.string.the_password_confirmation_do_not_match);
		} else {
			backgroundTask = new BackgroundTask(new IAsyncTaskRunnable() {
				public void onPreExecute() {}
				
				public int run() {
					// 38 stays the result when the service answers false or the call throws; only
					// a true answer makes it 0.
					int result = 38;
					try {
						if(ServiceClientActivity.this.jangoService.changePassword(currentPassword, newPassword)){
							result = 0;
						}
					} catch (RemoteException ex) {
						Log.e(className + ".changePassword(): Error changing password", ex);
					}					
					return result;
				}
				
				public void onPostExecute(int result) {
					if(result == 0){
						showToast(R.string.password_changed);

						// Store the encrypted password on the devices
						// preferences
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServiceClientActivity.this);
						SharedPreferences.Editor editor = preferences.edit();
						// Only the stored password entry is replaced, encrypted with the same
						// device-id key that login used; the stored email is left as it is.
						String key = getDeviceId_2();
						try {
							editor.putString("password", SimpleCrypto.encrypt(key, newPassword));
						} catch (Exception ex) {
							Log.e(className	+ ".savePreferences() - Error saving email/password", ex);
						}
						editor.commit();
					}else{
						showToast(R.string.there_was_an_error_processing_your_request_try_again_later);
					}
				}
			});
			backgroundTask.setActivity(this);
			// No progress dialog is shown. Retry remains allowed, so a failure shows the error
			// toast and then the retry dialog.
			backgroundTask.setProgressDialogVisible(false);
			backgroundTask.execute();
			success = true;
		}		
		return success;
	}

	/**
	 * Returns a true value if we have a valid email address.
	 * 
	 * @param email
	 * @return boolean
	 */
	protected boolean isEmailValid(final String email) {
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9+._-]+@[a-zA-Z0-9._-]+.[a-zA-Z]{2,4}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.find();
	}

	public static void overridePendingTransition(final Activity activity, final int animEnter, final int animExit) {
		// Reflection errors are swallowed, so on any failure the default transition plays.
		if (overridePendingTransition != null) {
			try {
				overridePendingTransition.invoke(activity, animEnter, animExit);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows an ad through the ad manager.
	 * 
	 * @param className
	 */
	protected void showAd(String className) {
		// adManager is created in onCreate, so this must not be called before onCreate has run.
		adManager.showAd(className);
	}

	/**
	 * Track an Miveto event.
	 * 
	 * @param mopubView
	 */
	public void mivetoEvent(final MoPubView mopubView) {
		// Only a supported MoPubManager handles the event; other managers ignore it. A failure is
		// reported through onAdFailed like any failed ad.
		if (adManager != null && adManager.isSupported()) {
			if (adManager instanceof MoPubManager) {
				Log.d(className + ".mivetoEvent()");
				MoPubManager mopubManager = (MoPubManager) adManager;

				try {
					mopubManager.mivetoEvent(mopubView);
				} catch (Exception ex) {
					Log.e(className + ".mivetoEvent()", ex);
					onAdFailed("Error in custom event");
				}
			}
		}
	}

	/**
	 * Called when the ad is being displayed full screen.
	 */
	public void onAdOpened() {
		Log.d(className + ".onAdOpened()");
	}

	/**
	 * Called when the ad is closed and returning to the application.
	 */
	public void onAdClosed() {
		Log.d(className + ".onAdClosed()");

		// These static JangoService flags are shared by all activities. Closing an ad clears doAd
		// and sets didAd before the manager is told.
		JangoService.doAd = false;
		JangoService.didAd = true;
		adManager.adClosed();
	}

	/**
	 * Called when the ad failed to load.
	 */
	public void onAdFailed(String errorMessage) {
		Log.e(className + ".onAdFailed(): Something went wrong " + "(errorMessage=" + errorMessage + ")");
		// Clears the shared didAd flag, so a failed load does not count as a shown ad.
		JangoService.didAd = false;
	}

	public void showDialogCompat(int id, Bundle args) {
		// When showDialog(int, Bundle) exists, Activity manages the dialog and calls
		// onCreateDialog(id, args) itself. Invocation errors are only logged, and nothing is
		// shown.
		if ( showDialogMethod != null ) {
			try {
				showDialogMethod.invoke(this, id, args);
			} catch(Exception ex) {
				Log.e("ServiceClientActivity.showDialogCompat()", ex);
			}
		}
		
		// Create and show the dialog directly when showDialog(int, Bundle) is missing
		else {
			// Without that method, a fresh dialog is built and shown on every call, outside
			// Activity's dialog management.
			Dialog dialog = onCreateDialog(id, args);
			if ( dialog != null ) {
				dialog.show();
			}
		}
	}

	/**
	 * A non-static inner class, so retryBackgroundTask, isFinishing and className in its callbacks
	 * resolve to the activity that created the task; the activity field only decides where
	 * progress dialogs appear. onPreExecute and onPostExecute run on the UI thread and
	 * doInBackground runs on a worker, which is why the fields are volatile.
	 */
	protected class BackgroundTask extends AsyncTask<Void, Void, Integer> {
		// Class instance variables
		private volatile ServiceClientActivity activity = null;
		private volatile IAsyncTaskRunnable runnable = null;
		private volatile boolean allowRetryOnError = true;
		private volatile boolean progressDialogVisible = true;
		private volatile int idProgressDialogMessage = R.string.wait_a_moment;

		public BackgroundTask(final IAsyncTaskRunnable runnable) {
			this.runnable = runnable;
		}

		public void setActivity(final ServiceClientActivity activity) {
			this.activity = activity;
		}

		public void setAllowRetryOnError(final boolean allowRetry) {
			this.allowRetryOnError = allowRetry;
		}

		public void setProgressDialogVisible(final boolean visible) {
			this.progressDialogVisible = visible;
		}

		public void setIdProgressDialogMessage(final int idMessage) {
			this.idProgressDialogMessage = idMessage;
		}

		/**
		 * Copies only the runnable and the attached activity. Retry permission, progress
		 * visibility and message id fall back to their field defaults.
		 */
		public BackgroundTask clone() {
			BackgroundTask cloneTask = new BackgroundTask(this.runnable);
			cloneTask.setActivity(this.activity);
			return cloneTask;
		}

		@Override
		protected void onPreExecute() {
			// The runnable's own pre-step runs before the progress dialog appears. An exception
			// from either is logged, and the task still goes on to doInBackground.
			try {
				if (runnable != null) {
					runnable.onPreExecute();
				}

				// Display the progress dialog
				if (this.progressDialogVisible && this.activity != null) {
					this.activity.showProgressDialog(this.idProgressDialogMessage);
				}
			} catch (Exception ex) {
				Log.e(className + ".BackgroundTask.onPreExecute()", ex);
			}
		}

		@Override
		protected Integer doInBackground(Void... args) {
			// Starts at 0, so a task without a runnable counts as success.
			int result = 0;

			try {
				if (runnable != null) {
					result = runnable.run();
				}
			} catch (Exception ex) {
				Log.e(className + ".BackgroundTask.doInBackground(): Error executing task. Retrying...", ex);
				// Any exception from run becomes 39, which onPostExecute treats like any other
				// failure code.
				result = 39;
			}

			return new Integer(result);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Order matters: the runnable's post-step runs first, then the progress dialog is
			// hidden, then a retry may be offered. A post-step that starts another screen or shows
			// a toast therefore runs while the dialog is still showing.
			try {
				if (runnable != null) {
					runnable.onPostExecute(result.intValue());
				}
			} catch (Exception ex) {
				Log.e(className + ".BackgroundTask.onPostExecute()", ex);
			}

			// Hide the progress dialog
			if (this.progressDialogVisible && this.activity != null) {
				this.activity.hideProgressDialog();
			}

			// Show and retry dialog if we have an error condition
			if (result.intValue() != 0 && this.allowRetryOnError && !isFinishing()) {
				retryBackgroundTask();
			}
		}
	}
}
