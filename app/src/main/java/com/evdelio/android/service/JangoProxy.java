/*
 * Wraps a signed HTTP/XML web API behind static methods that share one pooled HTTP client, a
 * session GUID, the app version code and an analytics tracker. Init must run first to build the
 * client and tracker and read the version. WidgetAuthentication then obtains the GUID lazily, and
 * almost every public call goes through invokeApiAction. That method adds timestamp and vendor_id,
 * signs the sorted parameters with HMAC-SHA1 keyed by the GUID, sends through SendHttpGet with one
 * retry on status 500, and SAX-parses the body into the requested XmlResponse subclass. Song calls
 * also probe the MP3 URL with a HEAD request and download images. Failures come back as status 500
 * responses, numeric error codes or null, never as thrown exceptions.
 */
package com.evdelio.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.evdelio.android.R;
import com.evdelio.android.entities.AirplayShareEmail;
import com.evdelio.android.entities.Artist;
import com.evdelio.android.entities.Artists;
import com.evdelio.android.entities.GenreCategories;
import com.evdelio.android.entities.Genres;
import com.evdelio.android.entities.MusicDiscovery;
import com.evdelio.android.entities.Rating;
import com.evdelio.android.entities.Song;
import com.evdelio.android.entities.Station;
import com.evdelio.android.entities.StationArtists;
import com.evdelio.android.entities.Stations;
import com.evdelio.android.entities.User;
import com.evdelio.android.entities.XmlResponse;
import com.evdelio.android.enums.Environment;
import com.evdelio.android.util.JangoParams;
import com.evdelio.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds only static state, so every caller in the process shares one session, one cookie store and
 * one connection pool.
 */
public class JangoProxy {
	/**
	 * Used to look up localized error strings for Response.Content and to re-run Init after the
	 * connection manager has been shut down; it stays null until Init runs.
	 */
	private static Context context;
	/**
	 * Null means no session. WidgetAuthentication sets it, Init and Close clear it, and it is the
	 * HMAC key for every action signature and for the password hashes in Login and changePassword.
	 */
	private static String GUID = null;
	/**
	 * Sent as the av query parameter on every request; if the package lookup in Init fails it
	 * keeps its previous value, null on first use.
	 */
	private static String versionCode;
	@SuppressWarnings("deprecation")
	private static DefaultHttpClient httpClient;
	private static GoogleAnalyticsTracker tracker;
	
	/**
	 * Public so callers can show the failure text after WidgetAuthentication returns false; on
	 * failure its Status is forced to 500 and Content holds a readable message.
	 */
	public static Response widgetAuthenticationResponse;
	

	/* Initializations */
	public static void Init(Context appContext) {
		// Clearing the GUID makes the next API call log in again over the fresh client.
		GUID = null;
		initHttpClient();		
		context = appContext;
		
		// Tracker initialization
		tracker = GoogleAnalyticsTracker.getInstance();
		// The session must be started here because SendHttpGet dispatches the tracker on every
		// request and trackPageView uses it directly.
		tracker.startNewSession("YOUR_ANALYTICS_TRACKING_ID", context);
		
		try {
			// Read version code attribute from manifest
			PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			versionCode = String.valueOf(pInfo.versionCode);
		} catch(Exception ex) {
			// A lookup failure is only logged, so Init still finishes and the client and tracker
			// remain usable.
			Log.e("JangoProxy.Init(): Error getting versionCode", ex);
		}
	}
	
	/**
	 * Builds a throwaway client only to obtain a scheme registry with strict-hostname HTTPS on
	 * port 443 and params with 10-second socket and connect timeouts. Those are then handed to a
	 * ThreadSafeClientConnManager, so the final client can serve requests from several threads
	 * with pooled connections.
	 */
	@SuppressWarnings("deprecation")
	private static void initHttpClient() {
		// SSL connections
		SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
		ssf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		
		// HTTP connections initialization
		httpClient = new DefaultHttpClient();
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", ssf, 443));
		httpClient.getParams().setIntParameter("http.socket.timeout", 10000);
		httpClient.getParams().setIntParameter("http.connection.timeout", 10000);
		final ClientConnectionManager mgr = httpClient.getConnectionManager();
        final HttpParams httpParams = httpClient.getParams();
        // The field now points at the thread-safe client; the earlier one is dropped.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, mgr.getSchemeRegistry()), httpParams);
	}
	
	public static void Close() {
		GUID = null;
		// After shutdown any request fails with IllegalStateException, which SendHttpGet answers
		// by calling Init again.
		httpClient.getConnectionManager().shutdown();
		tracker.stopSession();
	}
	
	public static void restartConnection() {
		// The cookie store is taken before shutdown and reattached to the new client, so server
		// session cookies, and with GUID the session, survive a connection reset.
		CookieStore cookieStore = httpClient.getCookieStore();
		
		// Restart client
		httpClient.getConnectionManager().shutdown();
		initHttpClient();
		
		// Set saved cookie state
		httpClient.setCookieStore(cookieStore);
	}
	
