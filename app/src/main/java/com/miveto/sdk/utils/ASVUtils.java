/*
 * Static helpers for an Android ad SDK: they build tracking URLs, escape text for URLs, read
 * device and network state, pull image URLs out of ad HTML, and cache those images locally. Ad
 * HTML moves through findURLFromHTML, which feeds both loadInCache (download and store) and
 * replaceUrl (swap web URLs for cached paths). EventURLType combines getUniqueDeviceID,
 * getGaussian and escapeUserAgent into one event URL. Shared state is the single listener set by
 * takeAdListner, the three toggle flags, and the SQLite adapter held on ASVAdSubManager. That
 * adapter is created lazily by checkcache and setLog, but loadInCache expects it to exist already.
 */
package com.miveto.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.init.ASVAdSubManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASVUtils implements ASVConstant {

	/**
	 * The one listener that adListenerStatus reports to; each takeAdListner call replaces it, and
	 * until then events are dropped.
	 */
	private static ASVAdListener adListener;

	/**
	 * Set only by the string switches below; videoDebugToggle starts on while the other two start
	 * off.
	 */
	public static boolean cacheToggle = false;
	public static boolean jsToggle = false;
	public static boolean videoDebugToggle = true;

	/**
	 * Returns the WebView user agent escaped for use in a URL.
	 * 
	 * @param ctx
	 * @return
	 */

	public static final String escapeUserAgent(Context ctx) {
		// The WebView exists only to read the user agent string and is never attached to a layout.
		WebView mWebView = new WebView(ctx);
		String userAgent = mWebView.getSettings().getUserAgentString();
		mWebView.setVisibility(View.GONE);
		// Only four characters are encoded, so "Mozilla/5.0 (Linux; Android" becomes
		// "Mozilla%2F5.0%20(Linux%3B%20Android" and the parentheses stay as they are.
		Pattern sample1;
		sample1 = Pattern.compile("/", Pattern.CASE_INSENSITIVE);
		Matcher match = sample1.matcher(userAgent);
		userAgent = match.replaceAll("%2F");
		sample1 = Pattern.compile(" ", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(userAgent);
		userAgent = match.replaceAll("%20");
		sample1 = Pattern.compile(";", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(userAgent);
		userAgent = match.replaceAll("%3B");
		sample1 = Pattern.compile(",", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(userAgent);
		userAgent = match.replaceAll("%2C");
		return userAgent;
	}

	// /
	// For parsing the special character into a suitable format for URL.
	// /

	public static final String parseHTML(String aHtml) {

		// The percent sign is encoded first so the escapes added by the later steps are not
		// encoded again; for example "a?b#" becomes "a%3fb%23".
		Pattern sample1 = Pattern.compile("%", Pattern.CASE_INSENSITIVE);
		Matcher match = sample1.matcher(aHtml);
		aHtml = match.replaceAll("%25");

		sample1 = Pattern.compile("#", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(aHtml);
		aHtml = match.replaceAll("%23");

		sample1 = Pattern.compile("'", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(aHtml);
		aHtml = match.replaceAll("%27");

		sample1 = Pattern.compile("\\?", Pattern.CASE_INSENSITIVE);
		match = sample1.matcher(aHtml);
		aHtml = match.replaceAll("%3f");

		return aHtml;

	}

	/**
	 * Checks whether the input string is valid or not.
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isNullOrEmpty(String input) {
		return ((input == null) || (input.length() == 0));
	}

	/**
	 * Map holds ad fields by position: 0 asrId, 1 creativeId, 2 oasId, 3 act, 4 siteId, 5 puid;
	 * Map[5] must not be null because its length is read.
	 */
	public static String EventURLType(String interaction_event_type, String URL, Context ctx, String[] Map) {
		String puid = Map[5];
		String oasId;
		// A missing oasId is sent as an empty parameter rather than the word "null".
		if ((Map[2] == null)) {
			oasId = "";
		} else {
			oasId = Map[2];
		}

		// A puid shorter than 8, longer than 256, or holding anything but letters, digits,
		// underscore, dash or dot is replaced by the hashed device ID; "abc" is replaced because
		// its length is 3.
		if (puid.length() < 8 || !puid.matches("^[a-zA-Z0-9_\\-\\.]+$") || puid.length() > 256) {
			puid = ASVUtils.getUniqueDeviceID(ctx);
		}
		// Only the user agent is percent-encoded; the other values go into the URL as given, and
		// _r adds a random number to each request.
		String finalURL = "http://" + URL + "/ads/event/track.gif?interactionEvent=" + interaction_event_type + "&oasId=" + oasId + "&creativeId=" + Map[1] + "&siteId=" + Map[4] + "&act="
				+ Map[3] + "&puid=" + puid + "&asrId=" + Map[0] + "&_r=" + ASVUtils.getGaussian() + "&userAgent=" + ASVUtils.escapeUserAgent(ctx)
				+ "&client=androidsdk&version=1.6";

		return finalURL;
	}

	// /
	// Place the adResponse in the SKDiframe
	// /
	public static String placeAdResponseValue(CharSequence template, String value) {
		Pattern pattern = Pattern.compile("<!-- adResponse -->");
		Matcher matcher = pattern.matcher(template);
		// Every occurrence of the marker is replaced, not just the first; quoteReplacement keeps
		// any dollar sign or backslash in the ad response literal, and a template without the
		// marker comes back unchanged.
		StringBuffer sb = new StringBuffer(template.length());
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	// /
	// Get a random value for the event URL
	// /
	public static double getGaussian() {
		// The result is normally distributed around 10 with nextGaussian scaled by 5, so a draw of
		// -0.4 gives 8.0.
		Random fRandom = new Random();
		double MEAN = 10.0f;
		double VARIANCE = 5.0f;
		return MEAN + fRandom.nextGaussian() * VARIANCE;
	}

	// /
	// Get the local IP address
	// /
	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback address in enumeration order, which may be IPv6; none
			// found or a SocketException gives null.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress().toString();
						// parseHTML encodes the percent sign in an IPv6 scope, so "fe80::1%wlan0"
						// comes back as "fe80::1%25wlan0".
						return parseHTML(ipv4);
					}
				}
			}
		} catch (SocketException ex) {
			return null;
		}
		return null;
	}

	// /
	// generate the md5 value of the input string
	// /
	public static String computeMD5(String input) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(input.getBytes(), 0, input.length());
		byte[] readDigest = digest.digest();
		int value;
		String str = new String();
		// Each byte becomes exactly two hex digits: byte 0x0A gets a leading zero and becomes
		// "0A", so the 16-byte MD5 digest always yields 32 characters.
		for (int i = 0; i < readDigest.length; ++i) {
			value = readDigest[i] & 0xFF;
			if (value <= 0x0F) {
				str += "0";
			}
			str += Integer.toHexString(value);
		}
		return str.toUpperCase();
	}

	// /
	// Creating the 32 character unique ID
	// /
	public static String getUniqueDeviceID(Context ctx) {
		// Builds "35" followed by 13 digits, each the length of a Build field modulo 10; for
		// example, a BRAND of "google" adds the digit 6.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
				+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);
		String m_andoid_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Adding ANDROID_ID separates devices that share the same build fields, and hashing turns
		// the whole string into 32 uppercase hex characters.
		return computeMD5(m_szDevIDShort + m_andoid_id);
	}

	// /
	// Checking the Connection Status
	// /
	public static boolean isOnline(Context ctx) {

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Connecting counts as online, so this can return true before a connection is usable.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// /
	// Checking the Network Status
	// /
	public static String getNetWorkInfo(Context ctx) {
		String network_info;
		ConnectivityManager con_man = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null for a network type the device lacks; that type is treated as
		// unknown.
		NetworkInfo mobileInfo = con_man.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = con_man.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobile = (mobileInfo != null) ? mobileInfo.getState() : NetworkInfo.State.UNKNOWN;
		NetworkInfo.State wifi = (wifiInfo != null) ? wifiInfo.getState() : NetworkInfo.State.UNKNOWN;

		// When both networks are up, mobile is reported because it is checked before wifi.
		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
			network_info = "mobile";
		} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			network_info = "wifi";
		} else {
			network_info = "NoNetwork";
		}
		return network_info;
	}

	// /
	// splitting the timeremaining string for finding time duration
	// /
	public static Map<String, String> getDurationString(String input) {
		Map<String, String> splitDurationMap = new TreeMap<String, String>();
		Map<Integer, String> splitStringMap = new TreeMap<Integer, String>();
		// Spaces are returned as tokens too, so the original spacing survives when the parts are
		// joined again.
		StringTokenizer st = new StringTokenizer(input, " ", true);
		int index = 0;
		int timeRemainingIndex = 0;
		StringBuilder stb = new StringBuilder();

		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			// If the marker appears more than once, the last one wins because the index is
			// overwritten each time.
			if (value.equals(":[TimeRemaining]")) {
				timeRemainingIndex = index;
			}

			splitStringMap.put(index, value);
			index++;
		}
		// For "Ad ends in :[TimeRemaining] sec" the marker is token 6, giving beforeTime "Ad ends
		// in " and afterTime " sec".
		for (int i = 0; i < timeRemainingIndex; i++) {
			stb.append(splitStringMap.get(i));
		}

		String beforeTime = stb.toString();
		stb = new StringBuilder();
		// Without a marker the index stays 0, so beforeTime is empty and afterTime starts at token
		// 1: "Skip ad" gives " ad" and drops the first word.
		for (int j = timeRemainingIndex + 1; j < splitStringMap.size(); j++) {
			stb.append(splitStringMap.get(j));
		}

		String afterTime = stb.toString();
		splitDurationMap.put("beforeTime", beforeTime);
		splitDurationMap.put("afterTime", afterTime);
		splitDurationMap.put("timeRemaining", ":[TimeRemaining]");
		return splitDurationMap;
	}

	/*
	 * Get the resource id from the drawable Directory of the referencing project .
	 * Not hard coded. Its dynamically getting
	 */
	public static int getResourceID(Context ctx, String filename) {

		int resourcevalue = 0;

		try {
			// Looks up the host app's generated drawable class by name, so the resource only has
			// to exist in the app that uses the SDK.
			Class<?> res = Class.forName(ctx.getPackageName() + ".R$drawable");

			Field field = res.getField(filename);

			resourcevalue = (int) field.getInt(null);

		} catch (Exception _ex) {
			// A missing class or field, or any reflection failure, all come back as 0, so callers
			// must treat 0 as not found.
			resourcevalue = 0;
		}

		return resourcevalue;
	}

	/**
	 * For getting the scale value for small banner.
	 * 
	 * @param width
	 * @param height
	 * @param orientation_flag
	 * @return
	 */
	// Calculating portrait and landscape ad image's scale
	public static float getScale(int width, int height, int orientation_flag) {
		float scalevalue;
		// landscape ad image (baseline 480*320)
		if (orientation_flag == Configuration.ORIENTATION_LANDSCAPE) {
			if (width > 480) {
				scalevalue = (float) height / 320;
			} else {
				scalevalue = (float) width / 480;
			}
		}
		// portrait ad image (baseline 320*480)
		else {
			// With a portrait 480 by 800 screen, width is over 320, so the scale is 480/320 = 1.5;
			// at 320 or narrower the height over 480 is used.
			if (width > 320) {
				scalevalue = (float) width / 320;
			} else {
				scalevalue = (float) height / 480;
			}
		}
		return scalevalue;
	}

	/**
	 * For callback metod
	 * 
	 * @param takeAdListner
	 */
	public static final synchronized void takeAdListner(ASVAdListener takeAdListner) {
		adListener = takeAdListner;
	}

	/**
	 * Notifies the registered listener of an ad event.
	 * 
	 * @param adEvent
	 */
	public static void adListenerStatus(int adEvent) {
		// Codes 100 to 103 report failures, 104 to 106 report progress, and 107 to 109 report
		// open, click-through and close; any other code is reported as a server failure.
		if (adListener != null) {
			switch (adEvent) {
			case 100:
				adListener.failedToReceiveAd("Your device is not online.");
				break;
			case 101:
				adListener.failedToReceiveAd("Something is wrong with the server");
				break;
			case 102:
				adListener.failedToReceiveAd("Oops! Server Timeout or Response is empty");
				break;
			case 103:
				adListener.failedToReceiveAd("Sorry! No Ads");
				break;
			case 104:
				adListener.attemptingToFetchAd("Working to get Ads.");
				break;
			case 105:
				adListener.attemptingToFetchAd("Going to get Display Ads");
				break;
			case 106:
				adListener.attemptingToFetchAd("Going to get Video Ads");
				break;
			case 107:
				adListener.adOpened(true);
				break;
			case 108:
				adListener.userClickedThrough(true);
				break;
			case 109:
				adListener.userClosedAd(true);
				break;
			default:
				adListener.failedToReceiveAd("Something is wrong with the server");
				break;
			}
		}
	}

	// /
	// For getting the image from the WebServer
	// /
	public static Bitmap getImageFromWeb(String address) {
		Bitmap bitmap = null;
		try {

			URL url = new URL(address);
			// Any malformed or unreachable address gives null, and so does a stream that
			// BitmapFactory cannot decode; the download runs on the calling thread.
			bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// /
	// To find the image URL and other URL in HTML file.
	// /
	public static ArrayList<String> findURLFromHTML(String adResponse) {
		ArrayList<String> urlList = new ArrayList<String>();
		// Image tag sources are collected only when the ad's image size passes findImageAttribute;
		// CSS url(...) references are always collected, after them.
		boolean flag = findImageAttribute(adResponse);

		if (flag) {

			// The capture allows no whitespace, so a src value with spaces or with single quotes
			// is not matched.
			Pattern pImage = Pattern.compile("<img src=\"(\\S*)\"");
			Matcher mImage = pImage.matcher(adResponse);
			while (mImage.find()) {
				urlList.add(mImage.group(1));
			}
		}

		Pattern pLogo = Pattern.compile("url\\(['\"](\\S*)['\"]\\)");
		Matcher mLogo = pLogo.matcher(adResponse);
		while (mLogo.find()) {
			urlList.add(mLogo.group(1));
		}

		return urlList;
	}

	// /
	// To find the image attributes(height and width) in HTML file.
	// /
	public static boolean findImageAttribute(String adResponse) {

		int width = 0;
		int height = 0;
		boolean flag = false;
		Pattern pWidth = Pattern.compile("<img[^>]*width=\"([^\"]*)");

		Matcher mWidth = pWidth.matcher(adResponse);
		// When several img tags exist, the last width and last height found are the ones kept.
		while (mWidth.find()) {
			width = getNotNullValue(mWidth.group(1));
		}

		Pattern pHeight = Pattern.compile("<img[^>]*height=\"([^\"]*)");
		Matcher mHeight = pHeight.matcher(adResponse);
		while (mHeight.find()) {
			height = getNotNullValue(mHeight.group(1));
		}

		// Both sides must be over 10 pixels: width="300" with height="250" passes, while
		// width="100%" parses as 0 and fails.
		if (height > 10 && width > 10) {
			flag = true;
		}

		return flag;
	}

	// /
	// To Load the image from web to cache
	// /
	public static void loadInCache(Context act, String adResponse) {

		ArrayList<String> imageURLs = findURLFromHTML(adResponse);
		for (String webURL : imageURLs) {
			// Uses the shared adapter without creating it, so it must already exist; URLs already
			// recorded are not downloaded again.
			boolean urlExist = ASVAdSubManager.mySQLiteAdapter.isUrlExist(webURL);
			if (!urlExist) {
				Bitmap bmp = getImageFromWeb(webURL);
				// A failed download is skipped silently, and that URL stays uncached.
				if (bmp != null) {
					ASVCacheStore.saveCacheFile(act, webURL, bmp);
				}
			}
		}

	}

	// /
	// To check the cache limit
	// /
	public static void checkcache(Context act) {
		// Creates the shared adapter on first use and closes it afterwards, so later callers must
		// open it again themselves.
		if (ASVAdSubManager.mySQLiteAdapter == null)
			ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(act);

		ASVAdSubManager.mySQLiteAdapter.openToRead();
		ASVCacheStore.cleanCaches(act);
		ASVAdSubManager.mySQLiteAdapter.close();
	}

	// /
	// To replace the web URL with local cache path
	// /
	public static String replaceUrl(Context act, String adResponse) {
		ArrayList<String> imageURLs = findURLFromHTML(adResponse);
		String finalResponse;
		// URLs are rewritten only when exactly two or three are found; any other count returns the
		// response unchanged.
		if (imageURLs != null && imageURLs.size() == 3) {
			// Pattern.quote makes the URL match literally, so dots and question marks in it are
			// not read as regex symbols, and every copy of each URL is replaced.
			Pattern p = Pattern.compile(Pattern.quote(imageURLs.get(0)));
			Matcher m = p.matcher(adResponse);
			String localURL = stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(act, imageURLs.get(0)));
			finalResponse = m.replaceAll(localURL);

			p = Pattern.compile(Pattern.quote(imageURLs.get(1)));
			m = p.matcher(finalResponse);
			localURL = stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(act, imageURLs.get(1)));
			finalResponse = m.replaceAll(localURL);

			p = Pattern.compile(Pattern.quote(imageURLs.get(2)));
			m = p.matcher(finalResponse);
			localURL = stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(act, imageURLs.get(2)));
			finalResponse = m.replaceAll(localURL);
		} else if (imageURLs != null && imageURLs.size() == 2) {
			Pattern p = Pattern.compile(Pattern.quote(imageURLs.get(0)));
			Matcher m = p.matcher(adResponse);
			String localURL = stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(act, imageURLs.get(0)));

			finalResponse = m.replaceAll(localURL);

			p = Pattern.compile(Pattern.quote(imageURLs.get(1)));
			m = p.matcher(finalResponse);
			localURL = stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(act, imageURLs.get(1)));
			finalResponse = m.replaceAll(localURL);
		}

		else {
			return adResponse;
		}

		return finalResponse;
	}

	// //
	// For removing leading and trailing double quotes from the URL.
	// //
	public static String stripLeadingAndTrailingQuotes(String str) {
		if (str != null) {
			if (str.startsWith("\"")) {
				// Removes at most one quote from each end: "\"a\"" becomes "a", a lone quote
				// becomes empty, and null is returned as null.
				str = str.substring(1, str.length());
			}
			if (str.endsWith("\"")) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	// //
	// For Cache flag ON/OFF
	// //
	public static void cacheEnable(String str) {
		// Only the exact, case-sensitive "ON" enables the flag; any other value disables it, and
		// the argument must not be null. The same holds for the two switches below.
		if (str.equals("ON")) {
			cacheToggle = true;
		} else {
			cacheToggle = false;
		}
	}

	// //
	// For Javascript flag
	// //
	public static void jsEnable(String str) {
		if (str.equals("ON")) {
			jsToggle = true;
		} else {
			jsToggle = false;
		}
	}

	// //
	// For Video Debug Message Enable and disable
	// //
	public static void VideoDebugEnable(String str) {
		if (str.equals("ON")) {
			videoDebugToggle = true;
		} else {
			videoDebugToggle = false;
		}
	}

	// //
	// For getting current time
	// //
	private static String getCurrentDateTime() {
		// Formats the device's local time and is used as the log timestamp in setLog.
		return DateFormat.format("yyyy-MM-dd hh:mm:ss", new java.util.Date()).toString();
	}

	// //
	// For log message
	// //
	public static void setLog(String str, Context act) {

		if (ASVAdSubManager.mySQLiteAdapter == null)
			ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(act);

		// Each log entry opens the shared adapter for writing, inserts one row of timestamp and
		// message, and closes it again.
		ASVAdSubManager.mySQLiteAdapter.openToWrite();
		ASVAdSubManager.mySQLiteAdapter.insert(getCurrentDateTime(), str);
		ASVAdSubManager.mySQLiteAdapter.close();

	}

	// //
	// Replace the Null values of width and height with zero
	// //
	private static int getNotNullValue(String s) {
		int v;
		// The regex group can be empty but not null when a match is found, so the empty check
		// covers width="" on an img tag.
		if (s.equals("")) {
			v = 0;
		} else {
			// Non-numeric values such as "100px" or "50%" are treated as 0.
			try {
				v = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				v = 0;
			}
		}
		return v;
	}

	// /
	// For checking the SDK version for webview
	// /
	public static int checkSDKVersion() {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Returns 1 only for API levels 8 through 11 inclusive, and 0 for every other level.
		if (currentapiVersion >= Build.VERSION_CODES.FROYO && currentapiVersion <= Build.VERSION_CODES.HONEYCOMB) {
			return 1;
		} else {
			return 0;
		}

	}

	// /
	// set the orientation
	// /
	public static void setOrientation(String str, Activity act) {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		// The literal text "null" means no preference and lets the user rotate freely.
		if (str.equals("null")) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if (str.equals("1")) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (str.equals("2")) {
			// Values "2" and "3" force landscape only below API 9; on newer devices they leave the
			// orientation unchanged, and unknown values do nothing.
			if (currentapiVersion < 9) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (str.equals("3")) {
			if (currentapiVersion < 9) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (str.equals("4")) {
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	// /
	// Get the filtered date values for zone
	// /
	public static String getDate(String nationalReq) throws ParseException {

		// The input must be "yyyy-MM-dd HH:mm:ss" and is read as being at offset -04:00; otherwise
		// a ParseException goes to the caller.
		String zone = " -04:00";
		String getDateTimeWithZone = nationalReq + zone;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

		TimeZone tz = TimeZone.getDefault();
		// The result is written in the device's default zone with its offset, so 12:00:00 at
		// -04:00 comes back as 16:00:00 +0000 on a device set to UTC.
		sdf.setTimeZone(TimeZone.getTimeZone(tz.getID()));

		Date firstDate = sdf.parse(getDateTimeWithZone);

		return (sdf.format(firstDate));

	}

}
