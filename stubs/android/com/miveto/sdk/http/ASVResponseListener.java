/*
 * Stand-in for the Miveto ad SDK's ASVResponseListener (the answer to an ad request), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.http;

import org.apache.http.HttpResponse;

public interface ASVResponseListener {
    void onResponseReceived(HttpResponse response);
}
