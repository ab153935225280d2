/*
 * Stand-in for the Miveto ad SDK's ASVOrientationListener (device orientation callbacks), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.sensor;

public interface ASVOrientationListener {
    void onOrientationChanged(float azimuth, float pitch, float roll);

    void onBottomUp();

    void onLeftUp();

    void onRightUp();

    void onTopUp();
}
