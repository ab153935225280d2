/*
 * Drives the app's account flows end to end under Robolectric. Each test starts the service signed
 * out, opens the launcher and follows the intent each screen starts into the next built activity.
 * It then acts on views and dialogs while the replacement server answers the API calls. Screens
 * are kept in a list so teardown can close them newest first. During Facebook tests the SDK's
 * executor is swapped for a list, so the profile request can be found and answered by hand, and
 * the SDK's own executor is put back afterwards. Helpers poll with waitFor until fragments,
 * dialogs or results appear, because the work they wait on finishes asynchronously.
 */
package com.evdelio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.stubs.server.ReplacementServer;
import com.evdelio.android.ui.fragments.SettingsFragment;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs, from the app's start through its screens, against the replacement server. */
public class AccountJobsTest extends ServerTestCase {

    /**
     * The running service from startService; tests read its preferences, and the shutdown test
     * checks that it stopped itself.
     */
    private JangoService service;
    /** The Facebook SDK's background work (its requests to Facebook), held instead of run. */
    private final List<Runnable> facebookTasks = new CopyOnWriteArrayList<>();
    /**
     * The SDK's own executor, saved by logInToFacebook before the swap. JUnit makes a new instance
     * for each test, so this stays null in tests that never log in to Facebook, and teardown then
     * leaves the SDK's executor alone.
     */
    private Executor facebookExecutor;
    /**
     * Controllers in opening order, so the last element is the most recently opened screen; the
     * rebuild test relies on that.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The app as closed last time: signed out, with no saved session that the launcher restores. */
    @Before
    public void startTheServiceSignedOut() {
        // Logging out right after start drops any session a previous test left, so the launcher
        // goes to Welcome unless the test signs in first.
        service = startService();
        service.logout();
    }

