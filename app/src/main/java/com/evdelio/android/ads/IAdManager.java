package com.evdelio.android.ads;

import android.app.Activity;
import android.view.View;

/**
 * Common contract for the app's ad manager, covering interstitials, banners and hosting activity.
 */
public interface IAdManager
{
	/**
	 * Sets this activity as interstitial ad listener. Additionally, it hosting activity implementes
	 * IAdListener, asynchronous events from ad controller will be notified through this callback
	 * interface.
	 * 
	 * @param activity
	 *            The activity to set up as interstitial ad listener. The ad manager will try to load and
	 *            show interstitial ad for this activity.
	 *            
	 * @param adListener
	 * 			  Optional listener to notify interstitial ad readiness
	 */
	public void setAdListener(Activity activity, IAdListener adListener);

	/**
	 * Gets the hosting activity.
	 */
	public Activity getActivity();

	/**
	 * Start fetching interstitial ad.
	 */
	public void showInterstitialAd(boolean onLaunch, Activity activity, IAdListener adListener);

	/**
	 * Dismisses the interstitial ad.
	 */
	public void dismissInterstitialAd();

	/**
	 * Gets a boolean value indicating whether the interstitial is ready to be shown
	 */
	public boolean isInterstitialAdLoaded();

	/**
	 * Start fetching banner ad
	 */
	public void showBannerAd(View view, Activity activity, IAdListener listener);

	/**
	 * Unregisters receivers, destroys loaded ads and clears activity and listener references.
	 */
	public void destroy();
}
