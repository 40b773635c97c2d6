/*
 * Applies GDPR consent and CCPA do-not-sell choices from a JSON request to IronSource and answers
 * through the SDK's extendFuncCall. setConfig decides whether the request is meant for this SDK
 * and calls doSetConfig to apply the values. It then writes respCode and respMsg into the same
 * JSONObject and sends it back. doSetConfig returns null on success or a code/message pair for a
 * bad value, and setConfig maps null to code 0 "success". The caller's JSONObject is changed in
 * place.
 */
package com.netease.ntunisdk.ironsource;

import android.text.TextUtils;
import android.util.Pair;

import com.ironsource.mediationsdk.IronSource;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyConfig {
    private static final String TAG = "PrivacyConfig";
    private final SdkBase sdkInst;

    public PrivacyConfig(SdkBase sdkInst) {
        this.sdkInst = sdkInst;
    }

    public void setConfig(String channel, JSONObject jsonObject) {
        int respCode;
        String respMsg;
        try {
            if ("admob".equals(channel)) {
                // 转给子渠道的
                String subChannel = jsonObject.optString(UniExtendFiled.subChannel);
                // An empty subChannel lets any wrapped channel act on an admob request; otherwise
                // only the SDK whose channel matches does. The reply sets subChannel to this SDK's
                // channel.
                if (TextUtils.isEmpty(subChannel) || sdkInst.getChannel().equals(subChannel)) {
                    Pair<Integer, String> result = doSetConfig(jsonObject);
                    if (result != null) {
                        respCode = result.first;
                        respMsg = result.second;
                    } else {
                        respCode = RespConst.success;
                        respMsg = RespConst.successMsg;
                    }
                    jsonObject.put(UniExtendFiled.subChannel, sdkInst.getChannel());
                    jsonObject.put(UniExtendFiled.respCode, respCode);
                    jsonObject.put(UniExtendFiled.respMsg, respMsg);
                    sdkInst.extendFuncCall(jsonObject.toString());
                }
                // Returns whether or not the request was handled here, so an admob request never
                // reaches the own-channel check below. If anything above throws, the catch still
                // sends an exception reply.
                return;
            }

            // 判断渠道
            if (!sdkInst.getChannel().equals(channel)) {
                // A request for another channel is dropped with no reply.
                return;
            }

            Pair<Integer, String> result = doSetConfig(jsonObject);
            if (result != null) {
                respCode = result.first;
                respMsg = result.second;
            } else {
                respCode = RespConst.success;
                respMsg = RespConst.successMsg;
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "setConfig -> e=" + e.getMessage());
            respCode = RespConst.exception;
            respMsg = "exception=" + e.getMessage();
        }
        // Runs both after a handled request and after an exception; in the latter case it sends
        // code 999 and the exception message.
        try {
            jsonObject.put(UniExtendFiled.respCode, respCode);
            jsonObject.put(UniExtendFiled.respMsg, respMsg);
            sdkInst.extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "setConfig -> e=" + e.getMessage());
        }
    }

    /**
     * Checks gdpr before ccpa and returns at the first bad value. So {"gdpr":1,"ccpa":"1"} sets
     * consent to true and still returns code 2 with a message ending in ccpa. A missing key is
     * skipped, but a JSON null, string or decimal fails the Integer test.
     */
    private Pair<Integer, String> doSetConfig(JSONObject jsonObject) {
        // gdpr须为整数，非0表示同意
        Object gdpr = jsonObject.opt(ConfigFiled.gdpr);
        if (gdpr != null) {
            boolean error = true;
            if (gdpr instanceof Integer) {
                UniSdkUtils.d(TAG, "doSetConfig -> gdpr=" + gdpr);
                IronSource.setConsent(((Integer) gdpr) != 0);
                error = false;
            }
            if (error) {
                return new Pair<>(RespConst.paramError, RespConst.paramErrorMsg + ConfigFiled.gdpr);
            }
        }
        // ccpa须为整数，非0表示不出售数据
        Object ccpa = jsonObject.opt(ConfigFiled.ccpa);
        if (ccpa != null) {
            boolean error = true;
            if (ccpa instanceof Integer) {
                UniSdkUtils.d(TAG, "doSetConfig -> ccpa=" + ccpa);
                // ccpa 0 sends "false"; any other integer, such as -1 or 5, sends "true".
                IronSource.setMetaData("do_not_sell", (Integer) ccpa == 0 ? "false" : "true");
                error = false;
            }
            if (error) {
                return new Pair<>(RespConst.paramError, RespConst.paramErrorMsg + ConfigFiled.ccpa);
            }
        }
        // 成功
        return null;
    }

}
