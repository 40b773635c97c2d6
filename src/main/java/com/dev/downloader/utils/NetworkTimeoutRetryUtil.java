package com.dev.downloader.utils;

import android.os.Handler;
import android.os.Message;

import com.dev.downloader.thread.Worker;

/**
 * Schedules the delayed retry of a download that failed for want of network (message 1) or by
 * timeout (message 2); a cancel removes both.
 */
public class NetworkTimeoutRetryUtil {
    public static final int NETWORK = 1;
    public static final int TIMEOUT = 2;
    private static NetworkTimeoutRetryUtil instance;

    public static synchronized NetworkTimeoutRetryUtil getInstance() {
        if (instance == null) {
            instance = new NetworkTimeoutRetryUtil();
        }
        return instance;
    }

    public void schedule(int what, Runnable retry, long delayMillis) {
        Handler handler = Worker.getClientInstance();
        Message msg = Message.obtain(handler, retry);
        msg.what = what;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public void remove() {
        Worker.getClientInstance().removeMessages(NETWORK);
        Worker.getClientInstance().removeMessages(TIMEOUT);
    }
}
