/*
 * Stand-in for the Miveto ad SDK's ASVClient (sends ad requests), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.http;

import org.apache.http.client.methods.HttpGet;

public class ASVClient {

    /** There is no ad server: the request is not sent and no answer comes; the caller's timer ends the wait. */
    public static void sendRequest(HttpGet request, ASVResponseListener listener) {
    }
}
