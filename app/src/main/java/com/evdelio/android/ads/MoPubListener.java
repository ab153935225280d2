/*
 * Plays two roles. As MoPub's interstitial listener, it shows the interstitial once loaded. On
 * failure it clears the manager's adLoaded and notifies the IAdListener, which may be null. As a
 * Miveto listener, it turns Miveto open and failure events into MoPub custom event load and fail
 * results through the manager's mpView. Close and click-through are only logged. The manager must
 * be non-null, and its interstitial, activity and mpView fields are read when each callback fires.
 */
package com.evdelio.android.ads;

import android.widget.Toast;

import com.miveto.sdk.utils.ASVAdListener;
import com.evdelio.android.util.Log;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Custom ad listener for MoPub interstitials and Miveto custom events.
 */
public class MoPubListener
	implements MoPubInterstitial.MoPubInterstitialListener,
	ASVAdListener {

	/** Custom listener */
	protected IAdListener adListener;
	
	/** AdMgr */
	 protected MoPubManager manager;

	/**
	 * Class constructor.
	 * 
	 * @param listener
	 * @param mgr
	 */
	public MoPubListener(IAdListener listener, MoPubManager mgr) {
		adListener = listener;
		manager = mgr;
	}

	    @Override
	    public void OnInterstitialLoaded() {
	    	Log.d("MoPubListener.OnInterstitialLoaded()");
	    	// A loaded interstitial may still not be ready, so show() is guarded and the user gets
	    	// a short toast on the manager's activity instead.
	    	if (manager.interstitial.isReady()) {
	    		manager.interstitial.show();
            } else {
            	Toast.makeText(manager.activity, "Interstitial could not be shown. Try reloading.", Toast.LENGTH_SHORT).show();
            }
	    }

		@Override
		public void OnInterstitialFailed() {
			Log.d("MoPubListener.OnInterstitialFailed(): " + "Failed to receive ad");

			// Clearing adLoaded records that no interstitial is held; the app is told only when an
			// IAdListener was given.
			manager.adLoaded = false;
			
			if (adListener != null) {
				adListener.onInterstitialAdFailed("Failed to receive ad");
			}
			
		}
		
	@Override
		public void attemptingToFetchAd(String status) {
			Log.d("MoPubListener.attemptingToFetchAd(): [Miveto] status=" + status);
			
		}

		@Override
		public void adOpened(boolean opened) {
			Log.d("MoPubListener.adOpened(): [Miveto] adOpened=" + opened);
			
			// These Miveto callbacks are forwarded to MoPub as custom event results: an open
			// counts as a load, whatever the flag's value.
			manager.mpView.customEventDidLoadAd();
		}

		@Override
		public void failedToReceiveAd(String status) {
			Log.d("MoPubListener.failedToReceiveAd(): [Miveto] status=" + status);
			
			// The failure goes to MoPub as a custom event failure only; the app's IAdListener is
			// not told here.
			manager.mpView.customEventDidFailToLoadAd();
		}

		@Override
		public void userClosedAd(boolean closed) {
			Log.d("MoPubListener.userClosedAd(): [Miveto] adClosed=" + closed);
		}

		@Override
		public void userClickedThrough(boolean clicked) {
			Log.d("MoPubListener.userClickedThrough(): [Miveto] userClicked=" + clicked);
		}
}
