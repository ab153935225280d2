/*
 * Stand-in for the Miveto ad SDK's ASVOrientationManager (device orientation sensor), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.sensor;

public class ASVOrientationManager {

    /** The ad player's orientation sensor is not available. */
    public static boolean isSupported() {
        return false;
    }

    public static void startListening(ASVOrientationListener listener) {
    }

    public static void stopListening() {
    }
}
