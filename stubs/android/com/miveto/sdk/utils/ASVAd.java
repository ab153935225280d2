/*
 * Stand-in for the Miveto ad SDK's ASVAd (what an ad manager offers), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

public interface ASVAd {
    void setAdListener(ASVAdListener adListener);
}
