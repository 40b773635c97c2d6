/*
 * Connects the host SDK framework to the IronSource ad SDK as a second channel that offers only
 * rewarded-video and interstitial ads and has no login or payment. IronSource is started either in
 * init from the DK_APP_KEY property or later by an "initSdk" extendFunc call, and either path
 * creates the single RwAdManager that is handed to IronSource as its rewarded-video listener.
 * extendFunc routes JSON commands to privacy configuration, the user id, the integration check, or
 * AdvUtil.process, which creates ad units through newAdv. Rewarded units pass their listener to
 * RwAdManager at show time, so events go to the unit shown most recently, while interstitial units
 * set their listener on IronSource at both load and show.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.netease.ntunisdk.adv2.AdCommonInterface;
import com.netease.ntunisdk.adv2.AdUnit;
import com.netease.ntunisdk.adv2.AdvGas;
import com.netease.ntunisdk.adv2.AdvUtil;
import com.netease.ntunisdk.adv2.NewAdListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.ironsource.PrivacyConfig;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkIronSrc extends SdkBase implements NewAdListener {
    private static final String TAG = "SdkIronSrc";
    private static final String CHANNEL = "iron_source";
    private static final String VER = "7.4.0";

    /**
     * Stays null until IronSource has been initialised by one of the two paths; a non-null value
     * serves as the "initialised" flag checked by extendFunc, loadRwAd and
     * initIronSrcForExtendFunc.
     */
    private RwAdManager rwAdManager = null;
    /**
     * Receives "setConfig" commands for any channel, even before IronSource is initialised.
     */
    private PrivacyConfig privacyConfig;

    public SdkIronSrc(Context ctx){
        super(ctx);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        privacyConfig = new PrivacyConfig(this);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        AdvUtil.init(myCtx);
        String appKey = getPropStr("DK_APP_KEY");
        UniSdkUtils.i(TAG, "appKey: "+appKey);
        if (!TextUtils.isEmpty(appKey) && !"NtUniSDKParamNone".equalsIgnoreCase(appKey)) {
            rwAdManager = new RwAdManager();
            // The forwarding listener is installed before IronSource.init, so RwAdManager is
            // already in place when IronSource starts.
            IronSource.setRewardedVideoListener(rwAdManager);
            // Adapter debug logging turns on in framework debug mode, or when a file named "debug"
            // exists in the app's external files directory, so it can be enabled on a device
            // without a new build.
            IronSource.setAdaptersDebug(UniSdkUtils.isDebug || new File(myCtx.getExternalFilesDir(null),"debug").exists());
            // myCtx must be an Activity here and in the lifecycle methods below; the cast throws
            // ClassCastException otherwise.
            IronSource.init((Activity) myCtx, appKey);
        } else {
            UniSdkUtils.i(TAG, "appKey is found to be null or empty, go on");
        }
        if (listener != null) {
            listener.finishInit(0);
        }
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
    public void sdkOnPause() {
        UniSdkUtils.i(TAG, "sdkOnPause");
        // Passes the host's pause and resume through to IronSource, whether or not IronSource was
        // initialised.
        IronSource.onPause((Activity) myCtx);
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.i(TAG, "sdkOnResume");
        IronSource.onResume((Activity) myCtx);
    }


    /**
     * Makes unitListener the target of RwAdManager's forwarding. If IronSource wasn't initialised,
     * the call does nothing and rewarded events reach no unit.
     */
    private void registerRewardedVideoListener(RewardedVideoListener unitListener) {
        if (rwAdManager != null) {
            rwAdManager.unitListener = unitListener;
        }
    }

    /**
     * Returns false when IronSource isn't initialised; otherwise RwAdManager.loadAd decides
     * synchronously, without waiting for any load callback.
     */
    private boolean loadRwAd(String adUnitId) {
        return rwAdManager != null && rwAdManager.loadAd(adUnitId);
    }

    private void initIronSrcForExtendFunc(JSONObject args) {// appKey 优先级：initSdk参数 > 渠道DK_APP_KEY > 全局DK_APP_KEY
        // optString uses the fallback only when "appKey" is absent or null. A present empty string
        // is kept and then rejected below as "appKey invalid".
        String appKey = args.optString("appKey", getPropStr("DK_APP_KEY", SdkMgr.getInst().getPropStr("DK_APP_KEY")));
        UniSdkUtils.i(TAG, "initIronSrcSdkForExtendFunc - appKey: "+appKey);
        // A second initSdk never reinitialises IronSource, even after a successful start in
        // init(), and replies with result false and "sdk init already". Unlike init(), this path
        // doesn't set adapter debug logging.
        if (rwAdManager != null) {
            initSdkCallback(args, false, "sdk init already");
        } else if (!TextUtils.isEmpty(appKey) && !"NtUniSDKParamNone".equalsIgnoreCase(appKey)) {
            rwAdManager = new RwAdManager();
            IronSource.setRewardedVideoListener(rwAdManager);
            IronSource.init((Activity) myCtx, appKey);
            // Success is reported as soon as IronSource.init returns, not after any readiness
            // event from IronSource.
            initSdkCallback(args, true, "suc");
        } else {
            initSdkCallback(args, false, "appKey invalid");
        }
    }

    /**
     * Writes "result" and "message" into the caller's own request object and sends it back through
     * extendFuncCall, so the reply also carries methodId, channel and every other request field.
     * Any exception is only printed.
     */
    private void initSdkCallback(JSONObject args, boolean result, String msg) {
        try {
            args.putOpt("result", result);
            args.putOpt("message", msg);
            extendFuncCall(args.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean equalChannel(String channel) {
        return TextUtils.equals(channel, getChannel());
    }

    @Override
    public void extendFunc(String args) {
        UniSdkUtils.i(TAG, "extendFunc: "+args);
        try {
            JSONObject jo = new JSONObject(args);
            String methodId = jo.optString("methodId");
            String channel = jo.optString("channel");
            if ("setConfig".equals(methodId)) {
                privacyConfig.setConfig(channel, jo);
            } else if (!equalChannel(channel)) {
                UniSdkUtils.i(TAG, "not for this");
            } else if ("initSdk".equalsIgnoreCase(methodId)) {
                initIronSrcForExtendFunc(jo);
            } else if ("setUserId".equalsIgnoreCase(methodId) && equalChannel(channel)) {
                // "value" wins over "userId"; for example {"value":"u1","userId":"u2"} sets u1,
                // and an empty result is only logged.
                String userId = jo.optString("value", jo.optString("userId"));
                if (!TextUtils.isEmpty(userId)) {
                    IronSource.setUserId(userId);
                    UniSdkUtils.i(TAG, "do setUserId: "+userId);
                } else {
                    UniSdkUtils.w(TAG, "userId is null or empty");
                }
            } else {
                if (rwAdManager == null) {
                    UniSdkUtils.i(TAG, "not init independently");
                    return;
                }
                if ("validateIntegration".equalsIgnoreCase(methodId)) {
                    IntegrationHelper.validateIntegration((Activity) myCtx);
                } else {
                    // Passes this instance as both the SDK and the NewAdListener, so AdvUtil calls
                    // back into newAdv to build the ad units it needs.
                    AdvUtil.process(args, this, AdvUtil.TYPE_BOTH, this);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdCommonInterface newAdv(String adUnitId, String type) {
        if ("rewardedVideo".equalsIgnoreCase(type)) {
            return new IsRvAdImpl(this, adUnitId);
        } else if ("interstitial".equalsIgnoreCase(type)) {
            return new IsItAdImpl(this, adUnitId);
        }
        return null;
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

    /**
     * Rewarded-video unit that keeps the SDK only through a weak reference. load builds this
     * unit's listener and reports the load result at once, and show installs that listener in
     * RwAdManager before showing.
     */
    static class IsRvAdImpl implements AdCommonInterface {
        private RewardedVideoListener mListener;
        private String adUnitId;
        private WeakReference<SdkIronSrc> mRef;

        IsRvAdImpl(SdkIronSrc sdk, String adUnitId) {
            this.adUnitId = adUnitId;
            mRef = new WeakReference<>(sdk);
        }

        @Override
        public void load(final AdUnit adUnit) {
            // The consent flag passed is the negation of adUnit.npa and is refreshed on every
            // load, before availability is checked.
            GdprUtils.set(mRef.get().myCtx, !adUnit.npa);
            // The listener is rebuilt on each load and captures that load's AdUnit, so events
            // after a show are reported against the AdUnit of the latest load.
            mListener = new RewardedVideoListener() {
                @Override
                public void onRewardedVideoAdOpened() {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdOpened");
                    // The show time is marked on open and the finish time on reward, so the pair
                    // measures viewing up to the reward.
                    adUnit.markShowTime();
                    // -999 with an empty message is the code used for every event that carries no
                    // IronSource error.
                    AdvUtil.onAdCallback(mRef.get(), "onAdOpened", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdClosed");
                    AdvUtil.onAdCallback(mRef.get(), "onAdClosed", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onRewardedVideoAvailabilityChanged(boolean b) {
                    // RwAdManager 不转发此回调
                }

                @Override
                public void onRewardedVideoAdStarted() {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdStarted");
                    AdvUtil.onAdCallback(mRef.get(), "onVideoStarted", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onRewardedVideoAdEnded() {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdEnded");
                    AdvUtil.onAdCallback(mRef.get(), "onVideoComplete", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onRewardedVideoAdRewarded(Placement placement) {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdRewarded: "+placement);
                    adUnit.markFinishTime();
                    AdvUtil.onAdCallback(mRef.get(), "onAdRewarded", adUnitId, adUnit, -999, "");
                    // Each reward is confirmed through AdvUtil.confirmAdv, and the outcome is only
                    // logged.
                    AdvUtil.confirmAdv(mRef.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                        @Override
                        public void onResult(AdvGas.AdvGasCallbackResult result, String msg) {
                            UniSdkUtils.i(TAG, "onResult:" + result + "/" + msg);
                        }
                    }, false);
                }

                @Override
                public void onRewardedVideoAdShowFailed(IronSourceError error) {
                    UniSdkUtils.w(TAG, "onRewardedVideoAdShowFailed: "+error);
                    AdvUtil.onAdCallback(mRef.get(), "onAdFailedToShow", adUnitId, adUnit, error.getErrorCode(), error.getErrorMessage());
                }

                @Override
                public void onRewardedVideoAdClicked(Placement placement) {
                    UniSdkUtils.i(TAG, "onRewardedVideoAdClicked: "+placement);
                    AdvUtil.onAdCallback(mRef.get(), "onAdClicked", adUnitId, adUnit, -999, "");
                }
            };
            // onAdLoaded is sent when a rewarded video is available and adUnitId resolves to a
            // placement, and onAdFailedToLoad otherwise, with no error code or message.
            if (mRef.get() != null) {
                if (mRef.get().loadRwAd(adUnitId)) {
                    AdvUtil.onAdCallback(mRef.get(), "onAdLoaded", adUnitId, adUnit, -999, "");
                } else {
                    AdvUtil.onAdCallback(mRef.get(), "onAdFailedToLoad", adUnitId, adUnit, -999, "");
                }
            }
        }

        @Override
        public boolean show(final AdUnit adUnit) {
            // 激励视频回调经由 RwAdManager 转发，show 时注册当前广告单元的监听
            if (mRef.get() != null) {
                // If load never ran, mListener is null and RwAdManager keeps forwarding to
                // whichever unit registered before.
                if (mListener != null) {
                    mRef.get().registerRewardedVideoListener(mListener);
                }
            }
            IronSource.showRewardedVideo(adUnitId);
            // Returns true without checking availability; a failed show is reported later through
            // onRewardedVideoAdShowFailed.
            return true;
        }
    }

    /**
     * Interstitial unit that sets its own listener on IronSource directly instead of going through
     * a forwarding manager.
     */
    static class IsItAdImpl implements AdCommonInterface {
        private InterstitialListener mListener;
        private String adUnitId;
        private WeakReference<SdkIronSrc> mRef;

        IsItAdImpl(SdkIronSrc sdk, String adUnitId) {
            this.adUnitId = adUnitId;
            mRef = new WeakReference<>(sdk);
        }

        @Override
        public void load(final AdUnit adUnit) {
            GdprUtils.set(mRef.get().myCtx, !adUnit.npa);
            // Here onAdLoaded arrives asynchronously from onInterstitialAdReady, unlike the
            // rewarded unit, which decides during load.
            mListener = new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    UniSdkUtils.i(TAG, "onInterstitialAdReady");
                    AdvUtil.onAdCallback(mRef.get(), "onAdLoaded", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError error) {
                    UniSdkUtils.w(TAG, "onInterstitialAdLoadFailed: "+error);
                    AdvUtil.onAdCallback(mRef.get(), "onAdFailedToLoad", adUnitId, adUnit, error.getErrorCode(), error.getErrorMessage());
                }

                @Override
                public void onInterstitialAdOpened() {
                    UniSdkUtils.i(TAG, "onInterstitialAdOpened");
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(mRef.get(), "onAdOpened", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onInterstitialAdClosed() {
                    UniSdkUtils.i(TAG, "onInterstitialAdClosed");
                    AdvUtil.onAdCallback(mRef.get(), "onAdClosed", adUnitId, adUnit, -999, "");
                    // For interstitials the finish time is marked, and the view confirmed, when
                    // the ad closes, because there is no reward event.
                    adUnit.markFinishTime();
                    AdvUtil.confirmAdv(mRef.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                        @Override
                        public void onResult(AdvGas.AdvGasCallbackResult result, String msg) {
                            UniSdkUtils.i(TAG, "onResult:" + result + "/" + msg);
                        }
                    }, false);
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                    // Only logged; onAdOpened is reported from onInterstitialAdOpened instead.
                    UniSdkUtils.i(TAG, "onInterstitialAdShowSucceeded");
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError error) {
                    UniSdkUtils.w(TAG, "onInterstitialAdShowFailed: "+error);
                    AdvUtil.onAdCallback(mRef.get(), "onAdFailedToShow", adUnitId, adUnit, error.getErrorCode(), error.getErrorMessage());
                }

                @Override
                public void onInterstitialAdClicked() {
                    UniSdkUtils.i(TAG, "onInterstitialAdClicked");
                    AdvUtil.onAdCallback(mRef.get(), "onAdClicked", adUnitId, adUnit, -999, "");
                }
            };
            // The listener is set before loadInterstitial so this unit receives the ready or
            // failure event. loadInterstitial takes no adUnitId, which is used only when showing.
            IronSource.setInterstitialListener(mListener);
            IronSource.loadInterstitial();
        }

        @Override
        public boolean show(final AdUnit adUnit) {
            // Set again before showing, because another interstitial unit's load may have set its
            // own listener since this one loaded.
            IronSource.setInterstitialListener(mListener);
            IronSource.showInterstitial(adUnitId);
            return true;
        }
    }

    /**
     * The only rewarded-video listener registered with IronSource. It forwards every event except
     * availability changes to unitListener, and drops events while none is set.
     */
    static class RwAdManager implements RewardedVideoListener {
        /**
         * Set by registerRewardedVideoListener at show time, and still points at the last shown
         * unit after its ad closes.
         */
        RewardedVideoListener unitListener = null;
        /**
         * Succeeds only when a rewarded video is available now and IronSource returns a non-null
         * placement for adUnitId; with no video available, the id isn't looked up at all.
         */
        boolean loadAd(String adUnitId) {
            if (IronSource.isRewardedVideoAvailable()) {
                // 有可用视频且能取到该 placement 时视为加载成功
                final Placement placement = IronSource.getRewardedVideoPlacementInfo(adUnitId);
                UniSdkUtils.i(TAG, "get placement: "+placement);
                return placement != null;
            }
            return false;
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            UniSdkUtils.i(TAG, "onRewardedVideoAvailabilityChanged: "+available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdStarted();
            }
        }

        @Override
        public void onRewardedVideoAdEnded() {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdEnded();
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdRewarded(placement);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdShowFailed(error);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            if (unitListener != null) {
                unitListener.onRewardedVideoAdClicked(placement);
            }
        }
    }
}
