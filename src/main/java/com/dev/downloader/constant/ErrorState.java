/*
 * Codes 0 to 3 report normal outcomes. Negative codes report a refused request or a failed
 * download. -10 and below cover config, duplicate-id, cancel and append conflicts. Replies carry
 * both fields, and callers can send their own msg in place of msg.
 */
package com.dev.downloader.constant;

/**
 * Every state that a reply reports, as its code and msg.
 */
public enum ErrorState {
    Success(0, "success"),
    Ready(1, "ready"),
    JobQueueClear(2, "queue cleared"),
    Cancel(3, "cancelled"),
    /**
     * GroupTask.check returns this for any request it refuses.
     */
    ParamError(-1, "invalid request"),
    NetworkError(-2, "network error"),
    Timeout(-3, "timeout"),
    HttpError(-4, "http error"),
    Md5Mismatch(-5, "md5 mismatch"),
    FileError(-6, "file write failed"),
    CfgFileDownloadFailed(-10, "config file download failed, defaults used"),
    IdenticalDownloadId(-11, "identical downloadid"),
    Cancel_But_No_Downloading(-12, "cancel but no downloading"),
    Cancel_But_No_Waiting(-13, "cancel but no waiting"),
    Stop_But_No_Appending(-14, "stop but no appending"),
    Append_But_No_Appending(-15, "append but no appending"),
    Append_But_Has_Appending(-16, "append but has appending"),
    Append_But_Has_Downloading(-17, "append but has downloading");

    public final int code;
    public final String msg;

    ErrorState(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
