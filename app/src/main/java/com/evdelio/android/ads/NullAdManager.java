/*
 * Implements every IAdManager method as a no-op, so ad calls can be made without any ad being
 * shown and without any network work. Queries report that no activity is hosted and no
 * interstitial is loaded.
 */
package com.evdelio.android.ads;

import android.app.Activity;
import android.view.View;

/**
 * The blank NullAdManager; every method does nothing.
 */
public class NullAdManager implements IAdManager {

    @Override
    public void setAdListener(Activity activity, IAdListener adListener){}

    /**
     * No activity is ever hosted.
     */
    @Override
    public Activity getActivity(){
        return null;
    }

    @Override
    public void showInterstitialAd(boolean onLaunch, Activity activity, IAdListener adListener){}

    @Override
    public void dismissInterstitialAd(){}

    @Override
    public boolean isInterstitialAdLoaded(){
        // Always false, so no interstitial ever counts as ready.
        return false;
    }

    @Override
    public void showBannerAd(View view, Activity activity, IAdListener listener){}

    @Override
    public void destroy(){}
}
