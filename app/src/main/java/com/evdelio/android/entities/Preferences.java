/*
 * Keeps the user's settings, login details, saved cookies and ad timestamps in the app's default
 * SharedPreferences, reached through one shared instance. Each public getter and setter pair maps
 * to a fixed key and hands off to a private typed helper. String values are encrypted on write and
 * decrypted on read with a key string taken from getDeviceId, while booleans, ints and longs are
 * stored as they are. Every helper catches its own exceptions and logs them; reads then fall back
 * to the caller's default.
 */
package com.evdelio.android.entities;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evdelio.android.Constants;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.SimpleCrypto;

import java.util.Date;

/**
 * This class is a singleton which stores all of the user preferences
 */
public class Preferences {
    /**
     * Built during class loading, before any caller can reach getInstance, so every caller shares
     * this one object.
     */
    private static final Preferences INSTANCE = new Preferences();

    /**
     * Held only in memory; getIsFacebookUser reads the stored isFacebookUser preference, not this
     * field.
     */
    public boolean IsFacebookUser;

    private Preferences() {
        // During static initialisation INSTANCE is still null, so the first construction passes;
        // any later construction, such as by reflection, throws.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static Preferences getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the key string used to encrypt and decrypt every string preference, trying each
     * source in turn and moving on whenever one yields null.
     */
    private String getDeviceId() {
        TelephonyManager tm =
                (TelephonyManager) JangoApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = null;
        // getDeviceId throws SecurityException when the phone-state permission is missing; that
        // case falls through to the next source just like a null result.
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException ex) {
            deviceId = null;
        }
        if (deviceId == null)
            deviceId = Settings.Secure.ANDROID_ID;
        if (deviceId == null)
            deviceId = Build.PRODUCT;
        if (deviceId == null)
            deviceId = Constants.API_VENDOR_ID;

        return deviceId;
    }

