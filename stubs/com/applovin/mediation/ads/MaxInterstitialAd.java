// Stand-in for the AppLovin MAX ad service, which is not rebuilt here: an interstitial; after the SDK is
// initialized it loads, and a show plays through, calling the listener in the service's order.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxInterstitialAd implements MaxAd {
    private final String adUnitId;
    protected MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        System.out.println("MAX.loadAd: " + adUnitId);
        ready = AppLovinSdk.initialized;
        if (ready) {
            listener.onAdLoaded(this);
        } else {
            listener.onAdLoadFailed(adUnitId, new MaxError(-5601, "SDK not initialized"));
        }
    }

    public void showAd() {
        System.out.println("MAX.showAd: " + adUnitId);
        if (!ready) {
            listener.onAdDisplayFailed(this, new MaxError(-23, "ad not ready"));
            return;
        }
        ready = false;
        listener.onAdDisplayed(this);
        played();
        listener.onAdHidden(this);
    }

    protected void played() {
    }
}
