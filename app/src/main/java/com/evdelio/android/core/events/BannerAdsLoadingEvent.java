package com.evdelio.android.core.events;

/**
 * Event indicating that banner ads are being loaded.
 */
public class BannerAdsLoadingEvent {
}
