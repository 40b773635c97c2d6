// Stand-in for the channel framework's ad module, which can't be had here: the result of confirming a watched ad.
package com.netease.ntunisdk.adv2;

public class AdvGas {
    public enum AdvGasCallbackResult {
        SUCCESS, FAIL
    }

    public interface AdvGasCallback {
        void onResult(AdvGasCallbackResult result, String msg);
    }
}
