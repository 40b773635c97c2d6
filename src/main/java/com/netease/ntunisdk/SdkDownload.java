/*
 * Channel with no login or payment. init signals completion and then calls DownFileReader.copy
 * with the context. extendFunc opens DownFileReader.show only when the JSON's methodId is
 * "testOrbitV3".
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {

    public SdkDownload(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public String getChannel() {
        return "download";
    }

    @Override
    public String getSDKVersion() {
        return "3.6.4";
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        if (onFinishInitListener != null) {
            onFinishInitListener.finishInit(0);
        }
        DownFileReader.copy(myCtx);
    }

    /**
     * Login, order and user hooks are empty because this channel only carries the DownFileReader
     * functions.
     */
    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo info) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String jsonparams) {
        try {
            JSONObject json = new JSONObject(jsonparams);
            // methodId 字段是固定的，对应json中的key
            String methodId = json.optString("methodId");
            if (TextUtils.equals(methodId, "testOrbitV3")) {
                DownFileReader.show(myCtx, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
