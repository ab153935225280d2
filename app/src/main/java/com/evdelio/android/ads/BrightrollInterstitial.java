/*
 * Adapts a Brightroll Ad to MoPub's custom interstitial event. loadInterstitial stores the MoPub
 * listener, creates the ad with the fixed placement id and starts an asynchronous fetch.
 * adFetched, adFetchFailed and adDismissed forward to that listener. showInterstitial displays the
 * fetched ad, and onInvalidate detaches the delegate and drops the ad.
 */
package com.evdelio.android.ads;

import android.app.Activity;
import android.content.Context;

import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.evdelio.android.Constants;
import com.evdelio.android.entities.AppSession;
import com.evdelio.android.util.Log;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class BrightrollInterstitial extends CustomEventInterstitial implements AdDelegate
{
	private Ad ad;

	private CustomEventInterstitialListener customEventInterstitialListener;

	@Override
	protected void loadInterstitial(Context context,
						CustomEventInterstitialListener customEventInterstitialListener,
						Map<String, Object> localExtras,
						Map<String, String> serverExtras)
	{
		Log.d("loadInterstitial");

		this.customEventInterstitialListener = customEventInterstitialListener;

		ad = new Ad();
		ad.setSitePlacementId(Constants.BRIGHTROLL_APP_ID);
		ad.setDelegate(this);
		// The fetch result comes back through adFetched or adFetchFailed on this delegate.
		ad.fetch();
	}

	@Override
	protected void showInterstitial()
	{
		Log.d("loadInterstitial");
		ad.show();
		// Shown is reported right after show() returns, without any confirmation from Brightroll.
		customEventInterstitialListener.onInterstitialShown();
	}

	@Override
	protected void onInvalidate()
	{
		Log.d("onInvalidate");

		ad.setDelegate(null);
		ad = null;
	}

	@Override
	public void adFetched(Ad fetchedAd)
	{
		Log.d("adFetched");
		customEventInterstitialListener.onInterstitialLoaded();
	}

	@Override
	public void adFetchFailed(Ad failedAd)
	{
		Log.d("adFetchFailed");
		customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void adDismissed(Ad ad)
	{
		Log.d("adDismissed");
		customEventInterstitialListener.onInterstitialDismissed();
	}

	@Override
	public Activity getAdActivity()
	{
		Log.d("getAdActivity");
		// Brightroll presents the ad on the ad manager's hosting activity, not on the context
		// passed to loadInterstitial.
		return AppSession.getInstance().adManager.getActivity();
	}
}
