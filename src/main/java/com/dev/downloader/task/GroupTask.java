/*
 * Runs one download request as a small state machine on the Worker thread. start walks the pending
 * list through next. fetch hands each file to a shared single-thread IO executor, and fetched
 * receives the result back on the Worker. A timeout or network failure is rescheduled through
 * NetworkTimeoutRetryUtil until the config's retrycount runs out. stop, cancel and appendCancel
 * set the file's stopped flag, and fetched drops the late result because its file no longer
 * matches current. finish reports the result and then calls the done callback. In append mode the
 * task reports without calling that callback and waits, idle, for appendTask to add more files.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One download request: its files, {"url", "path" under the app's external files folder, optional
 * "md5"}, fetched one after another over HTTP on the IO thread and reported once with the
 * downloadid, code and msg. Everything else runs on the Worker thread. An append-mode task stays
 * open after its files are done (state -100) and takes more with appendTask.
 */
public class GroupTask {
    private static final String TAG = GroupTask.class.getSimpleName();
    // 没有文件在下载中
    public static final int IDLE = -100;
    private static final int RUNNING = 1;
    /**
     * One executor shared by all tasks, so files from every GroupTask download one at a time in
     * the order they were submitted.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    public final Base base;
    /**
     * A fresh random id for each task, used only in the start log line.
     */
    public final SessionId sessionId = new SessionId(UUID.randomUUID().toString());
    public String error;
    public int state = IDLE;
    private final DownloadJobCallback callback;
    /**
     * Files not yet started, taken from the head by next.
     */
    private final LinkedList<FileItem> pending = new LinkedList<>();
    private FileItem current;
    /**
     * The file whose retry is scheduled; null when no retry is due.
     */
    private FileItem waiting;
    /**
     * Counts retries of the current file only; next resets it to zero.
     */
    private int retries;
    private boolean cancelled;
    private TaskDoneCallback taskDoneCallback;

    public static class Base {
        public final String downloadid;
        public final boolean appendmode;

        Base(JSONObject jsonObject) {
            downloadid = jsonObject.optString("downloadid");
            appendmode = jsonObject.optBoolean("appendmode");
        }
    }

    public record SessionId(String value) {
    }

    static class FileItem {
        final String url;
        final String path;
        final String md5;
        /**
         * Set on the Worker thread and read by the download loop on the IO thread, so volatile
         * makes the write visible there.
         */
        volatile boolean stopped;

        FileItem(JSONObject file) {
            url = file.optString("url");
            path = file.optString("path");
            md5 = file.optString("md5");
        }
    }

    public GroupTask(JSONObject jsonObject, DownloadJobCallback callback) {
        this.base = new Base(jsonObject);
        this.callback = callback;
        addFiles(jsonObject);
    }

    private void addFiles(JSONObject jsonObject) {
        JSONArray files = jsonObject.optJSONArray("files");
        // A missing files array adds nothing, which check then refuses unless the task is in
        // append mode.
        for (int i = 0; null != files && i < files.length(); i++) {
            pending.add(new FileItem(files.optJSONObject(i)));
        }
    }

    /**
     * Ready, or the state that refuses the request with error set; report sends the refusal too.
     */
    public ErrorState check(boolean report) {
        // Cleared first, so error only ever describes the latest check.
        error = null;
        if (TextUtils.isEmpty(base.downloadid)) {
            error = "no downloadid";
        } else if (pending.isEmpty() && !base.appendmode) {
            error = "no files";
        }
        // Only the first invalid file is named, because error is checked before each test.
        for (FileItem file : pending) {
            if (null == error && (!URLUtil.isNetworkUrl(file.url) || TextUtils.isEmpty(file.path))) {
                error = "invalid file: " + file.url + " -> " + file.path;
            }
        }
        ErrorState state = (null == error) ? ErrorState.Ready : ErrorState.ParamError;
        if (report && null != error) {
            checkFail(error, state);
        }
        return state;
    }

    /**
     * Used without a state, the refusal is reported as IdenticalDownloadId.
     */
    public void checkFail(String error) {
        checkFail(error, ErrorState.IdenticalDownloadId);
    }

    public void checkFail(String error, ErrorState state) {
        this.error = error;
        CancelCallbackAdapter.callbackStateWithMsg(base.downloadid, callback, state, error);
    }

    public void setTaskDoneCallback(TaskDoneCallback taskDoneCallback) {
        this.taskDoneCallback = taskDoneCallback;
    }

    public void start() {
        LogUtil.i(TAG, "start " + base.downloadid + " session " + sessionId.value());
        next();
    }

    /**
     * Starts the next pending file; with none left the task is done, or idle in append mode.
     */
    private void next() {
        // poll returns null once pending is empty.
        current = pending.poll();
        if (null != current) {
            state = RUNNING;
            retries = 0;
            fetch(current);
        } else if (base.appendmode) {
            state = IDLE;
            // Append mode reports Success each time its files run out but keeps the session open,
            // so no done callback fires.
            CancelCallbackAdapter.callbackStateWithId(base.downloadid, callback, ErrorState.Success);
        } else {
            finish(ErrorState.Success);
        }
    }

