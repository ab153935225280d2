/*
 * Stand-in for PersistentCookieJar's CookiePersistor (com.github.franmontiel:PersistentCookieJar,
 * not served by the registries this project can reach): where the persistent cookies are kept.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {
    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
