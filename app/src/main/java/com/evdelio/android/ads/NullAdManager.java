package com.evdelio.android.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The blank NullAdManager; every method does nothing.
 */
public class NullAdManager implements IAdManager {

    /**
     * Always reports not loaded, so callers waiting on a load never see one finish.
     */
    @Override
    public boolean isLoaded(){
        return false;
    }

    @Override
    public void loadAd(Activity activity, IAdListener listener){}

    @Override
    public void showAd(boolean show, Activity activity, IAdListener listener){}

    @Override
    public void showBannerIn(ViewGroup viewGroup, Activity activity, IAdListener listener){};

    @Override
    public void hideAd(){}

    @Override
    public void destroy(){}

    /**
     * Always false, since this manager never shows anything.
     */
    @Override
    public boolean isAdShowing(){
        return false;
    }
}
