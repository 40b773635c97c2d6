/*
 * Wraps one private SharedPreferences file, "orbit_sdk", in static string getters and setters.
 * init must run first, or every call hits a null field. Writes are applied asynchronously.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The downloader's persisted values.
 */
public class SpUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("orbit_sdk", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public static void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
