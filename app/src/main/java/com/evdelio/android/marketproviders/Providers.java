/*
 * Holds one shared provider instance for each supported app store.
 */
package com.evdelio.android.marketproviders;

public final class Providers {
	
    public static final IMarketProvider GOOGLE_PLAY = new GooglePlay();

    public static final IMarketProvider AMAZON = new Amazon();
    
}
