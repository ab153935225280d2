/*
 * Market provider for the Amazon store: builds the app's rating link from its package name,
 * returns the Amazon-specific share email text, and always returns true from forceSslRequest.
 */
package com.evdelio.android.marketproviders;

import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.R;

public class Amazon implements IMarketProvider {
	
    public String getRateAppUrl() {
        return "http://www.amazon.com/gp/mas/dl/android?p="+ JangoApplication.getInstance().getApplicationContext().getPackageName();
    } 

    public String getShareAppEmailBody() {
    	return JangoApplication.getInstance().getResources().getString(R.string.share_app_email_body_amazon);
	}
    
    public boolean forceSslRequest() {
    	return true;
    }
     
}
