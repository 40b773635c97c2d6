/*
 * Connects the host framework to the Mintegral ad SDK as a second channel without login or
 * payment, passing all ad work to a MintegralAdImpl built in the constructor. init starts that
 * implementation with myCtx, which must be an Activity, and then reports success, while both
 * extendFunc forms forward unchanged.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.mintegralad.MintegralAdImpl;

public class SdkMintegralAd extends SdkBase {
    private final static String TAG = "SdkMintegralAd";
    private final static String CHANNEL = "mintegral_ad";
    private final static String VER = "16.4.81";

    private final MintegralAdImpl mintegralAd;

    public SdkMintegralAd(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);

        mintegralAd = new MintegralAdImpl(this);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        // finishInit(0) follows without checking any outcome of MintegralAdImpl.init.
        mintegralAd.init((Activity) myCtx);
        if (onFinishInitListener != null) {// onFinishInitListener 可能为 null
            onFinishInitListener.finishInit(0);
        }
    }

    @Override
    public void extendFunc(String params) {
        mintegralAd.extendFunc(params);
    }

    @Override
    public void extendFunc(String methodId, Object... params) {
        // The varargs form passes methodId and the params array straight to MintegralAdImpl.
        mintegralAd.extendFunc(methodId, params);
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }
}
