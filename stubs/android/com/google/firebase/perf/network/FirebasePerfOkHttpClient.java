/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerfOkHttpClient (firebase-perf, not served
 * by the registries this project can reach): it would time the call; here it only enqueues it.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
