/*
 * Registers for default-network changes and reports each network that becomes available as message
 * -206 on the Worker. init must run before isConnected, because that method reads the manager
 * stored here.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dev.downloader.thread.Worker;

/**
 * Posts -206 to the downloader when a network becomes available.
 */
public class ConnectivityUtil {
    private static ConnectivityManager cm;

    public static void init(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Worker.getClientInstance().sendEmptyMessage(-206);
            }
        });
    }

    public static boolean isConnected() {
        // Null when no network is active, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
