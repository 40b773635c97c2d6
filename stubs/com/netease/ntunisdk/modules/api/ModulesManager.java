// Stand-in for the channel framework's module manager, which can't be had here: init only logs.
package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.util.Log;

public class ModulesManager {
    private static final ModulesManager inst = new ModulesManager();

    public static ModulesManager getInst() {
        return inst;
    }

    public void init(Context context) {
        Log.i("ModulesManager", "init: " + context.getPackageName());
    }
}
