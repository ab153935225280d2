/*
 * Fetches the list of ad frame image URLs for a site from the ad server, then downloads each one
 * not yet in the cache table and stores it through ASVCacheStore. init builds the request and
 * starts a five-second timer that aborts it. onResponseReceived cancels that timer, reads the body
 * into result and passes it to cacheAdsImages, which calls caching. The context and the SQLite
 * adapter are static, so all instances and ASVCacheStore share them, and getInstance keeps one
 * lazily created instance.
 */
package com.miveto.sdk.init;

import android.content.Context;
import android.graphics.Bitmap;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.http.ASVClient;
import com.miveto.sdk.http.ASVResponseListener;
import com.miveto.sdk.utils.ASVAd;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.utils.ASVJSONUtils;
import com.miveto.sdk.utils.ASVUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class collects ads frames with ads images and store into cache folder to provide quick view.
 * Initializes ASVSQLiteAdapter and ASVCacheStore to store the ads images.
 */
public class ASVAdSubManager implements ASVConstant, ASVAd, ASVResponseListener {

	private static Context context;
	private ArrayList<String> imgUrl;
	private String result;
	private Map<String, String> apiRequestParams;
	private Timer timer;
	private HttpGet getRequest;
	public static ASVSQLiteAdapter mySQLiteAdapter;
	private String envURL;

	/**
	 * Constructor, that initializes members
	 * @param ctx
	 */
	public ASVAdSubManager(Context ctx) {

		// Each construction replaces the static context, while the adapter is created once and
		// kept across instances.
		context = ctx;
		if(mySQLiteAdapter == null){

			mySQLiteAdapter = new ASVSQLiteAdapter(context);
		}
	}

	@Override
	public void setAdListener(ASVAdListener adListener) {

		ASVUtils.takeAdListner(adListener);
	}

	/**
	 * Request to server for ads requests and handling reply
	 * @param apiRequestJson
	 */
	public void init(String apiRequestJson) {

		// When the device is offline or there is no request JSON, nothing is sent and the shared
		// adapter is closed instead.
		if(ASVUtils.isOnline(context) && apiRequestJson != null) {

			try {

				apiRequestParams = ASVJSONUtils.getJsonValues(apiRequestJson);
			} catch (JSONException e1) {

				e1.printStackTrace();
				return;
			}

			// A missing or empty env falls back to a fixed host; any other value is mapped by
			// ASVEnvironment.
			if(ASVUtils.isNullOrEmpty(apiRequestParams.get("env"))){

				envURL = "activity.adserver.example";
			}else{

				envURL = ASVEnvironment.takeAction(apiRequestParams.get("env"));
			}

			String url = new String("http://" + envURL + "/ads/mobileSiteFrames?siteId=" 
					+ apiRequestParams.get("siteId") + "&client=androidsdk&version=1.6");

			// Kept in a field so the timer task can abort it.
			getRequest = new HttpGet(url);
			ASVClient.sendRequest(getRequest, this);
			// Started after the request is handed off. onResponseReceived cancels this timer, so
			// it depends on startService having already set it.
			startService();
		}else{

			if(mySQLiteAdapter != null){

				mySQLiteAdapter.close();
			}
		}
	}

	/**
	 * Handling reply from the server and starting to download the ads frames for caching
	 * @throws JSONException
	 */
	public void cacheAdsImages() throws JSONException {

		JSONObject obj = new JSONObject(result);
		// The body must carry "response" and "adFrameImages"; a missing key throws JSONException.
		// parseBoolean accepts "true" in any case, so a JSON boolean true, which getString turns
		// into "true", also passes.
		String isResponse = obj.getString("response");
		if(Boolean.parseBoolean(isResponse)) {

			imgUrl = new ArrayList<String>();
			JSONArray arr = obj.getJSONArray("adFrameImages");
			for(int i=0;i < arr.length();i++){
				imgUrl.add(arr.getString(i));
			}

			caching(imgUrl);
		}
	}

