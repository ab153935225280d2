/*
 * Stand-in for the Miveto ad SDK's ASVAdListener (callbacks about an ad), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

public interface ASVAdListener {
    void attemptingToFetchAd(String status);

    void failedToReceiveAd(String status);

    void adOpened(boolean opened);

    void userClickedThrough(boolean opened);

    void userClosedAd(boolean closed);
}
