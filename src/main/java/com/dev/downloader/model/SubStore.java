package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import org.json.JSONObject;

/**
 * A download request waiting in the queue: its priority (default 0) and its arrival order.
 */
public class SubStore {
    private static int counter = 0;

    public final int priority;
    public final int order;
    public final String downloadid;
    public JSONObject jsonObject;
    public DownloadJobCallback callback;

    public SubStore(JSONObject jsonObject, DownloadJobCallback callback) {
        this.jsonObject = jsonObject;
        this.callback = callback;
        this.priority = jsonObject.optInt("priority", 0);
        this.downloadid = jsonObject.optString("downloadid");
        this.order = counter++;
    }

    public boolean identicalDownloadId(String downloadId) {
        return TextUtils.equals(downloadid, downloadId);
    }

    public boolean identicalDownloadId(SubStore other) {
        return identicalDownloadId(other.downloadid);
    }

    public boolean isTarget(String downloadId) {
        return identicalDownloadId(downloadId);
    }

    /**
     * Tells this item's own callback that it was cancelled.
     */
    public void cancel() {
        CancelCallbackAdapter.callbackStateWithId(downloadid, callback, ErrorState.Cancel);
    }

    /**
     * Drops the request once a task holds what it needs.
     */
    public void erase() {
        jsonObject = null;
        callback = null;
    }
}
