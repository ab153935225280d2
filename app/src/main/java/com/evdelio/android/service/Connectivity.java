/*
 * Reports whether the active network uses a cellular transport; a missing ConnectivityManager, no
 * active network or missing capabilities all give false.
 */
package com.evdelio.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Which kind of network the device is on.
 */
public class Connectivity {

    public static boolean isConnectedMobile(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // A network with several transports counts as mobile if cellular is one of them.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
