package com.evdelio.android.service;

import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.xml.User;

/**
 * Completes the facebook_login request. On success it fills the session and preferences before
 * telling the caller.
 */
class ApiClient$8$1 implements ApiClient.ResponseListener<User> {
    final ApiClient$8 this$1;

    ApiClient$8$1(ApiClient$8 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onSuccess(User result) {
        ApiClient.getApp(this.this$1.this$0).session.user = result;
        ApiClient.getApp(this.this$1.this$0).session.user.IsAuthenticated = true;
        ApiClient.getApp(this.this$1.this$0).session.user.IsFacebookUser = true;
        // The email passed to the login call replaces the server's value only when it is not null.
        if (this.this$1.val$email != null) {
            ApiClient.getApp(this.this$1.this$0).session.user.Email = this.this$1.val$email;
        }
        Preferences prefs = Preferences.getInstance();
        // Profile values are passed through even when null, unlike the request parameters, which
        // skip nulls.
        prefs.setFacebookUserId(this.this$1.val$graphId);
        prefs.setFacebookUserFirstName(this.this$1.val$firstName);
        prefs.setFacebookUserLastName(this.this$1.val$lastName);
        prefs.setFacebookUserGender(this.this$1.val$gender);
        prefs.setFacebookUserYearOfBirth(this.this$1.val$yearOfBirth);
        prefs.setFacebookUser(true);
        // Logged-in state is set only after session and preferences are filled, and before the
        // caller's listener runs.
        ApiClient.getApp(this.this$1.this$0).session.setLoggedIn(true);
        if (this.this$1.val$listener != null) {
            this.this$1.val$listener.onSuccess(result);
        }
    }

    @Override
    public void onFailure(String error, int errorTypeCode) {
        if (this.this$1.val$listener != null) {
            this.this$1.val$listener.onFailure(error, errorTypeCode);
        }
    }
}
