/*
 * Adapts an Amazon InterstitialAd to MoPub's custom interstitial event. loadInterstitial stores
 * the MoPub listener and builds a new ad on the ad manager's hosting activity, with this object as
 * its listener. It then registers the app key and starts loading; the result arrives through
 * onAdLoaded or onAdFailedToLoad. showInterstitial needs a prior load because it uses the stored
 * ad. onInvalidate detaches the listener so that later Amazon events are dropped.
 */
package com.evdelio.android.ads;

import android.content.Context;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.evdelio.android.Constants;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.util.Log;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonInterstitial extends CustomEventInterstitial implements AdListener
{
	private InterstitialAd interstitialAd;

	private CustomEventInterstitialListener customEventInterstitialListener;

	@Override
	protected void loadInterstitial(Context context,
						CustomEventInterstitialListener customEventInterstitialListener,
						Map<String, Object> localExtras,
						Map<String, String> serverExtras)
	{
		Log.d("Loading interstitial");

		AdRegistration.enableLogging(true);

		this.customEventInterstitialListener = customEventInterstitialListener;

		// Uses the activity held by the app's ad manager rather than the context argument, so that
		// activity must already be set.
		interstitialAd = new InterstitialAd(AppSession.getInstance().adManager.getActivity());
		interstitialAd.setListener(this);

		try
		{
			AdRegistration.setAppKey(Constants.AMAZON_ADS_APP_KEY);
		}
		catch (Exception ex)
		{
			Log.e("Error setting up amazon ads", ex);
			return;
		}

		// If loadAd returns false, the request never started and failure is reported at once. If
		// it returns true, the outcome comes later through the Amazon callbacks.
		if (!interstitialAd.loadAd())
		{
			Log.w("The ad could not be loaded");

			customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	protected void showInterstitial()
	{
		Log.d("loadInterstitial");
		// If showAd returns false, the show is reported as a failure; otherwise MoPub is told the
		// ad is showing.
		if (!interstitialAd.showAd())
		{
			Log.w("The ad was not shown");
			customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
		else
			customEventInterstitialListener.onInterstitialShown();
	}

	@Override
	protected void onInvalidate()
	{
		Log.d("onInvalidate");
		interstitialAd.setListener(null);
	}

	@Override
	public void onAdCollapsed(Ad view)
	{
		Log.d("onAdCollapsed");
	}

	@Override
	public void onAdExpanded(Ad view)
	{
		Log.d("onAdExpanded");
	}

	@Override
	public void onAdFailedToLoad(Ad view, AdError error)
	{
		Log.d("Ad failed to load  -  ErrorCode='" + error.getCode() + "'  Message='" + error.getMessage() + "')");

		// All Amazon load errors map to NETWORK_NO_FILL.
		customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onAdLoaded(Ad view, AdProperties adProperties)
	{
		Log.d("onAdLoaded");

		customEventInterstitialListener.onInterstitialLoaded();
	}

	@Override
	public void onAdDismissed(Ad view)
	{
		Log.d("onAdExpanded");

		// Closing the Amazon ad is passed on as a MoPub dismissal.
		customEventInterstitialListener.onInterstitialDismissed();
	}
}
