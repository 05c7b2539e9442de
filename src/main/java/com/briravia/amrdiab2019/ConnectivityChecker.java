/*
 * Asks ConnectivityManager for the active network, and gives false when there is none or it is not
 * connected. Needs AudioApplication.onCreate to have set the context first.
 */
package com.briravia.amrdiab2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This tells whether the device has a connected network.
 */
public class ConnectivityChecker {

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
