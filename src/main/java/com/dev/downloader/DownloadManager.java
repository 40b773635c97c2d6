/*
 * Routes JSON download requests to a single-slot download queue. process parses methodId on the
 * Worker client handler and calls start, a cancel, an append or a config/option method. Most of
 * these send Messages with negative what codes, which QueueHandler handles on that same handler,
 * changing the shared static queue, idSet and ingJob. Queued SubStore items rank by priority, then
 * order, and handlerStart turns the head into a running GroupTask through produce. A finished task
 * sends -202, which frees the slot and starts the next item. init must run first; several entry
 * points only log "not init" until then.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigFailCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.CancelTarget;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SubStore;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    // 当前只允许有一个正在运行的下载任务
    private static final int MAX_ING_CNT = 1;

    // 基于优先级的队列实现，默认按入队顺序
    private static PriorityQueue<SubStore> queue;
    // 记录已投入运行任务的下载id，用于查重
    private static HashSet<String> idSet;
    // 当前运行中任务，理论上只有一个
    private static HashSet<GroupTask> ingJob;
    // queue中的队列排序
    private static final Comparator<SubStore> comparator = new Comparator<SubStore>() {
        @Override
        public int compare(SubStore o1, SubStore o2) {
            // Higher priority sorts first: priorities 5 and 3 give 3 - 5 = -2, so the priority-5
            // item is ahead. On a tie, the smaller order value wins, which keeps arrival order.
            final int priorityDiff = o2.priority - o1.priority;
            return (priorityDiff == 0) ? (o1.order - o2.order) : priorityDiff;
        }
    };
    // 避免重复初始化
    private static boolean init = false;

    // 调试开关，由debugOpen()对外提供
    private static boolean debug = false;

    /**
     * 保证重复只初始化一次
     */
    public static void init(Context context) {
        // Passes debug as false, so calling this after init(context, true) turns debugging back
        // off.
        init(context, false);
    }

    /**
     * 初始化SDK，用以后续下载
     * @param debug: 调试开关
     */
    public static void init(Context context, boolean debug) {
        // This is set before the init guard, so it changes on every call, while the setup below
        // runs only once.
        DownloadManager.debug = debug;
        if (!init) {
            ModulesManager.getInst().init(context);
            // The capacity of 5 is only the starting size; the queue grows as needed.
            queue = new PriorityQueue<>(5, comparator);
            idSet = new HashSet<>();
            ingJob = new HashSet<>();
            // QueueHandler becomes the callback of the client handler, so every negative-coded
            // message below is handled there, one at a time on that handler's thread.
            Worker.registerCallback(Worker.getClientInstance(), new QueueHandler());
            // 全局设置
            GlobalOptions.init(context);
            // 网络变化监听
            ConnectivityUtil.init(context);
            // 下载延迟重试管理
            NetworkTimeoutRetryUtil.getInstance();
            // 日志
            LogUtil.init(context);
            // 持久化数据
            SpUtil.init(context);
            // 创建绑定预置context
            ContextRef.getInstance(context);
            // 监听APP状态
            LifeCycleUtil.registerLifeCycle(context);
            // The flag is set only after every setup step returns, so an exception above leaves
            // init false and the next call repeats the setup.
            init = true;
            LogUtil.i(TAG, "OrbitSDK Version: 3.6.4");
            LogUtil.i(TAG, "base file folder: " + context.getExternalFilesDir(null));
            // 初始化上报
            ReportInitialization.doInitially();
        }
    }

    /**
     * 注意：并不是真正的开始下载，而是将下载任务投递到队列里等待执行
     * @param json: 方案制定的json
     */
    public static void process(final String json, final DownloadJobCallback callback) {
        // Before init the request is dropped and the callback never hears back.
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        // Parsing and routing run on the worker handler, in order with the queue messages, not on
        // the caller's thread.
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, json);
                    JSONObject jsonObject = new JSONObject(json);
                    // "methodId" is read first and "methodid" is the fallback; matching is
                    // case-insensitive, and an unmatched value falls through every branch with no
                    // callback.
                    String methodId = jsonObject.optString("methodId", jsonObject.optString("methodid"));
                    if("download".equalsIgnoreCase(methodId)) {
                        DownloadManager.start(jsonObject, callback);
                    } else if("downloadcancel".equalsIgnoreCase(methodId)) {
                        // 指定取消逻辑
                        String downloadId = jsonObject.optString("downloadid", "");
                        // A missing or empty downloadid turns a targeted cancel into a cancel of
                        // the running task only.
                        if (!TextUtils.isEmpty(downloadId)) {
                            DownloadManager.cancelPendingTarget(downloadId, callback);
                        } else {
                            // 仅取消当前正在运行的任务
                            DownloadManager.cancelActive(callback);
                        }
                    } else if("downloadqueueclear".equalsIgnoreCase(methodId)) {
                        // 取消当前排队队列中的任务
                        DownloadManager.cancelPending(callback);
                    } else if("downloadcancelall".equalsIgnoreCase(methodId)) {
                        // 取消所有逻辑
                        DownloadManager.cancelAll(callback);
                    } else if("downloadinit".equalsIgnoreCase(methodId)) {
                        // 初始化自定义配置
                        DownloadManager.initConfig(jsonObject, callback);
                    } else if ("downloadsetoptions".equalsIgnoreCase(methodId)) {
                        // Options are applied with no reply to the callback.
                        DownloadManager.setOptions(jsonObject);
                    } else if ("downloadgetoptions".equalsIgnoreCase(methodId) || "downloadversion".equalsIgnoreCase(methodId)) {
                        // Both method ids share one path that returns the request object to the
                        // caller.
                        DownloadManager.getOptions(jsonObject, callback);
                    } else if ("downloadappendstart".equalsIgnoreCase(methodId)) {
                        // 续传模式开启
                        DownloadManager.appendStart(jsonObject, callback);
                    } else if ("downloadappendend".equalsIgnoreCase(methodId)) {
                        // 续传模式关闭
                        DownloadManager.appendStop(callback);
                    } else if ("downloadappend".equalsIgnoreCase(methodId)) {
                        // 续传任务追加
                        DownloadManager.append(jsonObject, callback);
                    } else if ("downloadappendcancel".equalsIgnoreCase(methodId)) {
                        // 续传模式中，取消
                        DownloadManager.appendCancel(callback);
                    }
                } catch (Exception exception) {
                    // A parse failure or any exception from a handler is logged and reported to
                    // the caller's callback as an invalid request.
                    exception.printStackTrace();
                    LogUtil.e(TAG, "" + exception);
                    CancelCallbackAdapter.callbackStateWithMsg(null, callback, ErrorState.ParamError, "" + exception);
                }
            }
        });
    }

    /**
     * 注意：并不是真正的开始下载，而是将下载任务投递到队列里等待执行
     */
    public static void start(final JSONObject jsonObject, final DownloadJobCallback callback) {
        // Only wraps the request and sends -201; duplicate checks and validation happen later on
        // the handler.
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        final SubStore subStore = new SubStore(jsonObject, callback);
        Message.obtain(Worker.getClientInstance(), -201, subStore).sendToTarget();
    }

    /**
     * 由排队项生成下载任务，校验失败返回null
     */
    private static GroupTask produce(SubStore subStore) {
        // Runs on the handler thread. The downloadid is checked against idSet before check(false);
        // either failure is reported through checkFail and returns null, so handlerStart moves on
        // to the next item.
        final GroupTask groupTask = new GroupTask(subStore.jsonObject, subStore.callback);
        if (idSet.contains(groupTask.base.downloadid)) {
            groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
            return null;
        }
        final ErrorState state = groupTask.check(false);
        if (ErrorState.Ready != state) {
            groupTask.checkFail(groupTask.error, state);
            return null;
        }
        // The id is claimed only after validation passes, and onDone gives it back so the same
        // downloadid can be queued again.
        idSet.add(groupTask.base.downloadid);
        groupTask.setTaskDoneCallback(new TaskDoneCallback() {
            @Override
            public void onDone() {
                // The -202 message frees the running slot and starts the next queued item on the
                // handler.
                Message.obtain(Worker.getClientInstance(), -202, groupTask).sendToTarget();
                idSet.remove(groupTask.base.downloadid);
            }
        });
        return groupTask;
    }

    /**
     * 下载功能初始化
     */
    public static void initConfig(final JSONObject jsonObject, final DownloadJobCallback callback) {
        // Posted as its own runnable, so the fetch runs after the messages already waiting on the
        // worker handler.
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                // 拉取配置文件
                final ConfigModel3 configModel = ConfigModel3.createAndFetch(jsonObject);
                // The callback hears only about a fallback to the default config; a null model or
                // a successful fetch sends nothing here.
                if (configModel != null && configModel.useDefault) {
                    ConfigFailCallbackAdapter.callbackState(callback, ErrorState.CfgFileDownloadFailed);
                }
            }
        });
    }

    /**
     * 设置全局配置
     */
    public static void setOptions(JSONObject jsonObject) throws JSONException {
        GlobalOptions.set(jsonObject);
    }

    /**
     * 获取全局配置并回调
     */
    public static void getOptions(JSONObject jsonObject, DownloadJobCallback callback) throws JSONException {
        // With no callback the options are not read at all.
        if (null != callback) {
            // The same request object is passed to onFinish after GlobalOptions.get has run on it.
            GlobalOptions.get(jsonObject);
            callback.onFinish(jsonObject);
        }
    }

    /**
     * 停止续传
     */
    public static void appendStop(final DownloadJobCallback callback) {
        // Handled as -210, which cancels the whole append-mode task.
        Message.obtain(Worker.getClientInstance(), -210, callback).sendToTarget();
    }

    /**
     * 续传模式，取消
     */
    public static void appendCancel(final DownloadJobCallback callback) {
        // Handled as -213, which calls appendCancel on the append task instead of cancel.
        Message.obtain(Worker.getClientInstance(), -213, callback).sendToTarget();
    }

    /**
     * Returns the first task in ingJob whose appendmode is set, or null when none is running.
     */
    private static GroupTask getAppendedJob() {
        GroupTask appended = null;
        for (GroupTask groupTask : ingJob) {
            if (groupTask.base.appendmode) {
                appended = groupTask;
                break;
            }
        }
        return appended;
    }

    /**
     * 追加下载任务
     */
    public static void append(final JSONObject jsonObject, final DownloadJobCallback callback) {
        // This makes no queue entry; -211 hands the JSON to the running append-mode task.
        final SubStore subStore = new SubStore(jsonObject, callback);
        Message.obtain(Worker.getClientInstance(), -211, subStore).sendToTarget();
    }

    /**
     * 开启续传模式，默认排队
     */
    public static void appendStart(final JSONObject jsonObject, final DownloadJobCallback callback) throws JSONException {
        // Sets appendmode in the caller's own JSON object before wrapping it.
        jsonObject.putOpt("appendmode", true);
        final SubStore subStore = new SubStore(jsonObject, callback);
        Message.obtain(Worker.getClientInstance(), -212, subStore).sendToTarget();
    }

    /**
     * 取消当前正在下载的任务
     */
    public static void cancelActive(final DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        // Waiting messages with what 1 and 2 are cleared from the worker handler before the cancel
        // is queued.
        Worker.getClientInstance().removeMessages(1);
        Worker.getClientInstance().removeMessages(2);
        Message.obtain(Worker.getClientInstance(), -203, callback).sendToTarget();
    }

    /**
     * 取消当前队列中等待下载的任务
     */
    public static void cancelPending(final DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        // Unlike the active and targeted cancels, no waiting messages are removed first.
        Message.obtain(Worker.getClientInstance(), -204, callback).sendToTarget();
    }

    /**
     * 按id指定取消任务，支持正在下载及队列中的任务
     */
    public static void cancelPendingTarget(final String downloadId, final DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().removeMessages(1);
        Worker.getClientInstance().removeMessages(2);
        // CancelTarget carries the id and callback together in the single msg.obj.
        Message.obtain(Worker.getClientInstance(), -215, new CancelTarget(downloadId, callback)).sendToTarget();
    }

    /**
     * -204 is sent before -203, so the queue is empty before the running task is cancelled. The
     * callback can get two replies, for example Cancel_But_No_Waiting and
     * Cancel_But_No_Downloading.
     */
    public static void cancelAll(DownloadJobCallback callback) {
        cancelPending(callback);
        cancelActive(callback);
    }

    /**
     * Cancelled running tasks are skipped, so a request may reuse the id of a task that is still
     * cancelling. idSet is not consulted here; produce checks it when the item starts.
     */
    public static boolean hasIdenticalDownloadId(SubStore subStore) {
        for(GroupTask groupTask : ingJob) {
            if (!groupTask.didCancel() && subStore.identicalDownloadId(groupTask.base.downloadid)) {
                return true;
            }
        }

        for(SubStore waiting : queue) {
            if (waiting.identicalDownloadId(subStore)) {
                return true;
            }
        }

        return false;
    }

    public static String getCurrentSessionId() {
        // This returns an empty string before init, or when every running task is idle.
        if (ingJob == null) {
            return "";
        }
        for (GroupTask groupTask : ingJob) {
            if (GroupTask.IDLE != groupTask.state) {
                return groupTask.sessionId.value();
            }
        }
        return "";
    }

    public static boolean debugOpen() {
        return debug;
    }

    /**
     * Returning false from this callback lets the Handler's own handleMessage run as well.
     */
    private static class QueueHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 即将进入下载队列, msg.obj = SubStore
                case -201:
                    SubStore subStore = (SubStore) msg.obj;
                    // A repeat of a running or queued downloadid is refused before it enters the
                    // queue.
                    if (hasIdenticalDownloadId(subStore)) {
                        // 正在下载重复的id就放弃操作
                        if (subStore.callback != null) {
                            CancelCallbackAdapter.callbackStateWithId(subStore.downloadid, subStore.callback, ErrorState.IdenticalDownloadId);
                        }
                        break;
                    }
                    // If the slot is taken, handlerStart only logs, unless an append task holds
                    // the slot.
                    queue.add(subStore);
                    handlerStart();
                    break;
                // finish job
                case -202:
                    GroupTask completed = (GroupTask) msg.obj;
                    // Removing the task first frees the slot that handlerStart checks.
                    ingJob.remove(completed);
                    handlerStart();
                    break;
                // cancel active job msg.obj = DownloadJobCallback
                case -203:
                    boolean cancelResult = false;
                    Iterator<GroupTask> ingJobIterator = ingJob.iterator();
                    while (ingJobIterator.hasNext()) {
                        GroupTask groupTask = ingJobIterator.next();
                        // Idle tasks are left in ingJob and do not count as running for the reply.
                        if (GroupTask.IDLE != groupTask.state) {
                            cancelResult = true;
                            // The task leaves ingJob before cancel runs, so a later -202 for it
                            // removes nothing.
                            ingJobIterator.remove();
                            groupTask.cancel();
                        }
                    }
                    // The callback is told only when nothing was running.
                    if (!cancelResult) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Downloading);
                    }
                    break;
                // cancel pending job msg.obj = DownloadJobCallback
                case -204:
                    boolean hasPending = false;
                    // Drains the whole queue, cancelling each item it removes.
                    while (!queue.isEmpty()) {
                        SubStore pending = queue.poll();
                        if (null != pending) {
                            hasPending = true;
                            pending.cancel();
                        }
                    }
                    DownloadJobCallback cancelCallback = (DownloadJobCallback) msg.obj;
                    // Replies in both cases: JobQueueClear if at least one item was cancelled,
                    // Cancel_But_No_Waiting otherwise.
                    if (!hasPending) {
                        CancelCallbackAdapter.callbackState(cancelCallback, ErrorState.Cancel_But_No_Waiting);
                    } else {
                        CancelCallbackAdapter.callbackState(cancelCallback, ErrorState.JobQueueClear);
                    }
                    break;
                case -205:
                    // APP状态切换
                    for (GroupTask groupTask : ingJob) {
                        // Sent to every task in ingJob, idle ones included.
                        groupTask.appSwitch();
                    }
                    break;
                case -206:
                    // 网络切换
                    for (GroupTask groupTask : ingJob) {
                        // Like -205, this reaches every task in ingJob, idle ones included.
                        groupTask.networkSwitch();
                    }
                    break;
                case -210:
                    // 续传模式，结束续传
                    GroupTask group = getAppendedJob();
                    if (null == group) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    } else {
                        // Success is not reported here.
                        group.cancel();
                    }
                    break;
                case -211:
                    // 续传模式，追加
                    SubStore appendSubStore = (SubStore) msg.obj;
                    GroupTask appendGroup = getAppendedJob();
                    if (null == appendGroup) {
                        CancelCallbackAdapter.callbackStateWithId(appendSubStore.downloadid, appendSubStore.callback, ErrorState.Append_But_No_Appending);
                    } else {
                        appendGroup.appendTask(appendSubStore.jsonObject);
                    }
                    // The wrapper is erased whether or not the append succeeded.
                    appendSubStore.erase();
                    break;
                case -212:
                    // 续传模式，即将开启
                    SubStore appendStartSubStore = (SubStore) msg.obj;
                    // 续传中再开启会无效
                    GroupTask appendedGroup = getAppendedJob();
                    // A second append session is refused while one is running.
                    if (null != appendedGroup) {
                        CancelCallbackAdapter.callbackStateWithId(appendStartSubStore.downloadid, appendStartSubStore.callback, ErrorState.Append_But_Has_Appending);
                        break;
                    }
                    // 非续传模式中再开续传模式要先停止当前
                    if (!ingJob.isEmpty()) {
                        // Any task in ingJob blocks this, even an idle one.
                        CancelCallbackAdapter.callbackStateWithId(appendStartSubStore.downloadid, appendStartSubStore.callback, ErrorState.Append_But_Has_Downloading);
                        break;
                    }
                    // handlerStart polls the highest-ranked item, which may be an earlier queued
                    // request rather than this one.
                    queue.add(appendStartSubStore);
                    handlerStart();
                    break;
                case -213:
                    // 续传模式，取消
                    GroupTask appendedToCancelled = getAppendedJob();
                    if (null == appendedToCancelled) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    } else {
                        appendedToCancelled.appendCancel();
                    }
                    break;
                // Every queued item that matches is cancelled. The running tasks are searched only
                // if none matched, so an id both queued and running cancels just the queued copy.
                case -215:
                    // msg.obj = CancelTarget
                    CancelTarget cancelTarget = (CancelTarget) msg.obj;
                    boolean cancelTargetResult = false;
                    Iterator<SubStore> subStoreIterator = queue.iterator();
                    while (subStoreIterator.hasNext()) {
                        SubStore queueSubStore = subStoreIterator.next();
                        if (null != queueSubStore && queueSubStore.isTarget(cancelTarget.downloadid)) {
                            cancelTargetResult = true;
                            subStoreIterator.remove();
                            queueSubStore.cancel();
                        }
                    }
                    if (!cancelTargetResult) {
                        // 排队中没有，就取消当前正在下的
                        boolean cancelTargetIngResult = false;
                        Iterator<GroupTask> ingIterator = ingJob.iterator();
                        while (ingIterator.hasNext()) {
                            GroupTask groupTask = ingIterator.next();
                            if (TextUtils.equals(cancelTarget.downloadid, groupTask.base.downloadid)) {
                                cancelTargetIngResult = true;
                                ingIterator.remove();
                                groupTask.cancel();
                            }
                        }
                        if (!cancelTargetIngResult) {
                            // Only a miss in both places is reported; a successful cancel sends no
                            // reply here.
                            CancelCallbackAdapter.callbackStateWithId(cancelTarget.downloadid, cancelTarget.callback, ErrorState.Cancel_But_No_Downloading);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Fills the single slot from the queue. Example: the slot is empty and the queue holds A
         * (priority 2) and B (priority 1). A is polled, fails produce and is erased, then the
         * recursive call polls B and starts it.
         */
        private void handlerStart() {
            if (ingJob.size() < MAX_ING_CNT) {
                SubStore subStore = queue.poll();
                if (null != subStore) {
                    GroupTask job = DownloadManager.produce(subStore);
                    if (null != job) {
                        ingJob.add(job);
                        job.start();
                    }
                    // The wrapper is erased after produce in both outcomes, since the GroupTask
                    // now holds what it needs.
                    subStore.erase();
                    // A refused item hands on to the next one, which would otherwise wait for
                    // another message.
                    if (null == job) {
                        handlerStart();
                    }
                } else {
                    LogUtil.i(TAG, "queue is empty");
                }
            } else {
                LogUtil.i(TAG, "max cnt reach");
                // 续传模式中又有新的下载任务
                if (null != DownloadManager.getAppendedJob()) {
                    // 即将进入运行队列的外部任务放弃
                    SubStore appendSubStore = queue.poll();
                    if (null != appendSubStore) {
                        CancelCallbackAdapter.callbackStateWithId(appendSubStore.downloadid, appendSubStore.callback, ErrorState.Append_But_Has_Appending);
                    }
                }
            }
        }
    }
}
