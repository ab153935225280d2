/*
 * Relays the Miveto SDK's ad callbacks to an app-level IAdListener and keeps the owning
 * MivetoAdManager's adLoaded flag in step. The manager must be non-null because several callbacks
 * write its flag. The IAdListener may be null, in which case only logging and flag updates happen.
 * Failure, click-through and close always clear the flag.
 */
package com.evdelio.android.ads;

import com.miveto.sdk.utils.ASVAdListener;
import com.evdelio.android.util.Log;

/**
 * Custom ad listener implementation for Miveto Ads.
 */
public class MivetoAdListener implements ASVAdListener {

	/** Custom listener */
	protected IAdListener adListener;

	/** AdMgr */
	protected MivetoAdManager adManager;

	/**
	 * Class constructor.
	 * 
	 * @param listener
	 * @param mgr
	 */
	public MivetoAdListener(IAdListener listener, MivetoAdManager mgr) {
		adListener = listener;
		adManager = mgr;
	}

	@Override
	public void adOpened(boolean opened) {
		Log.d("MivetoAdListener.adOpened(): adOpened=" + opened);

		// A failed open clears the flag so a later showAd requests a fresh ad; a successful open
		// leaves it set.
		if (!opened) {
			adManager.adLoaded = false;
		}

		if (adListener != null) {
			if (opened == true) {
				adListener.onInterstitialLoaded();
			} else {
				adListener.onInterstitialAdFailed("Ad not opened");
			}
		}
	}

	@Override
	public void attemptingToFetchAd(String status) {
		Log.d("MivetoAdListener.attemptingToFetchAd(): status=" + status);
	}

	@Override
	public void failedToReceiveAd(String status) {
		adManager.adLoaded = false;

		Log.d("MivetoAdListener.failedToReceiveAd(): status=" + status);

		if (adListener != null) {
			adListener.onInterstitialAdFailed(status);
		}
	}

	@Override
	public void userClickedThrough(boolean opened) {
		// A click-through ends the current ad, so the next showAd requests again.
		adManager.adLoaded = false;

		Log.d("MivetoAdListener.userClickedThrough(): urlClicked=" + opened);
	}

	@Override
	public void userClosedAd(boolean closed) {
		adManager.adLoaded = false;

		Log.d("MivetoAdListener.userClosedAd(): adClosed=" + closed);

		if (adListener != null) {
			adListener.onInterstitialDismissed();
		}
	}
}
