/*
 * Base class for the app's screens. On creation it pins phones to portrait, draws edge to edge,
 * takes the AppSession, Preferences and ApiClient singletons, and sends the user to SplashActivity
 * when a login is required but missing; otherwise it binds JangoService and registers for sticky
 * EventBus events. The resumed flag, set in onResume and cleared in onPause, decides whether a
 * RequestFailedEvent or PlayerErrorEvent shows a dialog now or is parked in the static
 * pendingStickyEvent and posted again on the next resume. Shared helpers drive a loading overlay
 * (a fading scrim plus a delayed spinner), progress dialogs, toasts and a retry snackbar
 * countdown. They also run Facebook and Google sign-in, where a Facebook profile without an email
 * can pass through a reauthorization dialog or an email prompt before sendFacebookLogin calls the
 * API.
 */
package com.evdelio.android.ui.activities;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoginStatusCallback;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.WearContext;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.enums.Environment;
import com.evdelio.android.core.events.CloseEvent;
import com.evdelio.android.core.events.FinishWelcomeActivityEvent;
import com.evdelio.android.core.events.InvalidSessionEvent;
import com.evdelio.android.core.events.LogoutEvent;
import com.evdelio.android.core.events.PlayerErrorEvent;
import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.core.events.RetryingRequestEvent;
import com.evdelio.android.core.events.ScreenTimeoutUpdatedEvent;
import com.evdelio.android.core.events.SongStartedEvent;
import com.evdelio.android.core.events.StickyEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.ConversionEvents;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.service.ServiceBinder;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.ui.util.ViewServer;
import com.evdelio.android.ui.views.SpinKitWave;
import com.evdelio.android.util.AppLinkHandler;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.NotificationHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the session redirect, service binding and event handling; a screen that must
 * open without a login overrides requiresValidSession to return false.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * onActivityResult routes results by these two request codes; any other code goes to the
     * Facebook callbackManager. Both are static and not final, so a change made through one
     * activity applies to all of them.
     */
    protected static int googleSignInRequest = 100;
    protected static int accountPickerRequest = 101;
    /**
     * Static, so it is shared by every BaseActivity instance. It holds a failure event that
     * arrived while the receiving screen was paused, and onResume of whichever screen resumes next
     * posts it again.
     */
    protected static StickyEvent pendingStickyEvent;
    protected AppSession session;
    protected Preferences preferences;
    protected ApiClient apiClient;
    protected ProgressDialog progressDialog;
    /**
     * True only between onResume and onPause. While it is false, showMessageDialog drops messages,
     * and the failure handlers park their event instead of showing a fragment on a stopped screen.
     */
    public boolean resumed;
    /**
     * Set in onDestroy after super.onDestroy(), so it reads true only once teardown has begun.
     */
    public boolean destroyed;
    /**
     * Keeps PlayerErrorEvent dialogs from stacking. Only the buttons of the shown dialog reset it,
     * because that dialog cannot be cancelled.
     */
    protected volatile boolean playerErrorDialogVisible;
    /**
     * Created lazily by fetchFacebookUserInfo and showReauthorizeDialog, or replaced by
     * setupFacebookLoginButton. onActivityResult forwards Facebook's login results to it, so
     * without it those callbacks never fire.
     */
    protected CallbackManager callbackManager;
    /**
     * Shared by the retry snackbar and the RetryRequest dialog. While it is true,
     * showRetrySnackbar and the RequestFailedEvent handler return early, and when it turns false
     * the countdown stops on its next tick.
     */
    protected volatile boolean retryDialogVisible;
    /**
     * The event whose RetryRequest dialog is on screen. SongStartedEvent checks its tag to dismiss
     * a song-load prompt that is no longer needed.
     */
    private RequestFailedEvent pendingRequestFailedEvent;
    protected long retrySeconds;
    protected Snackbar retrySnackbar;
    private boolean loadingVisible = false;
    /**
     * Ticks once a second on handler. For example, showRetrySnackbar(3) sets retrySeconds to 3;
     * the ticks read 2 and then 1 and update the text, and the third tick reaches 0 and dismisses
     * the snackbar.
     */
    protected volatile Runnable retryCountdown = new Runnable()
    {
        public void run()
        {
            try
            {
                // The count drops before the checks below, so even a tick that stops early still
                // uses up one second.
                retrySeconds--;
                Log.debug("nextRetry: " + retrySeconds);
                // Ends the chain without reposting when the snackbar was cleared by a
                // RequestFailedEvent, or when 'Try Now' reset retryDialogVisible.
                if (retrySnackbar == null || !retryDialogVisible)
                {
                    return;
                }
                if (retrySeconds > 0)
                {
                    retrySnackbar.setText(getString(R.string.retrying_in_x_seconds, retrySeconds));
                    // Reposts itself, so exactly one tick stays queued while the countdown runs.
                    if (retryCountdown != null) handler.postDelayed(retryCountdown, 1000);
                }
                else
                {
                    // At zero the snackbar closes and the flag resets, so the next
                    // RetryingRequestEvent can open a new countdown.
                    retrySnackbar.dismiss();
                    retryDialogVisible = false;
                    retrySnackbar = null;
                }
            }
            catch (Exception ex)
            {
                Log.errorWithThrowable("Error in run snacks", ex);
            }
        }
    };
    /**
     * Null until serviceConnection connects and again after a disconnect, so callers such as
     * shutDownService and onServiceStarted may see it null.
     */
    public JangoService jangoService = null;
    /**
     * Connection to the JangoService
     */
    protected ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            Log.debug("onServiceConnected");

            // The cast assumes JangoService's onBind returns a ServiceBinder; any other binder
            // type would throw ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            jangoService = serviceBinder.getService();
            // Runs after jangoService is assigned, so onServiceStarted and its overrides can use
            // the service directly.
            onServiceStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.debug("onServiceDisconnected");

            // Only drops the reference; nothing here binds again. BIND_AUTO_CREATE lets the system
            // recreate the service while the binding lasts.
            jangoService = null;
        }
    };


    /**
     * The edit text of the email dialog that is open now, or null. onActivityResult writes the
     * account chosen in the picker into it.
     */
    private EditText emailInput;
    /**
     * Set to true by showReauthorizeDialog and not reset in this class. fetchFacebookUserInfo
     * therefore offers the reauthorization dialog at most once per activity instance, and later
     * attempts go straight to the email prompt.
     */
    private boolean reauthorizing = false;
    /**
     * Bound to the main looper, so everything posted through scheduleOnMainThread, the retry
     * countdown and the spinner delay runs on the UI thread.
     */
    public volatile Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The simple name of the concrete subclass. It is compared against "SplashActivity" and
     * "WelcomeActivity" to skip behaviour on those screens, and it tags log lines.
     */
    public final String className;

    public BaseActivity()
    {
        className = getClass().getSimpleName();
    }

    public static int dpToPx(int dp)
    {
        // Uses the application's display metrics, so it works without an activity; the cast
        // truncates. For example, 10 dp at density 2.625 gives 26.25, which becomes 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, JangoApplication.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Adds a loading overlay on top of the specified view. The overlay is a View with a background color, so no Views
     * inside the specifed ViewGroup needs to be updated or wrapped by another ViewGroup.
     *
     * @param viewGroup The view that will get the overlay added to
     */
    private void addLoadingScrim(ViewGroup viewGroup)
    {
        View scrim = new View(this);
        // The tag lets removeLoadingScrim find the overlay without keeping a reference to it.
        scrim.setTag("JangoLoadingScrim");
        scrim.setBackgroundColor(Color.argb(186, 28, 28, 28));  // About 73% opaque dark gray
        // Start with alpha 0 so the scrim fades in
        scrim.setAlpha(0f);
        // Added last to a FrameLayout-based decor view, so it draws above every existing child and
        // covers the whole window without wrapping any layout.
        viewGroup.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Fades in over 500 ms. removeLoadingScrim cancels this animation if the overlay is hidden
        // first.
        scrim.animate().alpha(1f).setDuration(500).start();

        // On Android 12+ also blur the content view; the blur is cleared in removeLoadingScrim()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            View root = findViewById(android.R.id.content);
            if (root != null)
            {
                // Only android.R.id.content is blurred, with a radius of 25 on both axes. The
                // scrim and the spinner sit on the decor view outside it, so they stay sharp above
                // the blurred screen.
                root.setRenderEffect(RenderEffect.createBlurEffect(25f, 25f, Shader.TileMode.CLAMP));
            }
        }
    }

    /** Shows the email dialog, logs the user in on confirm, or cancels the pending Facebook login. */
    private void promptForEmailThenLogin(String prefill, String message, String facebookId, String facebookToken,
            String firstName, String lastName, String birthday, String yearOfBirth, FacebookConnectListener listener)
    {
        // Confirming sends the typed email to onEmailEntered with the Facebook details. Cancelling
        // logs out of Facebook and reports an error to the listener.
        showEmailDialog(prefill, message, email -> onEmailEntered(facebookId, facebookToken, firstName, lastName, birthday, yearOfBirth, listener, email),
                () -> cancelFacebookEmailPrompt(listener));
    }

    /** Opens the dialog used to collect the email Facebook didn't return. */
    private void showEmailDialog(String prefill, String message, Consumer<String> onConfirm,
            Runnable onCancel)
    {
        // No dialog is shown on a finishing activity, because its window is about to go away; the
        // flow then simply stops.
        if (isFinishing()) return;
        // Closes any "validating" progress dialog first, so the input dialog is not hidden behind
        // it.
        dismissProgressDialog();
        View layout = getLayoutInflater().inflate(R.layout.input_dialog, null);
        final EditText input = layout.findViewById(R.id.dialog_edit_text);
        // A prefill arrives only when the server rejected an email, so the user can correct what
        // they typed.
        if (prefill != null) input.setText(prefill);
        // Kept so an account picked in the Google picker can be written into this field from
        // onActivityResult.
        emailInput = input;
        // Confirm and "use Google account" get null listeners so the dialog does not close on
        // their click. Their real handlers are attached on show. Cancel, back and an outside tap
        // all run onCancel, and every close clears emailInput.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.provide_new_value_title)
                .setMessage(message != null ? message : getString(R.string.provide_email_message))
                .setView(layout)
                .setPositiveButton(R.string.confirm, null)
                .setNeutralButton(R.string.use_google_account, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel.run())
                .setOnCancelListener(dialog -> onCancel.run())
                .setOnDismissListener(this::onEmailDialogDismissed);
        AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the handlers that replace
        // them are attached in the show listener.
        dialog.setOnShowListener(d -> setEmailDialogButtons(dialog, input, onConfirm, d));
        dialog.show();
    }

    /** Adds the edit text validation and the Google account picker button behavior to the open dialog. */
    private void setEmailDialogButtons(AlertDialog dialog, EditText input,
            Consumer<String> onConfirm, DialogInterface d)
    {
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Overriding the click keeps the dialog open when validation fails, instead of closing it
        // automatically.
        confirm.setOnClickListener(v -> onEmailSubmitted(input, dialog, onConfirm, v));
        Button useGoogle = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Leaves the dialog open while the account picker runs, so the chosen email can be filled
        // into it.
        useGoogle.setOnClickListener(this::openAccountPicker);
    }

    private void onEmailDialogDismissed(DialogInterface dialog)
    {
        // Clears the reference so a picker result that arrives after the dialog closed writes into
        // nothing.
        emailInput = null;
    }

    /** Validates the entered email and hands it to {@code onConfirm}, dismissing the dialog. */
    private void onEmailSubmitted(EditText input, AlertDialog dialog, Consumer<String> onConfirm,
            View v)
    {
        String email = input.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            input.setError(getString(R.string.invalid_email_message));
            return;
        }
        // Clears the reference before closing. onConfirm then runs with the dialog already gone,
        // so the progress dialog it opens is not stacked on the input dialog.
        emailInput = null;
        dialog.dismiss();
        onConfirm.accept(email);
    }

    /** Opens the system account picker; the chosen account is reported back via onActivityResult. */
    private void openAccountPicker(View v)
    {
        try
        {
            // Lists only accounts of type "com.google". The chosen name comes back under
            // KEY_ACCOUNT_NAME, which onActivityResult reads for accountPickerRequest.
            Intent pick = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null,
                    null);
            startActivityForResult(pick, accountPickerRequest);
        }
        catch (Exception ex)
        {
            // No Google account picker available — leave the dialog open for typing.
            Log.errorWithThrowable("Account picker not available", ex);
            // Disables the picker button when no picker can start; typing the email still works.
            v.setEnabled(false);
        }
    }

    private void onPowerSaveDismissed(DialogInterface dialog, int which)
    {
        // Setting session.powerSavePromptDismissed suppresses the power-save dialog in onResume for as long as it
        // stays true.
        session.powerSavePromptDismissed = true;
    }

    private void onOpenBatterySaverSettings(DialogInterface dialog, int which)
    {
        try
        {
            Intent intent = new Intent();
            // An explicit settings component. If the device lacks it, the start throws, and the
            // catch shows a "not available" toast instead.
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$BatterySaverSettingsActivity"));
            // Request code 0 matches neither sign-in code, so onActivityResult hands its result to
            // callbackManager when one exists.
            startActivityForResult(intent, 0);
        }
        catch (Exception ex)
        {
            showToast(R.string.setting_not_available);
            Log.errorWithThrowable("Battery Saver Settings not available", ex);
        }
        // Set whether or not the settings screen opened, so the prompt does not come back on the
        // next resume either way.
        session.powerSavePromptDismissed = true;
    }

    /** Opens the data usage settings, falling back to the wireless settings. */
    private void onOpenDataUsageSettings(DialogInterface dialog, int which)
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
            // Resolving first avoids ActivityNotFoundException on devices without this screen, and
            // lets the code try the fallback.
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent);
            }
            else
            {
                // Fall back to the wireless settings page so the user can still reach the toggle.
                Intent fallback = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                if (fallback.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(fallback);
                }
                else
                {
                    showToast(R.string.setting_not_available);
                    Log.error("Data Usage Settings not available");
                }
            }
        }
        catch (Exception ex)
        {
            showToast(R.string.setting_not_available);
            Log.errorWithThrowable("Failed to open data usage settings", ex);
        }
        // As with the battery option, choosing this button stops future power-save prompts even if
        // no settings page opened.
        session.powerSavePromptDismissed = true;
    }

    /**
     * Adds the spinner to the root view if the loading view is still wanted and the spinner isn't there yet.
     */
    private void addSpinKitIfMissing(ViewGroup rootView, SpinKitView spinKitView)
    {
        // Runs 300 ms after showLoadingView. If hideLoadingView ran in the meantime,
        // loadingVisible is false and no spinner is added; the tag check prevents a second
        // spinner.
        if (loadingVisible && rootView.findViewWithTag("JangoSpinKitView") == null) rootView.addView(spinKitView);
    }

    /** Draws the loading spinner over a dark scrim */
    private void showLoadingView()
    {
        Log.debug("showLoadingView");
        // The decor view is the window's top-level FrameLayout, so the scrim and spinner added
        // here cover the whole screen, system bar areas included.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // Treat a second show request as a no-op
        if (loadingVisible) return;
        // Should not be needed, but just in case
        removeLoadingScrim(rootView);
        // Removes any spinner left from an earlier show, so at most one is ever attached.
        SpinKitView existing = rootView.findViewWithTag("JangoSpinKitView");
        if (existing != null) rootView.removeView(existing);
        // Set before the delayed add, because addSpinKitIfMissing adds the spinner only while this
        // stays true.
        loadingVisible = true;
        addLoadingScrim(rootView);
        SpinKitView spinKitView = new SpinKitView(this);
        spinKitView.setIndeterminate(true);
        spinKitView.setIndeterminateDrawable(new SpinKitWave());
        spinKitView.setTag("JangoSpinKitView");
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        spinKitView.setLayoutParams(layoutParams);
        // Delays the spinner by 300 ms, so a load that ends sooner shows only the fading scrim.
        // For example, hideLoadingScreen 200 ms later leaves the spinner unadded.
        handler.postDelayed(() -> addSpinKitIfMissing(rootView, spinKitView), 300L);
    }

    /** Handles the 'Try Now' button click from the retry snackbar */
    private void onTryNowClicked(View v)
    {
        Log.debug("'Try Now' clicked");
        // A Snackbar closes itself when its action is clicked. Clearing the flag makes the
        // countdown stop on its next tick and lets a later showRetrySnackbar open again.
        retryDialogVisible = false;
        apiClient.onCleared();
    }

    /**
     * Re-shows the email dialog with the given error, then re-runs the login with what the user enters.
     */
    private void promptEmailForLogin(String prefill, String facebookId, String facebookToken, String firstName,
            String lastName, String birthday, String yearOfBirth, FacebookConnectListener listener, String message)
    {
        // Only reorders the arguments so that the server's rejection message becomes the dialog
        // message and the rejected email the prefill.
        promptForEmailThenLogin(prefill, message, facebookId, facebookToken, firstName, lastName, birthday, yearOfBirth, listener);
    }

    /** Submits the user-entered email to the backend, re-prompting with an error if it is not accepted. */
    private void onEmailEntered(String facebookId, String facebookToken, String firstName, String lastName,
            String birthday, String yearOfBirth, FacebookConnectListener listener, String email)
    {
        // Passes no retry and an emailRejected callback. A 401 whose Facebook login error is
        // "email_not_accepted" re-shows the dialog, prefilled with the rejected email and showing
        // the server's message.
        sendFacebookLogin(false, facebookId, facebookToken, email, firstName, lastName, birthday, yearOfBirth, null,
                err -> promptEmailForLogin(email, facebookId, facebookToken, firstName, lastName, birthday, yearOfBirth,
                        listener, err),
                listener);
    }

    private void cancelFacebookEmailPrompt(FacebookConnectListener listener)
    {
        // Logs out of Facebook so the next attempt starts a fresh login, then ends the caller's
        // flow with the "email declined" message.
        LoginManager.getInstance().logOut();
        listener.onError(new FacebookException(getString(R.string.facebook_request_email_declined)));
    }

    /**
     * Asks the user whether to grant the requested additional permissions; on approval starts {@code onReauthorized},
     * on cancellation runs {@code onDeclined} so the login ends cleanly.
     */
    private void showReauthorizeDialog(Runnable onReauthorized, Runnable onDeclined, FacebookConnectListener listener)
    {
        if (isFinishing()) return;
        dismissProgressDialog();
        // Set before the dialog shows, so the fetch this dialog may start again will not offer
        // reauthorization a second time.
        reauthorizing = true;
        // The body is the localized description followed by a fixed "- Email address" line, the
        // one permission this flow asks for again.
        StringBuilder permissionsList = new StringBuilder()
                .append(getString(R.string.facebook_additional_permissions_required_description)).append("- Email address\n");
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.createWithButtons(
                getString(R.string.facebook_additional_permissions_required_title), permissionsList.toString(),
                R.drawable.alert_dialog_icon,
                getString(R.string.accept), getString(R.string.cancel),
                new AlertDialogFragment.AlertDialogAdapter()
                {
                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment alertDialog)
                    {
                        Log.debug("Reauthorize");
                        try
                        {
                            // Needed because Facebook's login result comes back through
                            // onActivityResult, which forwards to callbackManager only when it is
                            // not null.
                            if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
                            // The callback is registered on the shared LoginManager, and exactly
                            // one of onReauthorized, onDeclined or listener.onError ends the flow.
                            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
                            {
                                @Override
                                public void onSuccess(LoginResult loginResult)
                                {
                                    Log.debug("LoginManager.FacebookCallback.onSuccess");
                                    // Permissions were re-granted; resume the caller's flow.
                                    onReauthorized.run();
                                }

                                @Override
                                public void onCancel()
                                {
                                    Log.debug("LoginManager.FacebookCallback.onCancel");
                                    // User declined the re-grant; end the flow cleanly.
                                    onDeclined.run();
                                }

                                @Override
                                public void onError(FacebookException e)
                                {
                                    Log.debug("LoginManager.FacebookCallback.onError");
                                    // On error neither runnable runs; the flow ends through
                                    // listener.onError after a logout.
                                    LoginManager.getInstance().logOut();
                                    listener.onError(e);
                                }
                            });
                            LoginManager.getInstance().setLoginBehavior(resolveLoginBehavior());
                            // After a successful grant, onReauthorized usually runs
                            // fetchFacebookUserInfo again. With reauthorizing now true, a profile
                            // still missing the email goes straight to the email prompt.
                            LoginManager.getInstance().logInWithReadPermissions(BaseActivity.this, Constants.FACEBOOK_READ_PERMISSIONS);
                        }
                        catch (FacebookException ex)
                        {
                            Log.errorWithThrowable("Error reauthorizing with FB", ex);
                            onDeclined.run();
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(AlertDialogFragment alertDialog)
                    {
                        Log.debug("Reauthorize cancelled");
                        // User chose Cancel; end the flow cleanly.
                        onDeclined.run();
                    }
                });
        // Not cancelable, so the dialog closes only through a button, and the flow always
        // continues or ends through one of the callbacks.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "FacebookReauthorize");
    }

    private void removeLoadingScrim(ViewGroup viewGroup)
    {
        // Finds the overlay by the tag set in addLoadingScrim. When there is none, only the blur
        // step below runs.
        View scrim = viewGroup.findViewWithTag("JangoLoadingScrim");
        if (scrim != null)
        {
            // Cancel any in-flight animation before removing the scrim
            scrim.animate().cancel();
            viewGroup.removeView(scrim);
        }
        // Clear the Android 12+ blur (no-op on lower versions).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            View root = findViewById(android.R.id.content);
            if (root != null) root.setRenderEffect(null);
        }
    }

    /**
     * Logs the user in to the API with the info retrieved from Facebook.
     * On a 401 failure, runs {@code retry} when non-null, or {@code emailRejected} with the error when the
     * email was not accepted; otherwise reports the error to the listener.
     */
    private void sendFacebookLogin(boolean silent, String facebookId, String facebookToken, String email, String firstName,
            String lastName, String birthday, String yearOfBirth, Runnable retry,
            Consumer<String> emailRejected, FacebookConnectListener listener)
    {
        // When not silent, a "validating" dialog shows; each branch below either dismisses it or
        // hands off to a dialog that dismisses it itself.
        if (!silent) showProgressDialog(R.string.validating_user);
        apiClient.facebookLogin(facebookId, facebookToken, email, firstName, lastName, birthday, yearOfBirth,
                new ApiClient.ResponseListener<User>()
                {
                    @Override
                    public void onSuccess(User user)
                    {
                        Bundle params = new Bundle();
                        // Provider 1 marks a Facebook login in analytics; handleGoogleSignInResult
                        // logs provider 2 for Google.
                        params.putInt("provider", 1);
                        JangoFirebaseMessagingService.logAnalyticsEvent(BaseActivity.this, "login", params);
                        dismissProgressDialog();
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(String message, int errorCode)
                    {
                        // The 401 check compares errorCode with an HTTP status, so this branch
                        // depends on the API client passing the status in that parameter.
                        if (retry != null && errorCode == 401 && !isFinishing())
                        {
                            // The progress dialog stays up here; showEmailDialog and
                            // showReauthorizeDialog, which the retry paths reach, dismiss it
                            // before they show.
                            retry.run();
                        }
                        else if (emailRejected != null && errorCode == 401 && !isFinishing()
                                && "email_not_accepted".equals(apiClient.getFacebookLoginError()))
                        {
                            emailRejected.accept(message);
                            return;
                        }
                        else
                        {
                            // Every other failure, including a 401 on a finishing activity, ends
                            // the flow: the dialog closes, Facebook logs out and the listener gets
                            // the server message.
                            dismissProgressDialog();
                            LoginManager.getInstance().logOut();
                            listener.onError(new FacebookException(message));            
                        }                           
                    }
                });
    }

    public static void setMargins(View view, int left, int top, int right, int bottom)
    {
        // Only views whose layout params support margins change; any other view is left untouched.
        // requestLayout makes the new margins take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /** Shows a dialog that allows to share current station with other apps */
    public void shareCurrentStation()
    {
        // Does nothing when there is no session or no current station.
        if (session != null && session.currentStation != null)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, session.currentStation.getShareMessage());
            shareIntent.setType("text/plain");
            // A null title gives the system chooser its default heading.
            startActivity(Intent.createChooser(shareIntent, null));
        }
    }

    /** Shows the loading overlay with a spinner */
    public void showLoadingScreen()
    {
        // SplashActivity never shows the overlay.
        if (className.equals("SplashActivity")) return;
        // Posted to the main handler, so callers on any thread, such as API callbacks, can ask for
        // the overlay.
        postToMainThread(this::showLoadingView);
    }

    /**
     * Displays a message in the default dialog
     *
     * @param stringId id of the string to be shown
     */
    public void showMessageResId(int stringId)
    {
        showMessageDialog(getString(stringId));
    }

    /**
     * Displays a message in the default dialog
     *
     * @param message message to be shown
     */
    public void showMessageDialog(String message)
    {
        // Blank messages and calls while the screen is not resumed are dropped, not queued, which
        // keeps fragment transactions off a stopped activity.
        if (message == null || message.trim().length() <= 0 || !resumed) return;
        AlertDialogFragment.createWithNegativeButton(null, message, 0, getString(R.string.ok), null).show(getSupportFragmentManager(), "messageBox");
    }

    /**
     * Shows a Snackbar with the 'Try Now' button and a countdown; when the countdown ends the Snackbar is dismissed
     *
     * @param seconds number of seconds the countdown starts from
     */
    protected void showRetrySnackbar(long seconds)
    {
        // Only one countdown runs at a time, and a request that arrives while one is visible
        // neither restarts it nor changes its seconds.
        if (retryDialogVisible) return;
        retryDialogVisible = true;
        retrySeconds = seconds;
        // LENGTH_INDEFINITE keeps the snackbar up until the countdown reaches zero, 'Try Now' is
        // clicked, or a RequestFailedEvent replaces it.
        retrySnackbar = Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.retrying_in_x_seconds, seconds), Snackbar.LENGTH_INDEFINITE)
                .setAction("Try Now", v -> onTryNowClicked(v));
        retrySnackbar.show();
        //Every second update the snack countdown
        handler.removeCallbacks(retryCountdown);
        handler.postDelayed(retryCountdown, 1000);
    }

    /** Shows a general purpose loading dialog that block the UI */
    public void showLoadingDialog()
    {
        try
        {
            // An indeterminate dialog with an empty title. A failure such as a window that is
            // already gone is logged, not thrown.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error loading progress dialog", ex);
        }
    }

    /** Shows a general purpose loading dialog that block the UI and displays the given message */
    public void showProgressDialog(int stringId)
    {
        // Closes the dialog tracked in progressDialog first, so only the new one is tracked and
        // later dismissed.
        dismissProgressDialog();
        try
        {
            progressDialog = ProgressDialog.show(this, "", getString(stringId), true);
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error loading progress dialog", ex);
        }
    }

    /**
     * Shows a toast message
     *
     * @param stringId id of the string to be shown
     */
    public void showToast(int stringId)
    {
        showToastMessage(getString(stringId));
    }

    /**
     * Shows a toast message
     *
     * @param message message to be shown
     */
    public void showToastMessage(String message)
    {
        try
        {
            // Null or whitespace-only messages show nothing.
            if (message != null && message.trim().length() > 0)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error showing toast message", ex);
        }
    }

    protected void startJangoService()
    {
        Intent intent = new Intent(this, JangoService.class);
        // When the player has not started, the service is only bound, and BIND_AUTO_CREATE creates
        // it. When it has, the service is also started in the foreground.
        if (!Player.getInstance().started)
        {
            Log.debug("startJangoService(): start background service (from " + className + ")");
            try
            {
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            catch (IllegalStateException ex)
            {
                Log.errorWithThrowable("Error starting service", ex);
                // If the bind throws, the activity finishes and skips the bind below.
                finish();
                return;
            }
        }
        else
        {
            Log.debug("startJangoService(): start foreground service");
            // A service started this way must itself call startForeground shortly afterwards,
            // which is left to JangoService.
            ContextCompat.startForegroundService(this, intent);
        }
        // Binding is what delivers jangoService through serviceConnection on both paths.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void shutDownService()
    {
        try
        {
            // Throws if jangoService is still null. The catch logs it, and the CloseEvent below
            // still closes every screen.
            jangoService.shutdownService();
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error closing the app", ex);
        }
        // Every open screen closes (BaseActivity's CloseEvent handler).
        EventBus.getDefault().post(new CloseEvent());
    }

    /** Shows the loading screen, loads the main screen info and then opens the MainActivity */
    public void startMainScreen()
    {
        Log.debug("startMainScreen");
        showLoadingScreen();
        // Success and failure both open MainActivity and finish this screen; the response only
        // decides what gets logged.
        apiClient.loadMainScreen(new ApiClient.ResponseListener<Boolean>()
        {
            @Override
            public void onSuccess(Boolean success)
            {
                Log.debug("Main screen info loaded. Go to stations activity");
                hideLoadingScreen();
                startActivity(new Intent(BaseActivity.this, MainActivity.class));
                // Finishing keeps the back button from returning to the screen that started the
                // load.
                finish();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode)
            {
                Log.debug("Error getting main screen info (" + errorMessage + " - " + errorCode + ")");
                hideLoadingScreen();
                //Start the main activity anyway
                startActivity(new Intent(BaseActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /** Adds the sent stations to the user's shuffle and shows the PlayerActivity */
    public void shuffleStations(ArrayList<Station> stations)
    {
        Log.debug("Station shuffle");

        ArrayList<Station> shuffledStations = new ArrayList<>();
        boolean currentStationSelected = false;
        // Keeps the stations marked IsSelected and notes whether the one playing now is among
        // them.
        for (Station station : stations)
        {
            if (station.IsSelected)
            {
                Log.debug("Station selected: " + station.Name);
                shuffledStations.add(station);
                if (session.currentStation != null
                        && station.Id.equals(session.currentStation.Id)) currentStationSelected = true;
            }
        }

        // Worked out before the request. Playing station A with B and C selected gives true; with
        // A and B selected it gives false.
        boolean skipSong = Player.getInstance().started && session.currentStation != null && !currentStationSelected;

        // A shuffle needs at least two stations; with fewer a message shows and no request is
        // sent.
        if (shuffledStations.size() < 2)
        {
            showMessageResId(R.string.selectTwoStations);
            return;
        }

        showLoadingScreen();

        // ApiClient.getInstance() returns the same singleton that onCreate stored in apiClient.
        ApiClient.getInstance().shuffleStations(shuffledStations, new ApiClient.ResponseListener<Song>()
        {
            @Override
            public void onSuccess(Song song)
            {
                Bundle params = new Bundle();
                params.putInt("extend_session", 1);
                JangoFirebaseMessagingService.logAnalyticsEvent(BaseActivity.this, "stationShuffle", params);
                // The toast appears only when the session reports shuffle mode after the response.
                if (session.shuffling) showToast(R.string.now_in_shuffle);

                //If shuffle has changed, skip current song.
                if (skipSong)
                    Player.getInstance().requestSong("skip");

                hideLoadingScreen();

                Intent intent = new Intent(BaseActivity.this, PlayerActivity.class);

                intent.putExtra("hideTrackInfo", true);
                intent.putExtra("startPlayer", true);

                startActivity(intent);
                // Finishing leaves PlayerActivity in place of the screen that asked for the
                // shuffle.
                finish();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode)
            {
                Log.debug("Error adding stations to shuffle (" + errorMessage + " - " + errorCode + ")");
                hideLoadingScreen();
                if (resumed) showMessageDialog(errorMessage);
            }
        });
    }

    /** Pads the given view by the window insets and consumes them */
    protected void applySystemBarInsets(int viewId)
    {
        View view = findViewById(viewId);
        if (view != null)
        {
            // The padding is set to the system bar insets, replacing any padding from the layout.
            // Returning CONSUMED stops child views from padding for the same bars again.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) ->
            {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    /** Pads the top of the given view by the window insets, passing the insets on */
    protected void applyTopInsetPadding(int viewId)
    {
        View view = findViewById(viewId);
        if (view != null)
        {
            // Only the top padding changes, to the status bar height. Each new insets pass
            // replaces it rather than adding to it, and the insets go on to child views.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) ->
            {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
                return windowInsets;
            });
        }
    }

    protected void onLayoutReady()
    {
    }

    /**
     * Tries to retrieve the Facebook login status and, when completed, continues with the login to the API
     *
     * @param listener listener with the callbacks for the facebook operations
     */
    public void tryFacebookExpressLogin(FacebookConnectListener listener)
    {
        // On completion the profile is fetched silently, with email prompting off, so an express
        // login never opens the email dialog.
        LoginManager.getInstance().retrieveLoginStatus(BaseActivity.this, new LoginStatusCallback()
        {
            @Override
            public void onCompleted(AccessToken accessToken)
            {
                Log.debug("Facebook Express Login completed");
                fetchFacebookUserInfo(true, false, listener);
            }

            @Override
            public void onFailure()
            {
                Log.error("Facebook Express Login failed");
                listener.onError(new FacebookException("Facebook Express Login failed"));
            }

            @Override
            public void onError(Exception e)
            {
                Log.errorWithThrowable("Facebook Express Login failed", e);
                listener.onError(new FacebookException(e));
            }
        });
    }

    /**
     * Starts Facebook native Login SDK and continues with the login to the API upon successfully retrieving the
     * user information
     *
     * @param silent   if true, do not show any message dialogs or progress dialogs in the process of
     *                 login if false, show message dialogs and progress dialogs
     * @param listener listener with the callbacks for the facebook operations
     */
    public void loginWithFacebook(boolean silent, FacebookConnectListener listener)
    {
        // Unlike the express path, this allows the email prompt when Facebook returns no email.
        fetchFacebookUserInfo(silent, true, listener);
    }

    /**
     * Retrieves the Facebook user information upon successfully login to Facebook SDK
     *
     * @param silent   if true, do not show any message dialogs or progress dialogs in the process of
     *                 login if false, show message dialogs and progress dialogs
     * @param listener listener with the callbacks for the facebook operations
     */
    public void fetchFacebookUserInfo(boolean silent, boolean allowEmailPrompt, FacebookConnectListener listener)
    {
        // Without a current token no Graph request is possible, so the listener gets an error
        // right away.
        if (AccessToken.getCurrentAccessToken() == null)
        {
            Log.debug("AccessToken undefined");
            dismissProgressDialog();
            listener.onError(new FacebookException("Facebook Login Failed"));
            return;
        }
        if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
        Log.debug("Request user information");
        Bundle params = new Bundle();
        // Only these fields are asked for, so the birthday comes back only if the login granted
        // that permission.
        params.putString("fields", "id,first_name,last_name,email,birthday");
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
        {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response)
            {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The token may have been cleared while the request was in flight; then the login
                // cannot go on.
                if (object != null && accessToken == null)
                {
                    Log.debug("Facebook token gone before the user information arrived");
                    dismissProgressDialog();
                    listener.onError(new FacebookException("Facebook Login Failed"));
                    return;
                }
                if (object != null)
                {
                    Log.debug("User information request completed");
                    Log.debug("Facebook permissions: " + accessToken.getPermissions());
                    try
                    {
                        String facebookToken = accessToken.getToken();
                        // A missing field becomes null rather than an exception. Any JSONException
                        // still lands in the catch, which reports the error.
                        String facebookId = (object.has("id") ? object.getString("id") : null);
                        String email = (object.has("email") ? object.getString("email") : null);
                        String firstName = (object.has("first_name") ? object.getString("first_name") : null);
                        String lastName = (object.has("last_name") ? object.getString("last_name") : null);
                        JSONObject ageRange = (object.has("age_range") ? object.getJSONObject("age_range") : null);
                        if (ageRange != null && ageRange.has("min")) ageRange.getString("min");
                        if (ageRange != null && ageRange.has("max")) ageRange.getString("max");
                        if (object.has("link")) object.getString("link");
                        String birthDate = (object.has("birthday") ? object.getString("birthday") : null);
                        // Takes the last four characters as the year. For example, "08/15/1990"
                        // gives "1990"; a value shorter than four characters gives null.
                        String birthYear = (birthDate != null && birthDate.length() >= 4)
                                ? birthDate.substring(birthDate.length() - 4) : null;
                        // With retry left null, a 401 from the API goes straight to
                        // listener.onError, since emailRejected is null on this call.
                        Runnable retry = null;
                        // A blank email counts as missing, the same as no email field at all.
                        if (email == null || email.trim().isEmpty())
                        {
                            // Facebook returned no email. Ask the user for it when prompting is allowed.
                            Log.debug("Facebook returned no email");
                            if (allowEmailPrompt)
                            {
                                Runnable promptForEmail = () -> promptForEmailThenLogin(null, null, facebookId,
                                        facebookToken, firstName, lastName, null, birthYear, listener);
                                // Ask Facebook for the email permission (once), then retry this whole fetch
                                // rather than prompting immediately.
                                retry = accessToken.getDeclinedPermissions().contains("email") && !reauthorizing
                                        ? () -> showReauthorizeDialog(
                                        () -> fetchFacebookUserInfo(false, true, listener), promptForEmail, listener)
                                        : promptForEmail;
                            }
                            // A blank email is sent as null, so the backend can answer with the
                            // 401 that triggers the retry.
                            email = null;
                        }
                        // The full birthday is not sent, only the derived year. With prompting
                        // off, a 401 for a missing email ends in listener.onError.
                        sendFacebookLogin(silent, facebookId, facebookToken, email, firstName, lastName, null, birthYear,
                                retry, null, listener);
                    }
                    catch (JSONException ex)
                    {
                        Log.error("Error retrieving user information: " + ex.getMessage());
                        dismissProgressDialog();
                        listener.onError(new FacebookException(ex));
                    }
                    return;
                }
                else
                {
                    dismissProgressDialog();
                    // A Graph error is shown in a dialog only when not silent; the listener always
                    // gets it.
                    if (response != null && response.getError() != null)
                    {
                        Log.debug("Error retrieving user information: " + response.getError().getErrorMessage());
                        if (!silent)
                            showMessageDialog(getString(R.string.invalid_facebook_response, response.getError().getErrorMessage()));
                        listener.onError(response.getError().getException());
                        return;
                    }
                    // No profile and no Graph error still ends the flow with a generic failure.
                    listener.onError(new FacebookException("Facebook Login Failed"));
                }
            }
        });
        request.setParameters(params);
        request.executeAsync();
    }

    public void hideLoadingScreen()
    {
        // Mirrors showLoadingScreen: skipped on SplashActivity, and posted so it runs on the UI
        // thread after any show that was posted earlier.
        if (className.equals("SplashActivity")) return;
        postToMainThread(this::hideLoadingView);
    }

    /** Removes the loading overlay */
    private void hideLoadingView()
    {
        Log.debug("hideLoadingView");
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // When nothing is shown, these removals find nothing and only the flag is cleared.
        removeLoadingScrim(rootView);
        SpinKitView spinKitView = rootView.findViewWithTag("JangoSpinKitView");
        if (spinKitView != null) rootView.removeView(spinKitView);
        // Cleared last, which also cancels a spinner add that is still pending from
        // showLoadingView.
        loadingVisible = false;
    }

    /** Closes the progress dialog */
    public void dismissProgressDialog()
    {
        // Only a dialog that is showing is dismissed; the field keeps its reference either way.
        if (progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception ex)
            {
                Log.errorWithThrowable("Error dismissing progress dialog", ex);
            }
        }
    }

    /** Hides the soft keyboard from the activity's window */
    public void hideKeyboard()
    {
        View activityView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Any view's application window token identifies this activity's window to the input
        // method service.
        IBinder token = activityView.getApplicationWindowToken();
        hideKeyboardFromWindow(token);
    }

    /** Hides the soft keyboard from a specific window */
    public void hideKeyboardFromWindow(IBinder token)
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With HIDE_NOT_ALWAYS, a keyboard the user forced open with SHOW_FORCED stays up.
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            Log.debug("Error hiding soft keyboard");
        }
    }

    public void setupFacebookLoginButton(int buttonId, FacebookConnectListener listener)
    {
        final LoginButton facebookButton = findViewById(buttonId);
        if (facebookButton == null)
        {
            Log.debug("Facebook Login Button not found");
            return;
        }
        // A new manager replaces any one made lazily earlier, so onActivityResult sends the
        // button's login result to the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        // Set permissions using the loginButton
        facebookButton.setReadPermissions(Constants.FACEBOOK_READ_PERMISSIONS);
        facebookButton.setLoginBehavior(resolveLoginBehavior());
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onError(FacebookException e)
            {
                Log.debug("FacebookCallback.onError");
                listener.onError(e);
            }

            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Log.debug("FacebookCallback.onSuccess");
                //Login to API
                showProgressDialog(R.string.validating_user);

                // Silent, because this callback already shows its own "validating" dialog. Email
                // prompting is still allowed here.
                loginWithFacebook(true, listener);
            }

            @Override
            public void onCancel()
            {
                Log.debug("FacebookCallback.onCancel");
                showMessageResId(R.string.facebook_request_email_declined);
            }
        });
        try
        {
            Drawable facebookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebook_logo, null);
            float iconScale = 1.45f;
            // Scales the logo to 1.45 times its intrinsic size, with truncation. For example, a 48
            // px icon becomes 69 px, since 69.6 truncates; setCompoundDrawables uses these bounds
            // as they are.
            facebookIcon.setBounds(0, 0, (int) (facebookIcon.getIntrinsicWidth() * iconScale), (int) (facebookIcon.getIntrinsicHeight() * iconScale));
            facebookButton.setCompoundDrawables(facebookIcon, null, null, null);
            facebookButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.facebook_drawable_padding));
            // Right padding is 0, while the left, top and bottom paddings come from dimension
            // resources.
            facebookButton.setPadding(getResources().getDimensionPixelSize(R.dimen.facebook_padding_left),
                    getResources().getDimensionPixelSize(R.dimen.facebook_padding_top),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.facebook_padding_bottom));
        }
        catch (Exception e)
        {
            Log.error(e.getLocalizedMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Works on a copy so the incoming context's configuration stays unchanged, then pins
        // fontScale to 1.0. The system font size setting therefore does not scale this screen's
        // text.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        if (configuration.fontScale != 1.0f)
        {
            configuration.fontScale = 1.0f;
        }
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        // A second guard. If the Resources still report another scale, it is reset in place, so
        // every caller of getResources sees 1.0.
        if (resources.getConfiguration().fontScale != 1.0f)
        {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Picks the Facebook login surface: the native app where it can handle a login, otherwise the
     * web login.
     */
    private LoginBehavior resolveLoginBehavior()
    {
        // Probes a login activity in the Facebook app package. If it resolves, the native app is
        // used with web fallback; otherwise, or if the lookup throws, login is web only.
        Intent probe = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        try
        {
            if (getPackageManager().resolveActivity(probe, 0) != null)
            {
                return LoginBehavior.NATIVE_WITH_FALLBACK;
            }
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error checking for the Facebook app", ex);
        }
        Log.debug("Facebook app can't log in, using web login");
        return LoginBehavior.WEB_ONLY;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == googleSignInRequest)
        {
            // Results with this code are handled silently, so no progress dialog opens while the
            // API login runs.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(true, task);
        }
        else if (requestCode == accountPickerRequest)
        {
            // Google account chosen from the picker; drop its email into the open dialog's edit text.
            String chosenEmail = resultCode == RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (chosenEmail != null && emailInput != null) emailInput.setText(chosenEmail);
        }
        else if (callbackManager != null)
        {
            // Every other request code, Facebook's login included, goes to the Facebook callback
            // manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones (smallest width < 600dp) are portrait-only.
        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        // Devices under 600 dp at their smallest width, which is typical of phones, are locked to
        // portrait. For example, a 411 dp phone is locked and an 800 dp tablet can rotate.
        if (smallestWidth < 600)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Edge-to-edge with a transparent status bar
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.auto(
                        Color.argb(230, 255, 255, 255),
                        Color.argb(128, 27, 27, 27)));
        session = AppSession.getInstance();
        preferences = Preferences.getInstance();
        apiClient = ApiClient.getInstance();
        // Returning here skips the service binding and EventBus registration for a screen that is
        // about to close.
        if (requiresValidSession() && !session.isLoggedIn())
        {
            Log.debug("(" + className + ") No valid session, start SplashActivity");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        startJangoService();
        if (Constants.ENVIRONMENT == Environment.QA) ViewServer.get(this).addWindow(this);
        // registerSticky delivers the latest sticky events at once. At that point resumed is still
        // false, so failure events are parked and posted again from onResume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Teardown continues after super.onDestroy(), inside a try, so a failing step is
            // logged instead of crashing the app while it closes.
            super.onDestroy();
            destroyed = true;
            dismissProgressDialog();
            if (serviceConnection != null)
            {
                unbindService(serviceConnection);
                // Nulling the connection keeps a later pass from unbinding it a second time.
                serviceConnection = null;
            }
            EventBus.getDefault().unregister(this);
            if (Constants.ENVIRONMENT == Environment.QA) ViewServer.get(this).removeWindow(this);
        }
        catch (Exception ex)
        {
            Log.errorWithThrowable("Error destroying '" + className + "' activity", ex);
        }
    }

    /* Screen timeout Events */
    public void onEvent(ScreenTimeoutUpdatedEvent event)
    {
        Log.debug("ScreenTimeoutUpdated event received");
        // Applies the new screen-timeout setting to this window straight away.
        updateKeepScreenOn();
    }

    /* Session Events */
    public void onEventMainThread(LogoutEvent event)
    {
        Log.debug("Logout event received");
        // WelcomeActivity stays open on logout; every other registered screen finishes.
        if (!className.equals("WelcomeActivity")) finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The action bar's Up button behaves like Back.
            onBackPressed();
            return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Makes getIntent() return the newest intent for a screen that was brought to the front
        // again.
        setIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared after the superclass call, so failure events that arrive from now on are parked.
        resumed = false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.debug("onRestoreInstanceState");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The session check runs before resumed is set; a screen that redirects also finishes.
        redirectIfSessionInvalid();
        resumed = true;
        // Logs the return-visit conversion event, if it is due
        ConversionEvents.logReturnVisit(this);
        updateKeepScreenOn();
        // Posted again now that resumed is true, so its handler shows the dialog on this screen.
        // It is posted as a plain event, not a sticky one.
        if (pendingStickyEvent != null) EventBus.getDefault().post(pendingStickyEvent);
        if (Constants.ENVIRONMENT == Environment.QA) ViewServer.get(this).setFocusedWindow(this);
        // Process pending links and notifications once the root view has completed its layout pass.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        // A one-shot listener that removes itself after its first layout pass, so pending links
        // run once per resume, on a screen that has been laid out.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                processPendingLinks();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Shown on every resume in power-save mode until one of the buttons sets session.powerSavePromptDismissed.
        if (JangoApplication.getInstance().isPowerSaveMode() && !session.powerSavePromptDismissed)
        {

            // Each button records the dismissal, so the prompt returns on later resumes only while
            // power-save mode stays on and none has been pressed.
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(BaseActivity.this)
                    .setTitle("Power Save Mode Enabled")
                    .setMessage("If the music stops, disable the Power Saving Mode.\n\nIf the issue persists, check if Data Saver is enabled and whitelist the Tunely app by adding it to the Unrestricted Data list")
                    .setNeutralButton("Cancel", (dialog, which) -> onPowerSaveDismissed(dialog, which))
                    .setPositiveButton("Open Battery Saver", (dialog, which) -> onOpenBatterySaverSettings(dialog, which))
                    .setNegativeButton("Open Data Usage", (dialog, which) -> onOpenDataUsageSettings(dialog, which));
            alertDialogBuilder.show();
        }
        // Looks for wear devices again on every resume.
        WearContext.getInstance().findWearDevices();
    }

    /** Runs the pending app link action and any pending notification payload, and shows the settings' system message until it is confirmed */
    public void processPendingLinks()
    {
        // Pending app-link actions run first, then any stored notification payload.
        AppLinkHandler.getInstance().runPendingAction(this);
        NotificationHandler.getInstance().handlePendingPayload(this);
        // The launcher closes as soon as it has routed, so the message waits for the next screen.
        if (!className.equals("SplashActivity")) session.getSettings().systemMessage.show(this);
    }

    /** Updates the service notification once the service is connected, if the player has started */
    public void onServiceStarted()
    {
        // Called from onServiceConnected, so jangoService is set. Without a started player there
        // is no notification to update.
        if (Player.getInstance().started)
        {
            try
            {
                Log.debug("onServiceStarted(): update notification");
                jangoService.updateNotification();
            }
            catch (Exception ex)
            {
                Log.errorWithThrowable("Error updating notification", ex);
            }
        }
    }

    /** Sets or clears the keep-screen-on flag according to the preference */
    protected void updateKeepScreenOn()
    {
        // Read on every call, so a resume or a ScreenTimeoutUpdatedEvent picks up the current
        // preference.
        if (preferences.isDisableScreenTimeout())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Redirects to SplashActivity and finishes if the current activity requires a valid session but there is none */
    protected void redirectIfSessionInvalid()
    {
        // The same check onCreate makes, repeated on resume because the session can end while the
        // screen is in the background.
        if (requiresValidSession() && !session.isLoggedIn())
        {
            Log.debug("(" + className + ") Session invalid, redirecting to SplashActivity");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    protected void scheduleOnMainThread(Runnable runnable, long delay)
    {
        // The delay is in milliseconds, and the runnable runs on the main thread.
        handler.postDelayed(runnable, delay);
    }

    /** Queues the runnable to be posted on the UI thread */
    protected void postToMainThread(Runnable runnable)
    {
        scheduleOnMainThread(runnable, 0);
    }

    /** Copies the FCM registration token to the clipboard and shows it in a dialog */
    protected void copyFcmTokenToClipboard()
    {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The dialog and the toast both repeat the token that was copied, so the user can check
        // it.
        ClipData clip = ClipData.newPlainText("FCMToken", session.fcmToken);
        clipboard.setPrimaryClip(clip);
        AlertDialogFragment.createWithNegativeButton("FCM registration token", session.fcmToken, 0, getString(R.string.ok), null).show(getSupportFragmentManager(), "messageBox");
        showToastMessage("FCM Token copied to clipboard");
    }

    /** Returns true if the activity can only be shown if there is a valid session. Most of them do */
    protected boolean requiresValidSession()
    {
        // Default for every screen; screens open without a login override it to return false.
        return true;
    }

    /** Opens the sign-up screen (the drawer's Register item) */
    public void showRegistration()
    {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    /** Launches a Facebook share dialog with a link to the website */
    public void showShareDialog()
    {
        FacebookDialogBase shareDialog = new ShareDialog(this);
        // The dialog opens only when the Facebook SDK reports that it can share a link; otherwise
        // nothing happens.
        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://www.tunely.example"))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /* Session Events */
    public void onEventMainThread(InvalidSessionEvent event)
    {
        Log.debug("Invalid session event received");
        // Every screen except WelcomeActivity itself is replaced by WelcomeActivity.
        if (!className.equals("WelcomeActivity"))
        {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }

    /* CloseEvents */
    public void onEventMainThread(CloseEvent event)
    {
        Log.debug("Close event received");
        // Every registered screen finishes, which closes the whole visible app, as shutDownService
        // expects.
        finish();
    }

    /*User Events*/
    public synchronized void onEventMainThread(RequestFailedEvent event)
    {
        // While paused, only the latest event is kept: a later one overwrites an earlier one in
        // the shared field.
        if (!resumed)
        {
            Log.debug("isVisible=false");
            pendingStickyEvent = event;
            return;
        }
        pendingStickyEvent = null;
        //If there is a snackbar giving the user a countdown to retry a request, dismiss it before showing this dialog.
        if (retrySnackbar != null)
        {
            handler.removeCallbacks(retryCountdown);
            retrySnackbar.dismiss();
            retrySnackbar = null;
            retryDialogVisible = false;
        }
        // The flag is still set after the snackbar cleanup above only if a RetryRequest dialog is
        // already open; this event is then dropped.
        if (retryDialogVisible)
        {
            Log.debug("retryRequestDialogVisible");
            return;
        }
        retryDialogVisible = true;
        pendingRequestFailedEvent = event;
        AlertDialogFragment.AlertDialogAdapter alertDialogAdapter = new AlertDialogFragment.AlertDialogAdapter()
        {
            @Override
            public void onPositiveButtonClick(AlertDialogFragment alertDialog)
            {
                Log.debug("Retry request");
                retryDialogVisible = false;
                pendingRequestFailedEvent = null;
                // Removing the sticky copy keeps screens that register later from showing the same
                // failure again.
                EventBus.getDefault().removeStickyEvent(RequestFailedEvent.class);
                event.listener.onRetry();
            }

            @Override
            public void onNegativeButtonClick(AlertDialogFragment alertDialog)
            {
                Log.debug("Retry cancelled");
                retryDialogVisible = false;
                pendingRequestFailedEvent = null;
                EventBus.getDefault().removeStickyEvent(RequestFailedEvent.class);
                dismissProgressDialog();
                event.listener.onCancel();
            }
        };
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.createWithButtons(
                getString(R.string.play_problems_title),
                event.message,
                R.drawable.alert_dialog_icon,
                getString(R.string.retry), getString(R.string.cancel),
                alertDialogAdapter);
        // Not cancelable, so one of the two buttons always runs and resets retryDialogVisible.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "RetryRequest");
    }

    /** Clears any stale song-load Retry state once the song has finally loaded */
    public synchronized void onEventMainThread(SongStartedEvent event)
    {
        // Remove the queued failure so a later resume() can't re-open the Retry prompt.
        RequestFailedEvent pending = EventBus.getDefault().getStickyEvent(RequestFailedEvent.class);
        // Only failures tagged "song" are cleared; other failed requests still wait for an answer.
        if (pending != null && "song".equals(pending.tag)) EventBus.getDefault().removeStickyEvent(pending);
        if (pendingStickyEvent instanceof RequestFailedEvent
                && "song".equals(((RequestFailedEvent) pendingStickyEvent).tag))
        {
            pendingStickyEvent = null;
        }
        // The song finally loaded, so a shown Retry prompt is stale: dismiss it.
        if (pendingRequestFailedEvent != null && "song".equals(pendingRequestFailedEvent.tag))
        {
            Log.debug("Dismiss the stale song request Retry dialog");
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("RetryRequest");
            if (fragment instanceof DialogFragment) ((DialogFragment) fragment).dismissAllowingStateLoss();
            pendingRequestFailedEvent = null;
            retryDialogVisible = false;
        }
    }

    /**
     * Shows the retry countdown for a request that is being retried
     */
    public synchronized void onEventMainThread(RetryingRequestEvent event)
    {
        // The value is divided by 1000 and used as the countdown's seconds. Integer division
        // applies: 5000 gives 5 and 1500 gives 1.
        showRetrySnackbar(event.retryCount / 1000);
    }

    /* PlayerErrorEvents */
    public synchronized void onEventMainThread(PlayerErrorEvent event)
    {
        // Parked the same way as RequestFailedEvent, in the same shared field, so whichever event
        // arrived last is the one posted on resume.
        if (!resumed)
        {
            pendingStickyEvent = event;
            return;
        }
        pendingStickyEvent = null;
        // A second error while the dialog is open is dropped, and its sticky copy stays until a
        // button removes it.
        if (playerErrorDialogVisible) return;
        playerErrorDialogVisible = true;
        AlertDialogFragment.AlertDialogAdapter alertDialogAdapter = new AlertDialogFragment.AlertDialogAdapter()
        {
            @Override
            public void onPositiveButtonClick(AlertDialogFragment alertDialog)
            {
                Log.debug("Skip request");
                playerErrorDialogVisible = false;
                // Removing the sticky copy keeps a new screen from showing the same player error.
                EventBus.getDefault().removeStickyEvent(PlayerErrorEvent.class);
                event.listener.onRetry();
            }

            @Override
            public void onNegativeButtonClick(AlertDialogFragment alertDialog)
            {
                Log.debug("Skip cancelled");
                playerErrorDialogVisible = false;
                EventBus.getDefault().removeStickyEvent(PlayerErrorEvent.class);
                dismissProgressDialog();
                event.listener.onCancel();
            }
        };
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.createWithButtons(
                getString(R.string.play_problems_title),
                event.message,
                R.drawable.alert_dialog_icon,
                getString(R.string.skip), getString(R.string.cancel),
                alertDialogAdapter);
        // Not cancelable, like the retry dialog, so every close goes through a button and resets
        // playerErrorDialogVisible.
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), "PlayerError");
    }

    /**
     * Logs in to the API with the account returned by Google Sign-In.
     */
    private void handleGoogleSignInResult(boolean silent, Task<GoogleSignInAccount> completedTask)
    {
        Log.debug("handleGoogleSignInResult");
        try
        {
            // Throws ApiException when sign-in failed. The catch only logs the status code, so the
            // user sees no message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // The Google ID token goes in the token argument of apiClient.facebookLogin and the
            // account id in the id argument. The birthday and year are null.
            String googleUserId = account.getIdToken();
            String googleId = account.getId();
            String googleEmail = account.getEmail();
            String googleFirstName = account.getGivenName();
            String googleLastName = account.getFamilyName();
            if (!silent) showProgressDialog(R.string.signing_in);
            apiClient.facebookLogin(googleId, googleUserId, googleEmail, googleFirstName, googleLastName, null, null, new ApiClient.ResponseListener<User>()
            {
                @Override
                public void onSuccess(User user)
                {
                    Bundle params = new Bundle();
                    // Provider 2 marks a Google login in analytics, next to provider 1 for
                    // Facebook.
                    params.putInt("provider", 2);
                    JangoFirebaseMessagingService.logAnalyticsEvent(BaseActivity.this, "login", params);
                    hideLoadingScreen();
                    EventBus.getDefault().post(new FinishWelcomeActivityEvent());
                    // startMainScreen opens MainActivity and finishes this screen once the main
                    // screen data has loaded or failed.
                    startMainScreen();
                }

                @Override
                public void onFailure(String errorMessage, int errorCode)
                {
                    Log.debug("Error logging in with google");
                    hideLoadingScreen();
                    // The message shows the localized error, then the server message in
                    // parentheses.
                    String message = String.format("%s (%s)", getString(R.string.login_error), errorMessage);
                    AlertDialogFragment.createWithNegativeButton(getString(R.string.google_login_failed)
                            , message, R.drawable.alert_dialog_icon
                            , getString(R.string.ok), null)
                            .show(getSupportFragmentManager(), "googleLoginError");
                }
            });
        }
        catch (ApiException e)
        {
            Log.warn("signInResult:failed code=" + e.getStatusCode());
        }
    }

    /** Receives the outcome of a Facebook sign-in */
    public interface FacebookConnectListener
    {
        void onSuccess();

        void onError(FacebookException error);
    }
}
