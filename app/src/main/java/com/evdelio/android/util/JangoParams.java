/*
 * Gathers the app's shared settings into one class of static fields, with no methods: environment
 * and version, service keys, local storage and HTTP caching limits, log file naming, broadcast
 * action names, and integer ids for menus, dialogs, ratings and media player states. Other classes
 * read these fields directly. Every field is final except MIVETO_POS, which is therefore the
 * class's only shared mutable state.
 */
package com.evdelio.android.util;

import com.evdelio.android.enums.Environment;
import com.evdelio.android.marketproviders.IMarketProvider;
import com.evdelio.android.marketproviders.Providers;

public class JangoParams {
	
	/*-------------------------------------------------------------*/
	/*---------- JANGO ENUMERATIONS AND CONSTANTS -----------------*/
	/*-------------------------------------------------------------*/
	public static final Environment AppEnvironment = Environment.PROD;
	public static final int Version = 2;
	public static final String VendorId = "android2";
	public static final String SecretKey = "YOUR_SECRET_KEY";
	public static final IMarketProvider MarketProvider = Providers.ANDROID_MARKET;
	
	public static final String ControllerName = "airplay_widgets";
	
	public static final String FacebookAppId = "YOUR_FACEBOOK_APP_ID";
	public static final String GoogleAnalyticsAccountId = "YOUR_GOOGLE_ANALYTICS_ACCOUNT_ID";

	public static final int SERVICE_ID = 1;
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Bit 16, value 65536, the same value as the platform's Intent flag of this name, so it can be
	 * OR-ed into an Intent's flags.
	 */
	public static final int FLAG_ACTIVITY_NO_ANIMATION = 0x00010000; // flag that specifies no animation between activities.

	public static final String MEDIA_PLAYER_TEMP_PATH = "/jango/temp/";
	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes. The product is computed as an int and only then widened
	 * to long, so a larger multiplier must keep it under 2^31 or be written with a long literal.
	 */
	public static final long MEDIA_PLAYER_TEMP_MIN_SPACE = 20 * 1024 * 1024; // minimum bytes left in storage
	/**
	 * 10 * 1024 = 10,240 bytes.
	 */
	public static final int MIN_HTTP_CONTENT_LENGTH = 10 * 1024; // if less content-length, do not cache as temp file on local storage
	public static final int MAX_RETRIES_HTTP_REQUEST = 2; // max retries to play a single file in case a http error occurs
	public static final String EMAIL_REGEX = "^[a-zA-Z0-9+._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z]{2,4}$";
	
	/**
	 * These values (0 and 1) differ from AIRPLAY_RATE_BAD and AIRPLAY_RATE_GOOD (2 and 3), so the
	 * two scales can never be mistaken for each other when compared.
	 */
	public static final int RATE_BAD = 0;
	public static final int RATE_GOOD = 1;

		
	// log file attributes
	public static final String LOGS_PATH = "/jango/logs/";
	public static final String LOGS_FILENAME_PREFIX = "jango_";
	/**
	 * In Java date patterns "hh" is the 1 to 12 hour with no AM/PM marker, so 01:00 and 13:00 give
	 * the same digits in the file name.
	 */
	public static final String LOGS_FILENAME_TIMESTAMP_FORMAT = "yyyyMMddhhmmss";
	/**
	 * The Java time zone id "EST" is a fixed offset of UTC-5 with no daylight saving shift.
	 */
	public static final String LOGS_FILENAME_TIMESTAMP_TIMEZONE = "EST";
	/**
	 * "SSS" adds milliseconds, so entries within one second keep their order.
	 */
	public static final String LOGS_ENTRY_TIMESTAMP_FORMAT = "yyyy-MM-dd hh:mm:ss.SSS";
	public static final String LOGS_EMAIL = "support@mail.example";
	
