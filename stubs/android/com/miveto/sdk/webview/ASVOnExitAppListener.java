/*
 * Stand-in for the Miveto ad SDK's ASVOnExitAppListener (an ad page asks to close), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.webview;

public interface ASVOnExitAppListener {
    void onAppExit();
}
