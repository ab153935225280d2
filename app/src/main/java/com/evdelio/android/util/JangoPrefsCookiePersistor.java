/*
 * Persists OkHttp cookies as numbered key/value slots in Preferences, alongside a stored slot
 * count. saveAll fills slots by key and reuses slots that removeAll emptied. removeAll only nulls
 * slots and never lowers the count. loadAll decodes each non-null value, and clear nulls every
 * slot and resets the count to zero.
 */
package com.evdelio.android.util;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie;
import com.evdelio.android.core.entities.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class JangoPrefsCookiePersistor implements CookiePersistor {
    private Preferences prefs = Preferences.getInstance();

    private static String cookieToUrl(Cookie cookie) {
        String scheme = cookie.secure() ? "https" : "http";
        return scheme + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public List<Cookie> loadAll() {
        int totalCookies = prefs.getTotalCookies();
        List<Cookie> cookies = new ArrayList<>(totalCookies);
        for (int i = 0; i < totalCookies; i++) {
            String cookieValue = prefs.getCookieValue(i);
            if (cookieValue != null) {
                // Slots emptied by removeAll hold null and are skipped, so the list can be shorter
                // than the stored count.
                cookies.add(new SerializableCookie().decode(cookieValue));
            }
        }

        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> collection) {
        // The jar hands only the cookies it has just received, so each one replaces the cookie of
        // its key, else takes a slot that a removal emptied, else a new slot; the others stay. Only
        // persistent cookies are written.
        int totalCookies = prefs.getTotalCookies();
        for (Cookie cookie : collection) {
            if (cookie.persistent()) {
                String cookieKey = cookieToUrl(cookie);
                String cookieValue = new SerializableCookie().encode(cookie);
                if (cookieKey != null && cookieValue != null) {
                    int i = 0;
                    while (i < totalCookies && !cookieKey.equals(prefs.getCookieKey(i))) i++;
                    // Example: with three slots and slot 1 emptied, a new key goes to slot 1 and
                    // the count stays 3; with no empty slot i ends at 3, the cookie takes slot 3
                    // and the count becomes 4.
                    if (i == totalCookies) {
                        i = 0;
                        while (i < totalCookies && prefs.getCookieKey(i) != null) i++;
                    }
                    prefs.setCookieKey(i, cookieKey);
                    prefs.setCookieValue(i, cookieValue);
                    if (i == totalCookies) totalCookies++;
                }
            }
        }
        prefs.setTotalCookies(totalCookies);
        Log.debug("Update totalCookies: " + prefs.getTotalCookies());
    }

    @Override
    public void clear() {
        int totalCookies = prefs.getTotalCookies();
        for (int i = 0; i < totalCookies; i++) {
            prefs.setCookieKey(i, null);
            prefs.setCookieValue(i, null);
        }
        prefs.setTotalCookies(0);
    }

    @Override
    public void removeAll(Collection<Cookie> collection) {
        int totalCookies = prefs.getTotalCookies();
        // Keys are read once into an array; matched entries are nulled there as well as in
        // Preferences, and later cookies are compared against this snapshot.
        String[] cookieKeys = new String[totalCookies];
        for (int i = 0; i < totalCookies; i++) {
            cookieKeys[i] = prefs.getCookieKey(i);
        }

        // remove specified cookies
        for (Cookie cookie : collection) {
            String cookieKey = cookieToUrl(cookie);
            for (int i = 0; i < totalCookies; i++) {
                if (cookieKey.equals(cookieKeys[i])) {
                    cookieKeys[i] = null;
                    prefs.setCookieKey(i, null);
                    prefs.setCookieValue(i, null);
                }
            }
        }
    }
}