	public static void trackPageView(String path) {
		tracker.trackPageView(path);
	}
	
	/* HMAC-SHA1 */
	public static String HmacSHA1(String text, String key)
	{
	    // Returns the digest as lowercase hex, two characters per byte, so a 20-byte SHA-1 MAC
	    // gives 40 characters. Text and key are turned into bytes with the platform default
	    // charset. Any failure, for example a null key, is logged and yields null.
	    try {
	        final String HEX = "0123456789abcdef";
	        Mac hmacSha1 = Mac.getInstance("HmacSHA1");
	        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
	        hmacSha1.init(secret);
	        byte[] digest = hmacSha1.doFinal(text.getBytes());
	        
	        if (digest != null) {
		        StringBuffer result = new StringBuffer(digest.length * 2);
		        for (int i=0; i<digest.length; i++)
		            result.append(HEX.charAt((digest[i] >> 4) & 0x0f)).append(HEX.charAt(digest[i] & 0x0f));
		        return result.toString();
	        } else {
	        	return "";
	        }
	    } catch (Exception ex) {
	    	Log.e("JangoProxy.HmacSHA1()", ex);
	    	return null;
	    }
	}
	
	/* Send HTTP GET */
	private static synchronized Response SendHttpGet(String url) {
		// Synchronized on the class, so API requests through this method run one at a time. The
		// full URL, which carries the signature, is logged only in the QA environment.
		if (JangoParams.AppEnvironment == Environment.QA) {
			Log.d("JangoProxy.SendHttpGet(): Sending request: " + url);
		} else {
			Log.d("JangoProxy.SendHttpGet(): Sending request...");
		}
		long ini = System.currentTimeMillis();
		// Create response object
		Response response = new Response();
		
		// Every failure is turned into Status 500 with a message in Content instead of an
		// exception; invokeApiAction treats 500 as retryable.
		try {
			// Dispatch Google Analytics entities
			tracker.dispatch();
			// Execute call
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			// Get status code and response content
			response.Content = EntityUtils.toString(httpResponse.getEntity());
            // Status is read after the body has been turned into a string, so a body read failure
            // leaves Status at its default and goes to the IOException branch.
            response.Status = httpResponse.getStatusLine().getStatusCode();
            if (httpResponse.getEntity() != null) {
            	// Consuming the entity returns the connection to the pool; without it, later
            	// requests can stall waiting for a free connection.
            	httpResponse.getEntity().consumeContent();
            	httpGet.abort();
            }
		} catch(SocketException ex) {
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			// Network is not reachable
			response.Status = 500;
			// Socket failures also rebuild the client through restartConnection, which keeps
			// cookies.
			response.Content = context.getString(R.string.network_unreachable);
			
			// Restart connection
			restartConnection();
		} catch(IllegalStateException ex) {
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			// This exception arises when the connection manager was shut down, for example after
			// Close. Init rebuilds the client and tracker and clears the GUID, so the next call
			// logs in again.
			if (context != null)
				Init(context);
			// Status = 500 - Connection manager is shut down
			response.Status = 500;
			response.Content = context.getString(R.string.network_manager_is_shut_down);
		} catch(ClientProtocolException ex) {
			// ClientProtocolException, UnknownHostException and SocketException are IOException
			// subclasses, so their handlers must come before the IOException one for Java to
			// accept the ordering.
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			// Status = 500 - Protocol error
			response.Status = 500;
			response.Content = ex.getMessage();
		} catch(UnknownHostException ex) {
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			
			// Status = 500 - Hostname can not be resolved
			response.Status = 500;
			response.Content = context.getString(R.string.hostname_can_not_be_resolved);
		} catch(IOException ex) {
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			// Status = 500 - I/O error
			response.Status = 500;
			// Generic I/O errors report the exception message and also rebuild the connection.
			response.Content = ex.getMessage();
			
			// Restart connection
			restartConnection();
		} catch(Exception ex) {
			Log.e("JangoProxy.SendHttpGet(): " + ex.getClass().getSimpleName(), ex);
			// Status = 500 - Undetermined error
			response.Status = 500;
			response.Content = ex.getMessage();
		}
		long end = System.currentTimeMillis();
		Log.d("JangoProxy.SendHttpGet(): Total time: " + getTimeFromMillis(end - ini));
		
		return response;
	}
	
	/**
	 * Formats a duration as mm:ss.mmm. For example, 125430 ms gives 2 minutes, (125430 % 60000) /
	 * 1000 = 5 seconds and 430 ms, producing "02:05.430"; minutes beyond 99 simply widen the
	 * field.
	 */
	private static String getTimeFromMillis(long millis) {
		int mins = (int)(millis / 60000);
		int secs = (int)((millis % 60000) / 1000);
		int msecs = (int)(millis % 1000);
		
		return String.format("%02d:%02d.%03d", mins, secs, msecs);
	}
	
