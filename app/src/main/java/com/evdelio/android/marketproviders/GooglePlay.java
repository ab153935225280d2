/*
 * Gives the Google Play values for a market provider: a rating link built from the running app's
 * package name, a share email body from string resources, and no forced SSL.
 */
package com.evdelio.android.marketproviders;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.R;

public class GooglePlay implements IMarketProvider {
	
    public String getRateAppUrl() {
        // The market scheme, unlike an http link, targets an installed store app.
        return "market://details?id="+ JangoApplication.getInstance().getApplicationContext().getPackageName();
    }
    
    public String getShareAppEmailBody() {
    	return JangoApplication.getInstance().getResources().getString(R.string.share_app_email_body_android_market);
	}

    /**
     * This store does not require SSL for requests.
     */
    public boolean forceSslRequest() {
    	return false;
    }
    
}
