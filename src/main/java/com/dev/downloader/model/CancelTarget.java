/*
 * Pairs one downloadid with the callback that hears how cancelling it went; both are fixed at
 * construction.
 */
package com.dev.downloader.model;

import com.dev.downloader.callback.DownloadJobCallback;

/**
 * A downloadcancel request for one downloadid.
 */
public class CancelTarget {
    public final String downloadid;
    public final DownloadJobCallback callback;

    public CancelTarget(String downloadid, DownloadJobCallback callback) {
        this.downloadid = downloadid;
        this.callback = callback;
    }
}
