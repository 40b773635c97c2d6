// Stand-in for the channel framework (host of the plug-ins), which can't be had here: a channel reports its init result.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
