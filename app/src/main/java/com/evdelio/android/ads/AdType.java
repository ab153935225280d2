/*
 * Enumerates the kinds of ad placement: banner and interstitial triggers tied to player events, a
 * timed banner, and an on-launch ad.
 */
package com.evdelio.android.ads;

public enum AdType
{
    BANNER_ON_TUNEIN,
    BANNER_ON_SKIP,
    BANNER_WHEN_PLAYER_LOADED,
    BANNER_TIMED,
    BANNER_ON_SONG_CHANGE,
    BANNER_ON_TOGGLE_PLAY,
    INTERSTITIAL_ON_TUNEIN,
    INTERSTITIAL_ON_SKIP,
    INTERSTITIAL_WHEN_PLAYER_LOADED,
    INTERSTITIAL_ON_SONG_CHANGE,
    INTERSTITIAL_ON_TOGGLE_PLAY,
    ONLAUNCH
}
