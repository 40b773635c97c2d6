package com.netease.party;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.ntunisdk.SdkApplovinAd;
import com.netease.ntunisdk.SdkIronSrc;
import com.netease.ntunisdk.SdkMintegralAd;
import com.netease.ntunisdk.base.SdkBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the hosts' part under Robolectric and prints what comes back.
 * Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void channel(SdkBase sdk, String... requests) {
        System.out.println("== channel " + sdk.getChannel());
        sdk.setExtendFuncCallback(json -> System.out.println("  reply: " + json));
        sdk.init(code -> System.out.println("  finishInit: " + code));
        shadowOf(Looper.getMainLooper()).idle();
        for (String request : requests) {
            System.out.println("  request: " + request);
            sdk.extendFunc(request);
        }
    }

    private static String ad(String channel, String methodId, String type, String unit) {
        return "{\"channel\":\"" + channel + "\",\"methodId\":\"" + methodId + "\",\"type\":\"" + type + "\",\"adUnitId\":\"" + unit + "\",\"npa\":false}";
    }

    @Test
    public void run() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        System.out.println("Client launched, resumed: " + client.isResumed());

        SdkIronSrc ironSrc = new SdkIronSrc(client);
        ironSrc.setPropStr("DK_APP_KEY", "example-app-key");
        channel(ironSrc,
                "{\"channel\":\"iron_source\",\"methodId\":\"setUserId\",\"value\":\"player-1\"}",
                "{\"channel\":\"iron_source\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":1}",
                ad("iron_source", "loadAd", "rewardedVideo", "DefaultRewardedVideo"),
                ad("iron_source", "showAd", "rewardedVideo", "DefaultRewardedVideo"),
                ad("iron_source", "loadAd", "interstitial", "DefaultInterstitial"),
                ad("iron_source", "showAd", "interstitial", "DefaultInterstitial"));
        channel(new SdkApplovinAd(client),
                "{\"channel\":\"applovin_ad\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":0}",
                ad("applovin_ad", "showAd", "rewardedVideo", "max-rewarded"),
                ad("applovin_ad", "loadAd", "rewardedVideo", "max-rewarded"),
                ad("applovin_ad", "showAd", "rewardedVideo", "max-rewarded"));
        channel(new SdkMintegralAd(client),
                "{\"channel\":\"mintegral_ad\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":0}",
                "{\"channel\":\"mintegral_ad\",\"methodId\":\"other\"}");
    }
}
