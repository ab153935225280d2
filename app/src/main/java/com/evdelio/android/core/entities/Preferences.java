/*
 * Stores the app's settings as key/value pairs by passing each read and write to AppPreferences,
 * through one instance built when the class loads. Private typed helpers wrap the AppPreferences
 * calls, and each public accessor pairs one setting with a fixed key and a default. Byte arrays
 * are saved as Base64 strings, which is how the User object is kept after Java serialization. A
 * few getters compute their result: getDataUsageLimit reads a resource array, isExoPlayerEnabled
 * also asks AppSession, and getButtonToken creates and saves a random UUID the first time it is
 * read.
 */
package com.evdelio.android.core.entities;

import android.util.Base64;

import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * Accessor for app preferences.
 */
public class Preferences {
    /**
     * Built during static initialisation, so getInstance never returns null once the class is
     * loaded.
     */
    private static final Preferences instance = new Preferences();
    private AppPreferences appPreferences;

    private Preferences() {
        // While the static field is being set up it is still null, so the first construction
        // passes; any later call to this private constructor finds it set and throws.
        if (instance != null) {
            throw new IllegalStateException("Already instantiated");
        }
        appPreferences = AppPreferences.getInstance();
    }

    private void putBoolean(String key, boolean value) {
        appPreferences.putBoolean(key, value);
    }

    private void putBytes(String key, byte[] value) {
        try {
            // Base64.DEFAULT may add line breaks to the string, and getBytes decodes with the same
            // flag so the round trip gives back the same bytes.
            appPreferences.putString(key, Base64.encodeToString(value, Base64.DEFAULT));
        } catch (Exception e) {
            Log.warn("Error storing '" + key + "' key");
        }
    }

    private void putInt(String key, int value) {
        appPreferences.putInt(key, value);
    }

    private void putLong(String key, long value) {
        appPreferences.putLong(key, value);
    }

    private void putString(String key, String value) {
        appPreferences.putString(key, value);
    }

    public static Preferences getInstance() {
        return instance;
    }

    private boolean getBoolean(String key, boolean defValue) {
        return appPreferences.getBoolean(key, defValue);
    }

    private byte[] getBytes(String key) {
        byte[] value = null;

        try {
            // A null default is used so a missing key can be told apart; the method then returns
            // null both when the key is absent and when decoding throws.
            String temp = appPreferences.getString(key, null);

            if (temp != null)
                value = Base64.decode(temp, Base64.DEFAULT);
        } catch (Exception e) {
            Log.debug("Key '" + key + "' not found");
        }

        return value;
    }

    private int getInt(String key, int defValue) {
        return appPreferences.getInt(key, defValue);
    }

    private long getLong(String key, long defValue) {
        return appPreferences.getLong(key, defValue);
    }

    private String getString(String key, String defValue) {
        return appPreferences.getString(key, defValue);
    }

    public boolean isSong3Sent() {
        return getBoolean("song3Sent", false);
    }

    public boolean isStartTimeZero() {
        return getBoolean("startTimeZero", false);
    }

    public SystemMessage getSystemMessage() {
        SystemMessage systemMessage = new SystemMessage();
        systemMessage.title = getString("systemMessageTitle", null);
        systemMessage.body = getString("systemMessageBody", null);
        return systemMessage;
    }

    public int getTotalCookies() {
        return getInt("totalCookies", 0);
    }

    public boolean isTrackWifiUsage() {
        return getBoolean("trackWifiUsage", false);
    }

    public User getUser() {
        byte[] bytes = getBytes("user");
        User user = null;

        try {
            // When no user is saved, bytes is null and building the stream throws, so that case
            // also ends in the catch below and returns null.
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            user = (User) ois.readObject();
        } catch (Exception e) {
            // Any read or cast failure clears the stored key, so the same unreadable data is not
            // read again on the next call.
            Log.error("Error deserializing User object", e);
            putString("user", null);
        }

        return user;
    }

    public String getUserId() {
        return getString("userId", null);
    }

    public int getVariety() {
        return getInt("variety", 50);
    }

    public int getVolume() {
        return getInt("volume", 100);
    }

    public void setAppearance(String value) {
        putString("appearance", value);
    }

    public void setAudioQuality(String value) {
        putString("audioQuality", value);
    }

