/*
 * Reports whether the device's active network runs over Wi-Fi or cellular. A missing connectivity
 * service, active network or capability set leaves the result false, as does a network whose
 * transports are neither of those two, such as Ethernet alone.
 */
package com.calritec.k_4g_m_key.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtil {

    public static boolean isOnline(Context context) {

        boolean result = false;

        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivityManager != null) {

            Network n = conectivityManager.getActiveNetwork();
            if (n != null) {

                NetworkCapabilities nc = conectivityManager.getNetworkCapabilities(n);
                if (nc != null) {

                    // Only the transport type is checked, not whether the network actually reaches
                    // the internet.
                    result = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
        }
        return result;
    }
}
