/*
 * Per-store settings: rating link, share email text and an SSL flag.
 */
package com.evdelio.android.marketproviders;

public interface IMarketProvider {
    
    public String getRateAppUrl();

    public String getShareAppEmailBody();
    
    public boolean forceSslRequest();
    
}
