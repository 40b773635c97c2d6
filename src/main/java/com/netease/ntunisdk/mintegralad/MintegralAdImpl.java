/*
 * Handles extend requests for the Mintegral ad SDK. extendFunc parses the JSON string, routes it
 * by channel and methodId, and replies through the SDK's extendFuncCall with respCode and respMsg.
 * The only method handled is setConfig, which pushes GDPR consent and CCPA do-not-track values to
 * MBridgeSDK. It returns null on success or a code/message pair for a bad value. init stores the
 * Activity that setConfig passes to setConsentStatus; until init runs, that field is null.
 */
package com.netease.ntunisdk.mintegralad;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MintegralAdImpl {
    private static final String TAG = "MintegralAdImpl";
    private final SdkBase sdkInst;
    private Activity activity;

    public MintegralAdImpl(SdkBase sdkInst) {
        this.sdkInst = sdkInst;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void extendFunc(String data, Object... objects) {
        int respCode;
        String respMsg;
        try {
            JSONObject jsonObject = new JSONObject(data);

            String channel = jsonObject.optString(UniExtendFiled.channel);
            String methodId = jsonObject.optString(UniExtendFiled.methodId);

            // For an admob request, an empty subChannel or one equal to this SDK's channel means
            // this SDK acts on it. Only setConfig gets a reply here, built on the parsed object
            // with subChannel set to this SDK's channel.
            if ("admob".equals(channel)) {
                // 转给子渠道的
                String subChannel = jsonObject.optString(UniExtendFiled.subChannel);
                if (TextUtils.isEmpty(subChannel) || sdkInst.getChannel().equals(subChannel)) {
                    if ("setConfig".equals(methodId)) {
                        Pair<Integer, String> result = setConfig(jsonObject);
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
                }
            }

            // 判断渠道
            if (!sdkInst.getChannel().equals(channel)) {
                // The admob branch has no return, so flow reaches here too, and unless this SDK's
                // own channel is "admob" it returns without a second reply. A request for any
                // other channel also gets no reply.
                return;
            }
            if ("setConfig".equals(methodId)) {
                Pair<Integer, String> result = setConfig(jsonObject);
                if (result != null) {
                    respCode = result.first;
                    respMsg = result.second;
                } else {
                    respCode = RespConst.success;
                    respMsg = RespConst.successMsg;
                }
            } else {
                // Any other methodId, including a missing one that optString turns into "", is
                // answered with code 1.
                respCode = RespConst.noMethodId;
                respMsg = RespConst.noMethodIdMsg;
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc -> e=" + e.getMessage());
            respCode = RespConst.exception;
            respMsg = "exception=" + e.getMessage();
        }
        try {
            // The reply is rebuilt from the original string, so it carries none of the admob
            // branch's changes. If data is not valid JSON, the first parse fails, this parse fails
            // again, and the only result is a log line with no reply.
            JSONObject newObject = new JSONObject(data);
            newObject.put(UniExtendFiled.respCode, respCode);
            newObject.put(UniExtendFiled.respMsg, respMsg);
            sdkInst.extendFuncCall(newObject.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "extendFunc -> e=" + e.getMessage());
        }
    }

    /**
     * Checks gdpr before ccpa and returns at the first bad value, so an accepted gdpr is already
     * applied when ccpa fails. A missing key is skipped, but a JSON null, string or decimal fails
     * the Integer test.
     */
    private Pair<Integer, String> setConfig(JSONObject jsonObject) {
        // gdpr必须为0-1
        Object gdpr = jsonObject.opt(ConfigFiled.gdpr);
        if (gdpr != null) {
            boolean error = true;
            if (gdpr instanceof Integer) {
                int iGdpr = (Integer) gdpr;
                // Only 0 or 1 pass; gdpr 2 returns code 2 with message "error in the input, please
                // check gdpr".
                if (iGdpr == 1 || iGdpr == 0) {
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, iGdpr);
                    error = false;
                }
            }
            if (error) {
                return new Pair<>(RespConst.paramError, RespConst.paramErrorMsg + ConfigFiled.gdpr);
            }
        }
        // ccpa须为整数，非0表示不追踪
        Object ccpa = jsonObject.opt(ConfigFiled.ccpa);
        if (ccpa != null) {
            boolean error = true;
            if (ccpa instanceof Integer) {
                // ccpa 0 gives false; any other integer, such as -3, gives true.
                boolean doNotTrackStatus = (Integer) ccpa != 0;
                UniSdkUtils.i(TAG, "setConfig -> doNotTrackStatus=" + doNotTrackStatus);
                MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(doNotTrackStatus);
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
