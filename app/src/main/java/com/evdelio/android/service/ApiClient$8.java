package com.evdelio.android.service;

import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.util.Log;

import java.util.TreeMap;

/**
 * First step of Facebook login. Its success starts the facebook_login request with the captured
 * profile, and its failure goes unchanged to the caller.
 */
class ApiClient$8 implements ApiClient.ResponseListener<String> {
    final String val$accessToken;
    final ApiClient.ResponseListener val$listener;
    final ApiClient this$0;
    final String val$email;
    final String val$firstName;
    final String val$gender;
    final String val$graphId;
    final String val$lastName;
    final String val$yearOfBirth;

    ApiClient$8(ApiClient this$0, String graphId, String accessToken, String email, String firstName, String lastName, String gender, String yearOfBirth, ApiClient.ResponseListener listener) {
        this.this$0 = this$0;
        this.val$graphId = graphId;
        this.val$accessToken = accessToken;
        this.val$email = email;
        this.val$firstName = firstName;
        this.val$lastName = lastName;
        this.val$gender = gender;
        this.val$yearOfBirth = yearOfBirth;
        this.val$listener = listener;
    }

    @Override
    public void onFailure(String error, int errorTypeCode) {
        if (this.val$listener != null) {
            this.val$listener.onFailure(error, errorTypeCode);
        }
    }

    @Override
    public void onSuccess(String streamUrl) {
        // Null fields are left out, so absent profile values are not sent. TreeMap keeps the
        // parameters sorted by key.
        TreeMap treeMap = new TreeMap();
        if (this.val$graphId != null) {
            treeMap.put("graph_id", this.val$graphId);
        }
        if (this.val$accessToken != null) {
            treeMap.put("access_token", this.val$accessToken);
        }
        if (this.val$email != null) {
            treeMap.put("email", this.val$email);
        }
        if (this.val$firstName != null) {
            treeMap.put("first_name", this.val$firstName);
        }
        if (this.val$lastName != null) {
            treeMap.put("last_name", this.val$lastName);
        }
        if (this.val$gender != null) {
            treeMap.put("gender", this.val$gender);
        }
        if (this.val$yearOfBirth != null) {
            treeMap.put("yob", this.val$yearOfBirth);
        }
        // The country code is sent only when known; otherwise the log shows "null".
        String countryCode = ApiClient.getCountryCode(this.this$0);
        Log.debug("Country code: " + (countryCode != null ? countryCode : "null"));
        if (countryCode != null) {
            treeMap.put("country_code", countryCode);
        }
        // The nested listener updates the session before forwarding to the same caller listener.
        // Failures from either step reach that listener unchanged.
        ApiClient.sendRequest(this.this$0, "facebook_login", User.class, treeMap, true, new ApiClient$8$1(this));
    }
}
