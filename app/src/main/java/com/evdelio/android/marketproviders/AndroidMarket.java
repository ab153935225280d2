package com.evdelio.android.marketproviders;

import android.content.Context;

import com.evdelio.android.R;

public class AndroidMarket implements IMarketProvider {

	@Override
	public String getRateAppUrl(Context ctx) {
		// Opens this app's store details page using the application context's package name.
		return "market://details?id="+ctx.getApplicationContext().getPackageName();
	}
	
	@Override
	public String getShareAppEmailBody(Context ctx) {
		return ctx.getString(R.string.share_app_email_body_android_market);
	}
	
}
