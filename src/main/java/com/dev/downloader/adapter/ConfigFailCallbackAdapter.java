package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

/**
 * Tells the downloadinit caller that its config could not be used.
 */
public class ConfigFailCallbackAdapter {
    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        CancelCallbackAdapter.callbackState(callback, state);
    }
}