	// appsavvy tracking
	public static final String MIVETO_SITE_ID = "YOUR_MIVETO_SITE_ID";
	public static final String MIVETO_FRAME = "2";
	public static final String MIVETO_ACTIVITY_APP_STARTUP = "content/consume/song";
	/**
	 * Has the same value as MIVETO_ACTIVITY_APP_STARTUP, so the two activities cannot be told
	 * apart by this string alone.
	 */
	public static final String MIVETO_ACTIVITY_SKIP_SONG = "content/consume/song";
	/**
	 * Not final, so any class can reassign it at run time, and every later reader sees the new
	 * value.
	 */
	public static String MIVETO_POS = "4";
	
	// communication intents for the service.
	public static final String BROADCAST_NOTIFICATION = "com.evdelio.android.JangoService.NOTIFICATION";
	public static final String BROADCAST_CONTINUE = "com.evdelio.android.JangoService.CONTINUE";
	public static final String BROADCAST_PAUSE = "com.evdelio.android.JangoService.PAUSE";
	public static final String BROADCAST_CLOSE = "com.evdelio.android.JangoService.CLOSE";
	public static final String BROADCAST_LOGOUT = "com.evdelio.android.JangoService.LOGOUT";
	public static final String BROADCAST_START = "com.evdelio.android.JangoService.START";
	public static final String BROADCAST_BUFFERING_START = "com.evdelio.android.JangoService.BUFFERING_START";
	public static final String BROADCAST_BUFFERING_STOP = "com.evdelio.android.JangoService.BUFFERING_STOP";
	public static final String BROADCAST_PREROLL_START = "com.evdelio.android.JangoService.BROADCAST_PREROLL_START";
	public static final String BROADCAST_NO_INTERNET = "com.evdelio.android.JangoService.NO_INTERNET";
	public static final String BROADCAST_WIDGET_PLAY_PAUSE = "com.evdelio.android.JangoService.WIDGET_PLAY_PAUSE";
	public static final String BROADCAST_WIDGET_NEXT = "com.evdelio.android.JangoService.WIDGET_NEXT";
	public static final String BROADCAST_WIDGET_RATE_GOOD = "com.evdelio.android.JangoService.WIDGET_RATE_GOOD";
	public static final String BROADCAST_WIDGET_RATE_BAD = "com.evdelio.android.JangoService.WIDGET_RATE_BAD";
	public static final String BROADCAST_COMPLETED = "com.evdelio.android.JangoService.COMPLETED";
	public static final String BROADCAST_SLEEP_TIMER_UPDATED = "com.evdelio.android.JangoService.BROADCAST_SLEEP_TIMER_UPDATED";
	public static final String BROADCAST_SCREEN_AWAKE_UPDATED = "com.evdelio.android.JangoService.BROADCAST_SCREEN_AWAKE_UPDATED";
	public static final String BROADCAST_RESUME_DOWNLOAD = "com.evdelio.android.JangoService.RESUME_DOWNLOAD";
	public static final String BROADCAST_FACEBOOK_INTERRUPT_CLOSE_DIALOG = "com.evdelio.android.JangoService.BROADCAST_FACEBOOK_INTERRUPT_CLOSE_DIALOG";
	public static final String BROADCAST_FACEBOOK_INTERRUPT_OPENED = "com.evdelio.android.JangoService.BROADCAST_FACEBOOK_INTERRUPT_OPENED";
	public static final String BROADCAST_FACEBOOK_INTERRUPT_CLOSED = "com.evdelio.android.JangoService.BROADCAST_FACEBOOK_INTERRUPT_CLOSED";
	
	// broadcast intent alarms for alarm clock
	public static final String BROADCAST_ALARM_ALERT_ACTIONS[] = {
		"com.android.alarmclock.ALARM_ALERT",
		"com.android.deskclock.ALARM_ALERT",
		"com.google.android.deskclock.ALARM_ALERT",
		"com.htc.android.worldclock.ALARM_ALERT",
		"com.sonyericsson.alarm.ALARM_ALERT",
		"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
		"com.motorola.blur.alarmclock.ALARM_ALERT"
	};		
	
