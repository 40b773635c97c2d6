// Stand-in for the channel framework (host of the plug-ins), which can't be had here: the global props that the host sets.
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class SdkMgr {
    private static final SdkMgr inst = new SdkMgr();
    private final Map<String, String> props = new HashMap<>();

    public static SdkMgr getInst() {
        return inst;
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }
}
