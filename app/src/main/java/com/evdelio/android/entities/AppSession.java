/*
 * Holds the app-wide session state in one eagerly created singleton: the user, GUID, station,
 * song, genre lists, notification, settings, ad manager and sleep timer. logout clears the
 * per-user fields. save copies the user, GUID and the API client's cookies into Preferences, and
 * restore rebuilds them from there. Both log and swallow any exception.
 */
package com.evdelio.android.entities;

import com.evdelio.android.ads.IAdManager;
import com.evdelio.android.entities.xml.Genre;
import com.evdelio.android.entities.xml.GenreCategory;
import com.evdelio.android.entities.xml.Notification;
import com.evdelio.android.entities.xml.Settings;
import com.evdelio.android.entities.xml.Song;
import com.evdelio.android.entities.xml.Station;
import com.evdelio.android.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AppSession {

	private static final AppSession INSTANCE = new AppSession();

	private AppSession() {
		// INSTANCE is still null while the static initializer runs this constructor, so only a
		// later construction throws.
		if (INSTANCE != null) 
			throw new IllegalStateException("Already instantiated");
	}

	public static AppSession getInstance() {
		return INSTANCE;
	}

	public SleepTimer sleepTimer = new SleepTimer();
	
	public boolean SettingsLoaded = false;
	private Settings Settings = new Settings();

	public Settings getSettings() {
		return Settings;
	}
	public void setSettings(Settings settings) {
		Settings = settings;
	}

	public String GUID;	
	public User User;
	public boolean GuestDisabled;
	public Station currentStation;
	public Song currentSong;
	public ArrayList<GenreCategory> genreCategories;
	public ArrayList<Genre> genres;
	public Notification Notification;

	public IAdManager adManager;
	
	/**
	 * Settings, SettingsLoaded and adManager survive logout; only user and playback state are
	 * reset.
	 */
	public void logout() {
		GUID = null;
		User = null;
		GuestDisabled = false;
		currentStation = null;
		currentSong = null;
		genreCategories = null;
		genres = null;
		Notification = null;
		sleepTimer.cancel();
	}

	
	public void save() {
		try {
			Preferences p = Preferences.getInstance();
			List<Cookie> cookies = ApiClient.getInstance().getCookies();
			
			// User
			p.setUserId(User.Id);
			// A null User throws here, and the catch then skips saving the GUID and cookies.
			p.setEmail(User.Email);
			p.setUserName(User.Name);
			p.setIsAuthenticated(User.IsAuthenticated);
			
			// GUID
			p.setGUID(GUID);
			
			// Cookies
			p.setTotalCookies(cookies.size());
			// The count is stored first and each cookie goes under index 0..size-1, so restore
			// reads exactly as many slots as were last saved.
			for(int i = 0; i < cookies.size(); i++) {
				Cookie c = cookies.get(i);
				p.setCookieName(i, c.getName());
				p.setCookieValue(i, c.getValue());
				p.setCookieComment(i, c.getComment());
				p.setCookieDomain(i, c.getDomain());
				p.setCookieExpiryDate(i, c.getExpiryDate());
				p.setCookiePath(i, c.getPath());
				p.setCookieVersion(i, c.getVersion());
			}
			
		} catch (Exception e) {
			Log.e("Error storing session", e);
		}
	}
	
	
	public void restore() {
		try {
			Preferences p = Preferences.getInstance();
			
			// User
			User = new User();
			User.Id = p.getUserId();
			User.Email = p.getEmail();
			User.Name = p.getUserName();
			User.IsAuthenticated = p.getIsAuthenticated();
			
			// GUID
			GUID = p.getGUID();
			
			// Cookies
			int totalCookies = p.getTotalCookies();
			List<Cookie> cookies = new ArrayList<Cookie>(totalCookies);
			for(int i = 0; i < totalCookies; i++) {
				BasicClientCookie c = new BasicClientCookie(p.getCookieName(i), p.getCookieValue(i));
				c.setComment(p.getCookieComment(i));
				c.setDomain(p.getCookieDomain(i));
				c.setExpiryDate(p.getCookieExpiryDate(i));
				c.setPath(p.getCookiePath(i));
				c.setVersion(p.getCookieVersion(i));
				cookies.add(c);
			}					
			// Cookies are handed to the client only after all are rebuilt, so a failure mid-loop
			// leaves the client's cookies unchanged.
			ApiClient.getInstance().setCookies(cookies);
			
		} catch (Exception e) {
			Log.e("Error storing session", e);
		}
	}

}
