package com.dev.downloader.callback;

/**
 * Told once when a download task has finished or was cancelled.
 */
public interface TaskDoneCallback {
    void onDone();
}
