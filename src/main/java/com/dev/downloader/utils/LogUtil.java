package com.dev.downloader.utils;

import android.content.Context;
import android.util.Log;

import com.dev.downloader.DownloadManager;

/**
 * The downloader's log: info lines only while debug is open, errors always.
 */
public class LogUtil {
    private static String prefix = "Orbit";

    public static void init(Context context) {
        prefix = "Orbit-" + context.getPackageName();
    }

    public static void i(String tag, String msg) {
        if (DownloadManager.debugOpen()) {
            Log.i(prefix, tag + ": " + msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(prefix, tag + ": " + msg);
    }
}