    /** Closes the screens, which otherwise stay subscribed to the app's events in later tests. */
    @After
    public void closeTheScreens() {
        // Going from the end tears down later screens before the screens that opened them.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        if (facebookExecutor != null) {
            FacebookSdk.setExecutor(facebookExecutor);
        }
        // Clears the token a Facebook login set, so the next test starts without one.
        AccessToken.setCurrentAccessToken(null);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already on screen; the controller is recorded so teardown can close it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Builds the screen that the activity opened next, after checking which one it is. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = nextScreen(from);
        // The launcher's second opening of the Welcome screen (see below) may come only now.
        while (screen != WelcomeActivity.class && WelcomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = nextScreen(from);
        }
        // A mismatch fails here, naming both classes, before any screen is built from the wrong
        // intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the very intent that was started lets its extras reach the new screen,
        // such as the e-mail address carried into forgot password.
        T next = open(screen, intent);
        // Lets the screen bind to the service, as the fields it fills then would overwrite input.
        waitFor("the service", () -> ((BaseActivity) next).jangoService != null);
        // Robolectric, unlike Android, tells a connection of each of its two binds, so a screen
        // that moves on once bound (the launcher) opens its next screen twice: one is enough.
        shadowOf(next).clearNextStartedActivities();
        return next;
    }

    /** The app from its launcher, signed out: the Welcome screen. */
    private WelcomeActivity welcome() {
        // An explicit intent to the launcher opens the app as a user would; follow then asserts
        // Welcome, which holds because setup signed out.
        SplashActivity splash = open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        return follow(splash, WelcomeActivity.class);
    }

    private static Fragment dialog(FragmentActivity activity, String tag) {
        // show commits a fragment transaction, so the fragment may not be added yet; the poll
        // re-reads it by tag until found, and the AtomicReference carries it out of the lambda.
        AtomicReference<Fragment> dialog = new AtomicReference<>();
        waitFor("the dialog " + tag, () -> {
            dialog.set(activity.getSupportFragmentManager().findFragmentByTag(tag));
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /**
     * Replaces the field's text in one step on the activity's own layout; an id that isn't an
     * EditText fails with ClassCastException.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** The dialog that a DialogFragment shows. */
    private static AlertDialog shownDialog(FragmentActivity activity, String tag) {
        // Finding the fragment is not enough: its dialog comes from onCreateDialog and shows
        // later, so this also waits for isShowing before returning it.
        DialogFragment fragment = (DialogFragment) dialog(activity, tag);
        waitFor("the dialog " + tag + " to show", () -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the body text, the text set with setMessage, from the view with the platform's
        // message id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click handler posted, such as dismissing the
        // dialog and committing fragment changes, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the screen's Facebook button and checks that the app hands the login to the SDK's own
     * screen; that screen then comes back, as the SDK's does, with a token for the Facebook user.
     */
    private void logInToFacebook(Activity screen, int button, String facebookId) {
        facebookExecutor = FacebookSdk.getExecutor();
        // With facebookTasks::add as the executor, no SDK background task runs;
        // answerFacebookProfile later takes the profile request out of this list.
        FacebookSdk.setExecutor(facebookTasks::add);
        // The click starts the SDK's own login activity rather than a network call; nextScreen
        // reads that intent.
        screen.findViewById(button).performClick();
        Intent handOff = nextScreen(screen);
        assertEquals(FacebookActivity.class.getName(), handOff.getComponent().getClassName());
        // The login request travels in the intent under the SDK's keys; its permissions must
        // include email, because the app's profile request asks for that field.
        LoginClient.Request request = handOff.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        assertTrue(request.getPermissions().contains("email"));
        // Builds the token the SDK's web login would return, granting exactly the permissions the
        // request listed.
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        // The shadow delivers the result to the screen's onActivityResult, as the SDK's activity
        // does when it finishes.
        shadowOf(screen).receiveResult(handOff, Activity.RESULT_OK, result);
    }

    /**
     * Answers, as Facebook would, the app's request for the signed-in user's profile (Graph "me").
     * The SDK runs each request as an AsyncTask on its executor, here a list: the task is reached
     * through the runnable that AsyncTask hands to the executor.
     */
    private void answerFacebookProfile(JSONObject me) {
        AtomicReference<GraphRequest> asked = new AtomicReference<>();
        // Each poll scans the held tasks for the profile request. The list is copy-on-write, so
        // removing the matched task inside the loop does not throw, and other SDK tasks stay in
        // the list untouched.
        waitFor("the app's request for the Facebook profile", () -> {
            for (Runnable task : facebookTasks) {
                GraphRequest request = profileRequest(task);
                if (request != null) {
                    facebookTasks.remove(task);
                    asked.set(request);
                    return true;
                }
            }
            return false;
        });
        // The callback gets a response carrying the JSON both as raw text and as the parsed
        // object, with no error, as a successful Graph reply does.
        asked.get().getCallback().onCompleted(new GraphResponse(asked.get(), null, me.toString(), me));
    }

    private static GraphRequest profileRequest(Runnable task) {
        try {
            // AsyncTask gives the executor a runnable of an inner class, and the this$0 field
            // holds its enclosing task. A runnable without that field throws NoSuchFieldException
            // and counts as no request.
            Field owner = task.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            if (owner.get(task) instanceof GraphRequestAsyncTask) {
                for (GraphRequest request : ((GraphRequestAsyncTask) owner.get(task)).getRequests()) {
                    // Matches only the profile request: Graph path "me" with a fields parameter
                    // that includes email; the task's other requests are ignored.
                    if ("me".equals(request.getGraphPath())
                            && request.getParameters().getString("fields", "").contains("email")) {
                        return request;
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            // Not an AsyncTask.
        } catch (IllegalAccessException e) {
            // Being refused reflective access fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        // Null tells the poll to keep waiting.
        return null;
    }

    /** The dialog the screen shows that isn't a DialogFragment's (BaseActivity's e-mail prompt). */
    private static AlertDialog latestDialog(String what) {
        // ShadowDialog reports the most recently created dialog; requiring an AlertDialog that is
        // showing means a follow-up prompt is returned only once it is on screen.
        waitFor(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A new account, signed in, made through the app's API client. */
    private static void signUp(String email, String password) {
        AtomicReference<User> user = new AtomicReference<>();
        // The API client answers asynchronously through the listener, so the wait below blocks
        // until the new user arrives; the account is then signed in, which lets main() reach the
        // main screen.
        ApiClient.getInstance().signUp(email, password, "Female", "1990", listener(user));
        waitFor("the sign-up", () -> user.get() != null);
    }

    private static ApiClient.ResponseListener<User> listener(AtomicReference<User> result) {
        return new ApiClient.ResponseListener<User>() {
            @Override
            public void onSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // Any API failure fails the test at once with the server's message.
                throw new AssertionError(errorMessage);
            }
        };
    }

    /** The app from its launcher with the saved session: the main screen. */
    private MainActivity main() {
        SplashActivity splash = open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Expects the main screen, so a session must already exist, from signIn or signUp.
        return follow(splash, MainActivity.class);
    }

    /** The main screen's drawer: Settings. */
    private SettingsActivity settings() {
        MainActivity main = main();
        // Running the drawer item by id goes through the same menu handler a tap would.
        main.navigationView.getMenu().performIdentifierAction(R.id.drawerSettings, 0);
        return follow(main, SettingsActivity.class);
    }

    /** The settings screen that shows the given preference screen (null: the root). */
    private static SettingsFragment shownSettings(SettingsActivity settings, String screen) {
        AtomicReference<SettingsFragment> shown = new AtomicReference<>();
        // Waits for a resumed fragment in settings_content that shows the wanted preference
        // screen; Objects.equals lets null match the root, as the helper's contract above states.
        waitFor("the settings " + screen, () -> {
            shown.set((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content));
            return shown.get() != null && shown.get().isResumed()
                    && Objects.equals(screen, shown.get().getPreferenceScreen().getKey());
        });
        return shown.get();
    }

    /** Settings, its Account entry: the account screen. */
    private static SettingsFragment account(SettingsActivity settings) {
        shownSettings(settings, null).findPreference("account").performClick();
        // The second wait makes sure the account screen has replaced the root before the caller
        // uses the fragment.
        return shownSettings(settings, "account");
    }

    private static void changePassword(SettingsActivity settings, SettingsFragment account, String old, String fresh) {
        account.findPreference("changePassword").performClick();
        submitPasswords(settings, old, fresh);
    }

    /** Fills in the change-password dialog that the screen shows and presses OK. */
    private static void submitPasswords(SettingsActivity settings, String old, String fresh) {
        // All three fields are filled, with the confirmation equal to the new password, so only
        // the server's check of the old password can refuse the change.
        AlertDialog dialog = shownDialog(settings, "changePassword");
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.newPasswordConfirmation)).setText(fresh);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Returns only once the fragment is removed, so a later shownDialog with this tag cannot
        // find the closed one.
        waitFor("the dialog to close", () -> settings.getSupportFragmentManager().findFragmentByTag("changePassword") == null);
    }

    @Test
    public void signUpOpensTheMainScreenAfterRefusingABadEmailOrPassword() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.signupButton).performClick();
        SignUpActivity signUp = follow(welcome, SignUpActivity.class);

        // An address without a top-level domain is refused on the device with its own dialog tag.
        type(signUp, R.id.email, "fresh.listener@example");
        signUp.findViewById(R.id.sign_up_with_jango).performClick();
        assertEquals(signUp.getString(R.string.you_need_to_enter_a_valid_email_please_try_again),
                message(shownDialog(signUp, "signupEmailNotValid")));
        // With a valid address, the next refusal is the password, which is still empty.
        type(signUp, R.id.email, "fresh.listener@example.com");
        signUp.findViewById(R.id.sign_up_with_jango).performClick();
        assertEquals(signUp.getString(R.string.password_must_be_4_characters_or_more_please_try_again),
                message(shownDialog(signUp, "signupPasswordNotValid")));

        type(signUp, R.id.password, "tunes4me");
        signUp.findViewById(R.id.gender).performClick();
        ListView genders = shownDialog(signUp, "genreDialog").getListView();
        // Position 1 is the second gender entry, which the assertion below expects to read Female.
        genders.performItemClick(null, 1, 1);
        signUp.findViewById(R.id.stations).performClick();
        // Accepting the birth-year picker unchanged gives the year 13 years before the current
        // one, as the next assertion checks.
        press(shownDialog(signUp, "birthyearDialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Female", ((TextView) signUp.findViewById(R.id.gender)).getText().toString());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 13),
                ((TextView) signUp.findViewById(R.id.stations)).getText().toString());
        signUp.findViewById(R.id.sign_up_with_jango).performClick();

        // Reaching the main screen also finishes Welcome, and the server log proves the sign-up
        // call was made.
        follow(signUp, MainActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals("fresh.listener@example.com", AppSession.getInstance().user.Email);
        assertTrue(server.getRequestedPaths().contains(ReplacementServer.API_PATH + "/signup.xml"));
    }

    @Test
    public void logInOpensTheMainScreenAndClosesWelcome() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.loginWithJangoButton).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);

        type(login, R.id.emailField, "listener@example.com");
        type(login, R.id.passwordField, "listen123");
        login.findViewById(R.id.loginButton).performClick();

        // Logging in finishes Welcome, so going back does not return to it.
        follow(login, MainActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals("listener@example.com", AppSession.getInstance().user.Email);
    }

    @Test
    public void aWrongPasswordOffersForgotPasswordWhichSendsTheResetMail() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.loginWithJangoButton).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);
        // The address is typed with spaces around it; the forgot-password screen below shows it
        // trimmed.
        type(login, R.id.emailField, " listener@example.com ");
        type(login, R.id.passwordField, "listen124");
        login.findViewById(R.id.loginButton).performClick();

        // The login-error dialog's negative button leads to forgot password and closes the login
        // screen.
        press(shownDialog(login, "loginOnError"), DialogInterface.BUTTON_NEGATIVE);
        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("listener@example.com", ((TextView) forgot.findViewById(R.id.emailEditText)).getText().toString());
        forgot.findViewById(R.id.sendButton).performClick();

        shownDialog(forgot, "forgotPasswordEmailSent");
        // Sending the reset mail signs nobody in.
        assertNull(AppSession.getInstance().user);
    }

    @Test
    public void forgotPasswordRefusesAnInvalidEmail() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.forgotPasswordButton).performClick();
        ForgotPasswordActivity forgot = follow(welcome, ForgotPasswordActivity.class);
        type(forgot, R.id.emailEditText, "listener@");
        // Counting requests before the tap lets an equal count afterwards prove that the invalid
        // address never reached the server.
        int requests = server.getRequestedPaths().size();
        forgot.findViewById(R.id.sendButton).performClick();

        assertEquals(forgot.getString(R.string.forgot_password_email_invalid_message),
                message(shownDialog(forgot, "forgotPasswordEmailNotValid")));
        assertEquals(requests, server.getRequestedPaths().size());
    }

    @Test
    public void facebookLogInHandsOffToTheSdkAndItsTokenOpensTheMainScreen() throws Exception {
        WelcomeActivity welcome = welcome();
        logInToFacebook(welcome, R.id.facebookLoginButton, "fb-2001");
        answerFacebookProfile(new JSONObject().put("id", "fb-2001").put("first_name", "Fay")
                .put("last_name", "Book").put("email", "fay.book@example.com").put("birthday", "07/21/1990"));

        follow(welcome, MainActivity.class);
        assertEquals("fay.book@example.com", AppSession.getInstance().user.Email);
        // A Facebook login marks the user as such in both the session and the saved preferences.
        assertTrue(AppSession.getInstance().user.IsFacebookUser);
        assertTrue(service.preferences.isFacebookUser());
    }

    @Test
    public void aRefusedFacebookEmailIsAskedForAgainWithTheServersMessage() throws Exception {
        // Another Facebook user already signs in with the e-mail address tried first below.
        AtomicReference<User> other = new AtomicReference<>();
        // This first account claims the address tried below; logging out afterwards makes the
        // launcher show Welcome again.
        ApiClient.getInstance().facebookLogin("fb-2002", "token-fb-2002", "taken@example.com", null, null, null, null,
                new ApiClient.ResponseListener<User>() {
                    @Override
                    public void onSuccess(User user) {
                        other.set(user);
                    }

                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                    }
                });
        waitFor("the other Facebook user", () -> other.get() != null);
        service.logout();

        WelcomeActivity welcome = welcome();
        logInToFacebook(welcome, R.id.facebookLoginButton, "fb-2003");
        // Facebook shares no e-mail address: the server refuses, and the app asks for one.
        answerFacebookProfile(new JSONObject().put("id", "fb-2003").put("first_name", "Noe").put("last_name", "Mail"));
        AlertDialog prompt = latestDialog("the e-mail prompt");
        assertEquals(welcome.getString(R.string.provide_email_message), message(prompt));
        ((EditText) prompt.findViewById(R.id.dialog_edit_text)).setText("taken@example.com");
        press(prompt, DialogInterface.BUTTON_POSITIVE);

        // The refusal brings a new dialog, not the old one, with the server's text and the typed
        // address kept for editing.
        AlertDialog again = latestDialog("the e-mail prompt again");
        assertNotSame(prompt, again);
        assertEquals("This e-mail address belongs to another Facebook user. Please enter yours.", message(again));
        EditText email = again.findViewById(R.id.dialog_edit_text);
        assertEquals("taken@example.com", email.getText().toString());
        email.setText("noe.mail@example.com");
        press(again, DialogInterface.BUTTON_POSITIVE);

        follow(welcome, MainActivity.class);
        assertEquals("noe.mail@example.com", AppSession.getInstance().user.Email);
    }

    @Test
    public void aGoogleSignInResultSignsInThroughTheFacebookLogin() {
        WelcomeActivity welcome = welcome();
        // Nothing in the app starts Google sign-in; its result comes back to the screen as Play
        // services return it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-3001", "google-id-token", "gina.google@example.com",
                "Gina Google", "Gina", "Google", null, Long.MAX_VALUE, "g-3001", new HashSet<>());
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Calling onActivityResult directly with BaseActivity's request code delivers the result
        // without any sign-in screen.
        welcome.onActivityResult(BaseActivity.googleSignInRequest, Activity.RESULT_OK, result);

        follow(welcome, MainActivity.class);
        assertEquals("gina.google@example.com", AppSession.getInstance().user.Email);
        // The Google account signs in through the Facebook login call, so the user comes out
        // marked as a Facebook user.
        assertTrue(AppSession.getInstance().user.IsFacebookUser);
    }

    @Test
    public void changePasswordHasTheServerCheckTheOldOne() {
        signUp("changer@example.com", "first1");
        SettingsActivity settings = settings();
        SettingsFragment account = account(settings);

        // The wrong old password reaches the server, whose refusal shows in a message box; the
        // right one then gets a snackbar.
        changePassword(settings, account, "wrong1", "second2");
        assertEquals(settings.getString(R.string.incorrect_password), message(shownDialog(settings, "messageBox")));

        changePassword(settings, account, "first1", "second2");
        waitFor("the confirmation", () -> settings.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(settings.getString(R.string.password_changed),
                ((TextView) settings.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Signing in with the new password proves the server stored it.
        signIn("changer@example.com", "second2");
    }

    @Test
    public void changePasswordGoesThroughWhenTheScreenIsRebuiltUnderItsDialog() {
        signUp("turner@example.com", "first1");
        SettingsActivity settings = settings();
        account(settings).findPreference("changePassword").performClick();
        shownDialog(settings, "changePassword");
        // Android rebuilds the screen and its open dialog, as on a rotation.
        ActivityController<?> controller = screens.get(screens.size() - 1);
        // recreate destroys the settings screen and rebuilds it with its dialog fragment restored,
        // so the rebuilt activity from controller.get() must be used, not the old reference.
        controller.recreate();

        submitPasswords((SettingsActivity) controller.get(), "first1", "second2");
        signIn("turner@example.com", "second2");
    }

    @Test
    public void deleteAccountTakesAReasonChecksThePasswordAndSignsOut() {
        signUp("leaver@example.com", "leave1");
        SettingsActivity settings = settings();
        account(settings).findPreference("deleteAccount").performClick();
        // Picking the second reason opens the password check; the deletion request goes out only
        // after the right password, as the server log confirms.
        latestDialog("the reasons").findViewById(R.id.deleteOptionTwoButton).performClick();

        AlertDialog check = shownDialog(settings, "validatePassword");
        ((EditText) check.findViewById(R.id.password)).setText("leave1");
        press(check, DialogInterface.BUTTON_POSITIVE);
        AlertDialog submitted = shownDialog(settings, "deleteAccountSubmitted");
        assertTrue(server.getRequestedPaths().contains(ReplacementServer.API_PATH + "/request_account_deletion.xml"));

        // Confirming the submitted dialog signs out and returns to Welcome, finishing settings.
        press(submitted, DialogInterface.BUTTON_POSITIVE);
        follow(settings, WelcomeActivity.class);
        assertTrue(settings.isFinishing());
        assertFalse(AppSession.getInstance().isLoggedIn());
    }

    @Test
    public void logOutEndsTheSessionAndTheLauncherShowsWelcomeAgain() {
        signIn("listener@example.com", "listen123");
        SettingsActivity settings = settings();
        // Waits for the root settings screen, so the logout button exists before the tap.
        shownSettings(settings, null);
        settings.findViewById(R.id.logoutButton).performClick();

        follow(settings, WelcomeActivity.class);
        assertTrue(settings.isFinishing());
        assertFalse(AppSession.getInstance().isLoggedIn());
        // Opening the launcher again must land on Welcome, which shows that no session was saved.
        welcome();
    }

    @Test
    public void theDrawersShutDownStopsTheServiceAndClosesTheScreens() {
        signIn("listener@example.com", "listen123");
        MainActivity main = main();
        main.navigationView.getMenu().performIdentifierAction(R.id.drawerShutdown, 0);
        // Idling runs the shutdown before the checks that the service stopped itself and the main
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }
}