	/* Check media URL availability */
	public static boolean CheckUrlAvailability(Song song) {
		// Sends a HEAD request for the MP3 URL on the shared client without the class lock, and
		// stores Content-Length into song.FileLength as a side effect. It returns true only for
		// status 200 with more than 10240 bytes. A 200 reporting 8000 bytes, a missing
		// Content-Length or any exception all give false.
		int responseCode = 0;
		try {
			HttpHead httpRequest = new HttpHead(song.Mp3Url);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			Header[] header = httpResponse.getHeaders("Content-Length");
			if (httpResponse.getEntity() != null) {
				// Releasing the entity frees the pooled connection even though a HEAD response has
				// no body to read.
				httpResponse.getEntity().consumeContent();
				httpRequest.abort();
			}
			if (header.length > 0) {
				// Read file size
				song.FileLength = Long.parseLong(header[0].getValue());
				
				// Assume not valid if it is shorter than 10KB
				boolean isUrlOk = (responseCode == 200 && song.FileLength > 10240);
				Log.d("JangoProxy.CheckUrlAvailability(): responseCode=" + responseCode + " - url = ["+ song.Mp3Url + "] (" + song.FileLength + " bytes)");
				return isUrlOk;
			}
		} catch (Exception ex) {
			Log.e("JangoProxy.CheckUrlAvailability(): responseCode=" + responseCode + "  url=[" + song.Mp3Url + "]", ex);
		}
		return false;
	}
	/* API Authentication */
	
	public static boolean WidgetAuthentication() {
		// Check if the application is already authenticated
		if (GUID != null) {
			// Once a GUID is held, no request is made, so only the first call after Init, Close or
			// an IllegalStateException recovery goes to the network.
			return true;
		}
		
		// Generate timestamp (Unix epoch time)
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		
		// Generate Signature
		String vendorId = "android2";
		// The signature base is "action" plus the action name, then each parameter key and value
		// in alphabetical key order, the same layout invokeApiAction builds. For timestamp 1000 it
		// reads "actionwidget_logintimestamp1000vendor_idandroid2".
		String unencodedSignature = String.format("actionwidget_logintimestamp%svendor_id%s", timestamp, vendorId);
		// This call is signed with a fixed key because no GUID exists yet; every later call is
		// signed with the GUID.
		String signature = HmacSHA1(unencodedSignature, "YOUR_WIDGET_SECRET_KEY");
		
		// Generate Url
		String url = String.format("https://%s/api/3/widget_login.xml?vendor_id=%s&av=%s&timestamp=%s&signature=%s",
				JangoParams.AppEnvironment.Domain, 
				vendorId, 
				versionCode, 
				timestamp,
				signature);
		
		// Send request
		widgetAuthenticationResponse = SendHttpGet(url);
		
		// The login URL, status and body are logged only in QA.
		if (JangoParams.AppEnvironment == Environment.QA) {
			Log.d("url: " + url);
			Log.d("Response Status: " + widgetAuthenticationResponse.Status);
			Log.d("Response Content: " + widgetAuthenticationResponse.Content);
		}
		
		// Check response status
		if (widgetAuthenticationResponse.Status != 202) {
			// Only 202 counts as success for login. Any other status is reported to callers as
			// 500.
			Log.e("JangoProxy.WidgetAuthentication(): Status=" + widgetAuthenticationResponse.Status);
			widgetAuthenticationResponse.Status = 500;
			if (widgetAuthenticationResponse.Content != null) {
				// Read error message
				Pattern patternError = Pattern.compile("<error>([^<]+)</error>");
				Matcher matcherError = patternError.matcher(widgetAuthenticationResponse.Content);
				if (matcherError.find()) {
					widgetAuthenticationResponse.Content = matcherError.group(1);
				} else {
					widgetAuthenticationResponse.Content = context.getString(R.string.error_establishing_a_session);
				}
			} else {
				widgetAuthenticationResponse.Content = context.getString(R.string.error_establishing_a_session);
			}
	
			return false;
		} else {
			// Get GUID from response content
			Pattern pattern = Pattern.compile("<guid>([^<]+)</guid>");
			// The GUID is taken from the first guid element by regex rather than with the SAX
			// parsers used for other actions.
			Matcher matcher = pattern.matcher(widgetAuthenticationResponse.Content);
			if (matcher.find()) {
				GUID = matcher.group(1);
				
				//
				// Parse <do_ad> and <ad_pos> variables if they exist at login.
				//
				try {
					// Quoting makes the tag text literal, and CASE_INSENSITIVE also accepts
					// "TRUE". A match asks JangoService to show an ad at startup.
					Pattern pattern2 = Pattern.compile(Pattern.quote("<do_ad>true</do_ad>"), Pattern.CASE_INSENSITIVE);
					Matcher matcher2 = pattern2.matcher(widgetAuthenticationResponse.Content);
					if (matcher2.find()) {
						// force a ad at beginnning of application loaded
						JangoService.doAd = true;
						JangoService.appStartupAd = true;	
					}
				}
				catch (Exception ex) {
					Log.e("JangoProxy.WidgetAuthentication(): Error searching ad element", ex);
				}
				// When the login reply carries an ad_pos element, its text replaces
				// JangoParams.MIVETO_POS.
				Pattern pattern2 = Pattern.compile("<ad_pos>([^<]+)</ad_pos>");
				Matcher matcher2 = pattern2.matcher(widgetAuthenticationResponse.Content);
				if (matcher2.find()) {
					JangoParams.MIVETO_POS = matcher2.group(1);
				}
				try {
					// A case-insensitive literal match sets JangoService.guestDisabled; absence
					// leaves that flag as it was.
					Pattern guestDisPattern = Pattern.compile(Pattern.quote("<guest_disabled>true</guest_disabled>"), Pattern.CASE_INSENSITIVE);
					Matcher guestDisMathcher = guestDisPattern.matcher(widgetAuthenticationResponse.Content);
					if (guestDisMathcher.find()) {
						// guest login is disabled
						JangoService.guestDisabled = true;
					}
				}
				catch (Exception ex) {
					Log.e("JangoProxy.WidgetAuthentication(): Error searching ad element", ex);
				}
				GUID = matcher.group(1);
				
				// Get current active cookies
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				// Every stored cookie is rewritten to a parent domain with root path, so the
				// session cookies are sent to any host under that domain.
				for (Cookie cookie : cookies) {
				    ((BasicClientCookie)cookie).setDomain(".radio-service.example");
				    ((BasicClientCookie)cookie).setPath("/");
				}
				
				return true;
			} else {
				// GUID element missing in the response
				Log.e("JangoProxy.WidgetAuthentication(): GUID element not found");
				widgetAuthenticationResponse.Content = context.getString(R.string.error_establishing_a_session);
				return false;
			}
		}
	}
	
