/*
 * Bridges AppLovin MAX rewarded and interstitial ads into the SdkBase channel framework. init
 * reads the applovin.sdk.key manifest meta-data and, only when it is present, starts AppLovinSdk
 * with the "max" mediation provider; the completion callback sets didInit. extendFunc first offers
 * the JSON to PrivacyConfig and then, once didInit is true, hands it to AdvUtil.process with this
 * instance as the NewAdListener. That listener's newAdv builds one AplRwAdImpl or AplItAdImpl per
 * ad unit. These objects load and show MAX ads and turn each MAX listener event into an
 * AdvUtil.onAdCallback event name.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.netease.ntunisdk.adv2.AdCommonInterface;
import com.netease.ntunisdk.adv2.AdUnit;
import com.netease.ntunisdk.adv2.AdvGas;
import com.netease.ntunisdk.adv2.AdvUtil;
import com.netease.ntunisdk.adv2.NewAdListener;
import com.netease.ntunisdk.applovinad.PrivacyConfig;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;

public class SdkApplovinAd extends SdkBase implements NewAdListener {

    /**
     * Returned by getChannel, passed to AdvUtil.confirmAdv by both ad implementations, and quoted
     * in the not-initialized error in extendFunc.
     */
    private static final String CHANNEL = "applovin_ad";
    /**
     * Reported both by getSDKVersion and, through it, by getUniSDKVersion.
     */
    private static final String VERSION = "11.11.1";
    private final static String TAG = "SdkApplovinAd";
    /**
     * Set only inside the AppLovin initialization callback, so it stays false when the manifest
     * key is missing; extendFunc drops ad requests while it is false.
     */
    private boolean didInit = false;

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    public SdkApplovinAd(Context ctx) {
        // Sets the same two inner-mode features that SdkDownload sets.
        super(ctx);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public void init(final OnFinishInitListener onFinishInitListener) {
        UniSdkUtils.i(TAG, "init");
        String key = getMetaData(myCtx, "applovin.sdk.key");
        if (TextUtils.isEmpty(key)) {
            if (onFinishInitListener != null) {
                onFinishInitListener.finishInit(0);
            }
            return;
        }
        AdvUtil.init(myCtx);
        // The provider is set on the instance before initializeSdk, so it is already configured
        // when initialization starts.
        AppLovinSdk.getInstance(myCtx).setMediationProvider("max");
        AppLovinSdk.initializeSdk(myCtx, new AppLovinSdk.SdkInitializationListener() {

            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                UniSdkUtils.i(TAG, "onSdkInitialized: " + configuration);
                didInit = true;
                if (onFinishInitListener != null) {
                    onFinishInitListener.finishInit(0);
                }
            }
        });
    }

    /**
     * Returns null if anything throws, for example a NullPointerException when the app has no
     * meta-data bundle. init treats that null like an empty key.
     */
    private static String getMetaData(Context ctx, String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
            UniSdkUtils.i(TAG, "value for [" + key + "] is: " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Account, payment and manager hooks do nothing, because this channel only serves ads.
     */
    @Override
    public void login() { }

    @Override
    public void logout() { }

    @Override
    public void checkOrder(OrderInfo info) { }

    @Override
    public void openManager() { }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void upLoadUserInfo() { }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        if (PrivacyConfig.checkConfig(this, json, myCtx)) {
            return;
        }
        if (!didInit) {
            UniSdkUtils.e(TAG, "sdk not init, did you fill your Unipack form parametre for [" + CHANNEL + "]???");
            return;
        }
        AdvUtil.process(json, this, AdvUtil.TYPE_BOTH, this);
    }

    /**
     * Handles rewarded video for one MAX ad unit id. The channel is held weakly, and each entry
     * point returns early once it has been collected. load must run before show, because show
     * needs the rewardedAd and listener that load creates.
     */
    static class AplRwAdImpl implements AdCommonInterface {

        private final WeakReference<SdkApplovinAd> ref;
        private final String adUnitId;
        private MaxRewardedAd rewardedAd;
        private MaxRewardedAdListener listener;

        AplRwAdImpl(SdkApplovinAd sdk, String adUnitId) {
            ref = new WeakReference<>(sdk);
            this.adUnitId = adUnitId;
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load: " + adUnit);
            if (ref.get() == null) {
                UniSdkUtils.e(TAG, "no sdk inst");
                return;
            }
            GdprUtils.set(ref.get().myCtx, !adUnit.npa);
            rewardedAd = MaxRewardedAd.getInstance(adUnitId, (Activity) ref.get().myCtx);
            listener = new MaxRewardedAdListener() {

                @Override
                public void onAdLoaded(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdLoaded: " + ad);
                    // The code -999 with an empty message marks an event that is not an error; the
                    // failure callbacks below forward the MaxError code and load-failure info
                    // instead.
                    AdvUtil.onAdCallback(ref.get(), "onAdLoaded", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdDisplayed: " + ad);
                    // markShowTime here and markFinishTime in onUserRewarded bracket the viewing
                    // time on the AdUnit.
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(ref.get(), "onAdOpened", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdHidden: " + ad);
                    AdvUtil.onAdCallback(ref.get(), "onAdClosed", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdClicked: " + ad);
                    AdvUtil.onAdCallback(ref.get(), "onAdClicked", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdLoadFailed(String failedAdUnitId, MaxError error) {
                    UniSdkUtils.w(TAG, "onAdLoadFailed: " + failedAdUnitId + "/" + error.getMessage());
                    // Reports the unit id that MAX passes in rather than the stored adUnitId.
                    AdvUtil.onAdCallback(ref.get(), "onAdFailedToLoad", failedAdUnitId, adUnit, error.getCode(), error.getAdLoadFailureInfo());
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
                    UniSdkUtils.w(TAG, "onAdDisplayFailed: " + maxAd + "/" + error.getMessage());
                    AdvUtil.onAdCallback(ref.get(), "onAdFailedToShow", adUnitId, adUnit, error.getCode(), error.getAdLoadFailureInfo());
                }

                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onRewardedVideoStarted: " + ad);
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onRewardedVideoCompleted: " + ad);
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    UniSdkUtils.i(TAG, "userRewardVerified: " + ad + "," + reward);
                    // onAdRewarded is sent first, then confirmAdv reports the reward for this
                    // channel and unit; its result is only logged.
                    adUnit.markFinishTime();
                    AdvUtil.onAdCallback(ref.get(), "onAdRewarded", adUnitId, adUnit, -999, "");
                    AdvUtil.confirmAdv(ref.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                        @Override
                        public void onResult(AdvGas.AdvGasCallbackResult advGasCallbackResult, String url) {
                            UniSdkUtils.i(TAG, "onResult: " + advGasCallbackResult + "," + url);
                        }
                    }, false);
                }

                public void onAdRevenuePaid(final MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdRevenuePaid: " + ad);
                }
            };
            // The listener is attached before loadAd so that the load result events reach it.
            rewardedAd.setListener(listener);
            rewardedAd.loadAd();
        }

        @Override
        public boolean show(AdUnit adUnit) {
            UniSdkUtils.i(TAG, "show: " + adUnit);
            if (ref.get() == null) {
                UniSdkUtils.e(TAG, "no sdk inst");
                return false;
            }
            if (rewardedAd != null && rewardedAd.isReady()) {
                if (listener != null) {
                    // Re-attaches this unit's listener just before showing, so display events go
                    // to the AdUnit from the last load.
                    rewardedAd.setListener(listener);
                    rewardedAd.showAd();
                    return true;
                }
            }
            AdvUtil.onAdCallback(ref.get(), "onAdFailedToShow", adUnitId, adUnit, -1, "ad not load");
            return false;
        }
    }

    /**
     * Handles interstitials with the same load-then-show contract as AplRwAdImpl. There is no
     * reward event here, so onAdHidden marks the finish time and calls confirmAdv; closing the ad
     * counts as completing it.
     */
    static class AplItAdImpl implements AdCommonInterface {
        private final WeakReference<SdkApplovinAd> ref;
        private final String adUnitId;
        private MaxInterstitialAd interstitialAd;
        private MaxAdListener listener;

        AplItAdImpl(SdkApplovinAd sdk, String adUnitId) {
            ref = new WeakReference<>(sdk);
            this.adUnitId = adUnitId;
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load: " + adUnit);
            if (ref.get() == null) {
                UniSdkUtils.e(TAG, "no sdk inst");
                return;
            }
            GdprUtils.set(ref.get().myCtx, !adUnit.npa);
            // Each load builds a new MaxInterstitialAd and listener, replacing the previous ones
            // that show would have used.
            interstitialAd = new MaxInterstitialAd(adUnitId, (Activity) ref.get().myCtx);
            listener = new MaxAdListener() {

                @Override
                public void onAdLoaded(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdLoaded: " + ad);
                    AdvUtil.onAdCallback(ref.get(), "onAdLoaded", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdDisplayed: " + ad);
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(ref.get(), "onAdOpened", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdHidden: " + ad);
                    // The finish time is marked before onAdClosed is sent and before confirmAdv
                    // reports the view.
                    adUnit.markFinishTime();
                    AdvUtil.onAdCallback(ref.get(), "onAdClosed", adUnitId, adUnit, -999, "");
                    AdvUtil.confirmAdv(ref.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                        @Override
                        public void onResult(AdvGas.AdvGasCallbackResult advGasCallbackResult, String url) {
                            UniSdkUtils.i(TAG, "onResult: " + advGasCallbackResult + "," + url);
                        }
                    }, false);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdClicked: " + ad);
                    AdvUtil.onAdCallback(ref.get(), "onAdClicked", adUnitId, adUnit, -999, "");
                }

                @Override
                public void onAdLoadFailed(String failedAdUnitId, MaxError error) {
                    UniSdkUtils.w(TAG, "onAdLoadFailed: " + failedAdUnitId + "/" + error.getMessage());
                    // As in the rewarded class, this uses the unit id reported by MAX.
                    AdvUtil.onAdCallback(ref.get(), "onAdFailedToLoad", failedAdUnitId, adUnit, error.getCode(), error.getAdLoadFailureInfo());
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
                    UniSdkUtils.w(TAG, "onAdDisplayFailed: " + maxAd + "/" + error.getMessage());
                    AdvUtil.onAdCallback(ref.get(), "onAdFailedToShow", adUnitId, adUnit, error.getCode(), error.getAdLoadFailureInfo());
                }

                public void onAdRevenuePaid(final MaxAd ad) {
                    UniSdkUtils.i(TAG, "onAdRevenuePaid: " + ad);
                }
            };
            // The listener is attached before loadAd for the same reason as in the rewarded load.
            interstitialAd.setListener(listener);
            interstitialAd.loadAd();
        }

        @Override
        public boolean show(AdUnit adUnit) {
            UniSdkUtils.i(TAG, "show: " + adUnit);
            if (ref.get() == null) {
                UniSdkUtils.e(TAG, "no sdk inst");
                return false;
            }
            if (interstitialAd != null && interstitialAd.isReady()) {
                if (listener != null) {
                    interstitialAd.setListener(listener);
                    interstitialAd.showAd();
                    return true;
                }
            }
            AdvUtil.onAdCallback(ref.get(), "onAdFailedToShow", adUnitId, adUnit, -1, "ad not load");
            return false;
        }
    }

    @Override
    public AdCommonInterface newAdv(String key, String type) {
        if ("rewardedVideo".equalsIgnoreCase(type)) {
            return new AplRwAdImpl(this, key);
        } else if ("interstitial".equalsIgnoreCase(type)) {
            return new AplItAdImpl(this, key);
        }
        return null;
    }

}
