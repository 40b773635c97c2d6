package com.dev.downloader.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The downloader's thread. The client and the worker instance share it, so their messages keep
 * one order; a message for the worker that has no callback of its own goes to the client's.
 */
public class Worker extends Handler {
    private static Worker client;
    private static Worker worker;
    private final Worker fallback;
    private Handler.Callback callback;

    private Worker(Looper looper, Worker fallback) {
        super(looper);
        this.fallback = fallback;
    }

    public static synchronized Worker getClientInstance() {
        if (null == client) {
            HandlerThread thread = new HandlerThread("orbit-worker");
            thread.start();
            client = new Worker(thread.getLooper(), null);
        }
        return client;
    }

    public static synchronized Worker getWorkerInstance() {
        if (null == worker) {
            worker = new Worker(getClientInstance().getLooper(), getClientInstance());
        }
        return worker;
    }

    public static void registerCallback(Worker handler, Handler.Callback callback) {
        handler.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        Worker target = (null == callback && null != fallback) ? fallback : this;
        if (null != target.callback) {
            target.callback.handleMessage(msg);
        }
    }
}