	/**
	 * Package names are case-sensitive, so the two entries that differ only in letter case name
	 * separate packages. As with the alarm list, the elements stay writable.
	 */
	public static final String CAMERA_PACKAGE_NAME[] = {
		"com.android.camera",
		"com.motorola.Camera", 
		"com.motorola.camera",
		"com.sec.android.app.camera",
		"com.google.android.camera",
		"com.sonyericsson.android.camera"
	};
	
	// media player
	public static final int MEDIA_PLAYER_STATE_ERROR = 0;
	public static final int MEDIA_PLAYER_IDLE = 1;
	public static final int MEDIA_PLAYER_INITIALIZED = 2;
	public static final int MEDIA_PLAYER_PREPARING = 4;
	public static final int MEDIA_PLAYER_PREPARED = 8;	
	public static final int MEDIA_PLAYER_STARTED = 16;
	public static final int MEDIA_PLAYER_PAUSED = 32;
	public static final int MEDIA_PLAYER_STOPPED = 64;
	public static final int MEDIA_PLAYER_PLAYBACK_COMPLETE = 128;

	
	/*-------------------------------------------------------------*/
	/*-----------------JANGO MENU CONSTANTS------------------------*/
	/*-------------------------------------------------------------*/
	// menu options
	public static final int MENU_SIGN_UP = 0;
	public static final int MENU_LOGIN = 1;
	public static final int MENU_LOGOUT = 2;
	public static final int MENU_AUDIO_QUALITY = 3;
	public static final int MENU_AUDIO_SETTINGS = 4;
	public static final int MENU_CONTACT = 5;	
	public static final int MENU_RATE_APP = 6;	
	public static final int MENU_SHARE_APP = 7;	
	public static final int MENU_CLOSE = 8;
	public static final int MENU_START_LOG = 9;
	public static final int MENU_STOP_LOG = 10;	
	public static final int MENU_CHANGE_PASSWD = 11;

	
	/* JANGO DIALOGS CONSTATNTS */
	public static final int DIALOG_RETRY_BACKGROUND_TASK = 1;
	public static final int DIALOG_MESSAGE_BOX = 2;
	public static final int DIALOG_MENU_LOGIN_SIGNUP = 3;
	public static final int DIALOG_MENU_AUDIO_QUALITY = 4;
	public static final int DIALOG_MENU_SHARE_APP = 5;
	public static final int DIALOG_LOGIN = 6;
	public static final int DIALOG_SPLASH_RETRY = 7;
	public static final int DIALOG_YOUR_STATION_OPTIONS = 8;
	public static final int DIALOG_YOUR_STATION_DELETE = 9;
	public static final int DIALOG_YOUR_STATION_OPERATIONS = 10;
	public static final int DIALOG_YOUR_STATION_RENAME = 11;
	public static final int DIALOG_RETRY_RESUME_DOWNLOAD = 12;
	public static final int DIALOG_AIRPLAY_RATE_POSITIVE = 13;
	public static final int DIALOG_AIRPLAY_EMAIL = 14;
	public static final int DIALOG_MENU_CHANGE_PASSWORD = 15;
	public static final int DIALOG_FACEBOOK_INTERRUPT = 16;
	
	
	/*-------------------------------------------------------------*/
	/*-----------------JANGO AIRPLAY CONSTANTS---------------------*/
	/*-------------------------------------------------------------*/ 
	public static final int AIRPLAY_RATE_BAD = 2;
	public static final int AIRPLAY_RATE_GOOD = 3;
	/**
	 * Four seconds written as 4 * 1000 = 4000 milliseconds.
	 */
	public static final long VOLUME_OVERLAY_TIMEOUT = 4 * 1000;
	public static final long SLEEP_TIMER_MIN_TIME = 5;
	public static final long AUTOCOMPLETE_DELAY = 1000;
}