	/* Invoke API action */
	private static <T extends XmlResponse> T invokeApiAction(String actionName, Class<T> classToCreate) {
		// Shortcut for actions with no parameters of their own; a new empty map receives the
		// timestamp and vendor_id.
		return invokeApiAction(actionName, classToCreate, new TreeMap<String, String>(), false);
	}
	
	private static <T extends XmlResponse> T invokeApiAction(String actionName, Class<T> classToCreate, TreeMap<String, String> params) {
		// Shortcut that passes false for requiresHttps; the URL built below uses https either way.
		return invokeApiAction(actionName, classToCreate, params, false);
	}
	
	private static <T extends XmlResponse> T invokeApiAction(String actionName, Class<T> classToCreate, TreeMap<String, String> params, boolean requiresHttps) {
		// Check if the application is already registered, and get GUID
		if (!WidgetAuthentication()) {
			// Null here means the session could not be established, which callers distinguish from
			// an API error returned as an object with errorCode set.
			return null;
		}
		
		// Init xmlResponse to return
		XmlResponse xmlResponse = null;
		// Counts sends for the retry loop below.
		int requestRetries = 0;
		Response response;
		try {
			// Create xmlResponse object
			xmlResponse = classToCreate.newInstance();
			
		} catch (Exception ex) {
			// Undetermined error
			Log.e("JangoProxy.invokeApiAction(): actionName=[" + actionName + "] - Error creating xmlResponse instance", ex);
		}
		
		StringBuffer unencodedSignature = new StringBuffer();
		StringBuffer urlParams = new StringBuffer();
		
		// Generate timestamp (Unix epoch time)
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// The first query parameter is joined with "?" and every later one with "&".
		String joinParam = "?";
		
		// Generate Url fixed parts
		String vendorId = "android2";
		
		// Add always vendor_id and timestamp parameters
		params.put("timestamp", timestamp);
		// These entries are written into the caller's map. Because it is a TreeMap, iteration
		// follows lexicographic key order, and the signature depends on that order.
		params.put("vendor_id", vendorId);
		
		// Action name goes first in the signature
		unencodedSignature.append("action" + actionName);
		
		// Append parameters to StringBuffers (params must be ordered)
        for(Map.Entry<String, String> param : params.entrySet()) {
        	// Adding parameters to unencoded string
        	unencodedSignature.append(param.getKey() + param.getValue());
			
        	// The raw value goes into the signature but the URL gets the UTF-8 encoded form, so "a
        	// b" is signed as "a b" and sent as "a+b".
        	try {
        		// Adding parameters to url
				urlParams.append(joinParam + param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
				// The av and signature parameters are appended after the loop, so they are not
				// part of the signed text.
				joinParam = "&";
			} catch (UnsupportedEncodingException ex) {
				Log.e("JangoProxy.invokeApiAction(): actionName=[" + actionName + "] - Error encoding url param (parameter=" + param.getKey() + ")", ex);
				return null;
			}
        }
		
        // Adding av parameter
        urlParams.append(joinParam + "av=" + versionCode);
        
		// Generate Signature
        String signature = HmacSHA1(unencodedSignature.toString(), GUID);
		
        // Adding signature parameter
        urlParams.append(joinParam + "signature=" + signature);
		
		// Generate Url
        String protocol = "https://";

		// Builds the URL from https, the environment domain, "/api/3/", the action and ".xml",
		// followed by the query. For example, genres with category 5 yields
		// .../api/3/genres.xml?genre_category_id=5&timestamp=…&vendor_id=android2&av=…&signature=…,
		// where the signature is the HMAC of the base string keyed by the GUID.
		String url = String.format("%s%s/api/3/%s.xml%s", 
				protocol,
				JangoParams.AppEnvironment.Domain, 
				actionName,
				urlParams);

		// In QA the GUID and the unsigned base string are logged, which helps when comparing
		// against a server-side signature mismatch.
		if (JangoParams.AppEnvironment == Environment.QA) {
			Log.d("GUID: " + GUID);
			Log.d("actionName: " + actionName);
			Log.d("unencodedSignature: " + unencodedSignature.toString());
		}
		
		// Sends at most twice. A first 500 raises the counter to 1 and retries; a second 500
		// raises it to 2 and stops. The retry reuses the same timestamp and signature.
		do {
			// Send request
			response = SendHttpGet(url);
		} while (response.Status == 500 && ++requestRetries < 2);
		
		if (JangoParams.AppEnvironment == Environment.QA) {
			Log.d("url: " + url);
			Log.d("Response Status: " + response.Status);
			Log.d("Response Content: " + response.Content);
		}
		
		// Check response status
		if (!xmlResponse.isSuccess(response.Status)) {
			// XmlResponse.isSuccess judges the status. Any failure sets errorCode 13 and takes
			// errorMessage from the error element if one is found; a null body throws inside the
			// try and still ends with 13.
			try {
				// Read error message
				Pattern pattern = Pattern.compile("<error>([^<]+)</error>");
				Matcher matcher = pattern.matcher(response.Content);
				if (matcher.find()) {
					xmlResponse.errorMessage = matcher.group(1);
				}
				xmlResponse.errorCode = 13;
				
				Log.e("JangoProxy.invokeApiAction(): actionName=[" + actionName + "] - Status=" + response.Status + "  Response=" + response.Content);
				
				return (T)xmlResponse;
			} catch (Exception ex) {
				Log.e("JangoProxy.invokeApiAction(): Error when looking at error message", ex);
				xmlResponse.errorCode = 13;

				// Status not successfull. Return
				return (T)xmlResponse;
			}
		} 
		
		// Parse response content and return object
		try {
			// Parsing is timed only for the debug log.
			long ini = System.currentTimeMillis();
			// Parse response content
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Any DOCTYPE or external reference is answered with empty content, so parsing
					// never reads files or the network.
					return new InputSource(new StringReader(""));
				}
			});
			// The response object is itself the SAX content handler, so its fields are filled as
			// elements stream past.
			xr.setContentHandler(xmlResponse);
			xr.parse(new InputSource(new StringReader(response.Content)));
			
