package com.dev.downloader.model;

import android.content.Context;

import com.dev.downloader.utils.SpUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options that the game sets with downloadsetoptions, persisted, and handed back with the SDK
 * version by downloadgetoptions and downloadversion.
 */
public class GlobalOptions {
    public static final String VERSION = "3.6.4";
    private static final String KEY = "global_options";
    private static JSONObject options;

    public static void init(Context context) {
        SpUtil.init(context);
        try {
            options = new JSONObject(SpUtil.getString(KEY, "{}"));
        } catch (JSONException e) {
            options = new JSONObject();
        }
    }

    /**
     * Every key of the request but its methodId is stored.
     */
    public static void set(JSONObject jsonObject) throws JSONException {
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"methodid".equalsIgnoreCase(key)) {
                options.put(key, jsonObject.get(key));
            }
        }
        SpUtil.putString(KEY, options.toString());
    }

    public static void get(JSONObject jsonObject) throws JSONException {
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            jsonObject.put(key, options.get(key));
        }
        jsonObject.put("version", VERSION);
    }
}
