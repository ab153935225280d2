/*
 * Integer status codes shared across the app. OK is 0, and the failures and Facebook login
 * outcomes run from 1 to 39 with no gaps or repeats.
 */
package com.evdelio.android.util;

public class ErrorCode {
	/**
	 * FacebookClient reports OK to the activity when the profile request succeeds; any other value
	 * marks a failed or cancelled attempt.
	 */
	public static final int OK = 0;
	public static final int ERROR_NO_INTERNET = 1;
	public static final int ERROR_LOGIN = 2;
	public static final int ERROR_GET_SESSIONID = 3;
	public static final int ERROR_GET_USERID = 4;
	public static final int ERROR_GET_STATIONS_LIST= 5;
	public static final int ERROR_GET_LAST_STATION = 6;
	public static final int ERROR_ZERO_STATIONS = 7;
	public static final int ERROR_GET_MP3_URL = 8;
	public static final int ERROR_GET_SONGID = 9;
	public static final int ERROR_GET_SONG_NAME = 10;
	public static final int ERROR_GET_ARTIST_NAME = 11;
	public static final int ERROR_GET_ALBUM_IMAGE = 12;
	public static final int ERROR_HTTP_REQUEST = 13;
	public static final int ERROR_TUNE_STATION = 14;
	public static final int ERROR_WIDGET_AUTHENTICATION = 15;
	public static final int ERROR_GENRES_LIST = 16;
	public static final int ERROR_SUGGESTED_ARTISTS_LIST = 17;
	public static final int ERROR_REQUEST_SONG = 18;
	public static final int ERROR_PLAYING_SONG = 19;
	public static final int ERROR_RATING = 20;
	public static final int ERROR_MP3_NOT_AVAILABLE = 21;
	public static final int ERROR_FORGOT_PASSWORD = 22;
	public static final int ERROR_SIGN_UP = 23;
	public static final int ERROR_SIGN_UP_USER_ALREADY_EXISTS = 24;
	public static final int ERROR_FAVORITE_ARTISTS_LIST = 25;
	public static final int ERROR_GET_ARTIST_INFO = 26;
	public static final int ERROR_XML_PARSER = 27;
	public static final int ERROR_DELETE_STATION = 28;
	public static final int ERROR_MEDIAPLAYER_DOWNLOAD = 29;
	public static final int ERROR_MDC = 30;
	/**
	 * Codes 31 to 36 describe Facebook login outcomes; FacebookClient reports 32 to 36 from its
	 * dialog and profile-request listeners.
	 */
	public static final int FACEBOOK_LOGIN_IN_PROGRESS = 31;
	public static final int FACEBOOK_LOGIN_ERROR = 32;
	public static final int FACEBOOK_MALFORMED_URL_EXCEPTION = 33;
	public static final int FACEBOOK_IO_EXCEPTION = 34;
	public static final int FACEBOOK_FILE_NOT_FOUND_EXCEPTION = 35;
	public static final int FACEBOOK_LOGIN_CANCELLED = 36;
	public static final int ERROR_RENAME_STATION = 37;
	public static final int ERROR_CHANGE_PASSWORD = 38;
	/**
	 * The codes are plain ints rather than an enum, so any int can be passed where a code is
	 * expected, and a check has to compare against these constants.
	 */
	public static final int ERROR_UNKNOWN = 39; 
}
