package com.evdelio.android.ads;

/**
 * Factory for ad managers; every ad type currently gets a {@link NullAdManager}.
 */
public class AdManager {

    /**
     * The type argument is ignored, so every caller gets an ad manager that shows nothing.
     */
    public static IAdManager createAdManager(AdType type){
        return new NullAdManager();
    }
}
