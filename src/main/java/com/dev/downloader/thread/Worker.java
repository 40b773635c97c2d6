/*
 * A lazily created HandlerThread with a single Worker handler on it, shared by the whole
 * downloader. Plain messages go to the one registered Handler.Callback. Posted Runnables, such as
 * GroupTask results and retries, are run by Handler.dispatchMessage itself and never reach
 * handleMessage.
 */
package com.dev.downloader.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The downloader's thread: the client instance handles every request in the order it was sent.
 */
public class Worker extends Handler {
    private static Worker client;
    private Handler.Callback callback;

    private Worker(Looper looper) {
        super(looper);
    }

    /**
     * synchronized so that concurrent first calls still start only one thread.
     */
    public static synchronized Worker getClientInstance() {
        if (null == client) {
            HandlerThread thread = new HandlerThread("orbit-worker");
            thread.start();
            client = new Worker(thread.getLooper());
        }
        return client;
    }

    /**
     * Replaces any earlier callback. Messages handled before a callback is registered are dropped.
     */
    public static void registerCallback(Worker handler, Handler.Callback callback) {
        handler.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (null != callback) {
            callback.handleMessage(msg);
        }
    }
}