    public void setConversionEvents(boolean value) {
        putBoolean("conversionEvents", value);
    }

    public void setDataUsageLimit(long value) {
        putLong("dataUsageLimit", value);
    }

    public void setDisableScreenTimeout(boolean value) {
        putBoolean("disableScreenTimeout", value);
    }

    public void setEmail(String value) {
        putString("email", value);
    }

    public void setEnableDataUsageLimit(boolean value) {
        putBoolean("enableDataUsageLimit", value);
    }

    public void setEnableExoPlayer(boolean value) {
        putBoolean("enableExoPlayer", value);
    }

    public void setEnableExplicitFilter(boolean value) {
        putBoolean("enableExplicitFilter", value);
    }

    public void setEnableLogcat(boolean value) {
        putBoolean("enableLogcat", value);
    }

    public void setFacebookAccessToken(String value) {
        putString("facebookAccessToken", value);
    }

    public void setFacebookExpirationTime(long value) {
        putLong("facebookExpirationTime", value);
    }

    public void setFacebookUserFirstName(String value) {
        putString("facebookUserFirstName", value);
    }

    public void setFacebookUserGender(String value) {
        putString("facebookUserGender", value);
    }

    public void setFacebookUserId(String value) {
        putString("facebookUserId", value);
    }

    public void setFacebookUserLastName(String value) {
        putString("facebookUserLastName", value);
    }

    public void setFacebookUserYearOfBirth(String value) {
        putString("facebookUserYearOfBirth", value);
    }

    public String getAppearance() {
        // The extra null check still gives "dark" if the store returns null even though a default
        // was passed.
        String appearance = getString("appearance", "dark");

        if (appearance == null) {
            appearance = "dark";
        }

        return appearance;
    }

    public void setFirstOpenDay(long value) {
        putLong("firstOpenDay", value);
    }

    public String getAudioQuality() {
        // Same fallback as getAppearance: "m" is returned both when the key is unset and when the
        // store returns null.
        String quality = getString("audioQuality", "m");

        if (quality == null) {
            quality = "m";
        }

        return quality;
    }

    public void setGUID(String value) {
        putString("GUID", value);
    }

    /**
     * Synchronized so that two threads reading the token for the first time cannot each create and
     * save a different UUID; once saved, the same token is returned every time.
     */
    public synchronized String getButtonToken() {
        String value = getString("buttonToken", null);

        if (value == null) {
            value = UUID.randomUUID().toString();
            putString("buttonToken", value);
        }

        return value;
    }

    public void setAuthenticated(boolean value) {
        putBoolean("isAuthenticated", value);
    }

    public boolean isConversionEvents() {
        return getBoolean("conversionEvents", false);
    }

    public void setFacebookUser(boolean value) {
        putBoolean("isFacebookUser", value);
    }

    public long getDataUsageLimit() {
        int[] dataUsageLimits = JangoApplication.getInstance().getResources().getIntArray(R.array.dataLimits);
        // The default is the first entry of R.array.dataLimits times 1,000,000; for example an
        // entry of 100 gives 100,000000. The long literal makes the product a long, so an entry of
        // 3000 gives 3,000,000,000 instead of overflowing int.
        return getLong("dataUsageLimit", dataUsageLimits[0] * 1000000L);
    }

    public void setMusicSongsStarted(int value) {
        putInt("musicSongsStarted", value);
    }

    public boolean isDisableScreenTimeout() {
        return getBoolean("disableScreenTimeout", false);
    }

    public void setPassword(String value) {
        putString("password", value);
    }

    public String getEmail() {
        return getString("email", null);
    }

    public boolean isEnableDataUsageLimit() {
        return getBoolean("enableDataUsageLimit", false);
    }

    public boolean isExoPlayerEnabled() {
        // The server flag is checked on every call, so a server setting overrides the user's
        // choice without changing what is stored.
        boolean isDisabledByServer = AppSession.getInstance().getSettings().exoplayerDisabled;
        boolean isDisabledByUser = !getBoolean("enableExoPlayer", true);

        // Enabled only when neither side disables it. The user key defaults to true, so an unset
        // key plus a server flag of false gives true.
        return !isDisabledByServer && !isDisabledByUser;
    }

    public boolean isEnableExplicitFilter() {
        return getBoolean("enableExplicitFilter", false);
    }

