// Stand-in for the channel framework's ad module, which can't be had here: it parses a channel's ad
// requests, drives its ad objects and sends their events back through the channel's extendFuncCall.
//   {"methodId":"loadAd"|"showAd","channel":..,"adUnitId":..,"type":"rewardedVideo"|"interstitial","npa":false}
//   reply: {"methodId":"onAdCallback","channel":..,"callbackType":"onAdLoaded",..,"adUnitId":..,"code":..,"msg":..}
package com.netease.ntunisdk.adv2;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvUtil {
    private static final String TAG = "AdvUtil";
    public static final int TYPE_BOTH = 0;
    private static final Map<String, AdUnit> units = new HashMap<>();

    public static void init(Context ctx) {
        UniSdkUtils.i(TAG, "init");
    }

    public static void process(String json, SdkBase sdk, int type, NewAdListener listener) {
        try {
            JSONObject jo = new JSONObject(json);
            String methodId = jo.optString("methodId");
            String adUnitId = jo.optString("adUnitId");
            if (!sdk.getChannel().equals(jo.optString("channel"))) {
                UniSdkUtils.i(TAG, "not for " + sdk.getChannel());
                return;
            }
            String key = sdk.getChannel() + "/" + adUnitId;
            AdUnit unit = units.get(key);
            if (unit == null || "loadAd".equals(methodId)) {
                unit = new AdUnit(adUnitId, jo.optString("type"), jo.optBoolean("npa"));
                unit.adv = listener.newAdv(adUnitId, unit.type);
                if (unit.adv == null) {
                    UniSdkUtils.w(TAG, "no ad for type " + unit.type);
                    return;
                }
                units.put(key, unit);
            }
            if ("loadAd".equals(methodId)) {
                unit.adv.load(unit);
            } else if ("showAd".equals(methodId)) {
                unit.adv.show(unit);
            } else {
                UniSdkUtils.w(TAG, "unknown methodId " + methodId);
            }
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "process -> e=" + e.getMessage());
        }
    }

    public static void onAdCallback(SdkBase sdk, String callbackType, String adUnitId, AdUnit adUnit, int code, String msg) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("methodId", "onAdCallback");
            jo.put("channel", sdk.getChannel());
            jo.put("callbackType", callbackType);
            jo.put("type", adUnit.type);
            jo.put("adUnitId", adUnitId);
            jo.put("code", code);
            jo.put("msg", msg);
            sdk.extendFuncCall(jo.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "onAdCallback -> e=" + e.getMessage());
        }
    }

    /** SUCCESS when the unit was shown and then finished, else FAIL. */
    public static void confirmAdv(String channel, String adUnitId, AdUnit adUnit, AdvGas.AdvGasCallback callback, boolean retry) {
        boolean watched = adUnit.showTime > 0 && adUnit.finishTime >= adUnit.showTime;
        callback.onResult(watched ? AdvGas.AdvGasCallbackResult.SUCCESS : AdvGas.AdvGasCallbackResult.FAIL, channel + "/" + adUnitId);
    }
}
