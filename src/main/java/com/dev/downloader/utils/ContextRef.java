package com.dev.downloader.utils;

import android.content.Context;

/**
 * Holds the application context that the downloader's helpers read files and resources through.
 */
public class ContextRef {
    private static ContextRef instance;
    private final Context context;

    private ContextRef(Context context) {
        this.context = context;
    }

    public static ContextRef getInstance(Context context) {
        instance = new ContextRef(context.getApplicationContext());
        return instance;
    }

    public static ContextRef getInstance() {
        return instance;
    }

    public Context get() {
        return context;
    }
}
