/*
 * Turns an ErrorState into a single JSON reply of downloadid, code and msg and passes it to a job
 * callback. The two shorter forms pass no id, then the state's own msg. With a null callback the
 * reply is never built.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a state to a callback as {"downloadid", "code", "msg"}; without a callback nothing is sent.
 */
public class CancelCallbackAdapter {
    private static final String TAG = CancelCallbackAdapter.class.getSimpleName();

    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        callbackStateWithId(null, callback, state);
    }

    public static void callbackStateWithId(String downloadId, DownloadJobCallback callback, ErrorState state) {
        callbackStateWithMsg(downloadId, callback, state, state.msg);
    }

    public static void callbackStateWithMsg(String downloadId, DownloadJobCallback callback, ErrorState state, String msg) {
        if (null == callback) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a null id, so replies from callbackState carry no downloadid key at
            // all.
            jsonObject.putOpt("downloadid", downloadId);
            jsonObject.put("code", state.code);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            // The error is only logged, and the callback still gets whatever keys were put before
            // the failure.
            LogUtil.e(TAG, "" + e);
        }
        callback.onFinish(jsonObject);
    }
}
