/*
 * Talks to the app's XML web API through one shared object. Each public call fills a sorted
 * parameter map and hands it to executeRequest, which first gets a session GUID through a single
 * shared widget_login if none is held; buildRequestUrl then signs the query with HMAC-SHA1 and
 * OkHttp sends it. ResponseCallback turns each reply into a parsed XmlResponse, a RawXmlResponse
 * or a failure, and every result reaches its ResponseListener on the main thread through executor.
 * init must run before any request, since it sets the service, the main-thread handler, both HTTP
 * clients and the interceptor, and it starts the periodic settings load. Shared state lives in the
 * service's AppSession (GUID, user, current song and station) and in this object's station and
 * band paging fields, the song request counter that drops superseded answers, and the settings
 * reload timer.
 */
package com.evdelio.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.Preferences;
import com.evdelio.android.core.entities.WearContext;
import com.evdelio.android.core.entities.xml.AirplayShareEmail;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.ArtistSongs;
import com.evdelio.android.core.entities.xml.Artists;
import com.evdelio.android.core.entities.xml.Band;
import com.evdelio.android.core.entities.xml.Bands;
import com.evdelio.android.core.entities.xml.BannedSongs;
import com.evdelio.android.core.entities.xml.ExplicitFilter;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.GenreCategories;
import com.evdelio.android.core.entities.xml.Genres;
import com.evdelio.android.core.entities.xml.Notification;
import com.evdelio.android.core.entities.xml.Rating;
import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.core.entities.xml.SearchStations;
import com.evdelio.android.core.entities.xml.Settings;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.entities.xml.StationInformation;
import com.evdelio.android.core.entities.xml.StationMix;
import com.evdelio.android.core.entities.xml.Stations;
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.core.entities.xml.XmlResponse;
import com.evdelio.android.core.enums.Environment;
import com.evdelio.android.core.events.InvalidSessionEvent;
import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.core.events.SettingsLoadedEvent;
import com.evdelio.android.core.events.SongRequestCompletedEvent;
import com.evdelio.android.core.events.SongRequestStartedEvent;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;
import com.evdelio.android.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ApiClient {

    /**
     * Incremented once for each song answer that songReceived accepts, at the point where the
     * answer is accepted and before its artist image download starts.
     */
    public static int pendingCount = 0;
    /**
     * Created eagerly when the class loads. During that first construction the field is still
     * null, so the constructor's guard passes exactly once and rejects any later construction.
     */
    private static final ApiClient instance = new ApiClient();
    /**
     * The Timer that holds the next settings load. scheduleSettingsReload replaces it, and
     * cancelTimer and logout cancel it but leave the field set.
     */
    protected Timer reloadTimer = null;
    /**
     * Callers waiting for the GUID that a widget_login in flight will bring. Null means no shared
     * login is running, and a non-null list means one is running and new callers join it. The
     * field is read and written only under listenersLock.
     */
    private ArrayList<ResponseListener<String>> guidListeners;
    private final Object listenersLock = new Object();
    /**
     * Added only to httpClient. Its waitLock is what onCleared notifies, and logout calls its
     * cancel.
     */
    private JangoInterceptor jangoInterceptor;
    /**
     * Set by init and never cleared. It supplies appSession, player, strings and system services,
     * and isInitialized tests it for null.
     */
    private JangoService jangoService;
    /**
     * Client for signed API calls: persistent cookie jar, User-Agent header, jangoInterceptor and
     * a 15 s connect timeout.
     */
    private OkHttpClient httpClient;
    /**
     * Built from httpClient without jangoInterceptor and with an 8000 ms read timeout. It is used
     * only for the settings file.
     */
    private OkHttpClient plainHttpClient;
    /**
     * Only the last "song" call is kept here, so cancelSongRequest can abort it. Station requests
     * are never stored.
     */
    private volatile Call currentSongCall;
    /**
     * Generation number for song and station requests. Each request captures the value it saw, and
     * any answer whose value no longer matches is dropped by isSuperseded.
     */
    private final AtomicInteger songRequestCounter = new AtomicInteger();
    /**
     * Value of the X-Jango-Error header from the last 401 answer to facebook_login.
     */
    private volatile String facebookLoginError;
    private Handler mainHandler;
    /**
     * Runs every runnable through postToMain, so all listener deliveries happen on the main
     * looper.
     */
    private Executor executor;

    /**
     * Number of station pages already merged into user.Stations. Multiplied by pageSize, it gives
     * how many stations the list shows.
     */
    private int currentPage;
    private int pageSize;
    /**
     * True only while the last accepted stations answer carried HasMore true.
     */
    private volatile boolean hasMore;
    /**
     * True while a loadMoreStations request of the current generation is running.
     * lastStationLoadTime limits how long it can block further appends.
     */
    private volatile boolean loadingStations;
    private volatile long lastStationLoadTime;
    /**
     * Generation of the station list. loadStations advances it, and so does each full load that
     * succeeds. Answers that carry an older value leave the cached list alone.
     */
    private final AtomicInteger stationsRequestCounter = new AtomicInteger();

    /**
     * Used twice: as the window in which a running append blocks another one, and as the delay
     * after which loadMainScreen opens the main screen anyway.
     */
    private static final long STATIONS_LOAD_TIMEOUT_MS = 60_000L;

    /**
     * Last page loaded for each band list key, such as "my-bands", "top-picks" or
     * "discover-<genreId>". This map, exhaustedKeys and loadedKeys are read and written only in
     * synchronized code.
     */
    private final Map<String, Integer> pageByKey = new HashMap<>();
    /**
     * Keys whose last page has been seen. nextPageFor answers 0 for these until the list is empty
     * again.
     */
    private final Set<String> exhaustedKeys = new HashSet<>();
    /**
     * Keys that callers flag with markLoaded. Only loadMainScreen clears them.
     */
    private final Set<String> loadedKeys = new HashSet<>();

    /**
     * Private, so only the instance field can hold an object. The null check can be false only
     * while that first construction runs, because the field is assigned after the constructor
     * returns.
     */
    private ApiClient() {
        if (instance != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    // The system property "evdelio.api.base" (host[:port]/path) points the app at another server.
    private static String buildBaseUrl(boolean appMode) {
        return ((Constants.HTTPS_MODE.isForced() || appMode) ?
                "https" :
                "http") + "://" + System.getProperty("evdelio.api.base", Constants.ENVIRONMENT.BaseUrl);
    }

    /**
     * Callback contract for every request. onFailure's httpCode is 0 when no HTTP answer exists
     * (network error or cancel), the server status on HTTP errors, 200 or another 2xx for answers
     * that carry an <error> tag or XML that cannot be parsed, and 500 for local errors.
     */
    public interface ResponseListener<T> {
        void onSuccess(T object);

        void onFailure(String errorMessage, int httpCode);

        /**
         * Does nothing by default. notifyProgress is the only code in this class that calls it,
         * always through executor.
         */
        default void onProgress(int pendingCount) {
        }
    }

    /**
     * Starts from an empty map because buildRequestUrl adds timestamp and vendor_id to it. These
     * calls never use app mode, so the scheme follows HTTPS_MODE alone.
     */
    private <T extends XmlResponse> void requestWithoutParams(String actionName, Class<T> clazz, ResponseListener<T> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        executeRequest(actionName, clazz, params, false, listener);
    }

    /**
     * The caller's map is passed on, not copied. It gains timestamp and vendor_id, and
     * ResponseCallback keeps it so that a Retry re-sends the same map.
     */
    private <T extends XmlResponse> void requestWithParams(String actionName, Class<T> clazz, TreeMap<String, String> params, ResponseListener<T> listener) {
        executeRequest(actionName, clazz, params, false, listener);
    }

    /**
     * Every API call ends here, on whatever thread the caller uses. The callbacks it sets up
     * deliver to listener on the main thread through executor.
     */
    private <T extends XmlResponse> void executeRequest(final String actionName, final Class<T> clazz, final TreeMap<String, String> params, final boolean appMode, final ResponseListener<T> listener) {
        // A request that needs a GUID waits for a shared widget_login and then runs again.
        // widget_login itself is exempt: it is signed with the fixed widget key and is what sets
        // the GUID, so gating it would deadlock.
        if (this.jangoService.appSession.guid == null && !actionName.equals("widget_login")) {
            Log.debug("GUID is null. Request GUID");
            queueWidgetLogin(new ResponseListener<String>() {

                @Override
                public void onSuccess(String obj) {
                    Log.debug("GUID request completed. Continue with '" + actionName + "'");
                    // Runs on the main thread after the shared login. widgetLogin calls onSuccess
                    // only once a GUID is set, so this re-entry goes straight to signing and
                    // cannot loop back here.
                    ApiClient.this.executeRequest(actionName, clazz, params, appMode, listener);
                }

                @Override
                public void onFailure(String errorMessage, int errorCode) {
                    Log.debug("widgetLogin error");
                    if (listener != null) {
                        // The original listener gets the login's own message and code, e.g. 500
                        // when widget_login came back without a GUID.
                        ApiClient.this.executor.execute(new ResponseDeliveryRunnable<>(listener, errorMessage, errorCode));
                    }
                }
            });
            return;
        }
        // Null comes back only when URL-encoding a parameter fails. The listener then gets the
        // default message with 500, and no HTTP call is made.
        String url = buildRequestUrl(actionName, params, appMode);
        if (url == null) {
            if (listener != null) {
                this.executor.execute(new ResponseDeliveryRunnable<>(listener, this.jangoService.getString(R.string.error_default), 500));
            }
            return;
        }
        if (Constants.ENVIRONMENT == Environment.QA) {
            Log.debug("url: " + url);
        }
        // Only logs or shows the data-limit notification. The request below is sent whatever it
        // finds.
        checkDataLimit();
        Request request = new Request.Builder().url(url).build();
        // The logged URL leaves out the password and new-password query parameters. The request
        // itself is unchanged.
        Log.debug("Runnable.run(): " + request.url().newBuilder().removeAllQueryParameters("password")
                .removeAllQueryParameters("new_password").removeAllQueryParameters("re_password").build());
        Call call = this.httpClient.newCall(request);
        // Stored so that a later cancelSongRequest can abort this fetch. Its cancel then ends in
        // the canceled branch of onFailure with code 0.
        if (actionName.equals("song")) {
            this.currentSongCall = call;
        }
        // The callback runs on an OkHttp thread, and each path in ResponseCallback hands its
        // result to executor.
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallback<>(actionName, clazz, params, appMode, listener));
    }

    /**
     * Always sends the default localized message, not the server's text. Branches that want the
     * server's <error> text build their own ResponseDeliveryRunnable instead.
     */
    private void deliverFailure(ResponseListener<?> listener, int statusCode) {
        if (listener != null) {
            this.executor.execute(new ResponseDeliveryRunnable(listener, this.jangoService.getString(R.string.error_default), statusCode));
        }
    }

    /**
     * OkHttp callback for one request. The captured values let a retry re-send an identical request.
     */
    private class ResponseCallback<T extends XmlResponse> implements Callback {
        /**
         * Taken when the callback is built, just before enqueue, so the logged duration includes
         * time spent in the dispatcher queue as well as the network round trip.
         */
        private final long startTime = SystemClock.elapsedRealtime();
        private final String actionName;
        private final Class<T> returnType;
        private final TreeMap<String, String> params;
        private final boolean appMode;
        private final ResponseListener<T> listener;

        ResponseCallback(String actionName, Class<T> returnType, TreeMap<String, String> params, boolean appMode, ResponseListener<T> listener) {
            this.actionName = actionName;
            this.returnType = returnType;
            this.params = params;
            this.appMode = appMode;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (e != null) {
                Log.info("Response error", e);
            }
            // This branch reports code 0 without posting a RequestFailedEvent, so no retry prompt is
            // shown.
            if (call.isCanceled()) {
                Log.debug("Request canceled '" + this.actionName + "'");
                deliverFailure(this.listener, 0);
                return;
            }
            // Airplane mode gets its own message. Code 0 is used because no HTTP status exists.
            final String errorMessage = jangoService.getString(isAirplaneModeOn() ? R.string.error_no_connectivity_airplane : R.string.error_no_connectivity);
            // Cancel reports the stored connectivity message with code 500, as there is no response
            // code here.
            postRetryPrompt(errorMessage, 0, 500);
            // Code 0 tells the listener that no HTTP answer exists, while Cancel on the prompt
            // later reports 500 for the same failure.
            deliverFailure(this.listener, 0);
        }

        /**
         * Posts the sticky RequestFailedEvent whose Retry re-sends the same action, params, return
         * type and listener (so a later result, a second callback, reaches the original listener),
         * and whose Cancel reports the message with cancelCode.
         */
        private void postRetryPrompt(final String errorMessage, int statusCode, final int cancelCode) {
            // Posted sticky so that a screen subscribing after the failure still receives the
            // prompt. A sticky event stays in the bus until a subscriber removes it.
            EventBus.getDefault().postSticky(new RequestFailedEvent(this.actionName, errorMessage, statusCode, new RequestFailedEvent.Listener() {
                @Override
                public void onRetry() {
                    Log.debug("Retry request '" + actionName + "'");
                    // Re-entering executeRequest repeats the GUID check and buildRequestUrl, whose
                    // put overwrites the old timestamp. The retried URL therefore carries a fresh
                    // timestamp and signature.
                    executeRequest(actionName, returnType, params, appMode, listener);
                }

                @Override
                public void onCancel() {
                    Log.debug("Cancel request '" + actionName + "'");
                    if (listener != null) {
                        // Goes through executor, so the Cancel result reaches the listener on the
                        // main thread like any other result.
                        executor.execute(new ResponseDeliveryRunnable<>(listener, errorMessage, cancelCode));
                    }
                }
            }));
        }

        @Override
        public void onResponse(Call call, Response response) {
            // formatDuration prints the elapsed milliseconds as mm:ss.mmm, e.g. 1250 ms becomes
            // 00:01.250.
            Log.debug("actionName=[" + actionName + "] - Response received in " + formatDuration(SystemClock.elapsedRealtime() - startTime));
            XmlResponse xmlResponse = null;
            boolean isSuccessful;
            // 500 remains the code if reading the response throws before code() returns.
            int statusCode = 500;
            String body;
            try {
                isSuccessful = response.isSuccessful();
                statusCode = response.code();
                // Read after the status, so a read failure keeps the real code. For example, a 200
                // whose body cannot be read takes the failure branch with statusCode 200, a null
                // body and the default message.
                body = response.body().string();
            } catch (Exception e) {
                Log.error("Error getting response string", e);
                isSuccessful = false;
                body = null;
            } finally {
                // Runs on every path, including a failed read. Later steps use only the body string,
                // never the response body.
                response.body().close();
            }
            if (!isSuccessful) {
                Log.debug("Request failed: statusCode=" + statusCode);
                Log.debug("Send RequestFailedEvent (" + this.actionName + ")");
                // JangoInterceptor returns a synthetic 410 when a retry wait is canceled. It goes to
                // the listener without a retry prompt.
                if (statusCode == 410) {
                    deliverFailure(this.listener, statusCode);
                    return;
                }
                // Checked before the generic 401 branch, so a failed Facebook login never triggers
                // logout.
                if (statusCode == 401 && this.actionName.equals("facebook_login")) {
                    // Stored before delivery, so a caller can read it through
                    // getFacebookLoginError inside its onFailure. It becomes null when the header
                    // is absent, and nothing else writes it.
                    facebookLoginError = response.header("X-Jango-Error");
                    if (this.listener != null) {
                        // The listener gets the server's <error> text here, not the default
                        // message that deliverFailure would send.
                        executor.execute(new ResponseDeliveryRunnable<>(this.listener, parseErrorMessage(body, statusCode), statusCode));
                    }
                    return;
                }
                // Also placed before the generic 401 branch, so these replies never log the user out.
                if ((statusCode == 401 || statusCode == 404) && this.actionName.equals("share_email")) {
                    if (this.listener != null) {
                        executor.execute(new ResponseDeliveryRunnable<>(this.listener, parseErrorMessage(body, statusCode), statusCode));
                    }
                    return;
                }
                // A 401 while a user is set ends the session. Logout errors are swallowed so the event
                // and the failure still go out.
                if (statusCode == 401 && jangoService.appSession.user != null) {
                    Log.debug("Invalid session. Open Welcome screen");
                    try {
                        // logout cancels every call in the dispatcher, so each other request in
                        // flight also reports code 0 to its own listener.
                        jangoService.logout();
                    } catch (Exception e) {
                        Log.error("Error logging out", e);
                    }
                    // Posted as a normal event, not sticky, so only subscribers registered at this
                    // moment react to it.
                    EventBus.getDefault().post(new InvalidSessionEvent());
                    deliverFailure(this.listener, statusCode);
                    return;
                }
                final String errorMessage = parseErrorMessage(body, statusCode);
                // The listener is told of the failure at once. A retry from the prompt then delivers a
                // second callback to the same listener.
                postRetryPrompt(errorMessage, statusCode, statusCode);
                deliverFailure(this.listener, statusCode);
                return;
            }
            // A 2xx answer that carries an <error> is a refusal: it goes to the listener as a failure.
            if (StringHelper.extractTagContent(body, "error") != null) {
                String errorMessage = parseErrorMessage(body, statusCode);
                Log.error("Not success. errorMessage: " + errorMessage);
                if (this.listener != null) {
                    executor.execute(new ResponseDeliveryRunnable<>(this.listener, errorMessage, statusCode));
                }
                return;
            }
            Log.debug("Response.isSuccessful");
            // Runs for every successful response, including those delivered raw.
            parseSystemMessage(body);
            try {
                try {
                    if (this.returnType != null) {
                        Log.debug("returnType: " + this.returnType);
                        // returnType needs a public no-arg constructor and must be an XmlResponse. On
                        // any failure xmlResponse stays null and the body is delivered raw.
                        xmlResponse = this.returnType.newInstance();
                    }
                } catch (Exception e) {
                    Log.error("actionName=[" + this.actionName + "] - Error creating xmlResponse instance", e);
                }
                // RawXmlResponse and a null returnType both skip parsing and take the raw path below.
                if (xmlResponse != null && this.returnType != RawXmlResponse.class) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // A new factory and parser for each response, so callbacks running on several
                    // OkHttp threads share no parser state.
                    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                    // Do not resolve external entities
                    try {
                        // A parser lacking these features throws SAXException. It is ignored and
                        // parsing continues.
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException ignored) {
                    }
                    xmlReader.setContentHandler(xmlResponse);
                    // The SAX parser pushes its events into xmlResponse, which is its own
                    // ContentHandler and fills its fields while the document is read.
                    xmlReader.parse(new InputSource(new StringReader(body)));
                    Log.debug("actionName=[" + this.actionName + "] - XML parsing time: " + formatDuration(System.currentTimeMillis() - currentTimeMillis));
                    if (this.listener != null) {
                        // Delivered only after parsing ends without error. An exception part way
                        // through goes to the catch below, and the half-filled object is
                        // discarded.
                        executor.execute(new ResponseDeliveryRunnable(this.listener, xmlResponse));
                    }
                    return;
                }
                if (this.listener != null) {
                    // The raw path wraps the whole body string as it came. widgetLogin depends on
                    // this to pull <guid> and <guest_disabled> out itself.
                    RawXmlResponse rawXmlResponse = new RawXmlResponse(body);
                    executor.execute(new ResponseDeliveryRunnable(this.listener, rawXmlResponse));
                }
                return;
            } catch (Exception e) {
                // Parser or reader errors end here. The listener gets the malformed-response message
                // with code 200, since the HTTP exchange itself succeeded.
                Log.error("actionName=[" + this.actionName + "] - Error reading XML", e);
                if (this.listener != null) {
                    executor.execute(new ResponseDeliveryRunnable<>(this.listener, jangoService.getString(R.string.error_malformed_response_with_id), 200));
                }
            }
        }
    }

    /**
     * Acts only when the data limit is enabled and the device is on mobile data. Then, when fewer
     * than 1,000,000 bytes remain under the limit, it shows the data-limit notification. It never
     * stops the request.
     */
    private void checkDataLimit() {
        Preferences.getInstance().isEnableDataUsageLimit();
        Connectivity.isConnectedMobile(this.jangoService);
        Preferences.getInstance().isTrackWifiUsage();
        if (Preferences.getInstance().isEnableDataUsageLimit()) {
            if (Connectivity.isConnectedMobile(this.jangoService)) {
                long dataUsedInBytes = NetworkUsageTracker.getMobileRxBytes();
                long limitInBytes = NetworkUsageTracker.getPreferenceValue();
                Log.debug("dataUsedInBytes = " + dataUsedInBytes + "  limitInBytes = " + limitInBytes);
                // Example: limit 50,000,000 and used 49,500,000 leaves 500,000, which is under
                // 1,000,000, so the notification is shown. Used 40,000,000 leaves 10,000,000 and
                // nothing happens.
                if (limitInBytes - dataUsedInBytes < 1000000) {
                    Log.debug("Limit reached. Send notification");
                    this.jangoService.showDataLimitNotification();
                    return;
                }
                return;
            }
            Preferences.getInstance().isTrackWifiUsage();
        }
        Log.debug("Not connected to mobile or data usage tracking disabled");
    }

    /**
     * Builds "base/action.xml?k=v&...&av=N&signature=S". S is the lowercase hex HMAC-SHA1 of
     * "action" + actionName + each key and raw value joined without separators, taken in key
     * order. The query carries the URL-encoded values.
     */
    private String buildRequestUrl(String actionName, TreeMap<String, String> params, boolean appMode) {
        StringBuilder unencodedSignature = new StringBuilder();
        StringBuilder signature = new StringBuilder();
        String glue = "?";
        // Seconds since the epoch. put overwrites any earlier value, which is how a retried map
        // gets a new timestamp.
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("vendor_id", Constants.VENDOR_ID);
        unencodedSignature.append("action");
        unencodedSignature.append(actionName);
        // TreeMap iterates in ascending key order, so the signed string and the query list the
        // parameters alphabetically, e.g. direction before timestamp before vendor_id.
        for (Map.Entry<String, String> param : params.entrySet()) {
            unencodedSignature.append(param.getKey());
            unencodedSignature.append(param.getValue());
            try {
                signature.append(glue);
                signature.append(param.getKey());
                signature.append("=");
                // Only the query uses encoded values; the signed string takes them raw. For
                // example, q "rock roll" is signed as "qrock roll" but sent as q=rock+roll.
                signature.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                glue = "&";
            } catch (UnsupportedEncodingException e) {
                Log.errorWithThrowable("actionName=[" + actionName + "] - Error encoding url param (parameter=" + param.getKey() + ")", e);
                return null;
            }
        }
        try {
            // av goes into the query but not into the signed string. If the package lookup throws,
            // the URL is sent without av.
            PackageInfo pInfo = this.jangoService.getApplicationContext().getPackageManager().getPackageInfo(this.jangoService.getApplicationContext().getPackageName(), 0);
            signature.append(glue);
            signature.append("av=");
            signature.append(pInfo.versionCode);
        } catch (Exception e) {
            Log.errorWithThrowable("Error getting versionCode", e);
        }
        // glue is "&" by this point, since timestamp and vendor_id are always present.
        // widget_login is signed with the fixed widget key because no GUID exists yet, and every
        // other action with the session GUID, giving a 40-digit hex signature.
        String url = String.format("%s/%s.xml%s", new Object[]{buildBaseUrl(appMode), actionName, signature.append(glue).append("signature=").append(hmacSha1(unencodedSignature.toString(), actionName.equals("widget_login") ? Constants.WIDGET_LOGIN_KEY : this.jangoService.appSession.guid))});
        if (Constants.ENVIRONMENT == Environment.QA) {
            // In QA builds the GUID and the unsigned string are logged next to the URL, so a
            // signature can be recomputed by hand.
            Log.debug("GUID: " + this.jangoService.appSession.guid);
            Log.debug("actionName: " + actionName);
            Log.debug("unencodedSignature: " + unencodedSignature.toString());
        }
        return url;
    }

    /**
     * Wraps a stations listener for one generation. Only when requestId still matches
     * stationsRequestCounter does an answer update user.Stations and the paging fields. The
     * caller's listener always gets the answer or the failure.
     */
    private ResponseListener<Stations> createStationsPageListener(final int requestId, final int requestedPage, final int requestedPerPage, final boolean appending, final ResponseListener<Stations> listener) {
        return new ResponseListener<Stations>() {
            @Override
            public void onSuccess(Stations obj) {
                // An answer from an older generation leaves the cached list and paging untouched,
                // but it still reaches the listener below.
                if (requestId == ApiClient.this.stationsRequestCounter.get()) {
                    ApiClient.this.loadingStations = false;
                    if (obj != null && ApiClient.this.jangoService.appSession.user != null) {
                        ArrayList<Station> merged = new ArrayList<>();
                        // A full load replaces the list, while an appended page starts from the
                        // cached list so that earlier pages stay.
                        if (appending && ApiClient.this.jangoService.appSession.user.Stations != null) {
                            merged.addAll(ApiClient.this.jangoService.appSession.user.Stations);
                        }
                        Set<String> seenIds = new HashSet<>();
                        for (Station existing : merged) {
                            seenIds.add(existing.Id);
                        }
                        for (Station fetched : obj.stations) {
                            // HashSet.add returns false for an Id already seen, so duplicates
                            // across pages are dropped, while stations with a null Id are always
                            // kept. For example, cached A,B plus fetched B,C gives A,B,C.
                            if (fetched.Id == null || seenIds.add(fetched.Id)) {
                                merged.add(fetched);
                            }
                        }
                        ApiClient.this.jangoService.appSession.user.Stations = merged;
                        // loadStations passes as requestedPage the number of pages it folded into
                        // one request, so the next appended page continues after them.
                        ApiClient.this.currentPage = requestedPage;
                        ApiClient.this.pageSize = requestedPerPage;
                        // A missing HasMore counts as no further pages.
                        ApiClient.this.hasMore = obj.hasMore != null && obj.hasMore;
                    }
                    if (!appending) {
                        // A completed full load advances the generation, so an append started
                        // before it is ignored when it answers.
                        ApiClient.this.stationsRequestCounter.incrementAndGet();
                    }
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // Only an append of the current generation clears loadingStations, which lets the
                // next loadMoreStations start at once instead of waiting out the 60 s window.
                if (appending && requestId == ApiClient.this.stationsRequestCounter.get()) {
                    ApiClient.this.loadingStations = false;
                }
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        };
    }

    /**
     * Page size that fills the screen's long side with about 102 dp per row, plus 2 rows, clamped
     * to 10..100. Example: 1080x2340 px at density 2.625 gives 891.4 dp, /102 = 8.74, which rounds
     * up to 9, plus 2 gives 11.
     */
    private int calculateStationsPerPage() {
        DisplayMetrics metrics = this.jangoService.getApplicationContext().getResources().getDisplayMetrics();
        int rowCount = (int) Math.ceil(Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density / 102.0F);
        return Math.min(100, Math.max(10, rowCount + 2));
    }

    /**
     * Posts onProgress to the main thread, the same as every other delivery.
     */
    private void notifyProgress(ResponseListener<?> listener, int visibleCount) {
        if (listener != null) {
            this.executor.execute(() -> listener.onProgress(visibleCount));
        }
    }

    /**
     * Synchronized with nextPageFor, so the page record and the exhausted flag change together.
     * When HasMore is absent, a non-empty list means more pages may follow. For example, page 3
     * with an empty list and no HasMore marks the key exhausted.
     */
    private synchronized void storeBandsPage(String key, int loadedPage, Bands response) {
        this.pageByKey.put(key, Integer.valueOf(loadedPage));
        boolean serverHasMore = response.HasMore != null ? response.HasMore.booleanValue()
                : (response.BandsList != null && !response.BandsList.isEmpty());
        if (!serverHasMore) {
            this.exhaustedKeys.add(key);
        }
    }

    /**
     * Advancing the counter first makes every answer still on its way stale, including one already
     * queued on the main thread. The cancelled call's code-0 failure is then dropped by
     * isSuperseded.
     */
    private void cancelSongRequest() {
        this.songRequestCounter.incrementAndGet();
        Call call = this.currentSongCall;
        if (call != null) {
            call.cancel();
        }
        if (this.jangoService.player != null) {
            this.jangoService.player.requestInFlight = false;
        }
    }

    /**
     * Swaps the list out under the lock, so callbacks run without holding it and a caller who
     * arrives later starts a new login. Gives an empty list when logout has already dropped the
     * waiters.
     */
    private ArrayList<ResponseListener<String>> takePendingListeners() {
        ArrayList<ResponseListener<String>> pending;
        synchronized (this.listenersLock) {
            pending = this.guidListeners != null ? this.guidListeners : new ArrayList<>();
            this.guidListeners = null;
        }
        return pending;
    }

    /**
     * Semicolons and parentheses are removed from the model so they cannot break the parenthesized
     * part. Any character outside printable ASCII is then removed, since OkHttp rejects such
     * characters in header values.
     */
    static String buildUserAgent() {
        String model = (Build.MODEL == null ? "unknown" : Build.MODEL).replaceAll("[;()]", "").trim();
        return ("StreamRadio/6.9.5 (Android " + Build.VERSION.RELEASE + "; " + model + "; Build/156)").replaceAll("[^\\x20-\\x7E]", "");
    }

    /**
     * Two-letter code in upper case: the SIM's country first, then the network's country unless
     * the phone is CDMA, then the default locale's country. For example, a SIM country of "us"
     * gives "US".
     */
    private String getCountryCode() {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) this.jangoService.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                countryCode = simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    countryCode = networkCountry.toUpperCase(Locale.US);
                }
            }
            // This fallback is upper-cased with the default locale, unlike the Locale.US used for
            // the SIM and network codes.
            return countryCode == null ? Locale.getDefault().getCountry().toUpperCase() : countryCode;
        } catch (Exception e) {
            Log.errorWithThrowable("Error getting country code", e);
            // On an exception the method returns whatever it found before the exception, which may
            // be null. Callers then leave country_code out.
            return countryCode;
        }
    }

    /**
     * Returns the <error> tag's text, or the default message when the tag is missing or extraction
     * throws, with XML entities unescaped. For example, "Tom &amp; Jerry" becomes "Tom & Jerry".
     */
    private String parseErrorMessage(String responseBody, int responseCode) {
        String errorMessage = null;
        try {
            errorMessage = StringHelper.extractTagContent(responseBody, "error");
        } catch (Exception e) {
            Log.debugWithThrowable("Error parsing response", e);
        }
        if (errorMessage == null) {
            errorMessage = this.jangoService.getString(R.string.error_default);
        }
        return StringEscapeUtils.unescapeXml(errorMessage);
    }

    /**
     * Merges concurrent requests for a GUID into one widget_login. The first caller creates the
     * list and starts the login, later callers only join the list, and the single result is fanned
     * out to all of them.
     */
    private void queueWidgetLogin(final ResponseListener<String> listener) {
        synchronized (this.listenersLock) {
            if (this.guidListeners != null) {
                this.guidListeners.add(listener);
                return;
            }
            this.guidListeners = new ArrayList<>();
            this.guidListeners.add(listener);
        }
        // Started outside the lock with force false, so the session is not reset. Callers arriving
        // while it runs only join the list.
        widgetLogin(false, new ResponseListener<String>() {

            @Override
            public void onSuccess(String obj) {
                // Runs on the main thread and calls each waiter in the order it joined, outside
                // listenersLock.
                Iterator it = ApiClient.this.takePendingListeners().iterator();
                while (it.hasNext()) {
                    ((ResponseListener<String>) it.next()).onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Iterator it = ApiClient.this.takePendingListeners().iterator();
                while (it.hasNext()) {
                    ((ResponseListener<String>) it.next()).onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Used by login, registerUser and facebookLogin, which all need a new session and GUID before
     * they send credentials.
     */
    private void widgetLoginFresh(ResponseListener<String> listener) {
        widgetLogin(true, listener);
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Gets a GUID from widget_login. With force, the session is reset first. On success the GUID
     * and guestEnabled are stored in the session and the GUID is passed to listener; without a
     * GUID the call is a failure.
     */
    private void widgetLogin(boolean force, final ResponseListener<String> listener) {
        if (force) {
            // resetSession runs logout and then init, so every call in flight is cancelled and the
            // GUID is cleared before the new one is requested.
            resetSession();
        }
        // Goes through executeRequest like any action. That method lets widget_login past its GUID
        // check and signs it with the widget key.
        requestWithoutParams("widget_login", RawXmlResponse.class, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse xml) {
                if (!(xml == null || xml.content == null)) {
                    ApiClient.this.jangoService.appSession.guid = StringHelper.extractTagContent(xml.content, "guid");
                    String guestDisabled = StringHelper.extractTagContent(xml.content, "guest_disabled");
                    // guestEnabled is true only when guest_disabled reads "false" in any letter
                    // case. A missing tag gives false.
                    ApiClient.this.jangoService.appSession.guestEnabled = guestDisabled != null && guestDisabled.equalsIgnoreCase("false");
                }
                // Checked even after an empty response, so an answer without <guid> becomes a
                // failure with 500 rather than a success with null.
                if (ApiClient.this.jangoService.appSession.guid == null) {
                    Log.error("widget_login response has no GUID");
                    if (listener != null) {
                        listener.onFailure(ApiClient.this.jangoService.getString(R.string.error_default), 500);
                        return;
                    }
                    return;
                }
                // The GUID is kept in preferences as well as in the session.
                Preferences.getInstance().setGUID(ApiClient.this.jangoService.appSession.guid);
                if (listener != null) {
                    listener.onSuccess(ApiClient.this.jangoService.appSession.guid);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // This path does not check listener for null, unlike the success path. Every
                // caller in this class passes a listener.
                listener.onFailure(errorMessage, errorCode);
            }
        });
    }

    /**
     * Replaces the notification on AppSession.getInstance() only when the body contains a
     * <system_message> tag. Otherwise the current notification stays as it is.
     */
    private void parseSystemMessage(String responseBody) {
        AppSession session = AppSession.getInstance();
        if (StringHelper.extractTagContent(responseBody, "system_message") != null) {
            Log.debug("System message found");
            session.notification = new Notification();
            session.notification.title = StringHelper.extractTagContent(responseBody, "text");
            session.notification.url = StringHelper.extractTagContent(responseBody, "screen");
            session.notification.message = StringHelper.extractTagContent(responseBody, "url");
        }
    }

    /**
     * Example: 75250 ms gives minutes 1, seconds 15 and millis 250, printed as "01:15.250".
     * Minutes are not capped at 59.
     */
    private String formatDuration(long durationMs) {
        return String.format(Locale.US, "%02d:%02d.%03d", new Object[]{Integer.valueOf((int) (durationMs / 60000)), Integer.valueOf((int) ((durationMs % 60000) / 1000)), Integer.valueOf((int) (durationMs % 1000))});
    }

    /**
     * An answer belongs to the current song request only while no newer request and no
     * cancelSongRequest has moved the counter. For example, after ids 4 and then 5 are issued, the
     * answer for 4 is dropped.
     */
    private boolean isSuperseded(int requestId) {
        if (requestId == this.songRequestCounter.get()) {
            return false;
        }
        Log.debug("Song request superseded, dropping its result");
        return true;
    }

    /**
     * save(true) runs on the calling thread, and openMainScreen calls this on a thread of its own.
     */
    private void saveSession() {
        Log.debug("Saving session");
        this.jangoService.appSession.save(true);
    }

    /**
     * Called by both the stations answer and the 60 s fallback. compareAndSet lets only the first
     * of them through. For example, stations arriving at 3 s open the screen and the later timer
     * does nothing.
     */
    private void openMainScreen(AtomicBoolean opened, ResponseListener<Boolean> listener) {
        if (!opened.compareAndSet(false, true)) {
            return;
        }
        // A logout during the load leaves the listener uncalled, so the caller gets neither
        // success nor failure.
        if (this.jangoService.appSession.user == null) {
            Log.debug("Logged out during the preload, not opening the main screen");
            return;
        }
        WearContext.getInstance().updateContext();
        this.jangoService.updateCarMediaItems();
        if (listener != null) {
            listener.onSuccess(Boolean.TRUE);
        }
        // Started after the listener, so saving does not hold up the main screen.
        new Thread(() -> saveSession(), "SaveSession").start();
    }

    /**
     * The handler is bound to the main looper in init, so runnables run there in the order they
     * were posted.
     */
    private void postToMain(Runnable runnable) {
        this.mainHandler.post(runnable);
    }

    /**
     * Gives the next page to request for a band list, or 0 when the last page was already seen. An
     * empty list resets the key's record first. Without a record, the page is derived from the
     * size at 9 items per page: size 20 gives ceil(20/9) = 3, so page 4 comes next.
     */
    private synchronized int nextPageFor(String key, int currentSize) {
        if (currentSize == 0) {
            this.pageByKey.remove(key);
            this.exhaustedKeys.remove(key);
        }
        if (this.exhaustedKeys.contains(key)) {
            return 0;
        }
        Integer lastLoaded = this.pageByKey.get(key);
        int lastPage = lastLoaded != null ? lastLoaded.intValue() : (int) Math.ceil(currentSize / 9.0d);
        return lastPage + 1;
    }

    /**
     * Email login on a new session. The password is sent as an HMAC keyed by the new GUID, the
     * answer becomes session.user, the stored Facebook profile is cleared and the session is saved
     * before the caller hears of it.
     */
    public void login(String username, String password, final ResponseListener<User> listener) {
        widgetLoginFresh(new ResponseListener<String>() {

            @Override
            public void onSuccess(String obj) {
                TreeMap<String, String> params = new TreeMap<>();
                params.put("username", username);
                // The raw password never goes out here. It is signed with the GUID issued a moment
                // ago, so this step must follow the fresh widget_login.
                params.put("password", ApiClient.this.hmacSha1(password, ApiClient.this.jangoService.appSession.guid));
                String countryCode = ApiClient.this.getCountryCode();
                Log.debug("Country code: " + (countryCode != null ? countryCode : "null"));
                if (countryCode != null) {
                    params.put("country_code", countryCode);
                }
                // App mode forces https for this call.
                ApiClient.this.executeRequest("user_login", User.class, params, true, new ResponseListener<User>() {

                    @Override
                    public void onSuccess(User user) {
                        ApiClient.this.jangoService.appSession.user = user;
                        ApiClient.this.jangoService.appSession.user.IsAuthenticated = true;
                        ApiClient.this.jangoService.appSession.user.IsFacebookUser = false;
                        ApiClient.this.jangoService.appSession.user.Email = username;
                        Preferences.getInstance().setEmail(username);
                        // The stored password and any Facebook profile left from an earlier login
                        // are cleared, so the preferences describe only this email user.
                        Preferences.getInstance().setPassword(null);
                        Preferences.getInstance().setFacebookUserId(null);
                        Preferences.getInstance().setFacebookUserFirstName(null);
                        Preferences.getInstance().setFacebookUserLastName(null);
                        Preferences.getInstance().setFacebookUserGender(null);
                        Preferences.getInstance().setFacebookUserYearOfBirth(null);
                        Preferences.getInstance().setFacebookUser(false);
                        // Saved before the listener runs, so the caller sees a session that is
                        // already persisted.
                        ApiClient.this.jangoService.appSession.save(true);
                        if (listener != null) {
                            listener.onSuccess(user);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        if (listener != null) {
                            listener.onFailure(errorMessage, errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Reads the explicit-content filter, scoped to a song when songId is given. setExplicitFilter
     * uses the same action with an enabled flag.
     */
    public void getExplicitFilter(String songId, final ResponseListener<ExplicitFilter> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (songId != null) {
            params.put("song_id", songId);
        }
        requestWithParams("explicit_filter", ExplicitFilter.class, params, new ResponseListener<ExplicitFilter>() {

            @Override
            public void onSuccess(ExplicitFilter obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * rating goes out as decimal text in direction. is_airplay is sent as "true" or "false", while
     * other calls use "1" and "0" for their flags.
     */
    public void rateSong(int rating, String artistId, String songId, boolean isAirplay, final ResponseListener<Rating> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("direction", Integer.toString(rating));
        if (artistId != null) {
            params.put("artist_id", artistId);
        }
        if (songId != null) {
            params.put("song_id", songId);
        }
        params.put("is_airplay", isAirplay ? "true" : "false");
        requestWithParams("rate", Rating.class, params, new ResponseListener<Rating>() {

            @Override
            public void onSuccess(Rating obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Sent in app mode, so over https. A null or empty reason is left out of the request.
     */
    public void requestAccountDeletion(String reason, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (reason != null && reason.length() > 0) {
            params.put("reason", reason);
        }
        executeRequest("request_account_deletion", RawXmlResponse.class, params, true, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Full reload of the station list. It asks for page 1 with enough rows to cover every station
     * already shown, so the list does not shrink, and it starts a new generation that makes older
     * answers stale.
     */
    public void loadStations(final ResponseListener<Stations> listener) {
        boolean stationsVisible;
        User user = this.jangoService.appSession.user;
        if (user == null || user.Stations == null || user.Stations.isEmpty()) {
            stationsVisible = false;
        } else {
            stationsVisible = true;
        }
        int perPage = calculateStationsPerPage();
        int visibleCount = stationsVisible ? this.currentPage * this.pageSize : 0;
        // Example: perPage 11 with currentPage 3 and pageSize 11 shows 33 stations, so pages =
        // ceil(33/11) = 3 and per_page becomes 33. With 200 shown, 19 pages are capped at 100/11 =
        // 9, giving 99 rows. An empty list still asks for one page.
        int pages = Math.min(Math.max((visibleCount + perPage - 1) / perPage, 1), 100 / perPage);
        // Incrementing here makes every earlier stations answer stale, including an append still
        // running.
        int requestId = this.stationsRequestCounter.incrementAndGet();
        // Cleared because the append that set it now belongs to a stale generation and must not
        // hold back loadMoreStations.
        this.loadingStations = false;
        TreeMap<String, String> params = new TreeMap<>();
        params.put("page", "1");
        params.put("per_page", String.valueOf(perPage * pages));
        requestWithParams("stations", Stations.class, params, createStationsPageListener(requestId, pages, perPage, false, listener));
    }

    /**
     * Asks for the next song for the given event, with the current song, station, play position
     * and shuffle state. The request is tied to a new song generation, so a newer request or a
     * cancel drops this answer.
     */
    public void requestSong(String songEvent, final ResponseListener<Song> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        // Any exception while reading the session, e.g. a current song without Artist, is logged,
        // and the request goes out with the parameters gathered so far.
        try {
            if (this.jangoService.appSession.currentSong != null) {
                params.put("song_id", this.jangoService.appSession.currentSong.Id);
                params.put("artist_id", this.jangoService.appSession.currentSong.Artist.Id);
                params.put("monetized", this.jangoService.appSession.currentSong.IsAirplay ? "1" : "0");
            }
            if (this.jangoService.appSession.currentStation != null) {
                params.put("station_id", this.jangoService.appSession.currentStation.Id);
            }
            params.put("context", songEvent);
            // The player position is in milliseconds and offset is sent in whole seconds, e.g.
            // 95500 ms sends 95.
            params.put("offset", String.valueOf(this.jangoService.player.getCurrentPosition() / 1000));
            if (this.jangoService.appSession.shuffling) {
                params.put("shuffling", "1");
            }
        } catch (Exception e) {
            Log.errorWithThrowable("Unable to get request parameters", e);
        }
        params.put("br", Preferences.getInstance().getAudioQuality());
        // Posted on the calling thread before the request is enqueued.
        EventBus.getDefault().post(new SongRequestStartedEvent());
        // Unlike requestStationSong, the previous call is not cancelled here. Its answer is only
        // dropped by isSuperseded.
        final int requestId = this.songRequestCounter.incrementAndGet();
        requestWithParams("song", Song.class, params, new ResponseListener<Song>() {

            @Override
            public void onSuccess(Song obj) {
                if (!ApiClient.this.isSuperseded(requestId)) {
                    ApiClient.this.songReceived(obj, requestId, listener);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (!ApiClient.this.isSuperseded(requestId)) {
                    if (listener != null) {
                        listener.onFailure(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * Returns the station mix after the addition. A null stationId is left out of the request.
     */
    public void addToMix(String stationId, final ResponseListener<StationMix> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (stationId != null) {
            params.put("station_id", stationId);
        }
        requestWithParams("add_to_mix", StationMix.class, params, new ResponseListener<StationMix>() {

            @Override
            public void onSuccess(StationMix obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * logout clears the GUID and cancels all calls, then init builds new HTTP clients and a new
     * interceptor. The user and the current song in the session are left as they are.
     */
    public void resetSession() {
        logout();
        init(this.jangoService);
    }

    /**
     * score and offset are sent as decimal text, and song_id only when given.
     */
    public void sendAirplayRating(String songId, int rating, int offset, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (songId != null) {
            params.put("song_id", songId);
        }
        params.put("score", Integer.toString(rating));
        params.put("offset", Integer.toString(offset));
        requestWithParams("airplay_rating", RawXmlResponse.class, params, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /** "Try now": ends the interceptor's wait before a retry, so the request is sent again at once. */
    public void onCleared() {
        // notifyAll needs the monitor of waitLock, hence the synchronized block.
        synchronized (this.jangoInterceptor.waitLock) {
            this.jangoInterceptor.waitLock.notifyAll();
        }
    }

    /**
     * artist_name is always added, URL-encoded in the query and raw in the signed string.
     */
    public void searchArtists(String artistName, final ResponseListener<Artists> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("artist_name", artistName);
        requestWithParams("artist_search", Artists.class, params, new ResponseListener<Artists>() {

            @Override
            public void onSuccess(Artists obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * The answer goes through tuneIn, so it becomes the current song and station. Unlike
     * requestStationSong, this request does not check the song request counter.
     */
    public void requestArtistSong(String artistName, String songName, final ResponseListener<Song> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (artistName != null) {
            params.put("artist_name", artistName);
        }
        if (songName != null) {
            params.put("song_name", songName);
        }
        requestWithParams("artist_song", Song.class, params, new ResponseListener<Song>() {

            @Override
            public void onSuccess(Song obj) {
                ApiClient.this.tuneIn(obj, listener);
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * q is always sent. The result is passed on without touching the session.
     */
    public void search(String query, final ResponseListener<SearchStations> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("q", query);
        requestWithParams("search", SearchStations.class, params, new ResponseListener<SearchStations>() {

            @Override
            public void onSuccess(SearchStations obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Each returned song gets the given Artist object in place of whatever artist the XML held;
     * with a null artist every song gets null. The answer's songs list is iterated without a null
     * check.
     */
    public void getArtistSongs(final Artist artist, final ResponseListener<ArtistSongs> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (!(artist == null || artist.Id == null)) {
            params.put("artist_id", artist.Id);
        }
        requestWithParams("artist_songs", ArtistSongs.class, params, new ResponseListener<ArtistSongs>() {

            @Override
            public void onSuccess(ArtistSongs obj) {
                Iterator it = obj.songs.iterator();
                while (it.hasNext()) {
                    ((Song) it.next()).Artist = artist;
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Answered raw. The cached band lists are not changed here.
     */
    public void becomeBandFan(String bandId, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (bandId != null) {
            params.put("band_id", bandId);
        }
        requestWithParams("bc_become_fan", RawXmlResponse.class, params, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Loads the next page of discovered bands for one genre. Paging is keyed per genre, and the
     * current count comes from that genre's list in user.AirplayBands, which is created when
     * missing. This needs a signed-in user.
     */
    public void discoverBands(String genreId, final ResponseListener<Bands> listener) {
        if (this.jangoService.appSession.user.AirplayBands == null) {
            this.jangoService.appSession.user.AirplayBands = new HashMap<>();
        }
        // A null genreId is a valid HashMap key and gives the paging key "discover-null".
        if (this.jangoService.appSession.user.AirplayBands.get(genreId) == null) {
            this.jangoService.appSession.user.AirplayBands.put(genreId, new ArrayList<>());
        }
        final String key = "discover-" + genreId;
        final int page = nextPageFor(key, this.jangoService.appSession.user.AirplayBands.get(genreId).size());
        // 0 means the last page was already seen. The listener then gets an empty Bands at once
        // and no request is sent.
        if (page == 0) {
            if (listener != null) {
                listener.onSuccess(new Bands());
            }
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("page", String.valueOf(page));
        if (genreId != null) {
            params.put("airplay_genre_id", genreId);
        }
        requestWithParams("bc_discover", Bands.class, params, new ResponseListener<Bands>() {

            @Override
            public void onSuccess(Bands obj) {
                // Stored before the listener runs, so a caller that checks isExhausted inside
                // onSuccess already sees the new state.
                ApiClient.this.storeBandsPage(key, page, obj);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Next page of the user's own bands. Paging reads the size of MyBands but this method never
     * appends to it, and each band on the page is flagged IsRated before delivery.
     */
    public void loadMyBands(final ResponseListener<Bands> listener) {
        if (this.jangoService.appSession.user.MyBands == null) {
            this.jangoService.appSession.user.MyBands = new ArrayList<>();
        }
        final int page = nextPageFor("my-bands", this.jangoService.appSession.user.MyBands.size());
        if (page == 0) {
            if (listener != null) {
                listener.onSuccess(new Bands());
            }
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("page", String.valueOf(page));
        requestWithParams("bc_my_bands", Bands.class, params, new ResponseListener<Bands>() {

            @Override
            public void onSuccess(Bands obj) {
                ApiClient.this.storeBandsPage("my-bands", page, obj);
                Iterator it = obj.BandsList.iterator();
                while (it.hasNext()) {
                    ((Band) it.next()).IsRated = true;
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Keys stay set until loadMainScreen clears them, and isLoaded reads them.
     */
    public synchronized void markLoaded(String key) {
        this.loadedKeys.add(key);
    }

    /**
     * Same paging as loadMyBands under the key "top-picks", with the size of TopPicks as the
     * current count.
     */
    public void loadTopPicks(final ResponseListener<Bands> listener) {
        if (this.jangoService.appSession.user.TopPicks == null) {
            this.jangoService.appSession.user.TopPicks = new ArrayList<>();
        }
        final int page = nextPageFor("top-picks", this.jangoService.appSession.user.TopPicks.size());
        if (page == 0) {
            if (listener != null) {
                listener.onSuccess(new Bands());
            }
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("page", String.valueOf(page));
        requestWithParams("bc_top_picks", Bands.class, params, new ResponseListener<Bands>() {

            @Override
            public void onSuccess(Bands obj) {
                ApiClient.this.storeBandsPage("top-picks", page, obj);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * A 401 or 404 from share_email reaches the listener with the server's message and never logs
     * the user out or shows a retry prompt.
     */
    public void shareByEmail(String email, String artistId, final ResponseListener<AirplayShareEmail> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (email != null) {
            params.put("email", email);
        }
        if (artistId != null) {
            params.put("artist_id", artistId);
        }
        requestWithParams("share_email", AirplayShareEmail.class, params, new ResponseListener<AirplayShareEmail>() {

            @Override
            public void onSuccess(AirplayShareEmail obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * The cached list is replaced, not merged, and only while a user is signed in. The listener
     * gets the answer either way.
     */
    public void loadBannedSongs(final ResponseListener<BannedSongs> listener) {
        requestWithoutParams("banned_songs", BannedSongs.class, new ResponseListener<BannedSongs>() {

            @Override
            public void onSuccess(BannedSongs obj) {
                if (!(obj == null || ApiClient.this.jangoService.appSession.user == null)) {
                    ApiClient.this.jangoService.appSession.user.BannedSongs = obj.songs;
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Creates an account on the current GUID, without a fresh widget_login. Null and empty fields
     * are both left out, and the password is sent as given over https, not as the HMAC that login
     * sends.
     */
    public void signUp(final String email, String password, String gender, String yob, final ResponseListener<User> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (email != null && email.length() > 0) {
            params.put("email", email);
        }
        if (password != null && password.length() > 0) {
            params.put("password", password);
        }
        if (gender != null && gender.length() > 0) {
            params.put("gender", gender);
        }
        if (yob != null && yob.length() > 0) {
            params.put("yob", yob);
        }
        executeRequest("signup", User.class, params, true, new ResponseListener<User>() {

            @Override
            public void onSuccess(User obj) {
                ApiClient.this.jangoService.appSession.user = obj;
                ApiClient.this.jangoService.appSession.user.IsAuthenticated = true;
                ApiClient.this.jangoService.appSession.user.IsFacebookUser = false;
                ApiClient.this.jangoService.appSession.user.Email = email;
                Preferences.getInstance().setEmail(email);
                Preferences.getInstance().setPassword(null);
                Preferences.getInstance().setFacebookUserId(null);
                Preferences.getInstance().setFacebookUserFirstName(null);
                Preferences.getInstance().setFacebookUserLastName(null);
                Preferences.getInstance().setFacebookUserGender(null);
                Preferences.getInstance().setFacebookUserYearOfBirth(null);
                Preferences.getInstance().setFacebookUser(false);
                // A new account may come back without stations. An empty list lets station code
                // iterate without a null check.
                if (ApiClient.this.jangoService.appSession.user.Stations == null) {
                    ApiClient.this.jangoService.appSession.user.Stations = new ArrayList<>();
                }
                ApiClient.this.jangoService.appSession.save(true);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Only the current password is signed with the GUID. The new password is sent as given, twice,
     * as new_password and re_password, over https.
     */
    public void changePassword(String currentPassword, String newPassword, final ResponseListener<User> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (currentPassword != null) {
            params.put("cur_password", hmacSha1(currentPassword, this.jangoService.appSession.guid));
        }
        if (newPassword != null) {
            params.put("new_password", newPassword);
            params.put("re_password", newPassword);
        }
        executeRequest("change_password", User.class, params, true, new ResponseListener<User>() {

            @Override
            public void onSuccess(User obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // Codes 200 to 299 arrive here only from a 2xx answer that carries <error>; these
                // count as success and the listener gets null. Network failures (0) and HTTP
                // errors stay failures.
                if (errorCode < 200 || errorCode > 299) {
                    if (listener != null) {
                        listener.onFailure(errorMessage, errorCode);
                    }
                    return;
                }
                onSuccess(null);
            }
        });
    }

    /**
     * Loads the next page of song history, 10 songs per page, and appends it to the cached
     * history.
     */
    public void loadSongHistory(final ResponseListener<ArtistSongs> listener) {
        if (this.jangoService.appSession.user.songHistory == null) {
            this.jangoService.appSession.user.songHistory = new ArrayList<>();
        }
        int rest = this.jangoService.appSession.user.songHistory.size() % 10;
        TreeMap<String, String> params = new TreeMap<>();
        // page = size/10 + 1, plus 1 more when the size is not a multiple of 10. Size 0 asks for
        // page 1, size 20 for page 3 and size 25 for page 4.
        params.put("page", String.valueOf((this.jangoService.appSession.user.songHistory.size() / 10) + 1 + (rest > 0 ? 1 : 0)));
        requestWithParams("song_history", ArtistSongs.class, params, new ResponseListener<ArtistSongs>() {

            @Override
            public void onSuccess(ArtistSongs obj) {
                // Appended, so the next call's page follows from the new size. The answer's songs
                // list is used without a null check.
                ApiClient.this.jangoService.appSession.user.songHistory.addAll(obj.songs);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Keeps at most one pending settings load. Any earlier timer is cancelled and a new one fires
     * loadSettings after the given number of seconds, on the timer's own thread.
     */
    protected void scheduleSettingsReload(int seconds) {
        try {
            if (this.reloadTimer != null) {
                this.reloadTimer.cancel();
            }
            Log.debug("Execute timer task in " + seconds + " seconds");
            // A new Timer each time, because a cancelled Timer accepts no further tasks. Each
            // Timer runs its tasks on a background thread of its own.
            this.reloadTimer = new Timer();
            this.reloadTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Log.debug("Executing timer task");
                    ApiClient.this.loadSettings();
                }
            }, seconds * 1000L);
        } catch (Exception e) {
            Log.errorWithThrowable("Error starting timer", e);
        }
    }

    /**
     * Clears both copies of the cookies: the persistor holds the saved ones, and the jar keeps its
     * own cache in memory, which would still send old cookies if only the saved ones were cleared.
     */
    public void clearCookies() {
        new SharedPrefsCookiePersistor(this.jangoService).clear();
        if (this.httpClient != null && (this.httpClient.cookieJar() instanceof ClearableCookieJar)) {
            ((ClearableCookieJar) this.httpClient.cookieJar()).clear();
        }
    }

    /**
     * Two chained requests: station_info, then station_songs, whose songs are attached to the info
     * before the listener gets it.
     */
    public void getStationInfo(final String stationId, final String genreId, final ResponseListener<StationInformation> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (stationId != null) {
            params.put("station_id", stationId);
        }
        if (genreId != null) {
            params.put("genre_id", genreId);
        }
        requestWithParams("station_info", StationInformation.class, params, new ResponseListener<StationInformation>() {

            @Override
            public void onSuccess(final StationInformation info) {
                // Songs are fetched by the station id, or by the genre id when no station id was
                // given. A failure here fails the whole call even though station_info succeeded.
                ApiClient.this.getStationSongs(stationId != null ? stationId : genreId, new ResponseListener<ArtistSongs>() {

                    @Override
                    public void onSuccess(ArtistSongs obj) {
                        info.songs = obj.songs;
                        if (listener != null) {
                            listener.onSuccess(info);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        if (listener != null) {
                            listener.onFailure(errorMessage, errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Ends network activity for the session: the settings timer, the GUID, the GUID waiters, every
     * call in flight and the interceptor's waits. The user object is not touched here.
     */
    public void logout() {
        cancelTimer();
        AppSession.getInstance().guid = null;
        synchronized (this.listenersLock) {
            // Waiters for a pending GUID are dropped without being called. The widget_login they
            // were waiting for is cancelled just below, and its failure then finds an empty list.
            this.guidListeners = null;
        }
        // Every cancelled call reports code 0 to its listener through the canceled branch of
        // ResponseCallback. plainHttpClient shares this dispatcher, so a running settings load is
        // cancelled too.
        this.httpClient.dispatcher().cancelAll();
        // Also ends the interceptor's waits, which the 410 branch of onResponse reports as a plain
        // failure without a prompt.
        this.jangoInterceptor.cancel();
    }

    /**
     * Reads the mix of the given station. A null stationId is left out.
     */
    public void getStationMix(String stationId, final ResponseListener<StationMix> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (stationId != null) {
            params.put("station_id", stationId);
        }
        requestWithParams("station_mix", StationMix.class, params, new ResponseListener<StationMix>() {

            @Override
            public void onSuccess(StationMix obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Starts shuffle play over two or more stations. With fewer than two, the listener gets a
     * fixed English failure with 500 and no request is sent.
     */
    public void shuffleStations(final ArrayList<Station> stations, final ResponseListener<Song> listener) {
        if (stations == null || stations.size() < 2) {
            if (listener != null) {
                listener.onFailure("No stations selected", 500);
            }
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        if (!Player.getInstance().started) {
            // song=1 is sent only while the player has not started yet.
            params.put("song", "1");
        }
        StringBuffer stationIds = new StringBuffer();
        String delimiter = "";
        Iterator it = stations.iterator();
        while (it.hasNext()) {
            // Ids are joined by commas in list order, e.g. stations 12 and 40 send
            // station_ids=12,40, which appears as 12%2C40 in the query.
            stationIds.append(delimiter).append(((Station) it.next()).Id);
            delimiter = ",";
        }
        params.put("station_ids", stationIds.toString());
        requestWithParams("station_shuffle", Song.class, params, new ResponseListener<Song>() {

            @Override
            public void onSuccess(Song song) {
                // The stations are stored in the service before shuffleStarted switches shuffling
                // on.
                ApiClient.this.jangoService.setShuffleStations(stations);
                ApiClient.this.shuffleStarted(song, listener);
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Deletes only on the server. user.BannedSongs keeps the song until loadBannedSongs replaces
     * the list.
     */
    public void deleteBannedSong(String songId, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (songId != null) {
            params.put("song_id", songId);
        }
        requestWithParams("delete_banned_song", RawXmlResponse.class, params, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Passes the songs through without caching them. getStationInfo also uses this call with a
     * genre id in place of a station id.
     */
    public void getStationSongs(String stationId, final ResponseListener<ArtistSongs> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (stationId != null) {
            params.put("station_id", stationId);
        }
        requestWithParams("station_songs", ArtistSongs.class, params, new ResponseListener<ArtistSongs>() {

            @Override
            public void onSuccess(ArtistSongs obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Deletes only on the server. user.FavoriteSongs keeps the song until loadFavoriteSongs
     * replaces the list.
     */
    public void deleteFavoriteSong(String songId, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (songId != null) {
            params.put("song_id", songId);
        }
        requestWithParams("delete_favorite_song", RawXmlResponse.class, params, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Deletes a station on the server and then removes the first cached station whose Id matches,
     * ignoring letter case. This needs a signed-in user with a station list.
     */
    public void deleteStation(final String stationId, final ResponseListener<Stations> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("station_id", stationId);
        requestWithParams("delete_station", Stations.class, params, new ResponseListener<Stations>() {

            @Override
            public void onSuccess(Stations obj) {
                Station stationToRemove = null;
                Iterator it = ApiClient.this.jangoService.appSession.user.Stations.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Station station = (Station) it.next();
                    if (station.Id != null && station.Id.equalsIgnoreCase(stationId)) {
                        stationToRemove = station;
                        break;
                    }
                }
                // When nothing matched, remove is called with null and returns false unless the
                // list holds a null entry.
                ApiClient.this.jangoService.appSession.user.Stations.remove(stationToRemove);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // A 2xx failure counts as success: the cached station is still removed and the
                // listener gets a null Stations.
                if (errorCode < 200 || errorCode > 299) {
                    if (listener != null) {
                        listener.onFailure(errorMessage, errorCode);
                    }
                    return;
                }
                onSuccess(null);
            }
        });
    }

    /**
     * The field keeps the cancelled Timer, and scheduleSettingsReload replaces it with a new one.
     */
    protected void cancelTimer() {
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
        }
    }

    /**
     * Prepares the main screen. It clears all band paging state, reloads the stations, and opens
     * the screen on the stations answer or after 60 s, whichever comes first, but only while a
     * user is still signed in.
     */
    public void loadMainScreen(final ResponseListener<Boolean> listener) {
        Log.debug("Loading main screen information");
        synchronized (this) {
            this.loadedKeys.clear();
            this.pageByKey.clear();
            this.exhaustedKeys.clear();
        }
        if (this.jangoService.appSession.user != null) {
            // Nulled so the next band loads create empty lists. nextPageFor then sees size 0 and
            // starts each list again at page 1.
            this.jangoService.appSession.user.MyBands = null;
            this.jangoService.appSession.user.AirplayBands = null;
            this.jangoService.appSession.user.TopPicks = null;
        }
        final AtomicBoolean loaded = new AtomicBoolean(false);
        Runnable finish = () -> openMainScreen(loaded, listener);
        // This 60 s fallback is never removed. When the stations answer first, it still fires
        // later, and openMainScreen's compareAndSet turns it into a no-op.
        this.mainHandler.postDelayed(() -> {
            if (!loaded.get()) {
                Log.debug("Station history not loaded after 60s, opening the main screen anyway");
            }
            finish.run();
        }, STATIONS_LOAD_TIMEOUT_MS);
        Log.debug("Loading stations");
        // Success and failure both open the screen. The stations answer and the fallback both run
        // on the main thread.
        loadStations(new ResponseListener<Stations>() {

            @Override
            public void onSuccess(Stations obj) {
                Log.debug("Stations loaded");
                finish.run();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                Log.warn("Stations failed");
                finish.run();
            }
        });
    }

    /**
     * Same action as getExplicitFilter, with enabled sent as "1" or "0". The returned filter is
     * passed on without caching it.
     */
    public void setExplicitFilter(boolean explicitFilter, final ResponseListener<ExplicitFilter> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("enabled", explicitFilter ? "1" : "0");
        requestWithParams("explicit_filter", ExplicitFilter.class, params, new ResponseListener<ExplicitFilter>() {

            @Override
            public void onSuccess(ExplicitFilter obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Looks up an artist by artist id, by song id, or by both. Null ids are left out.
     */
    public void getArtist(String artistId, String songId, final ResponseListener<Artist> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (artistId != null) {
            params.put("artist_id", artistId);
        }
        if (songId != null) {
            params.put("song_id", songId);
        }
        requestWithParams("artist", Artist.class, params, new ResponseListener<Artist>() {

            @Override
            public void onSuccess(Artist obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Registers a new account on a fresh session. Null fields are left out and the answer becomes
     * session.user, with the same preference cleanup and save as login.
     */
    public void registerUser(final String email, final String password, final String gender, final String yearOfBirth, final String firstName, final String lastName, final String zipCode, final ResponseListener<User> listener) {
        widgetLoginFresh(new ResponseListener<String>() {

            @Override
            public void onSuccess(String obj) {
                String countryCode = ApiClient.this.getCountryCode();
                Log.debug("Country code: " + (countryCode != null ? countryCode : "null"));
                TreeMap<String, String> params = new TreeMap<>();
                if (email != null) {
                    params.put("email", email);
                }
                if (password != null) {
                    params.put("password", password);
                }
                if (gender != null) {
                    params.put("gender", gender);
                }
                if (yearOfBirth != null) {
                    params.put("yob", yearOfBirth);
                }
                if (firstName != null) {
                    params.put("first_name", firstName);
                }
                if (lastName != null) {
                    params.put("last_name", lastName);
                }
                if (zipCode != null) {
                    params.put("zipcode", zipCode);
                }
                if (countryCode != null) {
                    params.put("country_code", countryCode);
                }
                // Sent in app mode over https. The password goes out as given, not signed.
                ApiClient.this.executeRequest("register", User.class, params, true, new ResponseListener<User>() {

                    @Override
                    public void onSuccess(User obj) {
                        ApiClient.this.jangoService.appSession.user = obj;
                        ApiClient.this.jangoService.appSession.user.IsAuthenticated = true;
                        ApiClient.this.jangoService.appSession.user.IsFacebookUser = false;
                        ApiClient.this.jangoService.appSession.user.Email = email;
                        Preferences.getInstance().setEmail(email);
                        Preferences.getInstance().setPassword(null);
                        Preferences.getInstance().setFacebookUserId(null);
                        Preferences.getInstance().setFacebookUserFirstName(null);
                        Preferences.getInstance().setFacebookUserLastName(null);
                        Preferences.getInstance().setFacebookUserGender(null);
                        Preferences.getInstance().setFacebookUserYearOfBirth(null);
                        Preferences.getInstance().setFacebookUser(false);
                        ApiClient.this.jangoService.appSession.save(true);
                        if (listener != null) {
                            listener.onSuccess(obj);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage, int errorCode) {
                        if (listener != null) {
                            listener.onFailure(errorMessage, errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * A station start with no particular first song, so radio_song_id is left out.
     */
    public void startStation(String stationId, String artistId, String genreId, final ResponseListener<Song> listener) {
        requestStationSong(stationId, artistId, genreId, null, listener);
    }

    /**
     * The cached favourites are replaced only while a user is signed in. The listener gets the
     * answer either way.
     */
    public void loadFavoriteSongs(final ResponseListener<FavoriteSongs> listener) {
        requestWithoutParams("favorite_songs", FavoriteSongs.class, new ResponseListener<FavoriteSongs>() {

            @Override
            public void onSuccess(FavoriteSongs obj) {
                if (!(obj == null || ApiClient.this.jangoService.appSession.user == null)) {
                    ApiClient.this.jangoService.appSession.user.FavoriteSongs = obj.songs;
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Starts a station from a station, artist or genre id, optionally with a given song. The
     * previous song request is cancelled and superseded first, and a current answer then goes
     * through tuneIn.
     */
    public void requestStationSong(String stationId, String artistId, String genreId, String customSongId, final ResponseListener<Song> listener) {
        // Cancelling first moves the counter before this request captures it, so this request is
        // the current one and the aborted song fetch's code-0 failure is dropped.
        cancelSongRequest();
        TreeMap<String, String> params = new TreeMap<>();
        if (stationId != null) {
            params.put("station_id", stationId);
        }
        if (artistId != null) {
            params.put("artist_id", artistId);
        }
        if (genreId != null) {
            params.put("genre_id", genreId);
        }
        if (customSongId != null) {
            params.put("radio_song_id", customSongId);
        }
        // br carries the chosen audio quality, as in requestSong.
        params.put("br", Preferences.getInstance().getAudioQuality());
        requestWithParams("station", Song.class, params, new ResponseListener<Song>() {
            // The song request counter was advanced by cancelSongRequest(); a later request supersedes this one
            private final int requestId = ApiClient.this.songRequestCounter.get();

            @Override
            public void onSuccess(Song obj) {
                if (!ApiClient.this.isSuperseded(requestId)) {
                    ApiClient.this.tuneIn(obj, listener);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (!ApiClient.this.isSuperseded(requestId)) {
                    if (listener != null) {
                        listener.onFailure(errorMessage, errorCode);
                    }
                }
            }
        });
    }

    /**
     * App mode, so https. The parsed User is passed to the listener and the session is not
     * changed.
     */
    public void forgotPassword(String username, final ResponseListener<User> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("username", username);
        executeRequest("forgot_password", User.class, params, true, new ResponseListener<User>() {

            @Override
            public void onSuccess(User obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Each of the two values is sent only when not null, and the answer is passed on raw.
     */
    public void sendMdc(String mdc, String mdc100, final ResponseListener<RawXmlResponse> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (mdc != null) {
            params.put("mdc", mdc);
        }
        if (mdc100 != null) {
            params.put("mdc100", mdc100);
        }
        requestWithParams("mdc", RawXmlResponse.class, params, new ResponseListener<RawXmlResponse>() {

            @Override
            public void onSuccess(RawXmlResponse obj) {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * The cached categories are replaced only while a user is signed in. The listener gets the
     * answer either way.
     */
    public void loadGenreCategories(final ResponseListener<GenreCategories> listener) {
        requestWithoutParams("genre_categories", GenreCategories.class, new ResponseListener<GenreCategories>() {

            @Override
            public void onSuccess(GenreCategories obj) {
                if (!(obj == null || ApiClient.this.jangoService.appSession.user == null)) {
                    ApiClient.this.jangoService.appSession.user.GenreCategories = obj.CategoriesList;
                }
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Unlike login, no fresh widget_login runs and the session is not updated. The password is
     * signed with the GUID held now, and the listener gets null on success.
     */
    public void loginUser(String username, String password, final ResponseListener<User> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("username", username);
        params.put("password", hmacSha1(password, this.jangoService.appSession.guid));
        String countryCode = getCountryCode();
        Log.debug("Country code: " + (countryCode != null ? countryCode : "null"));
        if (countryCode != null) {
            params.put("country_code", countryCode);
        }
        executeRequest("user_login", User.class, params, true, new ResponseListener<User>() {

            @Override
            public void onSuccess(User obj) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * init builds a new client each time it runs, so a reference kept across resetSession points
     * at the old client.
     */
    public OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    public String getFacebookLoginError() {
        return this.facebookLoginError;
    }

    /**
     * False until a stations answer of the current generation reports HasMore true.
     */
    public boolean isHasMore() {
        return this.hasMore;
    }

    /**
     * Sets up everything requests need, in order: the service, the main-thread handler and
     * executor, the signed and plain HTTP clients, then the first settings load if settings were
     * never loaded. resetSession calls it again to rebuild the clients.
     */
    public void init(final JangoService service) {
        OkHttpClient.Builder httpClientBuilder;
        PersistentCookieJar cookieJar;
        this.jangoService = service;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = runnable -> postToMain(runnable);
        httpClientBuilder = new OkHttpClient.Builder();
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(service));
        this.jangoInterceptor = new JangoInterceptor();
        String userAgent = buildUserAgent();
        // Added first, so the User-Agent header is already set when jangoInterceptor sees the
        // request.
        httpClientBuilder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build()));
        httpClientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        // CLEARTEXT is among the specs so the http base works when https is not required.
        // MODERN_TLS and COMPATIBLE_TLS cover https hosts.
        this.httpClient = httpClientBuilder.cookieJar(cookieJar).connectionSpecs(Arrays.asList(new ConnectionSpec[]{ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT})).addInterceptor(this.jangoInterceptor).build();
        // newBuilder shares the cookie jar, connection pool and dispatcher with httpClient. Only
        // the 8000 ms read timeout and the interceptor list differ.
        OkHttpClient.Builder plainBuilder = this.httpClient.newBuilder().readTimeout(8000L, TimeUnit.MILLISECONDS);
        // The builder holds its own copy of the interceptor list, so this removal leaves
        // httpClient unchanged and only the settings requests skip jangoInterceptor.
        plainBuilder.interceptors().remove(this.jangoInterceptor);
        this.plainHttpClient = plainBuilder.build();
        if (!AppSession.getInstance().settingsLoaded) {
            // A delay of 0 seconds, so the first settings load starts at once on the timer's
            // thread.
            scheduleSettingsReload(0);
        }
    }

    /**
     * True while any network is connected or connecting. No active network, or any exception
     * during the check, gives false.
     */
    public boolean isConnected() {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) this.jangoService.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.errorWithThrowable("Error checking internet connection", e);
            return false;
        }
    }

    /**
     * Reads the global airplane_mode_on setting. A missing value counts as 0, and any non-zero
     * value means airplane mode is on.
     */
    public boolean isAirplaneModeOn() {
        return SystemSettingsHelper.getGlobalInt(this.jangoService.getApplicationContext().getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    /**
     * True once storeBandsPage has seen the last page for key. nextPageFor clears it when the list
     * is empty again, and loadMainScreen clears it too.
     */
    public synchronized boolean isExhausted(String key) {
        return this.exhaustedKeys.contains(key);
    }

    public synchronized boolean isLoaded(String key) {
        return this.loadedKeys.contains(key);
    }

    /**
     * True once init has run, and it stays true after logout.
     */
    public boolean isInitialized() {
        return this.jangoService != null;
    }

    /**
     * Fetches and parses the settings file on plainHttpClient. On success the settings go into
     * AppSession and the next load is timed by their reloadInterval; on any failure the next load
     * comes in 10 s. Either way a SettingsLoadedEvent reports the outcome.
     */
    protected void loadSettings() {
        // The system property "evdelio.settings.url" points the app at another settings file.
        Request request = new Request.Builder().url(System.getProperty("evdelio.settings.url", "https://settings.streamradio.example/android-6.6.xml")).cacheControl(CacheControl.FORCE_NETWORK).build();
        FirebasePerfOkHttpClient.enqueue(this.plainHttpClient.newCall(request), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.errorWithThrowable("Error loading settings. Waiting for 10 seconds", e);
                ApiClient.this.scheduleSettingsReload(10);
                EventBus.getDefault().post(new SettingsLoadedEvent(false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        AppSession sharedInstance = AppSession.getInstance();
                        Settings settings = new Settings();
                        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                        xmlReader.setContentHandler(settings);
                        xmlReader.parse(new InputSource(new StringReader(response.body().string())));
                        // settingsLoaded makes any later init skip its initial load.
                        sharedInstance.setSettings(settings);
                        sharedInstance.settingsLoaded = true;
                        Log.debug("Settings loaded. Reload settings in " + settings.reloadInterval + " seconds");
                        // The next load is timed by the interval in seconds that the settings file
                        // itself gives.
                        ApiClient.this.scheduleSettingsReload(settings.reloadInterval);
                        EventBus.getDefault().post(new SettingsLoadedEvent(true));
                        return;
                    } catch (Exception e) {
                        Log.errorWithThrowable("Error reading XML. Waiting for 10 seconds", e);
                        // Parse errors retry in 10 s, the same as HTTP errors and transport
                        // failures, and each of them posts SettingsLoadedEvent(false).
                        ApiClient.this.scheduleSettingsReload(10);
                        EventBus.getDefault().post(new SettingsLoadedEvent(false));
                        return;
                    }
                }
                Log.error("Error loading settings. Waiting for 10 seconds");
                ApiClient.this.scheduleSettingsReload(10);
                EventBus.getDefault().post(new SettingsLoadedEvent(false));
            }
        });
    }

    /**
     * Appends the next stations page of the current page size. When no further page exists, a
     * recent load is still running, or no full load has set pageSize yet, the listener gets
     * onSuccess(null) at once, so callers must accept a null Stations.
     */
    public void loadMoreStations(final ResponseListener<Stations> listener) {
        boolean staleRequestInFlight = false;
        // Example: an append started 20 s ago and still marked loading blocks this call. One
        // started 70 s ago counts as lost, and a new append begins.
        if (this.loadingStations && SystemClock.elapsedRealtime() - this.lastStationLoadTime < STATIONS_LOAD_TIMEOUT_MS) {
            staleRequestInFlight = true;
        }
        if (!this.hasMore || staleRequestInFlight || this.pageSize <= 0) {
            if (listener != null) {
                listener.onSuccess(null);
            }
            return;
        }
        this.loadingStations = true;
        this.lastStationLoadTime = SystemClock.elapsedRealtime();
        int nextPage = this.currentPage + 1;
        TreeMap<String, String> params = new TreeMap<>();
        params.put("page", String.valueOf(nextPage));
        params.put("per_page", String.valueOf(this.pageSize));
        // Captures the current generation without advancing it, so a later loadStations makes this
        // answer stale.
        requestWithParams("stations", Stations.class, params, createStationsPageListener(this.stationsRequestCounter.get(), nextPage, this.pageSize, true, listener));
    }

    /**
     * The genres of one category, or with no category id only the signing parameters are sent. The
     * result is not cached.
     */
    public void getGenres(final String categoryId, final ResponseListener<Genres> listener) {
        TreeMap<String, String> params = new TreeMap<>();
        if (categoryId != null) {
            params.put("genre_category_id", categoryId);
        }
        requestWithParams("genres", Genres.class, params, new ResponseListener<Genres>() {

            @Override
            public void onSuccess(Genres genres) {
                if (listener != null) {
                    listener.onSuccess(genres);
                }
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                if (listener != null) {
                    listener.onFailure(errorMessage, errorCode);
                }
            }
        });
    }

    /**
     * Handles a song answer that also tunes in a station. Without a Station, the listener gets a
     * failure instead.
     */
    private void tuneIn(final Song song, final ResponseListener<Song> listener) {
        // Null song or null Station is reported as "Station not found" with code 500.
        if (song != null && song.Station != null) {
            this.jangoService.appSession.currentSong = song;
            this.jangoService.appSession.currentStation = song.Station;
            this.jangoService.appSession.currentStation.tunedIn = true;
            // Reloads stations so the newly tuned station shows in the list.
            loadStations(null);
            // completeSongRequest runs on the main thread once the artist image, or the bundled
            // fallback, is in place.
            downloadArtistImage(song, () -> completeSongRequest(song, listener));
        } else if (listener != null) {
            listener.onFailure("Station not found", 500);
        }
    }

    /**
     * Handles the answer to a song request. Every step is dropped once a later song request
     * supersedes it.
     */
    private void songReceived(final Song song, final int requestId, final ResponseListener<Song> listener) {
        this.jangoService.appSession.currentSong = song;
        // A song without a Station sets currentStation to null here.
        this.jangoService.appSession.currentStation = song.Station;
        // Stations reload only in shuffle mode, where the station can change from song to song.
        if (this.jangoService.appSession.shuffling) {
            loadStations(null);
        }
        // Static counter shared by all ApiClient instances. It is incremented before the image is
        // ready.
        ++ApiClient.pendingCount;
        // A missing notification keeps the previous one rather than clearing it.
        if (song.Notification != null) {
            this.jangoService.appSession.notification = song.Notification;
        }
        downloadArtistImage(song, () -> {
            // Checked again because the image download can outlast a newer song request.
            if (!isSuperseded(requestId)) {
                // The next song of the station plays on; a tuned-in song is started by the
                // screen that opens the player.
                this.jangoService.player.startPlayer();
                completeSongRequest(song, listener);
            }
        });
    }

    /**
     * Handles the song answer that starts shuffle play over the stations just stored.
     */
    private void shuffleStarted(final Song song, final ResponseListener<Song> listener) {
        // Shuffle is switched on even when the response carries no song or station.
        this.jangoService.appSession.shuffling = true;
        if (song != null && song.Station != null) {
            this.jangoService.appSession.currentSong = song;
            this.jangoService.appSession.currentStation = song.Station;
            this.jangoService.appSession.currentStation.tunedIn = true;
            loadStations(null);
            downloadArtistImage(song, () -> completeSongRequest(song, listener));
        } else if (listener != null) {
            // Unlike the other handlers, a missing station is reported as success with the song,
            // which may be null.
            listener.onSuccess(song);
        }
    }

    /** The new song is current: every screen hears of it, then the caller. */
    private void completeSongRequest(Song song, ResponseListener<Song> listener) {
        // The event goes out before the listener, so subscribed screens update first.
        EventBus.getDefault().post(new SongRequestCompletedEvent());
        if (listener != null) {
            listener.onSuccess(song);
        }
    }

    /**
     * Downloads the song's artist image and its blurred copy on a background thread (each attempt
     * blocks up to 10000 ms), falls back to the bundled images after the last attempt, then runs
     * onDone on the main thread.
     */
    private void downloadArtistImage(final Song song, final Runnable onDone) {
        Log.debug("Download album image");
        final RetryManager manager = new RetryManager(2, 0, 0, 500);
        manager.setListener(new RetryManager.Listener() {
            @Override
            public boolean shouldRetry(RetryManager retryManager) {
                Log.debug("onFailure: " + retryManager.toString());
                // Always true, so only the attempt limit given to RetryManager stops the retries.
                return true;
            }

            @Override
            public void onGiveUp(RetryManager retryManager) {
                Log.debug("onSuccess: " + retryManager.toString());
            }
        });
        manager.scheduleAttempt(new Runnable() {
            @Override
            public void run() {
                Log.debug("Downloading bitmap");
                // get with a 10000 ms timeout blocks this worker thread, and a timeout ends in the
                // catch like any other download error. song.Artist must be set.
                Future<Bitmap> future = Glide.with(jangoService).asBitmap().load(song.Artist.ImageUrl).submit();
                try {
                    Bitmap bitmap = future.get(10000L, TimeUnit.MILLISECONDS);
                    Log.debug("Bitmap downloaded");
                    manager.onSuccess();
                    song.Artist.imageBitmap = bitmap;
                    song.Artist.artBitmap = ImageHelper.createBlurredBitmap(song.Artist.imageBitmap);
                    // post hands onDone to the main handler, so the completion code runs on the
                    // main thread.
                    post(onDone);
                } catch (Exception e) {
                    Log.error("Error downloading image");
                    // Falls back to bundled images only after the last attempt; earlier failures retry.
                    if (!manager.hasAttemptsRemaining()) {
                        // Both bundled drawables are cast to BitmapDrawable, so they must be
                        // bitmap resources.
                        BitmapDrawable imageDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(jangoService.getResources(), R.drawable.album, null);
                        BitmapDrawable artDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(jangoService.getResources(), R.drawable.bg_player_default, null);
                        song.Artist.imageBitmap = imageDrawable.getBitmap();
                        song.Artist.artBitmap = ImageHelper.createBlurredBitmap(artDrawable.getBitmap());
                        manager.onSuccess();
                        post(onDone);
                    } else {
                        manager.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Facebook login: a fresh session, then facebook_login with the profile. On success the session
     * and the preferences get the user before the caller hears of it.
     */
    public void facebookLogin(final String graphId, final String accessToken, final String email, final String firstName, final String lastName, final String gender, final String yearOfBirth, final ResponseListener<User> listener) {
        // The fresh widget_login resets the session first, so the Facebook login runs on a new
        // GUID.
        widgetLoginFresh(new ResponseListener<String>() {
            @Override
            public void onFailure(String error, int errorTypeCode) {
                if (listener != null) {
                    listener.onFailure(error, errorTypeCode);
                }
            }

            @Override
            public void onSuccess(String guid) {
                // Null fields are left out, so absent profile values are not sent. TreeMap keeps the
                // parameters sorted by key.
                TreeMap<String, String> params = new TreeMap<>();
                if (graphId != null) {
                    params.put("graph_id", graphId);
                }
                if (accessToken != null) {
                    params.put("access_token", accessToken);
                }
                if (email != null) {
                    params.put("email", email);
                }
                if (firstName != null) {
                    params.put("first_name", firstName);
                }
                if (lastName != null) {
                    params.put("last_name", lastName);
                }
                if (gender != null) {
                    params.put("gender", gender);
                }
                if (yearOfBirth != null) {
                    params.put("yob", yearOfBirth);
                }
                // The country code is sent only when known; otherwise the log shows "null".
                String countryCode = getCountryCode();
                Log.debug("Country code: " + (countryCode != null ? countryCode : "null"));
                if (countryCode != null) {
                    params.put("country_code", countryCode);
                }
                // The nested listener updates the session before forwarding to the same caller listener.
                // Failures from either step reach that listener unchanged.
                executeRequest("facebook_login", User.class, params, true, new ResponseListener<User>() {
                    @Override
                    public void onSuccess(User result) {
                        AppSession session = jangoService.appSession;
                        session.user = result;
                        session.user.IsAuthenticated = true;
                        session.user.IsFacebookUser = true;
                        // The email passed to the login call replaces the server's value only when it is not null.
                        if (email != null) {
                            session.user.Email = email;
                        }
                        Preferences prefs = Preferences.getInstance();
                        // Profile values are passed through even when null, unlike the request parameters, which
                        // skip nulls.
                        prefs.setFacebookUserId(graphId);
                        prefs.setFacebookUserFirstName(firstName);
                        prefs.setFacebookUserLastName(lastName);
                        prefs.setFacebookUserGender(gender);
                        prefs.setFacebookUserYearOfBirth(yearOfBirth);
                        prefs.setFacebookUser(true);
                        // The session is logged in (isLoggedIn) from here on, before the caller's
                        // listener runs.
                        session.save(true);
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(String error, int errorTypeCode) {
                        if (listener != null) {
                            listener.onFailure(error, errorTypeCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Renames a station on the server, then renames the matching cached station before passing a
     * station on to the caller's listener.
     */
    public void renameStation(Station station, final String stationName, final ResponseListener<Station> listener) {
        // station must not be null, and only its Id is read.
        final String stationId = station.Id;
        TreeMap<String, String> params = new TreeMap<>();
        params.put("station_id", stationId);
        params.put("station_name", stationName);
        requestWithParams("rename_station", Station.class, params, new ResponseListener<Station>() {
            @Override
            public void onFailure(String message, int code) {
                if (listener != null) {
                    listener.onFailure(message, code);
                }
            }

            @Override
            public void onSuccess(Station station) {
                // Rename the first cached station with the matching id and report that one
                ArrayList<Station> stations = jangoService.appSession.user.Stations;
                int size = stations.size();
                int i = 0;
                while (i < size) {
                    Station candidate = stations.get(i);
                    i++;
                    // Ids compare case-insensitively. If nothing matches, the station from the response is
                    // reported unchanged.
                    if (candidate.Id != null && candidate.Id.equalsIgnoreCase(stationId)) {
                        candidate.Name = stationName;
                        // The cached instance replaces the response object, so the listener sees the renamed
                        // entry held in state.
                        station = candidate;
                        break;
                    }
                }
                if (listener != null) {
                    listener.onSuccess(station);
                }
            }
        });
    }

    /**
     * Even with zero delay the runnable runs later, after the main thread's current message, never
     * inline.
     */
    protected void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Gives the HMAC-SHA1 of value under key as lowercase hex, 40 characters for the 20-byte
     * digest. It signs URLs and also hides passwords before they are sent.
     */
    public String hmacSha1(String value, String key) {
        try {
            // Key and value are turned into bytes with the platform default charset, UTF-8 on
            // Android.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes());
            if (rawHmac == null) {
                return "";
            }
            StringBuilder result = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
                // The mask keeps the shift from carrying the sign. Byte 0xA7 is -89: -89 >> 4 is
                // -6, and -6 & 15 is 10, giving 'a'; -89 & 15 is 7, giving '7', so the pair is
                // "a7".
                result.append("0123456789abcdef".charAt((b >> 4) & 15));
                result.append("0123456789abcdef".charAt(b & 15));
            }
            return result.toString();
        } catch (Exception e) {
            Log.errorWithThrowable("Error creating hash", e);
            // Any failure, including a null key, gives null instead of throwing.
            return null;
        }
    }

    /**
     * delay is in milliseconds on the main looper. Runnables posted with equal delays run in the
     * order they were posted.
     */
    protected void postDelayed(final Runnable runnable, long delay) {
        this.mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Carries one result or one failure to a listener. The constructor used sets success, and run
     * calls onSuccess or onFailure to match. executor posts it so the callback runs on the main
     * thread.
     */
    class ResponseDeliveryRunnable<T> implements Runnable {

        private int errorCode;
        private String errorMessage;
        private ResponseListener<T> listener;
        private T result;
        private boolean success;

        public ResponseDeliveryRunnable(ResponseListener<T> listener, T result) {
            this.listener = listener;
            this.success = true;
            this.result = result;
        }

        public ResponseDeliveryRunnable(ResponseListener<T> listener, String errorMessage, int errorCode) {
            this.listener = listener;
            this.success = false;
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            if (this.listener != null) {
                if (this.success) {
                    this.listener.onSuccess(this.result);
                } else {
                    this.listener.onFailure(this.errorMessage, this.errorCode);
                }
            }
        }
    }
}
