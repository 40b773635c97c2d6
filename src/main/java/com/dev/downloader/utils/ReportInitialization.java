/*
 * Builds an init record of event, SDK version, package name and current time in milliseconds, and
 * writes it as an info line. The line therefore shows only while debug is open. ContextRef must
 * already hold a context.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.GlobalOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the downloader's init record to its log; no report server is named.
 */
public class ReportInitialization {
    private static final String TAG = ReportInitialization.class.getSimpleName();

    public static void doInitially() {
        try {
            JSONObject record = new JSONObject();
            record.put("event", "init");
            record.put("version", GlobalOptions.VERSION);
            // Reads the context stored by ContextRef.getInstance(Context), so that call must come
            // first.
            record.put("package", ContextRef.getInstance().get().getPackageName());
            // Milliseconds since the Unix epoch.
            record.put("time", System.currentTimeMillis());
            LogUtil.i(TAG, record.toString());
        } catch (JSONException e) {
            // Only logged; nothing is sent anywhere.
            LogUtil.e(TAG, "" + e);
        }
    }
}
