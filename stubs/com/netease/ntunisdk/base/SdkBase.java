// Stand-in for the channel framework (host of the plug-ins), which can't be had here: the base of a
// channel, with its props and features, and extendFuncCall handing each reply to the host.
package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class SdkBase {
    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    private final Map<String, Boolean> features = new HashMap<>();
    private Consumer<String> host;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);

    protected abstract String getUniSDKVersion();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public abstract void upLoadUserInfo();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void openManager();

    public abstract void login();

    public abstract void logout();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void extendFunc(String json);

    public void extendFunc(String methodId, Object... params) {
    }

    public void sdkOnPause() {
    }

    public void sdkOnResume() {
    }

    public void setFeature(String name, boolean value) {
        features.put(name, value);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String def) {
        return props.containsKey(key) ? props.get(key) : def;
    }

    /** The host's side: where this channel's replies go. */
    public void setExtendFuncCallback(Consumer<String> host) {
        this.host = host;
    }

    public void extendFuncCall(String json) {
        UniSdkUtils.i(getChannel(), "extendFuncCall: " + json);
        if (host != null) {
            host.accept(json);
        }
    }
}
