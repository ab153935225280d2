/*
 * Stand-in for PersistentCookieJar's ClearableCookieJar (com.github.franmontiel:PersistentCookieJar,
 * not served by the registries this project can reach): a cookie jar that can be emptied.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * Declares only clear; the library's interface also has clearSession.
 */
public interface ClearableCookieJar extends CookieJar {
    /** Forgets every cookie, stored ones included. */
    void clear();
}
