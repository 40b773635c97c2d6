package com.dev.downloader.model;

import com.dev.downloader.R;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download config: timeout (ms, for connect and read), retrycount and retryinterval (ms) of a
 * download that failed for want of network or by timeout. The defaults are the bundled raw
 * resource orbit; downloadinit fetches the config named by the request's configurl over them.
 */
public class ConfigModel3 {
    private static final String TAG = ConfigModel3.class.getSimpleName();
    private static ConfigModel3 current;

    public final int timeout;
    public final int retrycount;
    public final int retryinterval;
    public final boolean useDefault;

    private ConfigModel3(JSONObject json, boolean useDefault) {
        timeout = json.optInt("timeout");
        retrycount = json.optInt("retrycount");
        retryinterval = json.optInt("retryinterval");
        this.useDefault = useDefault;
    }

    /**
     * The config that downloads use now: the last one fetched, else the defaults.
     */
    public static synchronized ConfigModel3 get() {
        if (null == current) {
            current = new ConfigModel3(defaults(), true);
        }
        return current;
    }

    public static synchronized ConfigModel3 createAndFetch(JSONObject jsonObject) {
        JSONObject config = defaults();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(jsonObject.optString("configurl")).openConnection();
            conn.setConnectTimeout(config.optInt("timeout"));
            conn.setReadTimeout(config.optInt("timeout"));
            JSONObject fetched = new JSONObject(read(conn.getInputStream()));
            for (Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, fetched.get(key));
            }
            current = new ConfigModel3(config, false);
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, "config fetch failed: " + e);
            // Fetched values are merged only once all of them parsed, so config still holds the defaults.
            current = new ConfigModel3(config, true);
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return current;
    }

    private static JSONObject defaults() {
        try {
            return new JSONObject(read(ContextRef.getInstance().get().getResources().openRawResource(R.raw.orbit)));
        } catch (JSONException e) {
            throw new IllegalStateException("bundled config orbit unreadable", e);
        }
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
