/*
 * Adapts an Amazon AdLayout banner to MoPub's custom banner event. loadBanner registers the Amazon
 * app key, builds a bottom-centred, full-width AdLayout the first time it runs, and requests an
 * ad. The Amazon callbacks on this object then report load, failure, expand and collapse to the
 * MoPub listener that loadBanner stored. Because those callbacks use that stored listener,
 * loadBanner must run before any of them fires.
 */
package com.evdelio.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.evdelio.android.Constants;
import com.evdelio.android.util.Log;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonBanner extends CustomEventBanner implements AdListener
{
	private CustomEventBannerListener mBannerListener;

	private AdLayout mAdView;

	@Override
	protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras)
	{
		Log.d("Loading banner");
		this.mBannerListener = customEventBannerListener;

		// If setting the key throws, the method returns before any view is built or any ad is
		// requested.
		try
		{
			AdRegistration.setAppKey(Constants.AMAZON_ADS_APP_KEY);
		}
		catch (Exception ex)
		{
			Log.e("Error setting up amazon ads", ex);
			return;
		}

		// The layout is built once per instance and reused by later loads, so its listener and
		// layout params are set only on that first pass.
		if (mAdView == null)
		{
			// The cast requires the MoPub context to be an Activity; any other Context throws
			// ClassCastException.
			mAdView = new AdLayout((Activity)context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
			mAdView.setLayoutParams(layoutParams);
			mAdView.setListener(this);
		}

		AdTargetingOptions adOptions = new AdTargetingOptions();
		mAdView.loadAd(adOptions);
	}

	@Override
	protected void onInvalidate()
	{
		Log.d("onInvalidate");
		mAdView.destroy();
	}

	@Override
	public void onAdCollapsed(Ad view)
	{
		Log.d("onAdCollapsed");
		mBannerListener.onBannerCollapsed();
	}

	@Override
	public void onAdExpanded(Ad view)
	{
		Log.d("onAdExpanded");
		mBannerListener.onBannerExpanded();
	}

	@Override
	public void onAdFailedToLoad(Ad view, AdError error)
	{
		Log.d("Ad failed to load  -  ErrorCode='" + error.getCode() + "'  Message='" + error.getMessage() + "')");
		// Every Amazon error code is reported to MoPub as NO_FILL, so MoPub cannot tell the Amazon
		// errors apart.
		mBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
	}

	@Override
	public void onAdLoaded(Ad view, AdProperties adProperties)
	{
		Log.d("onAdLoaded");
		// Passes the AdLayout itself to MoPub as the view to display.
		mBannerListener.onBannerLoaded(mAdView);
	}

	@Override
	public void onAdDismissed(Ad view)
	{
		Log.d("onAdExpanded");
	}
}
