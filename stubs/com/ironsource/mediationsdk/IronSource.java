// Stand-in for the IronSource ad service, which is not rebuilt here: after init a rewarded video is
// available and an interstitial loads; a show plays through, calling the listeners in the service's order.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static String appKey;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean interstitialReady;

    private static void print(String line) {
        System.out.println("IronSource." + line);
    }

    /**
     * Unlike the real service, which loads ads in the background and reports availability later,
     * this stub reports a video available at once, and only to a listener set before init.
     */
    public static void init(Activity activity, String key) {
        print("init: " + key);
        appKey = key;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        }
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setAdaptersDebug(boolean debug) {
        print("setAdaptersDebug: " + debug);
    }

    /**
     * User id, consent, metadata and pause or resume only print here; the real service applies
     * them.
     */
    public static void setUserId(String userId) {
        print("setUserId: " + userId);
    }

    public static void setConsent(boolean consent) {
        print("setConsent: " + consent);
    }

    public static void setMetaData(String key, String value) {
        print("setMetaData: " + key + "=" + value);
    }

    public static void onPause(Activity activity) {
        print("onPause");
    }

    public static void onResume(Activity activity) {
        print("onResume");
    }

    public static boolean isRewardedVideoAvailable() {
        return appKey != null;
    }

    public static Placement getRewardedVideoPlacementInfo(String name) {
        return appKey != null ? new Placement(name) : null;
    }

    /**
     * Here every callback runs synchronously inside this call.
     */
    public static void showRewardedVideo(String placementName) {
        print("showRewardedVideo: " + placementName);
        RewardedVideoListener listener = rewardedVideoListener;
        if (appKey == null) {
            listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "Show Fail - No ads to show"));
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(new Placement(placementName));
        listener.onRewardedVideoAdClosed();
    }

    public static void loadInterstitial() {
        print("loadInterstitial");
        interstitialReady = appKey != null;
        if (interstitialReady) {
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "Load Fail - not initialized"));
        }
    }

    public static void showInterstitial(String placementName) {
        print("showInterstitial: " + placementName);
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "Show Fail - No ads to show"));
            return;
        }
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }
}