	/**
	 * Makes cache folder directory and provides cached images whenever needed
	 * @param urls
	 */
	private void caching(ArrayList<String> urls) {

		if(mySQLiteAdapter == null){

			mySQLiteAdapter = new ASVSQLiteAdapter(context);
		}

		// openToRead returns this and never null, so openToWrite always runs too, though it keeps
		// the handle already open.
		if(mySQLiteAdapter.openToRead() != null){

			mySQLiteAdapter.openToWrite();
		}

		for(String url : urls) {

			// Only URLs with no row are downloaded. A null bitmap leaves no row, so that URL is
			// tried again on the next response.
			if(!mySQLiteAdapter.isUrlExist(url)){

				//For 1st time or new url: download image and store to cache dir with file
				Bitmap bmp = ASVUtils.getImageFromWeb(url);
				if(bmp != null){

					ASVCacheStore.saveCacheFile(context, url, bmp);
				}
			}
		}
	}

	private static ASVAdSubManager INSTANCE = null;

	/**
	 * Synchronized and re-checked, so two threads that both pass the unsynchronized check in
	 * getInstance still create only one instance.
	 */
	private static synchronized void createInstance(Context context) {

		if (INSTANCE == null){

			INSTANCE = new ASVAdSubManager(context);
		}

	}

	public static ASVAdSubManager getInstance(Context context){

		if (INSTANCE == null){

			createInstance(context);
		}

		return INSTANCE;
	}

	public String[] setEventMapValue(Map<String, String> apiResponseParams){

		Map<String, String> eventMap = new HashMap<String, String>();
		// apiRequestParams is filled by init, so init must have parsed a request before this is
		// called.
		eventMap.put("siteId", apiRequestParams.get("siteId"));
		eventMap.put("act", apiRequestParams.get("act"));
		eventMap.put("oasId", apiResponseParams.get("oasId"));
		eventMap.put("creativeId", apiResponseParams.get("creativeId"));
		eventMap.put("asrId", apiResponseParams.get("asrId"));

		String[] size = new String[eventMap.size()];
		// The array follows HashMap iteration order, not the order of the put calls, and keys
		// missing from either map give null entries.
		String[] values = eventMap.values().toArray(size);

		return values;
	}

	@Override
	public void onResponseReceived(HttpResponse response) {

		timer.cancel();
		InputStream input;
		try {
			try {

				// Reads the body in 16 KB chunks until read returns -1 and decodes the bytes as
				// UTF-8. Any exception here is caught and dropped, which leaves result holding
				// whatever it held before.
				input = response.getEntity().getContent();
				BufferedInputStream bufferedInput = new BufferedInputStream(input);
				final int MAX_SIZE = 1024 * 16;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] byteArray = new byte[MAX_SIZE];
				int i = bufferedInput.read(byteArray);

				while (i != -1 && i <= byteArray.length) {

					buffer.write(byteArray, 0, i);
					i = bufferedInput.read(byteArray);
				}

				if (i != -1) {
					buffer.write(byteArray, 0, i);
				}
				result = byteArray != null? new String(buffer.toByteArray(), "UTF-8"): "";
				buffer.close();
				bufferedInput.close();

			}catch (Exception e) {

			}finally{

			}
		}catch (IllegalStateException e){

			e.printStackTrace();
		}
		try {

			// A null or empty body stops here; JSON errors from cacheAdsImages are printed and
			// dropped.
			if(!ASVUtils.isNullOrEmpty(result)){

				cacheAdsImages();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Operation timer that stops receiving data after a given time period
	 */
	private void startService(){

		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {

				// Fires once after 5,000 ms unless onResponseReceived cancels the timer first; it
				// aborts the pending request and stops this timer.
				getRequest.abort();
				timer.cancel();
			}
		};

		timer = new Timer();
		timer.schedule(timerTask, 5 * 1000);
	}	
}
