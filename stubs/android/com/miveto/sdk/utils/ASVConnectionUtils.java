/*
 * Stand-in for the Miveto ad SDK's ASVConnectionUtils (tracking calls and downloads of ad content), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

public class ASVConnectionUtils {

    /** Ad event tracking: there is no ad server to tell. */
    public static void doHttpUrlConnectionAction(String url) {
    }

    /** Ad content can't be fetched here. */
    public static InputStream OpenHttpConnection(String url) throws IOException {
        throw new IOException("No ad content can be fetched: " + url);
    }
}
