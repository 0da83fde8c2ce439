/*
 * Reports whether the current application's active network is connected, treating a missing
 * connectivity service or no active network as unavailable.
 */
package com.pelvitia.app;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected active network. */
final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
