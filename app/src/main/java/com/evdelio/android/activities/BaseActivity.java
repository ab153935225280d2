/*
 * Abstract base for the app's activities. It starts and binds the background service, listens for
 * the service's broadcasts, and gives subclasses shared helpers for dialogs, toasts, the keyboard,
 * Facebook login and posting, and ad display. onCreate starts the service and then binds to it, so
 * the service keeps running after this activity unbinds in onDestroy; the same pair of methods
 * registers and unregisters the broadcast receiver. Results the service queues for the UI are
 * pulled through getQueuedIntent when the activity resumes or when the service broadcasts that
 * something was queued. A failed song request becomes an error dialog whose positive button asks
 * the service for another song. Ad decisions use per-trigger countdown counters held on the
 * AppSession settings, and the ad manager stored in AppSession is created on demand and discarded
 * after an interstitial fails or is dismissed.
 */
package com.evdelio.android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.ads.AdType;
import com.evdelio.android.ads.IAdListener;
import com.evdelio.android.ads.MoPubManager;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.entities.Player;
import com.evdelio.android.entities.Preferences;
import com.evdelio.android.entities.xml.Settings;
import com.evdelio.android.enums.Environment;
import com.evdelio.android.fragments.AlertDialogFragment;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.IJangoService;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StrictModeWrapper;
import com.evdelio.android.util.ViewServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Implements IAdListener so the shared ad manager reports back to whichever activity registered
 * last, and AlertDialogListener so the error dialogs it shows route their buttons to
 * onDialogPositiveClick.
 */
public abstract class BaseActivity extends ActionBarActivity implements IAdListener, AlertDialogFragment.AlertDialogListener {

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper, normally
     * the main thread; work posted through it runs there.
     */
    protected volatile Handler handler = new Handler();

    protected AppSession session;

    protected Preferences preferences;

    protected ProgressDialog progressDialog;
    
    /**
     * True from onResume until onPause; the player-loaded, timed and song-change triggers in
     * showAd only act while it is set.
     */
    protected boolean isVisible;

    /**
     * Simple name of the concrete subclass, not of BaseActivity, taken in the constructor; the
     * LOGOUT branch compares it to decide which activity stays open, and log lines include it.
     */
    public final String className;
    
    /**
     * Read in onDestroy to decide whether to stop the service as well as unbind; it is reset to
     * false there.
     */
    private boolean shutdownService = false;

    public BaseActivity() {
        className = this.getClass().getSimpleName();
    }

    /**
     * Remote proxy to the bound service; it is null until onServiceConnected runs and again after
     * the service disconnects, so every caller has to allow for null.
     */
    public IJangoService jangoService = null;

    protected ServiceConnection jangoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("onServiceDisconnected");
            jangoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("onServiceConnected");
            // asInterface wraps the binder in the AIDL proxy, or returns the local object when the
            // service runs in the same process.
            jangoService = IJangoService.Stub.asInterface(service);

