package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * Receives every reply of DownloadManager.process, on the downloader's thread.
 */
public interface DownloadJobCallback {
    void onFinish(JSONObject jsonObject);
}
