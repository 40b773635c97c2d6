package com.netease.ntunisdk.applovinad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ironsource.ConfigFiled;
import com.netease.ntunisdk.ironsource.RespConst;
import com.netease.ntunisdk.ironsource.UniExtendFiled;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyConfig {
    private static final String TAG = "PrivacyConfig";

    /**
     * Consumes a "setConfig" request for this channel, or for the admob wrapper, and returns true;
     * any other request returns false. The request is echoed back through extendFuncCall with
     * respCode and respMsg added; an admob request is answered only when its subChannel is empty or
     * names this channel, and the reply carries this channel as subChannel.
     */
    public static boolean checkConfig(SdkBase sdkInst, String json, Context ctx) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String channel = jsonObject.optString(UniExtendFiled.channel);
            if (!"setConfig".equals(jsonObject.optString(UniExtendFiled.methodId))) {
                return false;
            }
            if ("admob".equals(channel)) {
                // 转给子渠道的
                String subChannel = jsonObject.optString(UniExtendFiled.subChannel);
                if (!TextUtils.isEmpty(subChannel) && !sdkInst.getChannel().equals(subChannel)) {
                    return true;
                }
                jsonObject.put(UniExtendFiled.subChannel, sdkInst.getChannel());
            } else if (!sdkInst.getChannel().equals(channel)) {
                return false;
            }
            Pair<Integer, String> result = doSetConfig(jsonObject, ctx);
            jsonObject.put(UniExtendFiled.respCode, result != null ? result.first : RespConst.success);
            jsonObject.put(UniExtendFiled.respMsg, result != null ? result.second : RespConst.successMsg);
            sdkInst.extendFuncCall(jsonObject.toString());
            return true;
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "checkConfig -> e=" + e.getMessage());
            return false;
        }
    }

    private static Pair<Integer, String> doSetConfig(JSONObject jsonObject, Context ctx) {
        // gdpr须为整数，非0表示同意
        Object gdpr = jsonObject.opt(ConfigFiled.gdpr);
        if (gdpr != null) {
            if (!(gdpr instanceof Integer)) {
                return new Pair<>(RespConst.paramError, RespConst.paramErrorMsg + ConfigFiled.gdpr);
            }
            AppLovinPrivacySettings.setHasUserConsent((Integer) gdpr != 0, ctx);
        }
        // ccpa须为整数，非0表示不出售数据
        Object ccpa = jsonObject.opt(ConfigFiled.ccpa);
        if (ccpa != null) {
            if (!(ccpa instanceof Integer)) {
                return new Pair<>(RespConst.paramError, RespConst.paramErrorMsg + ConfigFiled.ccpa);
            }
            AppLovinPrivacySettings.setDoNotSell((Integer) ccpa != 0, ctx);
        }
        // 成功
        return null;
    }
}