    /**
     * Reads the stored value for key and decrypts it with the same key string that
     * setPreferenceString encrypts with. When the key is missing, getString returns defaultValue,
     * which is itself passed through decrypt. If the lookup or decrypt throws, the catch returns
     * defaultValue unchanged.
     */
    private String getPreferenceString(String key, String defaultValue) {
        try {
            String value = SimpleCrypto.decrypt(getDeviceId(),
                    PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).getString(key, defaultValue));
            // An empty result maps to null, so null round-trips: setUserId(null) stores the
            // encryption of "", and getUserId decrypts that back to "" and returns null.
            return value.equals("") ? null : value;
        } catch (Exception ex) {
            Log.d("Key '" + key + "' not found");
            return defaultValue;
        }
    }

    private void setPreferenceString(String key, String value) {
        try {
            if (value == null)
                value = "";

            // commit writes synchronously on the calling thread; exceptions from encryption or the
            // write are logged and not rethrown, so the caller never learns of a failed store.
            PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).edit().
                    putString(key, SimpleCrypto.encrypt(getDeviceId(), value.trim())).commit();
        } catch (Exception ex) {
            Log.e("Error storing '" + key + "' key");
        }
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type; the
     * catch then returns the caller's default. The int and long readers below follow the same
     * rule.
     */
    private boolean getPreferenceBoolean(String key, boolean defaultValue) {
        try {
            defaultValue = PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).getBoolean(key, defaultValue);
        } catch (Exception ex) {
            Log.d("Key '" + key + "' not found");
        }

        return defaultValue;
    }

    /**
     * Booleans, ints and longs are stored in clear, unlike strings, so these keys are readable
     * without getDeviceId.
     */
    private void setPreferenceBoolean(String key, boolean value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).edit().
                    putBoolean(key, value).commit();
        } catch (Exception ex) {
            Log.e("Error storing '" + key + "' key");
        }
    }

    private int getPreferenceInt(String key, int defaultValue) {
        try {
            defaultValue = PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).getInt(key, defaultValue);
        } catch (Exception ex) {
            Log.d("Key '" + key + "' not found");
        }

        return defaultValue;
    }

    private void setPreferenceInt(String key, int value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).edit().
                    putInt(key, value).commit();
        } catch (Exception ex) {
            Log.e("Error storing '" + key + "' key");
        }
    }

    /**
     * Backs the Facebook expiry time, the cookie expiry dates and the impression timestamps.
     */
    private long getPreferenceLong(String key, long defaultValue) {
        try {
            defaultValue = PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).getLong(key, defaultValue);
        } catch (Exception ex) {
            Log.d("Key '" + key + "' not found");
        }

        return defaultValue;
    }

    private void setPreferenceLong(String key, long value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(JangoApplication.getInstance().getApplicationContext()).edit().
                    putLong(key, value).commit();
        } catch (Exception ex) {
            Log.e("Error storing '" + key + "' key");
        }
    }

    public String getUserId() {
        return getPreferenceString("userId", null);
    }

    public void setUserId(String value) {
        setPreferenceString("userId", value);
    }

    public String getEmail() {
        return getPreferenceString("email", null);
    }

    public void setEmail(String value) {
        setPreferenceString("email", value);
    }

    public String getPassword() {
        return getPreferenceString("password", null);
    }

    public void setPassword(String value) {
        setPreferenceString("password", value);
    }

    public String getUserName() {
        return getPreferenceString("userName", null);
    }

    public void setUserName(String value) {
        setPreferenceString("userName", value);
    }

    public boolean getIsFacebookUser() {
        return getPreferenceBoolean("isFacebookUser", false);
    }

    public void setIsFacebookUser(boolean value) {
        setPreferenceBoolean("isFacebookUser", value);
    }

    public boolean getIsAuthenticated() {
        return getPreferenceBoolean("isAuthenticated", false);
    }

    public void setIsAuthenticated(boolean value) {
        setPreferenceBoolean("isAuthenticated", value);
    }

    /**
     * getPreferenceString can still return null despite the "m" default, when the stored value
     * decrypts to an empty string, so the null check restores "m".
     */
    public String getAudioQuality() {
        String audioQuality = getPreferenceString("audioQuality", "m");
        if (audioQuality == null)
            audioQuality = "m";
        return audioQuality;
    }

    public void setAudioQuality(String value) {
        setPreferenceString("audioQuality", value);
    }

    public boolean getDisableScreenTimeout() {
        return getPreferenceBoolean("disableScreenTimeout", false);
    }

    public void setDisableScreenTimeout(boolean value) {
        setPreferenceBoolean("disableScreenTimeout", value);
    }

    public int getVolume() {
        // Reads as 100 until a volume has been saved.
        return getPreferenceInt("volume", 100);
    }

    public void setVolume(int volume) {
        setPreferenceInt("volume", volume);
    }

    public String getFacebookAccessToken() {
        return getPreferenceString("facebookAccessToken", null);
    }

    public void setFacebookAccessToken(String value) {
        setPreferenceString("facebookAccessToken", value);
    }

    public long getFacebookExpirationTime() {
        return getPreferenceLong("facebookExpirationTime", 0);
    }

    public void setFacebookExpirationTime(long value) {
        setPreferenceLong("facebookExpirationTime", value);
    }

    public String getFacebookUserId() {
        return getPreferenceString("facebookUserId", null);
    }

    public void setFacebookUserId(String value) {
        setPreferenceString("facebookUserId", value);
    }

    public String getFacebookUserFirstName() {
        return getPreferenceString("facebookUserFirstName", null);
    }

    public void setFacebookUserFirstName(String value) {
        setPreferenceString("facebookUserFirstName", value);
    }

    public String getFacebookUserLastName() {
        return getPreferenceString("facebookUserLastName", null);
    }

    public void setFacebookUserLastName(String value) {
        setPreferenceString("facebookUserLastName", value);
    }

    public String getFacebookUserGender() {
        return getPreferenceString("facebookUserGender", null);
    }

    public void setFacebookUserGender(String value) {
        setPreferenceString("facebookUserGender", value);
    }

    public String getFacebookUserYearOfBirth() {
        return getPreferenceString("facebookUserYearOfBirth", null);
    }

    public void setFacebookUserYearOfBirth(String value) {
        setPreferenceString("facebookUserYearOfBirth", value);
    }

    public boolean getResumePlaybackHeadset() {
        return getPreferenceBoolean("resumePlaybackHeadset", false);
    }

    public void setResumePlaybackHeadset(boolean resumePlaybackHeadset) {
        setPreferenceBoolean("resumePlaybackHeadset", resumePlaybackHeadset);
    }

    public String getGUID() {
        return getPreferenceString("GUID", null);
    }

    public void setGUID(String value) {
        setPreferenceString("GUID", value);
    }

    /**
     * Each cookie field below is stored under a prefix plus its position, such as cookieName_2 for
     * position 2. This count is kept under its own key, and nothing in this class ties it to the
     * indexed keys.
     */
    public int getTotalCookies() {
        return getPreferenceInt("totalCookies", 0);
    }

    public void setTotalCookies(int totalCookies) {
        setPreferenceInt("totalCookies", totalCookies);
    }

    public String getCookieName(int cookiePosition) {
        return getPreferenceString("cookieName_" + cookiePosition, null);
    }

    public void setCookieName(int cookiePosition, String name) {
        setPreferenceString("cookieName_" + cookiePosition, name);
    }

    public String getCookieValue(int cookiePosition) {
        return getPreferenceString("cookieValue_" + cookiePosition, null);
    }

    public void setCookieValue(int cookiePosition, String value) {
        setPreferenceString("cookieValue_" + cookiePosition, value);
    }

    public String getCookieComment(int cookiePosition) {
        return getPreferenceString("cookieComment_" + cookiePosition, null);
    }

    public void setCookieComment(int cookiePosition, String comment) {
        setPreferenceString("cookieComment_" + cookiePosition, comment);
    }

    public String getCookieDomain(int cookiePosition) {
        return getPreferenceString("cookieDomain_" + cookiePosition, null);
    }

    public void setCookieDomain(int cookiePosition, String domain) {
        setPreferenceString("cookieDomain_" + cookiePosition, domain);
    }

    public String getCookiePath(int cookiePosition) {
        return getPreferenceString("cookiePath_" + cookiePosition, null);
    }

    public void setCookiePath(int cookiePosition, String path) {
        setPreferenceString("cookiePath_" + cookiePosition, path);
    }

    /**
     * A missing expiry reads as 0, giving a Date at the start of the epoch rather than null.
     */
    public Date getCookieExpiryDate(int cookiePosition) {
        return new Date(getPreferenceLong("cookieExpiryDate_" + cookiePosition, 0));
    }

    public void setCookieExpiryDate(int cookiePosition, Date expiryDate) {
        // Stores the milliseconds since the epoch from Date.getTime, which getCookieExpiryDate
        // turns back into a Date.
        setPreferenceLong("cookieExpiryDate_" + cookiePosition, expiryDate.getTime());
    }

    public int getCookieVersion(int cookiePosition) {
        return getPreferenceInt("cookieVersion_" + cookiePosition, 0);
    }

    public void setCookieVersion(int cookiePosition, int version) {
        setPreferenceInt("cookieVersion_" + cookiePosition, version);
    }

    public long getInterstitialImpressionTimestamp() {
        // When nothing is stored, the default is the current session's frequency cap times 1000,
        // plus one: a cap of 30 gives 30001. Multiplying by 1000L does the product in long
        // arithmetic, so a large int cap cannot overflow. The cap is read on each call, so the
        // default follows the session's current settings.
        return getPreferenceLong("interstitialImpressionTimestamp", (AppSession.getInstance().getSettings().InterstitialFrequencyCap * 1000L) + 1L);
    }

    public void setInterstitialImpressionTimestamp(long value) {
        setPreferenceLong("interstitialImpressionTimestamp", value);
    }

    public long getOnLaunchImpressionTimestamp() {
        // Same default rule as the interstitial timestamp, using the on-launch cap.
        return getPreferenceLong("onLaunchImpressionTimestamp", (AppSession.getInstance().getSettings().OnLaunchFrequencyCap * 1000L) + 1L);
    }

    public void setOnLaunchImpressionTimestamp(long value) {
        setPreferenceLong("onLaunchImpressionTimestamp", value);
    }

    public long getOnLaunchPrerollTimestamp() {
        // Same default rule, using the on-launch preroll cap.
        return getPreferenceLong("onLaunchPrerollTimestamp", (AppSession.getInstance().getSettings().OnLaunchPrerollFrequencyCap * 1000L) + 1L);
    }

    public void setOnLaunchPrerollTimestamp(long value) {
        setPreferenceLong("onLaunchPrerollTimestamp", value);
    }

    public long getInterstitialPrerollTimestamp() {
        // Same default rule, using the interstitial preroll cap.
        return getPreferenceLong("interstitialPrerollTimestamp", (AppSession.getInstance().getSettings().InterstitialPrerollFrequencyCap * 1000L) + 1L);
    }

    public void setInterstitialPrerollTimestamp(long value) {
        setPreferenceLong("interstitialPrerollTimestamp", value);
    }
}
