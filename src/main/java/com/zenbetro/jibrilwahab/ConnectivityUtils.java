/*
 * Reports whether a network is connected and of which type. Every query reads the active network
 * from ConnectivityManager again, and nothing is cached between calls.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network of the context given to init. Before init every answer is
 * false.
 */
public final class ConnectivityUtils {
    private static Context appContext;

    private ConnectivityUtils() {
    }

    public static void init(Context context) {
        // The application context is kept, so no activity is held by the static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Any connected type counts, including ones that are neither Wi-Fi nor mobile.
        return getConnectedType() != -1;
    }

    public static boolean isWifiConnected() {
        return getConnectedType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile() {
        return getConnectedType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The type of the active network while it is connected, otherwise -1.
     */
    private static int getConnectedType() {
        if (appContext == null) {
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // -1 when there is no active network or it is not connected, so all three queries return
        // false then.
        return ((info != null) && info.isConnected()) ? info.getType() : -1;
    }
}
