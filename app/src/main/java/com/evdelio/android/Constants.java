/*
 * Gathers fixed app-wide settings as static final values that the rest of the app reads directly;
 * nothing here changes at run time.
 */
package com.evdelio.android;

import com.evdelio.android.core.enums.Environment;
import com.evdelio.android.marketproviders.IMarketProvider;
import com.evdelio.android.marketproviders.Providers;

import java.util.Arrays;
import java.util.List;

/**
 * App configuration: the server environment, request signing, the store the app is sold in, and
 * the search and Facebook settings the screens share.
 */
public final class Constants {
    public static final Environment ENVIRONMENT = Environment.PROD;

    /** Every request goes over https; Android refuses cleartext traffic by default. */
    public static final HttpsMode HTTPS_MODE = HttpsMode.FORCED;

    public static final String VENDOR_ID = "android2";

    /** HMAC key that signs widget_login, the one request made before a session exists. */
    public static final String WIDGET_LOGIN_KEY = "YOUR_WIDGET_SECRET_KEY";

    /** The store the app is listed in: rating and update links, the app's share text. */
    public static final IMarketProvider store = Providers.GOOGLE_PLAY;

    /** Pause in typing, in ms, after which a search is sent. */
    public static final int SEARCH_DELAY = 500;

    /** Shortest query that is searched. */
    public static final int MIN_SEARCH_LENGTH = 2;

    /**
     * Arrays.asList returns a fixed-size list, so callers can read these permissions, but add or
     * remove would throw UnsupportedOperationException.
     */
    public static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList("public_profile", "email");

    public enum HttpsMode {
        FORCED,
        APP_MODE_ONLY;

        /**
         * True only for FORCED; APP_MODE_ONLY makes this return false.
         */
        public boolean isForced() {
            return this == FORCED;
        }
    }

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private Constants() {
    }
}
