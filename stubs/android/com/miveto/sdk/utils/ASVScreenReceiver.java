/*
 * Stand-in for the Miveto ad SDK's ASVScreenReceiver (whether the screen was on), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

public class ASVScreenReceiver {
    public static boolean wasScreenOn = true;
}
