/*
 * Supplies the market settings for the app's market provider: a market: rating link built from the
 * running app's package name, a share-email text from string resources, and no forced SSL.
 */
package com.evdelio.android.marketproviders;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.R;

public class AndroidMarket implements IMarketProvider {

	@Override
	public String getRateAppUrl() {
		return "market://details?id="+JangoApplication.getInstance().getApplicationContext().getPackageName();
	}
	
	@Override
	public String getShareAppEmailBody() {
		return JangoApplication.getInstance().getString(R.string.share_app_email_body_android_market);
	}

	@Override
	public boolean forceSslRequest() {
		return false;
	}
	
}
