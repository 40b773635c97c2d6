/*
 * Starts each ad channel's SdkBase on a Robolectric Client activity and drives it with extendFunc
 * JSON. Each test checks the replies, the init result codes, the logs, and the lines the ad
 * libraries on the test classpath print to standard output, which setUp redirects into a buffer.
 * start() wires up the reply callback and init, and send() turns the replies one request caused
 * into short strings. The tests cover IronSource, AppLovin and Mintegral: loading and showing ads,
 * init with and without an app key, and privacy settings, including admob requests routed through
 * PrivacyConfig.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.party.Client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdChannelsTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final List<JSONObject> replies = new ArrayList<>();
    private final List<Integer> inits = new ArrayList<>();
    private Client client;

    @Before
    public void setUp() {
        // Autoflush puts each printed line into the buffer as soon as it is written; tearDown
        // restores the real stream.
        System.setOut(new PrintStream(out, true));
        client = Robolectric.buildActivity(Client.class).setup().get();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private <T extends SdkBase> T start(T sdk, String appKey) {
        // When no key is set, IronSource still reports init 0 but loads nothing until initSdk
        // supplies a key.
        if (appKey != null) {
            sdk.setPropStr("DK_APP_KEY", appKey);
        }
        // A reply that isn't valid JSON fails the test at once.
        sdk.setExtendFuncCallback(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // inits records each init result code; for AppLovin it stays empty until the main looper
        // runs.
        sdk.init(inits::add);
        return sdk;
    }

    /** Sends the request and returns the callbackType (or respCode) of each reply it caused. */
    private List<String> send(SdkBase sdk, String json) {
        replies.clear();
        sdk.extendFunc(json);
        List<String> got = new ArrayList<>();
        // Only replies delivered during the extendFunc call are collected. An ad reply becomes,
        // e.g., "onAdLoaded -999" and a setConfig answer "respCode 0".
        for (JSONObject reply : replies) {
            got.add(reply.has("callbackType") ? reply.optString("callbackType") + " " + reply.optInt("code") : "respCode " + reply.opt("respCode"));
        }
        return got;
    }

    private static String ad(String channel, String methodId, String type, String unit) {
        return "{\"channel\":\"" + channel + "\",\"methodId\":\"" + methodId + "\",\"type\":\"" + type + "\",\"adUnitId\":\"" + unit + "\",\"npa\":false}";
    }

    private boolean logged(String tag, String msg) {
        // Needs an exact message match among that tag's logs.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void ironSourcePlaysAdsAndReports() {
        SdkIronSrc sdk = start(new SdkIronSrc(client), "key1");
        assertEquals(List.of(0), inits);
        assertEquals(List.of("onAdLoaded -999"), send(sdk, ad("iron_source", "loadAd", "rewardedVideo", "p1")));
        // Loading an ad hands consent true to the admob GDPR hook, which GdprUtils logs only when
        // that class could be created.
        assertTrue(logged("GdprUtils", "com.netease.ntunisdk.gdpr.GdprAdmob set: true"));
        assertEquals(List.of("onAdOpened -999", "onVideoStarted -999", "onVideoComplete -999", "onAdRewarded -999", "onAdClosed -999"),
                send(sdk, ad("iron_source", "showAd", "rewardedVideo", "p1")));
        assertTrue(logged("SdkIronSrc", "onResult:SUCCESS/iron_source/p1"));
        assertEquals(List.of("onAdLoaded -999"), send(sdk, ad("iron_source", "loadAd", "interstitial", "i1")));
        assertEquals(List.of("onAdOpened -999", "onAdClosed -999"), send(sdk, ad("iron_source", "showAd", "interstitial", "i1")));
        // Showing the interstitial again without reloading fails with 509.
        assertEquals(List.of("onAdFailedToShow 509"), send(sdk, ad("iron_source", "showAd", "interstitial", "i1")));
        // A request for another channel gets no reply from IronSource.
        assertEquals(List.of(), send(sdk, ad("applovin_ad", "loadAd", "interstitial", "i1")));
        sdk.sdkOnPause();
        sdk.sdkOnResume();
        // Pause and resume reach IronSource in that order, as consecutive lines.
        assertTrue(out.toString().contains("IronSource.onPause\nIronSource.onResume\n"));
    }

    @Test
    public void ironSourceInitSdkWithoutKey() throws Exception {
        SdkIronSrc sdk = start(new SdkIronSrc(client), null);
        assertEquals(List.of(0), inits);
        assertEquals(List.of(), send(sdk, ad("iron_source", "loadAd", "rewardedVideo", "p2")));
        // initSdk without appKey is refused, succeeds with key2, and is refused again on a repeat
        // because init already ran.
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"initSdk\"}");
        assertEquals("appKey invalid", replies.get(0).getString("message"));
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"initSdk\",\"appKey\":\"key2\"}");
        assertEquals(true, replies.get(0).getBoolean("result"));
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"initSdk\",\"appKey\":\"key2\"}");
        assertEquals("sdk init already", replies.get(0).getString("message"));
        assertTrue(out.toString().contains("IronSource.init: key2\n"));
    }

    @Test
    public void ironSourceSettings() {
        SdkIronSrc sdk = start(new SdkIronSrc(client), "key3");
        assertEquals(List.of("respCode 0"), send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":0}"));
        // ccpa given as a string is refused with respCode 2, and no line for it appears in the
        // output checked below.
        assertEquals(List.of("respCode 2"), send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"setConfig\",\"ccpa\":\"1\"}"));
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"setUserId\",\"value\":\"u1\"}");
        // An empty user id prints nothing, so only u1 reaches IronSource.
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"setUserId\",\"value\":\"\"}");
        send(sdk, "{\"channel\":\"iron_source\",\"methodId\":\"validateIntegration\"}");
        // The regex drops the init and setAdapters lines, so only the settings calls are compared,
        // in order.
        assertEquals("IronSource.setConsent: true\nIronSource.setMetaData: do_not_sell=false\nIronSource.setUserId: u1\n"
                + "IronSource.validateIntegration: com.netease.party.Client, initialized true\n", out.toString().replaceAll("(?m)^IronSource\\.(init|setAdapters).*\n", ""));
    }

    @Test
    public void appLovinWaitsForInitThenPlays() {
        SdkApplovinAd sdk = start(new SdkApplovinAd(client), null);
        // Before AppLovin's init completes, loadAd gets no reply.
        assertEquals(List.of(), send(sdk, ad("applovin_ad", "loadAd", "rewardedVideo", "r1")));
        // PrivacyConfig takes this admob request: gdpr 0 means no consent, ccpa 1 means do not
        // sell, and the reply names applovin_ad as its subChannel.
        assertEquals(List.of("respCode 0"), send(sdk, "{\"channel\":\"admob\",\"methodId\":\"setConfig\",\"gdpr\":0,\"ccpa\":1}"));
        assertEquals("applovin_ad", replies.get(0).optString("subChannel"));
        // gdpr as a boolean is not an Integer, so the reply is respCode 2 and no setting is made.
        assertEquals(List.of("respCode 2"), send(sdk, "{\"channel\":\"applovin_ad\",\"methodId\":\"setConfig\",\"gdpr\":true}"));
        // An admob request naming another subChannel is consumed with no reply and no call, so the
        // output holds only the first request's two settings.
        assertEquals(List.of(), send(sdk, "{\"channel\":\"admob\",\"methodId\":\"setConfig\",\"subChannel\":\"other\",\"gdpr\":1}"));
        assertTrue(out.toString().contains("AppLovinPrivacySettings.setHasUserConsent: false\nAppLovinPrivacySettings.setDoNotSell: true\n"));
        assertEquals(List.of(), inits);
        // Init finishes through the main looper, so inits gets 0 only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), inits);
        // Showing before any load since init fails with -1.
        assertEquals(List.of("onAdFailedToShow -1"), send(sdk, ad("applovin_ad", "showAd", "rewardedVideo", "r1")));
        assertEquals(List.of("onAdLoaded -999"), send(sdk, ad("applovin_ad", "loadAd", "rewardedVideo", "r1")));
        assertEquals(List.of("onAdOpened -999", "onAdRewarded -999", "onAdClosed -999"), send(sdk, ad("applovin_ad", "showAd", "rewardedVideo", "r1")));
        assertTrue(logged("SdkApplovinAd", "onResult: SUCCESS,applovin_ad/r1"));
        assertEquals(List.of("onAdLoaded -999"), send(sdk, ad("applovin_ad", "loadAd", "interstitial", "i2")));
        assertEquals(List.of("onAdOpened -999", "onAdClosed -999"), send(sdk, ad("applovin_ad", "showAd", "interstitial", "i2")));
    }

    @Test
    public void mintegralSettings() {
        SdkMintegralAd sdk = start(new SdkMintegralAd(client), null);
        assertEquals(List.of(0), inits);
        assertEquals(List.of("respCode 0"), send(sdk, "{\"channel\":\"mintegral_ad\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":-1}"));
        // gdpr 2 is refused with respCode 2.
        assertEquals(List.of("respCode 2"), send(sdk, "{\"channel\":\"mintegral_ad\",\"methodId\":\"setConfig\",\"gdpr\":2,\"ccpa\":0}"));
        // A methodId other than setConfig is answered with respCode 1.
        assertEquals(List.of("respCode 1"), send(sdk, "{\"channel\":\"mintegral_ad\",\"methodId\":\"loadAd\"}"));
        assertEquals(List.of("respCode 0"), send(sdk, "{\"channel\":\"admob\",\"methodId\":\"setConfig\",\"ccpa\":0}"));
        assertEquals("mintegral_ad", replies.get(0).optString("subChannel"));
        // Unparseable JSON gets no reply, and the parse error is logged under MintegralAdImpl.
        assertEquals(List.of(), send(sdk, "{bad"));
        assertTrue(ShadowLog.getLogsForTag("MintegralAdImpl").stream().anyMatch(item -> item.msg.startsWith("extendFunc -> e=")));
        // One consent line and two do-not-track lines come from the setConfig requests; true can
        // only come from ccpa -1 and false from a ccpa of 0.
        assertEquals("MBridgeSDK.setConsentStatus: 1\nMBridgeSDK.setDoNotTrackStatus: true\nMBridgeSDK.setDoNotTrackStatus: false\n", out.toString());
    }
}
