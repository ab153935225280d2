/*
 * Requests one ad from a server and opens a full-screen activity to show it. init parses a JSON
 * request into parameters and builds a GET URL from them. It hands that URL to ASVClient with this
 * object as the listener, then starts a 5-second timer that aborts the request. onResponseReceived
 * cancels the timer, reads the body into result and calls getAds. getAds parses the body and
 * starts either ASVFSWebView or ASVFSVideoView, passing ad fields and event values as Intent
 * extras. apiRequestParams, envURL, result, getRequest and timer are instance state shared by
 * these steps, so init must run before the response callback.
 */
package com.miveto.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.http.ASVClient;
import com.miveto.sdk.http.ASVResponseListener;
import com.miveto.sdk.init.ASVAdSubManager;
import com.miveto.sdk.utils.ASVAd;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.utils.ASVJSONUtils;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.videoview.ASVFSVideoView;
import com.miveto.sdk.webview.ASVFSWebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * ASVAdManager
 * <p>
 * This class holds init() which sends request to ASVClient for fetching ads from server.
 * getAds() parses result from server and according to AdFormat call
 * ASVFSWebView/ASVFSVideoView.
 * </p>
 */
public class ASVAdManager implements ASVConstant, ASVAd, 
        ASVResponseListener {

    /**
     * Used for the connectivity check, the user agent, the device ID and as the package context of
     * the Intents built in getAds.
     */
    private Context context = null;

    /**
     * Only this Activity starts the ad activities, so it must still be alive when the response
     * arrives.
     */
    private Activity activity = null;

    /**
     * Host part of the request URL, set by init. It is also passed on as an Intent extra and into
     * the no-ad event URL.
     */
    private String envURL = null;

    /**
     * Set only by a successful parse in init. getPuid and setEventMapValue read it, so they depend
     * on init having run first.
     */
    private Map<String, String> apiRequestParams = null;

    /**
     * A new Timer is created on each init call. onResponseReceived cancels it so the timeout task
     * does not fire after a response.
     */
    private Timer timer = null;

    /**
     * Kept as a field so the timeout task can abort the request that is in flight.
     */
    private HttpGet getRequest = null;

    /**
     * Raw response body, written by onResponseReceived and parsed by getAds. It is set to null
     * when reading the body fails.
     */
    private String result = null;

    /**
     * Sent as the width and height query values. Both stay "0" unless the request JSON supplies
     * both of them.
     */
    private String width = "0";

    private String height = "0";

    public ASVAdManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        // The adapter is a static field shared by all managers, so only the first manager in the
        // process creates it.
        if (ASVAdSubManager.mySQLiteAdapter == null) {
            ASVAdSubManager.mySQLiteAdapter = new ASVSQLiteAdapter(context);
        }
    }

    /**
     * This method set AdListener to ASVAdListener's object.
     * 
     * @param adsl
     *            ASVAdListener
     */
    public void setAdListener(ASVAdListener adsl) {
        ASVUtils.takeAdListner(adsl);
    }

    /**
     * Makes the request for an advertisement. If there is a network
     * connection, it will create query string and send request to ASVClient.
     * 
     * @param apiRequestJson
     */
    public void init(String apiRequestJson) {

        // When offline or given null JSON, no request is sent and status 100 is reported instead.
        if (ASVUtils.isOnline(context) && apiRequestJson != null) {

            try {
                apiRequestParams = ASVJSONUtils.getJsonValues(apiRequestJson);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A malformed request JSON ends the call here, with no request sent and no status
                // reported.
                return;
            }

            // A missing or empty "env" selects PRODURL. Any other value is mapped to a host by
            // ASVEnvironment.
            if (ASVUtils.isNullOrEmpty(apiRequestParams.get("env"))) {
                envURL = ASVConstant.PRODURL;
            } else {
                envURL = ASVEnvironment.takeAction(apiRequestParams.get("env"));
            }

            // Both values must be present. If only one is given, both width and height stay "0".
            if (!ASVUtils.isNullOrEmpty(apiRequestParams.get("width")) && !ASVUtils.isNullOrEmpty(apiRequestParams.get("height"))) {
                this.width = apiRequestParams.get("width");
                this.height = apiRequestParams.get("height");
            }

            // queryString creation
            if (ASVUtils.jsToggle) {
                String jsurl = new String(ASVConstant.HTTP + envURL + "/ads/mobilejs/" + apiRequestParams.get("siteId")
                                + ASVConstant.EXTENSIONJS + "&act=" + apiRequestParams.get("act") 
                                + "&pos=" + apiRequestParams.get("pos") + "&frame=" + apiRequestParams.get("frame")
                                + "&height=" + height + "&width=" + width + "&seg="
                                + apiRequestParams.get("seg") 
                                + "&puid=" + getPuid() 
                                + "&_r=" + ASVUtils.getGaussian() + "&client=" + ASVConstant.CLIENT
                                + "&version=" + ASVConstant.VERSION + "&userAgent=" + ASVUtils.escapeUserAgent(context) 
                                + "&display=" + ASVUtils.checkSDKVersion());
                getRequest = new HttpGet(jsurl);
            } else {
                String url = new String(ASVConstant.HTTP + envURL + "/ads/mobile/" + apiRequestParams.get("siteId")
                                + ASVConstant.EXTENSION + "&act=" + apiRequestParams.get("act") 
                                + "&pos=" + apiRequestParams.get("pos") 
                                + "&frame=" + apiRequestParams.get("frame") 
                                + "&height=" + height 
                                + "&width=" + width
                                + "&seg=" 
                                + apiRequestParams.get("seg") 
                                + "&puid=" + getPuid() 
                                + "&_r=" + ASVUtils.getGaussian() + "&client=" + ASVConstant.CLIENT
                                + "&version=" + ASVConstant.VERSION + "&userAgent=" + ASVUtils.escapeUserAgent(context) 
                                + "&display=" + ASVUtils.checkSDKVersion());
                getRequest = new HttpGet(url);
            }

            // The timer is started right after the request is handed to ASVClient. It fires once
            // after 5000 ms unless onResponseReceived cancels it.
            ASVClient.sendRequest(getRequest, this);
            startService();

        } else {
            ASVUtils.adListenerStatus(100);
        }
    }
    
    /**
     * getAds() parses the result string received from ASVClient. If the
     * response reports no ad, it notifies ASVAdListener and sends a no-ad
     * event. Otherwise, it will check for Video or Display and according to
     * that call Activity.
     * 
     * @throws JSONException
     */
    public void getAds() throws JSONException {

        // A JSONException here propagates to onResponseReceived, which reports status 101.
        Map<String, String> apiResponseParams = ASVJSONUtils.getJsonValues(result);

        // parseBoolean is true only for "true" in any letter case. A missing or other value takes
        // the no-ad path: status 103, then a NOAD event URL is requested. Failures of that request
        // are only logged.
        if (!(Boolean.parseBoolean(apiResponseParams.get("response")))) {
            try {
                ASVUtils.adListenerStatus(103);
                ASVConnectionUtils.doHttpUrlConnectionAction(
                        ASVUtils.EventURLType(ASVConstant.NOAD, envURL, context, setEventMapValue(apiResponseParams)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (ASVConstant.DISPLAY.equals(apiResponseParams.get("adFormat"))) {

            Intent dIntent = new Intent();

            // Only the display branch passes the frame style and screen orientation. The jssdk
            // branch below omits them.
            dIntent.putExtra("sdkFrameStyle", apiResponseParams.get("sdkFrameStyle"));
            dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
            dIntent.putExtra("envURL", envURL);
            dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
            dIntent.putExtra("screenOrientation", apiResponseParams.get("screenOrientation"));

            dIntent.setClass(context, ASVFSWebView.class);

            ASVUtils.adListenerStatus(105);
            activity.startActivity(dIntent);

        } else if ("jssdk".equals(apiResponseParams.get("client"))) {

            Intent dIntent = new Intent();

            dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
            dIntent.putExtra("envURL", envURL);
            dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));

            dIntent.setClass(context, ASVFSWebView.class);

            ASVUtils.adListenerStatus(105);
            activity.startActivity(dIntent);

        } else if (ASVConstant.VIDEO.equals(apiResponseParams.get("adFormat"))) {
            // Every video field is copied across as a string. Keys missing from the response
            // become null extras.
            Intent fsvIntent = new Intent();

            fsvIntent.putExtra("adHeight", apiResponseParams.get("adHeight"));
            fsvIntent.putExtra("adTitle", apiResponseParams.get("adTitle"));
            fsvIntent.putExtra("BackgroundImageUrl", apiResponseParams.get("BackgroundImageUrl"));
            fsvIntent.putExtra("VideoTopPad", apiResponseParams.get("VideoTopPad"));
            fsvIntent.putExtra("VideoHeight", apiResponseParams.get("VideoHeight"));
            fsvIntent.putExtra("VideoLeftPad", apiResponseParams.get("VideoLeftPad"));
            fsvIntent.putExtra("VideoWidth", apiResponseParams.get("VideoWidth"));
            fsvIntent.putExtra("VideoTopPadPortrait", apiResponseParams.get("VideoTopPadPortrait"));
            fsvIntent.putExtra("VideoLeftPadPortrait", apiResponseParams.get("VideoLeftPadPortrait"));
            fsvIntent.putExtra("TapToWebUrl", apiResponseParams.get("TapToWebUrl"));
            fsvIntent.putExtra("AS_adTitle", apiResponseParams.get("AS_adTitle"));
            fsvIntent.putExtra("AndroidWiFiUrl", apiResponseParams.get("AndroidWiFiUrl"));
            fsvIntent.putExtra("Skippable", apiResponseParams.get("Skippable"));
            fsvIntent.putExtra("SkipCuePoint", apiResponseParams.get("SkipCuePoint"));
            fsvIntent.putExtra("Android3GUrl", apiResponseParams.get("Android3GUrl"));
            fsvIntent.putExtra("VideoStartUrl", apiResponseParams.get("VideoStartUrl"));
            fsvIntent.putExtra("Text", apiResponseParams.get("Text"));
            fsvIntent.putExtra("FontColor", apiResponseParams.get("FontColor"));
            fsvIntent.putExtra("FontPadding", apiResponseParams.get("FontPadding"));
            fsvIntent.putExtra("BackgroundHeight", apiResponseParams.get("BackgroundHeight"));
            fsvIntent.putExtra("Font", apiResponseParams.get("Font"));
            fsvIntent.putExtra("FontSize", apiResponseParams.get("FontSize"));
            fsvIntent.putExtra("BackgroundColor", apiResponseParams.get("BackgroundColor"));
            fsvIntent.putExtra("BackgroundOpacity", apiResponseParams.get("BackgroundOpacity"));
            fsvIntent.putExtra("VideoTimeout", apiResponseParams.get("VideoTimeout"));
            fsvIntent.putExtra("AdTimeout", apiResponseParams.get("AdTimeout"));
            fsvIntent.putExtra("envURL", envURL);
            fsvIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
            fsvIntent.setClass(context, ASVFSVideoView.class);

            ASVUtils.adListenerStatus(106);
            activity.startActivity(fsvIntent);
        }
    }

    /**
     * Builds the event values from the request and response parameters.
     * 
     * @param apiResponseParams
     *            all information values
     * @return the event values
     */
    public String[] setEventMapValue(Map<String, String> apiResponseParams) {
        // Combines request values (siteId, act, puid) with response identifiers (oasId,
        // creativeId, asrId).
        Map<String, String> eventMap = new HashMap<String, String>();

        eventMap.put("siteId", apiRequestParams.get("siteId"));
        eventMap.put("act", apiRequestParams.get("act"));
        eventMap.put("oasId", apiResponseParams.get("oasId"));
        eventMap.put("creativeId", apiResponseParams.get("creativeId"));
        eventMap.put("asrId", apiResponseParams.get("asrId"));
        // This is the raw puid from the request, not the value returned by getPuid.
        eventMap.put("puid", apiRequestParams.get("puid"));

        // The array is sized to the map, so toArray fills it directly. The values come out in
        // HashMap iteration order, not in the order they were put, and without their keys.
        String[] size = new String[eventMap.size()];
        String[] values = eventMap.values().toArray(size);

        return values;
    }

    public void onResponseReceived(HttpResponse response) {

        // Cancelling first keeps the timeout task from aborting the request or reporting 101 once
        // a response has arrived.
        timer.cancel();

        try {
            try {
                // Reads the whole body into memory in 16384-byte chunks, then decodes it as UTF-8.
                // Any exception while reading sets result to null, and status 102 is reported
                // below.
                InputStream is = response.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream fos = new ByteArrayOutputStream();
                
                byte[] bytesRecvd = new byte[16384];
                int count = bis.read(bytesRecvd);

                while (count != -1 && count <= 16384) {
                    fos.write(bytesRecvd, 0, count);
                    count = bis.read(bytesRecvd);
                }

                if (count != -1) {
                    fos.write(bytesRecvd, 0, count);
                }

                this.result = (bytesRecvd == null) ? ASVConstant.EMPTY_STRING : new String(fos.toByteArray(), "UTF-8");

                fos.close();
                bis.close();

            } catch (Exception e) {
                this.result = null;
                e.printStackTrace();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // A non-empty body reports 104 and then dispatches through getAds. Any exception from
        // parsing or from starting an activity is reported as 101.
        try {
            if (!ASVUtils.isNullOrEmpty(result)) {
                ASVUtils.adListenerStatus(104);
                getAds();
            } else {
                ASVUtils.adListenerStatus(102);
            }
        } catch (Exception e) {
            ASVUtils.adListenerStatus(101);
            e.printStackTrace();
        }
    }

    /**
     * This method is used to start the timer class. It will abort connection if
     * server is not reachable within stipulated time and will set AdListener. 
     */
    private void startService() {

        // Runs on the Timer's own background thread, not the UI thread. It aborts the pending GET
        // and reports status 101.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                getRequest.abort();
                timer.cancel();
                ASVUtils.adListenerStatus(101);

            }
        };

        timer = new Timer();
        timer.schedule(timerTask, 5000L);

    }

    /**
     * This method return the puid, or the device id if the given puid is
     * missing or invalid.
     * 
     * @return puid as String
     */
    private String getPuid() {
        // Strips all whitespace, then requires 8 to 256 characters drawn from letters, digits,
        // '_', '-' and '.'. For example, " ab cd 1234" becomes "abcd1234" (8 chars) and is kept.
        // "abc" or a missing puid (treated as "") is replaced by ASVUtils.getUniqueDeviceID.
        String puid = null;
        String requestPuid = apiRequestParams.get("puid");
        puid = requestPuid == null ? "" : requestPuid.replaceAll("\\s", "");
        if (puid.length() < 8 || !(puid.matches("^[a-zA-Z0-9_\\-\\.]+$"))
                || !(puid.length() <= 256)) {
            // if user has entered a puid that doesn't meet our
            // requirements pass nothing and we will generate our own.
            puid = ASVUtils.getUniqueDeviceID(context);
        }

        return puid;
    }

}
