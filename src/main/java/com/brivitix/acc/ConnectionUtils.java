package com.brivitix.acc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether the device has a network connection.
 */
final class ConnectionUtils {

    /** The application context, set by AudioCacheService when it is created. */
    static Context context;

    private ConnectionUtils() {
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        // context must be set before the first call, or this throws a NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, null is returned, which counts as not connected.
        return network != null && network.isConnected();
    }
}