			long end = System.currentTimeMillis();
			Log.d("JangoProxy.invokeApiAction(): actionName=[" + actionName + "] - XML parsing time: " + getTimeFromMillis(end - ini));
			
			return (T)xmlResponse;
		} catch (Exception ex) {
			// Error reading XML
			Log.e("JangoProxy.invokeApiAction(): actionName=[" + actionName + "] - Error reading XML", ex);
			
			// Code 27 marks an unparseable body; fields set before the failure stay on the
			// returned object.
			xmlResponse.errorCode = 27;
			
			return (T)xmlResponse;
		}
	}
	
	/* Login */
	public static User Login(String email, String password) {
		// Login authenticates first because the password hash below is keyed by the GUID; failure
		// returns a User with code 2.
		if (!WidgetAuthentication()) {
			// Create an error response if authentication with guid fails
			return new User(2);
		}
		
		// Add parameters in alphabetical order
		TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("username", email);
        // Only the HMAC of the password keyed by the session GUID is sent, never the password
        // itself.
        params.put("password", HmacSHA1(password, GUID));
        
        // Execute action
        User xmlResponse = invokeApiAction("user_login", User.class, params, true);
        
        // A successful reply is marked authenticated with the given email. Any other outcome is
        // collapsed to error code 2, replacing the 13 or 27 set by invokeApiAction.
        if(xmlResponse.isSuccess()) {
        	xmlResponse.IsAuthenticated = true;
        	xmlResponse.Email = email;
		} else {
			xmlResponse.errorCode = 2;
		}
        
		return xmlResponse;
	}
	
	/* Delete station */
	public static int DeleteStation(String stationId) {
		// Add parameters
		TreeMap<String, String> params = new TreeMap<String, String>();
		// The reply is parsed into Stations but not inspected, and the method returns 0 whatever
		// the outcome.
		params.put("station_id", stationId);
        
        // Execute action
        invokeApiAction("delete_station", Stations.class, params);
		
		return 0;
	}
	
	/* Request song */
	public static int RequestSong(Song playingSong, String artistId, String audioQuality) {
		// Returns 0 on success, 18 when the server reports failure, and 21 when there is no reply
		// at all or the MP3 URL fails CheckUrlAvailability. Only on success is the caller's
		// playingSong overwritten, so it keeps the previous song on error.
		int errorCode = 0;
		
		// Add parameters in alphabetical order
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (artistId != null)
			params.put("artist_id", artistId);
		if (audioQuality != null)
			params.put("br", audioQuality);
		// Tells the server an ad was just played; didAd is reset to false further down once a song
		// arrives.
		if (JangoService.didAd)
			params.put("did_ad", "true");
        
        // Execute action
        Song tempSong = invokeApiAction("song", Song.class, params);
		
        // Set generic error
		if(tempSong != null && !tempSong.isSuccess()) {
			// Request song error
			errorCode = 18;
		} else {
			if (tempSong == null || !CheckUrlAvailability(tempSong)) {
				// Media not available
				errorCode = 21;
				return errorCode;
			}
			
			// A failed download leaves AlbumImage null.
			if (tempSong.Artist.ImageUrl != null) {
		        tempSong.AlbumImage = DownloadImage(tempSong.Artist.ImageUrl);
			}
	        if (tempSong.PrerollImageUrl != null)
	        	tempSong.PrerollImage = DownloadImage(tempSong.PrerollImageUrl);
	        	
			// use default ad unless preroll image is specifically set
	        if (tempSong.PrerollImage == null)
	        	tempSong.PrerollImage = tempSong.AlbumImage;
	        
	        // we completed the advertisement, so set didAd to false
	        JangoService.doAd = tempSong.doAd;
	        // doAd now follows the latest song reply, and didAd is cleared so the next request
	        // does not report the same ad again.
	        JangoService.didAd = false; 
	        
	        // App Savvy ad position
	        // Check if there is a new adPos in the response
	        if (tempSong.adPos != null && tempSong.adPos.length() > 0) {
	        	// An empty or missing adPos keeps the position received at login or from an
	        	// earlier song.
	        	JangoParams.MIVETO_POS = tempSong.adPos;
	        }
	        
	        // Fields are copied one by one into the caller's object instead of swapping
	        // references, so anything holding playingSong sees the new song.
	        playingSong.Id = tempSong.Id;
	        playingSong.Name = tempSong.Name;
	        playingSong.Artist = tempSong.Artist;
	        playingSong.Station = tempSong.Station;
	        playingSong.AlbumImage = tempSong.AlbumImage;
	        playingSong.Mp3Url = tempSong.Mp3Url;
	        playingSong.FileLength = tempSong.FileLength;
	        playingSong.IsAirplay = tempSong.IsAirplay;
	        playingSong.IsRatable = tempSong.IsRatable;
	        playingSong.IsSeed = tempSong.IsSeed;
	        playingSong.IsAirplayRated = tempSong.IsAirplayRated;
	        playingSong.ElapsedTime = tempSong.ElapsedTime;
	        playingSong.TotalTime = tempSong.TotalTime;
	        playingSong.BufferPercent = tempSong.BufferPercent;
	        playingSong.Notification = tempSong.Notification;
	        playingSong.hasPreroll = tempSong.hasPreroll;
	        playingSong.PrerollClickUrl = tempSong.PrerollClickUrl;
	        playingSong.PrerollAudioUrl = tempSong.PrerollAudioUrl;
	        playingSong.PrerollImageUrl = tempSong.PrerollImageUrl;
	        playingSong.PrerollImage = tempSong.PrerollImage;
	        playingSong.doAd = tempSong.doAd;
	        playingSong.adPos = tempSong.adPos;
		}
		
		return errorCode;
	}
	
	/* Rate artist */
	public static Rating RateArtist(String artistId, String songId, int direction, boolean isAirplay, String email, String message) {
		// Add parameters
		TreeMap<String, String> params = new TreeMap<String, String>();
		if (artistId != null)
			params.put("artist_id", artistId);
		if (songId != null)
			params.put("song_id", songId);
		// direction is always sent as its decimal text; null ids and empty email or comment are
		// left out.
		params.put("direction", Integer.toString(direction));
		// is_airplay is always sent, as the literal "true" or "false".
		params.put("is_airplay", isAirplay ? "true" : "false");
		if (email != null && email.length() > 0)
			params.put("email", email);
		if (message != null && message.length() > 0)
			params.put("comment", message);
        
        // Execute action
        return invokeApiAction("rate", Rating.class, params);
	}
	
	
	/* Genre Categories List */
	public static GenreCategories GenreCategoriesList() {
        // Execute action
        return invokeApiAction("genre_categories", GenreCategories.class);
	}
	
	/* Genre List */
	public static Genres GenresList(String categoryId) {
		// With a null category only timestamp and vendor_id are sent.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (categoryId != null)
			params.put("genre_category_id", categoryId);
		
        // Execute action
        return invokeApiAction("genres", Genres.class, params);
	}
	
	/* Default Suggested Artists List */
	public static Artists DefaultSuggestedArtists() {
        // Execute action
        return invokeApiAction("artists", Artists.class);
	}
	
	/* Artists List */
	public static Artists SuggestedArtists(String stationId, String artistId, String genreId) {
		// Any mix of the three ids may be sent together, unlike StationSeeds, which sends at most
		// one.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (stationId != null)
			params.put("station_id", stationId);
		if (artistId != null)
			params.put("artist_id", artistId);
		if (genreId != null)
			params.put("genre_id", genreId);
		
        // Execute action
        return invokeApiAction("suggested_artists", Artists.class, params);
	}
	
	/* Station Seeds */
	public static Artists StationSeeds(String stationId, String artistId, String genreId) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
        if (stationId != null) {
        	// Precedence is station, then artist, then genre. Only the first non-null id is sent,
        	// and with all three null the request carries only the defaults.
        	params.put("station_id", stationId);
        } else if (artistId != null) {
        	params.put("artist_id", artistId);
        } else if (genreId != null) {
        	params.put("genre_id", genreId);
        }
		
        // Execute action
        return invokeApiAction("station_seeds", Artists.class, params);
	}
	
	/* Search Artist */
	public static Artists SearchArtist(String artistName) {
		// artist_name is added unconditionally, so a null name reaches URL encoding as is.
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		// Add parameters
		params.put("artist_name", artistName);
		
        // Execute action
        return invokeApiAction("artist_search", Artists.class, params);
	}
	
	/* Additional Artist Info */
	public static Artist AditionalArtistInfo(String artistId) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (artistId != null)
			params.put("artist_id", artistId);
		
        // Execute action
        return invokeApiAction("artist", Artist.class, params);
	}
	
	/* Signup */
	public static User UserSignup(String email, String password, String name, String zip, String gender, long dob, int yob) {
		// Unlike Login, the password is sent as given rather than hashed. yob and dob are sent
		// only when positive, so 0 means not supplied.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (email != null)
			params.put("email", email);
		if (password != null)
			params.put("password", password);
		if (name != null)
			params.put("name", name);
		if (zip != null)
			params.put("zip", zip);
		if (gender != null)
			params.put("gender", gender);
		if (yob > 0)
			params.put("yob", Integer.toString(yob));
		if (dob > 0)
			params.put("dob", Long.toString(dob));
		
        // Execute action
		User xmlResponse = invokeApiAction("signup", User.class, params, true);
		// A null reply means the session could not be established, which is reported as a User
		// with code 2, the same as a failed signup.
		if (xmlResponse == null) {
			// Create an error response if authentication with guid fails
			return new User(2);
		}
        
        if(xmlResponse.isSuccess()) {
        	xmlResponse.IsAuthenticated = true;
        	xmlResponse.Email = email;
		} else {
			xmlResponse.errorCode = 2;
		}
        
		return xmlResponse;
	}
	
	/* Facebook Login */
	public static User FacebookLogin(String userId, String accessToken, String email, String firstName, String lastName, String genre, String yearOfBirth) {
		// The genre argument is sent under the gender key, and the userId under graph_id.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (userId != null)
			params.put("graph_id", userId);
		if (accessToken != null)
			params.put("access_token", accessToken);
		if (email != null)
			params.put("email", email);
		if (firstName != null)
			params.put("first_name", firstName);
		if (lastName != null)
			params.put("last_name", lastName);
		if (genre != null)
			params.put("gender", genre);
		if (yearOfBirth != null)
			params.put("yob", yearOfBirth);
		
        // Execute action
		User xmlResponse = invokeApiAction("facebook_login", User.class, params, true);
		// Null and failed replies are both reported with code 2, matching Login and UserSignup.
		if (xmlResponse == null) {
			// Create an error response if authentication with guid fails
			return new User(2);
		}
        
        if(xmlResponse.isSuccess()) {
        	xmlResponse.IsAuthenticated = true;
        	xmlResponse.Email = email;
		} else {
			xmlResponse.errorCode = 2;
		}
        
		return xmlResponse;
	}
	
	/* Create tune station */
	public static Song CreateTuneStation(String stationId, String artistId, String genreId) {
		// As in StationSeeds, only the first non-null of station, artist and genre id is sent.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
        if (stationId != null) {
        	params.put("station_id", stationId);
        } else if (artistId != null) {
        	params.put("artist_id", artistId);
        } else if (genreId != null) {
        	params.put("genre_id", genreId);
        }
		
        // Execute action
        Song playingSong = invokeApiAction("station", Song.class, params);
        
        // Set generic error
		if(playingSong == null || !playingSong.isSuccess()) {
			// Both a missing reply and a server failure become a Song with code 14.
			playingSong = new Song(14);
		} else {
			// Check media URL availability
			int retries = 2;
	        while (!CheckUrlAvailability(playingSong) && --retries > 0);
	        if (retries == 0){
	        	playingSong = new Song(14);
	        } else {
				if (playingSong.Artist.ImageUrl != null) {
					playingSong.AlbumImage = DownloadImage(playingSong.Artist.ImageUrl);
				}
	        }
		}
		
		return playingSong;
	}
	
	/* List top stations */
	public static Stations StationsList() {
        // Execute action
        return invokeApiAction("stations", Stations.class);
	}
	
	/* Send music discovery */
	public static MusicDiscovery setMusicDiscovery(String artistValue, String songValue) {
		// Add parameters
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Null values are skipped, so a call with both null sends only the default parameters.
		if (artistValue != null)
			params.put("artist_mdc", artistValue);
		if (songValue != null)
			params.put("song_mdc", songValue);
        
        // Execute action
        return invokeApiAction("mdc", MusicDiscovery.class, params);
	}
	
	/* Share Email */
	public static AirplayShareEmail ShareEmail(String email, String artistId) {
		// Add parameters
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Null email or artist id is simply left out of the request.
		if (email != null)
			params.put("email", email);
		if (artistId != null)
			params.put("artist_id", artistId);
        
        // Execute action
        return invokeApiAction("share_email", AirplayShareEmail.class, params);
	}
	
	/* Forgot Password */
	public static User ForgotPassword(String email) {
		// Add parameters
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Sends the address under the username key, as Login does.
		params.put("username", email);
		
        // Execute action
        return invokeApiAction("forgot_password", User.class, params);
	}
	
	/* Station Artists List to display artist name on station*/
	public static StationArtists StationArtists() {
        // Execute action
        return invokeApiAction("station_artists", StationArtists.class);
	}
	
	/* Rename Station */
	public static Station renameStation(String stationId, String stationName) {
		// Null arguments are omitted rather than sent as empty values.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (stationId != null)
			params.put("station_id", stationId);

		if (stationName != null)
			params.put("station_name", stationName);
		
        // Execute action
        return invokeApiAction("rename_station", Station.class, params);
	}

	/* Change password */
	public static User changePassword(String oldPassword, String newPassword) {
		// Like Login, the current password is sent as an HMAC keyed by the GUID held at call time.
		// The new password goes in plain under both new_password and re_password.
		TreeMap<String, String> params = new TreeMap<String, String>();
		// Add parameters
		if (oldPassword != null)
			params.put("cur_password", HmacSHA1(oldPassword, GUID));

		if (newPassword != null) {
			params.put("new_password", newPassword);
			params.put("re_password", newPassword);
		}
		
        // Execute action
        return invokeApiAction("change_password", User.class, params);
	}
	
	/* Download Image */
	private static byte[] DownloadImage(String url) {
		// Uses a new DefaultHttpClient per call, so the shared client's timeouts, pool, strict
		// hostname setting and cookies do not apply here.
		try {
			URL myFileUrl = new URL(url);
			HttpGet httpRequest = new HttpGet(myFileUrl.toURI());
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			
			// Buffering the entity lets its content be read fully even when the server streams it
			// without a length.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream is = bufHttpEntity.getContent();

			// We create an array of bytes
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies in 1 KB chunks until read returns -1 at end of stream; a zero-length read
			// would also stop the loop.
			while((len = is.read(buffer)) > 0){
				baos.write(buffer, 0, len);
			}
			
			byte[] albumImage = baos.toByteArray(); 
			baos.close();
			
			if (response.getEntity() != null) {
				// Releases the connection after the bytes have been copied out.
				response.getEntity().consumeContent();
				httpRequest.abort();
			}
			
			Log.d("JangoProxy.DownloadImage(): Image downloaded (" + albumImage.length + " bytes)");
			return albumImage;
		} catch(Exception ex) {
            Log.e("JangoProxy.DownloadImage(): Error downloading image (url="+ url + ")", ex);
            // Any failure yields null, which RequestSong and CreateTuneStation store as a missing
            // image.
            return null;
        }
	}
}