            // Only from this point is jangoService usable, so subclasses that need the service at
            // startup should override onServiceStarted rather than rely on onCreate or onResume.
            onServiceStarted();
        }
    };

    /**
     * Empty hook called from onServiceConnected each time the connection is made; subclasses
     * override it.
     */
    public void onServiceStarted() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppSession.getInstance();
        preferences = Preferences.getInstance();

        StrictModeWrapper.disable();

        // startService first makes it a started service, so the unbindService in onDestroy does
        // not stop it; bindService with BIND_AUTO_CREATE then delivers the proxy asynchronously
        // through jangoServiceConnection.
        Intent intentService = new Intent(this, JangoService.class);
        startService(intentService);

        bindService(intentService, jangoServiceConnection, BIND_AUTO_CREATE);

        // Register broadcast receiver
        Log.d("Register broadcast receiver");
        // The receiver stays registered for the whole created lifetime, not just while resumed, so
        // LOGOUT and CLOSE finish this activity even while it is paused or stopped.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evdelio.android.JangoService.API_CLIENT_INTENT_QUEUED");
        intentFilter.addAction("com.evdelio.android.JangoService.LOGOUT");
        intentFilter.addAction("com.evdelio.android.JangoService.CLOSE");
        intentFilter.addAction("com.evdelio.android.JangoService.SCREEN_TIMEOUT_UPDATED");
        intentFilter.addAction("com.evdelio.android.JangoService.NOTIFICATION");
        registerReceiver(broadcastReceiver, intentFilter);
        
        // The view inspection server is attached only in the QA environment; the matching
        // setFocusedWindow and removeWindow calls use the same check.
        if (Constants.AppEnvironment == Environment.QA) {
            ViewServer.get(this).addWindow(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets later getIntent calls see the newest one when the
        // activity is reused instead of recreated.
        setIntent(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        isVisible = true;
        
        // Reapplied on every resume because the keep-screen-on preference may have changed while
        // another activity was in front.
        updateScreenTimeoutLock();

        // Picks up a result the service queued while this activity was not in front; if the
        // service is not bound yet, getQueuedIntent returns null and nothing happens here.
        processQueuedIntent();

        // The ad manager lives in AppSession rather than in the activity, so its listener and host
        // are pointed at whichever activity resumed last.
        if (session.adManager != null) {
            session.adManager.setAdListener(this, this);
        }

        // An interstitial that is still loaded when the activity returns to the front is
        // dismissed.
        if (session.adManager != null && session.adManager.isInterstitialAdLoaded()) { 
            Log.d("Close ad");
            session.adManager.dismissInterstitialAd();
        }
        
        if (Constants.AppEnvironment == Environment.QA) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed before the window goes away; hideProgressDialog does nothing
        // when no dialog is showing.
        hideProgressDialog();

        // Unbinding does not stop the service because onCreate also started it; it is stopped only
        // when shutdownService is true.
        unbindService(jangoServiceConnection);
        jangoServiceConnection = null;
        
        if (shutdownService) {
            stopService(new Intent(this, JangoService.class));
        }
        
        shutdownService = false;

        // Matches the registerReceiver in onCreate; without it the receiver, and this activity
        // through it, would stay registered after destruction.
        unregisterReceiver(broadcastReceiver);
        
        if (Constants.AppEnvironment == Environment.QA) {
            ViewServer.get(this).removeWindow(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook Session so a login or permission request started from
        // this activity can finish; without an active session there is nothing to forward.
        if (Session.getActiveSession() != null){
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Registered without a handler, so it runs on the main thread. Each action is tested
     * separately, but an intent has one action, so at most one branch runs.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evdelio.android.JangoService.API_CLIENT_INTENT_QUEUED")) {
                Log.d("API_CLIENT_INTENT_QUEUED received. Processing intent (" + className + ")");
                processQueuedIntent();
            }

            if (intent.getAction().equals("com.evdelio.android.JangoService.LOGOUT")) {
                Log.d("LOGOUT");
                // Every activity with this receiver finishes on LOGOUT except the one whose class
                // is named WelcomeActivity, which is left open.
                if (!className.equals("WelcomeActivity")) {
                    finish();
                }
            }
            
            if (intent.getAction().equals("com.evdelio.android.JangoService.CLOSE")) {
                Log.d("CLOSE");
                finish();
            }

            // The window flag is re-read from Preferences at once when the service reports the
            // setting changed.
            if (intent.getAction().equals("com.evdelio.android.JangoService.SCREEN_TIMEOUT_UPDATED")) {
                Log.d("SCREEN_TIMEOUT_UPDATED");
                updateScreenTimeoutLock();
            }
            
            if (intent.getAction().equals("com.evdelio.android.JangoService.NOTIFICATION")) {
                // NOTIFICATION is only logged here.
                Log.d("NOTIFICATION");
            }           
        }
    };

    /**
     * FLAG_KEEP_SCREEN_ON belongs to this activity's window and only has effect while it is
     * visible, so each activity sets it for itself.
     */
    protected void updateScreenTimeoutLock() {
        if (preferences.getDisableScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    protected void Close() {
        try {
            // Precondition: the service must already be bound; only RemoteException is caught
            // here.
            jangoService.Close();
        } catch (RemoteException e) {
            Log.e("Error closing the app", e);
        }
    }
    
    /**
     * Replaces each cookie the API client holds with a copy whose expiry lies one year back, so
     * every copy counts as expired by date. Name, value, comment, domain, path and version are
     * carried over. Any failure is logged and the toast is not shown.
     */
    protected void expireCookies() {
        try {
            List<Cookie> oldCookies = ApiClient.getInstance().getCookies();
            List<Cookie> newCookies = new ArrayList<Cookie>(oldCookies.size());

            for (int i = 0; i < oldCookies.size(); i++) {
                Cookie oldCookie = oldCookies.get(i);
                BasicClientCookie newCookie = new BasicClientCookie(oldCookie.getName(), oldCookie.getValue());

                newCookie.setComment(oldCookie.getComment());
                newCookie.setDomain(oldCookie.getDomain());
                newCookie.setPath(oldCookie.getPath());
                newCookie.setVersion(oldCookie.getVersion());

                // A new calendar is built per cookie: now minus one year, so a run at noon gives
                // an expiry at noon on the same day a year earlier.
                Calendar c = Calendar.getInstance(Locale.US);
                c.setTime(new Date());
                c.add(Calendar.YEAR, -1);
                Date expiryDate = c.getTime();

                newCookie.setExpiryDate(expiryDate);

                newCookies.add(newCookie);
            }

            // An empty cookie list still goes through, sets an empty list and shows the toast.
            Log.d("Setting new cookies: " + newCookies.toString());
            ApiClient.getInstance().setCookies(newCookies);

            showToast("Done. Have fun!");
        } catch (Exception e) {
            Log.e("Error expiring cookies", e);
        }
    }

    protected void resetAdsFrequencyCap() {
        Preferences.getInstance().setInterstitialImpressionTimestamp(0);
        Preferences.getInstance().setOnLaunchImpressionTimestamp(0);
    }

    /**
     * Shows an indeterminate dialog with an empty title and the default wait message, kept in
     * progressDialog so hideProgressDialog can dismiss it; an error while showing, such as a
     * window that is already gone, is logged instead of thrown.
     */
    public void showProgressDialog() {
        try {
            progressDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.wait_a_moment), true);
        } catch (Exception ex) {
            Log.e("Error loading progress dialog", ex);
        }
    }

    /**
     * Same as the no-argument form, with the message read from the given string resource.
     */
    public void showProgressDialog(int idMessage) {
        try {
            progressDialog = ProgressDialog.show(BaseActivity.this, "", getString(idMessage), true);
        } catch (Exception ex) {
            Log.e("Error loading progress dialog", ex);
        }
    }

    /**
     * Does nothing when the field is null or the dialog has already closed, and errors from
     * dismiss are only logged.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                Log.e("Error dismissing progress dialog", ex);
            }
        }
    }

    public void showToast(int idMessage) {
        showToast(getString(idMessage));
    }

    /**
     * Always uses Toast.LENGTH_LONG; errors while building or showing the toast are only logged.
     */
    public void showToast(String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("Error showing toast message", ex);
        }
    }

    public void showMessageBox(int idMessage) {
        showMessageBox(getString(idMessage));
    }

    /**
     * Shows a dialog with no title, icon 0 and only an OK button, under the tag messageBox.
     */
    public void showMessageBox(String message) {
        AlertDialogFragment
                .newInstance(null, message, 0, this.getString(R.string.ok), null)
                .show(getSupportFragmentManager(), "messageBox");
    }

    public void hideSoftKeyboard() {
        // Takes the window token from the content view, so it works without knowing which view has
        // focus.
        hideSoftKeyboard(getWindow().getDecorView().findViewById(android.R.id.content).getApplicationWindowToken());
    }

    public void hideSoftKeyboard(IBinder windowToken) {
        try {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
            mgr.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.d("Error hiding soft keyboard");
        }
    }

    /**
     * Returns null when the service is not bound yet or the remote call fails; otherwise whatever
     * dequeueIntent returns, which can also be null.
     */
    public Intent getQueuedIntent(String intentAction) {
        Intent result = null;

        try {
            if (jangoService != null) {
                result = jangoService.dequeueIntent(intentAction);
            }
        } catch (RemoteException e) {
            Log.e("Error dequeing intent", e);
        }

        return result;
    }

    /**
     * Does nothing unless the intent has an error extra. A true retry extra picks a Retry and
     * Cancel dialog over a single OK. The dialog tag is the intent's action, which is how
     * onDialogPositiveClick later tells which request failed.
     */
    public void showIntentErrorMessage(Intent intentData, AlertDialogFragment.AlertDialogListener onDialogPositiveClick) {
        try {
            if (intentData.hasExtra("error")) {
                Log.d("Intent error: " + intentData.getStringExtra("error"));

                if (intentData.getBooleanExtra("retry", false)) {
                    AlertDialogFragment
                            .newInstance(this.getString(R.string.error), intentData.getStringExtra("error"),
                                    android.R.drawable.ic_dialog_alert, this.getString(R.string.retry), this.getString(R.string.cancel), onDialogPositiveClick)
                            .show(getSupportFragmentManager(), intentData.getAction());
                } else {
                    AlertDialogFragment
                            .newInstance(this.getString(R.string.error), intentData.getStringExtra("error"),
                                    android.R.drawable.ic_dialog_alert, this.getString(R.string.ok), onDialogPositiveClick)
                            .show(getSupportFragmentManager(), intentData.getAction());
                }
            }
        } catch (Exception e) {
            // Showing a fragment after the activity has saved its state throws, so any failure
            // here drops the message instead of crashing.
            Log.e("Error loading alert dialog (activity in background?)");
        }
    }

    /**
     * Reached from onResume and from the API_CLIENT_INTENT_QUEUED broadcast; synchronized keeps
     * two calls on the same activity from overlapping. Only the song-request result is looked up,
     * and only an error in it shows anything; a result without an error is fetched and not used
     * further here.
     */
    protected synchronized void processQueuedIntent() {
        Intent intentData = getQueuedIntent("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_COMPLETED");
        if (intentData != null) {
            Log.d(intentData.getAction());
            if (intentData.hasExtra("error")) {
                showIntentErrorMessage(intentData, this);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // The tag is the action of the intent that produced the dialog, set in
        // showIntentErrorMessage, so it identifies the request that failed.
        String tag = dialog.getTag();

        if (tag.equals("com.evdelio.android.JangoService.API_CLIENT_REQUEST_SONG_COMPLETED")) {
            // Request next song
            try {
                // For a song-request error, the positive button, labelled Retry or OK, asks the
                // service for a song with all-null arguments; this also needs jangoService to be
                // bound.
                jangoService.requestSong(null, null, null);
            } catch (RemoteException e) {
                Log.e("Error requesting next song", e);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        // do nothing
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates: 10 dip at density
     * 1.5 gives 15 px, while 3 dip gives 4.5 and so 4 px.
     */
    public int convertDip2Pixels(int dip) {
        // Convert the dps to pixels, based on density scale
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Outcome callback for the Facebook flows below; it may be called at once or later from a
     * session or request callback.
     */
    public interface FacebookConnectHandler {
        void onSuccess();

        void onFailure();
    }

    /**
     * Makes sure an open Facebook session exists and reports to onPostExecute. Checks run in
     * order: OS too old, no network, an active or cache-opened session, a session rebuilt from the
     * token saved in preferences, and last an interactive login only when allowLoginUI is true.
     * Without UI and without a saved token it fails at once instead of prompting.
     */
    protected void connectFacebookAccount(final boolean allowLoginUI, final FacebookConnectHandler onPostExecute) {
        // FROYO is Android 2.2, API 8; below it the message box appears only when UI is allowed,
        // but failure is always reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (allowLoginUI) {
                showMessageBox("Sorry, this feature requires Android 2.2 or higher");
            }

            onPostExecute.onFailure();

            return;
        }

        if (!ApiClient.getInstance().internetConnectionAvailable()) {
            Log.d("Error: Internet connection not available");

            onPostExecute.onFailure();
        } else if (Session.getActiveSession() == null || Session.openActiveSessionFromCache(this) == null) {
            Session.StatusCallback statusCallback = new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    Log.d("Session status changed (state=" + state + ")");

                    // Make sure the activity is still running
                    if (!isFinishing()) {
                        if (exception != null) {
                            Log.e("Facebook error", exception);
                        }

                        if (state.equals(SessionState.CLOSED) || state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                            Log.d("Facebook session closed (state=" + state + ")");

                            // Either closed state clears the saved token and sets expiry to 0,
                            // which keeps the token path below from being taken with them; a plain
                            // CLOSED does not call onPostExecute.
                            preferences.setFacebookAccessToken(null);
                            preferences.setFacebookExpirationTime(0);

                            if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                                if (allowLoginUI) {
                                    hideProgressDialog();
                                }

                                onPostExecute.onFailure();
                            }
                        } else if (state.equals(SessionState.OPENED)) {
                            Log.d("Facebook session opened");

                            // The token and its expiry in epoch milliseconds are saved so a later
                            // call with no active session can reopen it without the login UI.
                            preferences.setFacebookAccessToken(session.getAccessToken());
                            preferences.setFacebookExpirationTime(session.getExpirationDate().getTime());

                            if (allowLoginUI) {
                                hideProgressDialog();
                            }

                            onPostExecute.onSuccess();
                        }
                    }
                }
            };

            // Token path: taken only when no session is active and preferences hold a token with a
            // positive expiry, so the 0 written on close skips it.
            if (Session.getActiveSession() == null && preferences.getFacebookAccessToken() != null && preferences.getFacebookExpirationTime() > 0) {
                Log.d("Creating session from existing access token");

                // Rebuilds the token with null permission lists and source; statusCallback then
                // decides success or failure.
                AccessToken token = AccessToken.createFromExistingAccessToken(
                        preferences.getFacebookAccessToken(), new Date(preferences.getFacebookExpirationTime()),
                        null, null, null);

                Session.openActiveSessionWithAccessToken(this, token, statusCallback);
            } else if (allowLoginUI) {
                // Allow the user to open an existing session only if the UI is enabled
                Log.d("Try to open an active facebook session");

                // Interactive login: a new Session becomes the active one and opens for read with
                // the app's read permissions, trying single sign-on first with a fallback to the
                // login dialog; the answer comes back through onActivityResult and then
                // statusCallback.
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                openRequest.setCallback(statusCallback);
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList(Constants.FACEBOOK_READ_PERMISSIONS));
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                Session.setActiveSession(new Session.Builder(this).build());

                // Load active session
                Session.getActiveSession().openForRead(openRequest);
            } else {
                // No active session, no saved token and no UI allowed, so nothing else can be
                // tried.
                onPostExecute.onFailure();
            }
        } else {
            Log.d("Facebook session found");

            // An active session that opened from cache counts as connected without going through
            // the status callback.
            onPostExecute.onSuccess();
        }
    }

    /**
     * Connects, then fetches the user's profile with a me request and sends the id, token, email,
     * names, gender and birth year to the service's facebookLogin. handler.onSuccess runs once
     * that service call has been made, without waiting for the service's own result.
     */
    public void facebookLogin(final boolean allowLoginUI, final FacebookConnectHandler handler) {
        connectFacebookAccount(allowLoginUI, new FacebookConnectHandler() {
            @Override
            public void onSuccess() {
                Log.d("Request new read permissions");

                Log.d("Request user information");

                Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            Log.d("User information request completed");

                            Map<String, Object> userInfo = user.asMap();
                            String accessToken = Session.getActiveSession().getAccessToken();

                            // Each field is read only if the Graph map has it; missing ones stay
                            // null, except gender, which defaults to Unknown.
                            String userId = userInfo.containsKey("id") ? userInfo.get("id").toString() : null;
                            String email = userInfo.containsKey("email") ? userInfo.get("email").toString() : null;
                            String firstName = userInfo.containsKey("first_name") ? userInfo.get("first_name").toString() : null;
                            String lastName = userInfo.containsKey("last_name") ? userInfo.get("last_name").toString() : null;
                            String gender = userInfo.containsKey("gender") ? userInfo.get("gender").toString() : "Unknown";
                            String birthday = userInfo.containsKey("birthday") ? userInfo.get("birthday").toString() : null;
                            String yearOfBirth = null;
                            // Keeps the last four characters: a birthday of 01/15/1990 gives 1990,
                            // while a value shorter than four characters leaves the year null.
                            if (birthday != null && birthday.length() >= 4) {
                                yearOfBirth = birthday.substring(birthday.length() - 4, birthday.length()); // Get last four digits
                            }
                            
                            // Case is ignored: MALE or male becomes Male, and any other value,
                            // including the Unknown default, becomes Unknown.
                            if (gender.equalsIgnoreCase("male")) {
                                gender = "Male";
                            } else if (gender.equalsIgnoreCase("female")) {
                                gender = "Female";
                            } else {
                                gender = "Unknown";
                            }

                            try {
                                // The dialog is left showing after the service call; this method
                                // hides it only on the RemoteException path.
                                if (allowLoginUI) {
                                    showProgressDialog(R.string.logging_in_with_facebook);
                                }

                                jangoService.facebookLogin(userId, accessToken, email, firstName, lastName, gender, yearOfBirth);
                            } catch (RemoteException e) {
                                Log.e("Error calling facebookLogin()", e);
                                hideProgressDialog();
                                handler.onFailure();
                            }

                            handler.onSuccess();
                        } else {
                            // The progress dialog is hidden first; the message box and handler are
                            // only used when the response carries a Graph error.
                            hideProgressDialog();

                            if (response != null && response.getError() != null) {
                                Log.d("Error retrieving user information: " + response.getError().getErrorMessage());
                                if (allowLoginUI) {
                                    showMessageBox(getString(R.string.there_was_an_error_format, response.getError().getErrorMessage()));
                                }
                                handler.onFailure();
                            }
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void onFailure() {
                handler.onFailure();
            }
        });
    }

    /**
     * Posts message to the user's feed, first asking for publish permissions if the session lacks
     * any of them and calling itself again once they are granted. Login UI is always allowed here,
     * and errors are shown to the user as dialogs or a toast.
     */
    public void postFacebookMessage(final String message) {
        connectFacebookAccount(true, new FacebookConnectHandler() {
            @Override
            public void onSuccess() {
                // Make sure the activity is still running
                if (!isFinishing()) {
                    showProgressDialog();

                    final List<String> permissionsRequired = Arrays.asList(Constants.FACEBOOK_PUBLISH_PERMISSIONS);

                    // A null permission list counts as missing, and every permission in the
                    // publish list must be present before posting.
                    if (Session.getActiveSession().getPermissions() == null || !Session.getActiveSession().getPermissions().containsAll(permissionsRequired)) {
                        Log.d("Publish permission not found");

                        // The session is reopened from cache before asking for more permissions;
                        // if that returns null, an error is shown.
                        if (Session.openActiveSessionFromCache(BaseActivity.this) == null) {
                            hideProgressDialog();
                            showMessageBox(R.string.there_was_an_error_processing_your_request_try_again_later);
                        } else {
                            Session.StatusCallback publishStatusCallback = new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                    Log.d("Session status changed (state=" + state + ")");

                                    // An exception or either closed state ends the attempt; any
                                    // other state without an exception is waited out, and only
                                    // OPENED_TOKEN_UPDATED with all required permissions goes on
                                    // to post.
                                    if (exception == null && !state.equals(SessionState.CLOSED) && !state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                                        if (state.equals(SessionState.OPENED_TOKEN_UPDATED) && session.getPermissions().containsAll(permissionsRequired)) {
                                            Log.d("Publish permissions found. Posting message");

                                            hideProgressDialog();
                                            // The callback removes itself so later state changes
                                            // on the same session do not run it again.
                                            session.removeCallback(this);

                                            // Make sure the activity is still running
                                            if (!isFinishing()) {
                                                // Re-entering with the updated permissions takes the
                                                // posting branch this time.
                                                postFacebookMessage(message);
                                            }
                                        }
                                    } else {
                                        hideProgressDialog();
                                        session.removeCallback(this);

                                        // Make sure the activity is still running
                                        if (!isFinishing()) {
                                            showMessageBox(R.string.facebook_login_failed_try_again);
                                        }
                                    }
                                }
                            };
                            // Attached before the request is sent so the state change the request
                            // causes is not missed.
                            Session.getActiveSession().addCallback(publishStatusCallback);

                            // Request publish permissions
                            Log.d("Request new publish permissions");
                            // Sends the user to the permission dialog; the answer arrives through
                            // onActivityResult and then publishStatusCallback.
                            Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(BaseActivity.this, permissionsRequired));
                        }
                    } else {
                        // Call the 'me/feed' Graph API
                        Bundle params = new Bundle();
                        params.putString("message", message);
                        params.putString("link", "http://www.jango.com");
                        params.putString("caption", "Jango Radio now available on Mobile (iPhone,iPod & Android)!");
                        params.putString("description", "Jango Radio is a free personalized radio that streams music to your mobile device. www.jango.com");

                        Log.d("Posting to feed request sent");
                        // A POST to the me/feed Graph path carrying the message plus a fixed link,
                        // caption and description.
                        new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                Log.d("Posting to feed request completed");

                                hideProgressDialog();

                                // Make sure the activity is still running
                                if (!isFinishing()) {
                                    // Failure is either a Graph error, whose text is shown, or a
                                    // missing graph object, which gets a generic message.
                                    if (response.getError() != null || response.getGraphObject() == null) {
                                        String errorMessage = getString(R.string.the_operation_could_not_be_completed);

                                        if (response.getError() != null) {
                                            errorMessage = getString(R.string.there_was_an_error_format, response.getError().getErrorMessage());
                                        }
                                        Log.d("Error posting to feed: " + errorMessage);

                                        showMessageBox(errorMessage);
                                    } else {
                                        Object postId = response.getGraphObject().getProperty("id");
                                        // Success needs a non-empty String id in the result; a
                                        // missing, empty or non-String id shows the try-again
                                        // message, and success itself shows nothing.
                                        if (postId == null || (!(postId instanceof String) || TextUtils.isEmpty((String) postId))) {
                                            showMessageBox(R.string.there_was_an_error_processing_your_request_try_again_later);
                                        } else {
                                            Log.d("Posting to feed succeed (" + postId + ")");
                                        }
                                    }
                                }
                            }
                        }).executeAsync();
                    }
                }
            }

            @Override
            public void onFailure() {
                // Any connect failure, including the old-OS case, ends with this toast.
                hideProgressDialog();
                showToast("Failed connecting to Facebook.");
            }
        });
    }

    /**
     * Closes the active session, clears its cached token, and detaches it so
     * connectFacebookAccount no longer finds an active session.
     */
    public void disconnectFacebookAccount() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
    }

    /**
     * Same as the two-argument form without a host view for a banner.
     */
    protected boolean showAd(AdType adType) {
        return showAd(adType, null);
    }

    /**
     * Decides whether the given trigger should show an ad now and asks the ad manager to show it;
     * returns true only when a show was requested. Counter triggers decrement on each qualifying
     * call, fire at 0 and reload the configured interval; an interval of 0 turns the trigger off.
     * Interstitial triggers also need isAdAvailable and no interstitial already loaded.
     */
    protected boolean showAd(AdType adType, View view) {
        boolean ok = false;
        Settings adSettings = AppSession.getInstance().getSettings();
        Player player = Player.getInstance();

        // The manager is discarded after an interstitial fails or is dismissed, so it is created
        // again on demand here.
        if (session.adManager == null) {
            session.adManager = new MoPubManager();
        }

        // Tune-in triggers need a current station flagged tunedIn; firing clears the flag, so one
        // tune-in leads to at most one ad.
        if (adType == AdType.BANNER_ON_TUNEIN) {
            if (session.currentStation != null && session.currentStation.tunedIn && adSettings.BannerEnabled && adSettings.BannerOnTuneIn > 0) {

                Log.d("bannerTunedInCounter=" + adSettings.BannerOnTuneInCounter);
                // With BannerOnTuneIn at 3 and the counter at 3, qualifying calls leave it at 2,
                // 1, then 0, which shows the banner and resets it to 3, so every third one shows.
                adSettings.BannerOnTuneInCounter--;

                if (adSettings.BannerOnTuneInCounter == 0) {
                    Log.d("Show banner (Reason: Tune in to a station)");
                    adSettings.BannerOnTuneInCounter = adSettings.BannerOnTuneIn;
                    session.currentStation.tunedIn = false; // Reset flag

                    // Show banner
                    session.adManager.showBannerAd(view, this, this);
                    ok = true;
                }
            }
        }

        // Same countdown, counted per skip, with no station or visibility check.
        if (adType == AdType.BANNER_ON_SKIP) {
            if (adSettings.BannerEnabled && adSettings.BannerOnSkip > 0) {
                Log.d("skipCounter=" + adSettings.BannerOnSkipCounter);
                adSettings.BannerOnSkipCounter--;

                if (adSettings.BannerOnSkipCounter == 0) {
                    Log.d("Show banner (Reason: skip button clicked)");
                    adSettings.BannerOnSkipCounter = adSettings.BannerOnSkip;

                    // Show banner
                    session.adManager.showBannerAd(view, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.BANNER_WHEN_PLAYER_LOADED) {
            // No counter here: a banner is shown on every call while visible and enabled.
            if (isVisible && adSettings.BannerEnabled && adSettings.BannerWhenPlayerLoaded) {
                Log.d("Show banner (Reason: player is loaded)");

                // Show banner
                session.adManager.showBannerAd(view, this, this);
                ok = true;
            }
        }
        
        if (adType == AdType.BANNER_TIMED) {
            // showTimedBanner is a one-shot flag cleared on firing; when it is unset or the
            // activity hidden, only the log line runs and the flag is left as it is.
            if (isVisible && adSettings.BannerEnabled && player.showTimedBanner) {
                Log.d("Show banner (Reason: timer did fire)");
                
                player.showTimedBanner = false;
                
                // Show banner
                session.adManager.showBannerAd(view, this, this);
                ok = true;
            }
            else {
                Log.d("Player is not visible. Banner will be displayed when player is loaded (Reason: timer did fire)");
            }
        }
        
        if (adType == AdType.BANNER_ON_SONG_CHANGE) {
            // Song-change banners also need isVisible, so songs changing while the activity is
            // paused neither count down nor show.
            if (adSettings.BannerEnabled && adSettings.BannerOnSongChange > 0 && isVisible) {
                Log.d("onSongChangeCounter=" + adSettings.BannerOnSongChangeCounter);

                adSettings.BannerOnSongChangeCounter--;

                if (adSettings.BannerOnSongChangeCounter == 0) {
                    Log.d("Show banner (Reason: Song changed)");

                    adSettings.BannerOnSongChangeCounter = adSettings.BannerOnSongChange;

                    session.adManager.showBannerAd(view, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.BANNER_ON_TOGGLE_PLAY) {
            // Counts down on each toggle regardless of visibility.
            if (adSettings.BannerEnabled && adSettings.BannerTogglePlay > 0) {
                Log.d("togglePlayCounter=" + adSettings.BannerTogglePlayCounter);

                adSettings.BannerTogglePlayCounter--;

                if (adSettings.BannerTogglePlayCounter == 0) {
                    Log.d("Show banner (Reason: toggle play)");

                    adSettings.BannerTogglePlayCounter = adSettings.BannerTogglePlay;

                    session.adManager.showBannerAd(view, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.INTERSTITIAL_ON_TUNEIN) {
            // isInterstitialAdLoaded keeps a second interstitial from starting while one is
            // pending, and isAdAvailable(false) is the settings' check for regular interstitials;
            // the counter only moves when every condition holds.
            if (session.currentStation != null && session.currentStation.tunedIn && adSettings.InterstitialEnabled && adSettings.isAdAvailable(false) && !session.adManager.isInterstitialAdLoaded() && adSettings.InterstitialOnTuneIn > 0) {
                Log.d("interstitialTunedInCounter=" + adSettings.InterstitialOnTuneInCounter);

                adSettings.InterstitialOnTuneInCounter--;

                if (adSettings.InterstitialOnTuneInCounter == 0) {
                    Log.d("Show Interstitial ad (Reason: Tune in to a station)");

                    adSettings.InterstitialOnTuneInCounter = adSettings.InterstitialOnTuneIn;
                    session.currentStation.tunedIn = false; // Reset flag

                    // Show ad
                    session.adManager.showInterstitialAd(false, this, this);
                    ok = true;
                }
            }
        }

        // Has its own counter, separate from the skip banner's, so one skip can count towards
        // both.
        if (adType == AdType.INTERSTITIAL_ON_SKIP) {
            if (adSettings.InterstitialEnabled && adSettings.isAdAvailable(false) && !session.adManager.isInterstitialAdLoaded() && adSettings.InterstitialOnSkip > 0) {
                Log.d("interstitialSkipCounter=" + adSettings.InterstitialOnSkipCounter);

                adSettings.InterstitialOnSkipCounter--;

                if (adSettings.InterstitialOnSkipCounter == 0) {
                    Log.d("Show Interstitial ad (Reason: skip button clicked)");

                    adSettings.InterstitialOnSkipCounter = adSettings.InterstitialOnSkip;

                    // Show ad
                    session.adManager.showInterstitialAd(false, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.INTERSTITIAL_WHEN_PLAYER_LOADED) {
            // Player-loaded interstitials only show when a station exists and is not flagged
            // tunedIn, which keeps them apart from the tune-in trigger.
            if (adSettings.InterstitialEnabled && adSettings.isAdAvailable(false) && !session.adManager.isInterstitialAdLoaded() && session.currentStation != null && !session.currentStation.tunedIn) {
                if (adSettings.InterstitialWhenPlayerLoaded) {
                    Log.d("Show Interstitial ad (Reason: player is loaded)");

                    // Show ad
                    session.adManager.showInterstitialAd(false, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.INTERSTITIAL_ON_SONG_CHANGE) {
            // Visible-only, like the song-change banner.
            if (adSettings.InterstitialEnabled && adSettings.isAdAvailable(false) && !session.adManager.isInterstitialAdLoaded() && isVisible && adSettings.InterstitialOnSongChange > 0) {
                Log.d("InterstitialOnSongChangeCounter=" + adSettings.InterstitialOnSongChangeCounter);

                adSettings.InterstitialOnSongChangeCounter--;

                if (adSettings.InterstitialOnSongChangeCounter == 0) {
                    Log.d("Show Interstitial ad (Reason: Song changed)");

                    adSettings.InterstitialOnSongChangeCounter = adSettings.InterstitialOnSongChange;

                    // Show ad
                    session.adManager.showInterstitialAd(false, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.INTERSTITIAL_ON_TOGGLE_PLAY) {
            if (adSettings.InterstitialEnabled && adSettings.isAdAvailable(false) && !session.adManager.isInterstitialAdLoaded() && adSettings.InterstitialTogglePlay > 0) {
                Log.d("InterstitialTogglePlayCounter=" + adSettings.InterstitialTogglePlayCounter);

                adSettings.InterstitialTogglePlayCounter--;

                if (adSettings.InterstitialTogglePlayCounter == 0) {
                    Log.d("Show Interstitial ad (Reason: toggle play)");

                    adSettings.InterstitialTogglePlayCounter = adSettings.InterstitialTogglePlay;

                    // Show ad
                    session.adManager.showInterstitialAd(false, this, this);
                    ok = true;
                }
            }
        }

        if (adType == AdType.ONLAUNCH) {
            // The only trigger that passes true to isAdAvailable and to showInterstitialAd; it has
            // no counter.
            if (adSettings.OnLaunchEnabled && adSettings.isAdAvailable(true) && !session.adManager.isInterstitialAdLoaded()) {
                Log.d("Loading ad on launch");
                session.adManager.showInterstitialAd(true, this, this);
                ok = true;
            }
        }

        return ok;
    }


    // --------------------------------------------------------------------------------------------
    // Ad events
    // --------------------------------------------------------------------------------------------
    @Override
    public void onInterstitialLoaded() { 
        Log.d("onInterstitialLoaded");
    }

    /**
     * After a failure the manager is destroyed and cleared so the next showAd builds a new one.
     */
    @Override
    public void onInterstitialAdFailed(String errorMessage) { 
        Log.e("Something went wrong (" + errorMessage + ")");
        
        if (session != null && session.adManager != null) {
            // Clean up
            session.adManager.destroy();
            session.adManager = null;
        }
    }

    @Override
    public void onInterstitialDismissed() {
        Log.d("onInterstitialDismissed");
        
        // Same cleanup after a dismissal, so each interstitial gets a freshly created manager.
        if (session != null && session.adManager != null) {
            // Clean up
            session.adManager.destroy();
            session.adManager = null;
        }
    }

    @Override
    public void onBannerLoaded() {
        Log.d("onBannerLoaded");
    }

    /**
     * Banner failures are only logged, and the manager is kept, unlike after an interstitial
     * failure.
     */
    @Override
    public void onBannerFailed(final String errorMessage) {
        Log.d("Error loading banner: " + errorMessage);
    }

}