    public long getFirstOpenDay() {
        // -1 means the first open day has never been recorded.
        return getLong("firstOpenDay", -1);
    }

    public String getGUID() {
        return getString("GUID", null);
    }

    public void setResumePlaybackHeadset(boolean value) {
        putBoolean("resumePlaybackHeadset", value);
    }

    public void setReturnVisitSent(boolean value) {
        putBoolean("returnVisitSent", value);
    }

    public boolean isAuthenticated() {
        return getBoolean("isAuthenticated", false);
    }

    public void setCookieKey(int position, String value) {
        // Each cookie takes two keys ending in its position; for example position 2 uses
        // cookieKey_2 and cookieValue_2. The count is kept on its own under totalCookies by
        // setTotalCookies.
        putString("cookieKey_" + position, value);
    }

    public boolean isFacebookUser() {
        return getBoolean("isFacebookUser", false);
    }

    public void setCookieValue(int position, String value) {
        putString("cookieValue_" + position, value);
    }

    public int getMusicSongsStarted() {
        return getInt("musicSongsStarted", 0);
    }

    public void setSong3Sent(boolean value) {
        putBoolean("song3Sent", value);
    }

    public String getPassword() {
        return getString("password", null);
    }

    public void setStartTimeZero(boolean value) {
        putBoolean("startTimeZero", value);
    }

    public void setSystemMessage(SystemMessage systemMessage) {
        // systemMessage must not be null. Title and body go under separate keys, and
        // getSystemMessage builds a new object from them, with null fields when they were never
        // set.
        putString("systemMessageTitle", systemMessage.title);
        putString("systemMessageBody", systemMessage.body);
    }

    public void setTotalCookies(int value) {
        putInt("totalCookies", value);
    }

    public void setTrackWifiUsage(boolean value) {
        putBoolean("trackWifiUsage", value);
    }

    public void setUser(User user) {
        if (user == null) {
            // A null user clears the stored key, so the next getUser finds no bytes and returns
            // null.
            putString("user", null);
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(user);
                // The serialized bytes go through putBytes as Base64. If serialization throws
                // first, nothing is written and the user saved before stays in place.
                putBytes("user", baos.toByteArray());
            } catch (Exception e) {
                Log.error("Error serializing User object", e);
            }
        }
    }

    public void setUserId(String value) {
        putString("userId", value);
    }

    public boolean isResumePlaybackHeadset() {
        return getBoolean("resumePlaybackHeadset", false);
    }

    public void setUserName(String value) {
        putString("userName", value);
    }

    public boolean isReturnVisitSent() {
        return getBoolean("returnVisitSent", false);
    }

    public void setVariety(int value) {
        putInt("variety", value);
    }

    public String getCookieKey(int position) {
        return getString("cookieKey_" + position, null);
    }

    public void setVolume(int value) {
        putInt("volume", value);
    }

    public String getCookieValue(int position) {
        return getString("cookieValue_" + position, null);
    }

    public boolean isEqualizerEnabled() {
        return getBoolean("equalizerEnabled", false);
    }

    public void setEqualizerEnabled(boolean value) {
        putBoolean("equalizerEnabled", value);
    }

    public short getEqualizerBandLevel(short band, short defValue) {
        // Each band has its own key, such as equalizerBandLevel_3 for band 3; the value is kept as
        // an int and narrowed back to short on read.
        return (short) getInt("equalizerBandLevel_" + band, defValue);
    }

    public void setEqualizerBandLevel(short band, short level) {
        putInt("equalizerBandLevel_" + band, level);
    }

    public short getPresetReverb(short defValue) {
        // Stored as an int and cast back to short; the caller supplies the default, since no fixed
        // value is set here.
        return (short) getInt("presetReverb", defValue);
    }

    public void setPresetReverb(short value) {
        putInt("presetReverb", value);
    }

    public short getBassStrength(short defValue) {
        return (short) getInt("bassStrength", defValue);
    }

    public void setBassStrength(short value) {
        putInt("bassStrength", value);
    }

    /** 0 is custom band levels; n is the device's preset n-1. */
    public short getEqualizerPreset() {
        return (short) getInt("equalizerPreset", 0);
    }

    public void setEqualizerPreset(short value) {
        putInt("equalizerPreset", value);
    }
}