    private void fetch(final FileItem file) {
        // The blocking HTTP work runs on the IO thread, and the result goes back to the Worker so
        // that every change to task state stays on one thread.
        io.execute(new Runnable() {
            @Override
            public void run() {
                final ErrorState result = download(file);
                Worker.getClientInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        fetched(file, result);
                    }
                });
            }
        });
    }

    private void fetched(FileItem file, ErrorState result) {
        // Drops a result from a file that was stopped or is no longer current, such as one
        // cancelled while it was downloading.
        if (file != current || file.stopped) {
            return;
        }
        current = null;
        final ConfigModel3 config = ConfigModel3.get();
        if (ErrorState.Success == result) {
            next();
        } else if ((ErrorState.NetworkError == result || ErrorState.Timeout == result) && retries < config.retrycount) {
            retries++;
            waiting = file;
            LogUtil.i(TAG, result.msg + ", retry " + retries + " of " + file.url);
            // The message code matches the failure kind; NetworkTimeoutRetryUtil.remove clears
            // both codes.
            int what = (ErrorState.Timeout == result) ? NetworkTimeoutRetryUtil.TIMEOUT : NetworkTimeoutRetryUtil.NETWORK;
            NetworkTimeoutRetryUtil.getInstance().schedule(what, new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, config.retryinterval);
        } else if (base.appendmode) {
            // A failed file in append mode drops the rest of the batch and reports the failure,
            // but the session stays open for appendTask.
            pending.clear();
            state = IDLE;
            CancelCallbackAdapter.callbackStateWithId(base.downloadid, callback, result);
        } else {
            finish(result);
        }
    }

    private void retry() {
        // waiting is null once stop has run, so a retry that fires after a cancel does nothing.
        if (null != waiting) {
            current = waiting;
            waiting = null;
            fetch(current);
        }
    }

    private void retryNow() {
        if (null != waiting) {
            // remove clears every queued message 1 or 2 on the Worker before the retry runs now.
            NetworkTimeoutRetryUtil.getInstance().remove();
            retry();
        }
    }

    /**
     * The state is set and the reply sent before the done callback, so the owner sees a finished
     * task when told.
     */
    private void finish(ErrorState result) {
        state = IDLE;
        CancelCallbackAdapter.callbackStateWithId(base.downloadid, callback, result);
        if (null != taskDoneCallback) {
            taskDoneCallback.onDone();
        }
    }

    /**
     * Stops the file in flight and any pending retry; its partial file is removed.
     */
    private void stop() {
        if (null != current) {
            // The IO loop sees the flag at its next buffer and returns Cancel, and its finally
            // deletes the partial file.
            current.stopped = true;
            current = null;
        }
        waiting = null;
        NetworkTimeoutRetryUtil.getInstance().remove();
    }

    public void cancel() {
        // The flag keeps appendTask from restarting a cancelled task.
        cancelled = true;
        stop();
        pending.clear();
        // Reports Cancel and fires the done callback, even while a retry was pending.
        finish(ErrorState.Cancel);
    }

    public boolean didCancel() {
        return cancelled;
    }

    /**
     * The app came back to the foreground: a download waiting to retry goes at once.
     */
    public void appSwitch() {
        retryNow();
    }

    /**
     * A network came back: a download waiting to retry goes at once.
     */
    public void networkSwitch() {
        // Retries only when a network is actually connected.
        if (ConnectivityUtil.isConnected()) {
            retryNow();
        }
    }

    public void appendTask(JSONObject jsonObject) {
        addFiles(jsonObject);
        // While a file is running, the new files just join pending and next picks them up later.
        if (IDLE == state && !cancelled) {
            next();
        }
    }

    /**
     * Cancels the appended files still pending or in flight; the session stays open.
     */
    public void appendCancel() {
        // Unlike cancel, this leaves cancelled false and fires no done callback, so later appends
        // still start.
        stop();
        pending.clear();
        state = IDLE;
        CancelCallbackAdapter.callbackStateWithId(base.downloadid, callback, ErrorState.Cancel);
    }

    private ErrorState download(FileItem file) {
        // The path is relative to the app's external files folder.
        File target = new File(ContextRef.getInstance().get().getExternalFilesDir(null), file.path);
        // Bytes go to a .part file that is renamed over the target only after the checks pass, so
        // the target never holds a partial download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            final int timeout = ConfigModel3.get().timeout;
            conn = (HttpURLConnection) new URL(file.url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // A status other than 200 gives HttpError, which fetched does not retry.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                return ErrorState.HttpError;
            }
            target.getParentFile().mkdirs();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per buffer of up to 8192 bytes, so a stop takes effect within
                    // one read.
                    if (file.stopped) {
                        return ErrorState.Cancel;
                    }
                    out.write(buffer, 0, n);
                    md5.update(buffer, 0, n);
                }
            }
            // %032x pads the digest to 32 hex digits, and the comparison ignores case. An empty
            // md5 skips the check.
            if (!TextUtils.isEmpty(file.md5) && !file.md5.equalsIgnoreCase(String.format("%032x", new BigInteger(1, md5.digest())))) {
                return ErrorState.Md5Mismatch;
            }
            return part.renameTo(target) ? ErrorState.Success : ErrorState.FileError;
        } catch (SocketTimeoutException e) {
            return ErrorState.Timeout;
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, file.url + ": " + e);
            return ErrorState.NetworkError;
        } finally {
            // After a successful rename the .part file is gone and this deletes nothing; on every
            // other path it removes the partial file.
            part.delete();
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
