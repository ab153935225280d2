package com.evdelio.android.ads;

/**
 * Callbacks from the ad manager to the hosting screen; every method runs only when a listener was
 * supplied.
 */
public interface IAdListener
{
	/**
	 * If the hosting activity implements IAdListener, this interface mehod
	 * will be called when an interstitial ad has been loaded.
	 */
	public void onInterstitialLoaded();

	/**
	 * If the hosting activity implements IAdListener, this interface mehod
	 * will be called when an interstitial ad failed to load.
	 * 
	 * @param errorMessage
	 *            The load error message.
	 */
	public void onInterstitialAdFailed(String errorMessage);

	/**
	 * If the hosting activity implements IAdListener, this interface mehod
	 * will be called when an interstitial ad has been dismissed by the user.
	 */
	public void onInterstitialDismissed();

	/**
	 * If the hosting activity implements IAdListener, this interface mehod
	 * will be called when an banner ad has been loaded.
	 */
	public void onBannerLoaded();

	/**
	 * If the hosting activity implements IAdListener, this interface mehod
	 * will be called when an banner ad failed to load.
	 * 
	 * @param errorMessage
	 *            The load error message.
	 */
	public void onBannerFailed(String errorMessage);
}
