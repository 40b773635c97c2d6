/*
 * Drives the SDK from a Robolectric test the way a host app would, printing every callback so that
 * a run can be read from stdout. It launches the Client activity and feeds three ad channels their
 * requests through channel(). It then serves two files from a local HTTP server, downloads them
 * through DownloadManager and prints what was written under the app's external files folder. Last,
 * it sends a testOrbitV3 request to SdkDownload and prints whether an orbit file now exists and
 * what the latest alert dialog shows.
 */
package com.netease.party;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dev.downloader.DownloadManager;
import com.netease.ntunisdk.SdkApplovinAd;
import com.netease.ntunisdk.SdkDownload;
import com.netease.ntunisdk.SdkIronSrc;
import com.netease.ntunisdk.SdkMintegralAd;
import com.netease.ntunisdk.base.SdkBase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the hosts' part under Robolectric and prints what comes back.
 * Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Sets the reply callback before init so that replies to the later requests get printed, then
     * sends each request in the order given.
     */
    private static void channel(SdkBase sdk, String... requests) {
        System.out.println("== channel " + sdk.getChannel());
        sdk.setExtendFuncCallback(json -> System.out.println("  reply: " + json));
        sdk.init(code -> System.out.println("  finishInit: " + code));
        // Runs whatever init has queued on the main looper before any request goes out, since
        // Robolectric's main looper does not run queued work on its own.
        shadowOf(Looper.getMainLooper()).idle();
        for (String request : requests) {
            System.out.println("  request: " + request);
            sdk.extendFunc(request);
        }
    }

    /**
     * Builds the JSON by concatenation, so the arguments must not contain quotes or backslashes;
     * npa is always false.
     */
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
        // showAd is sent once before loadAd and once after it, so both cases get printed.
        channel(new SdkApplovinAd(client),
                "{\"channel\":\"applovin_ad\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":0}",
                ad("applovin_ad", "showAd", "rewardedVideo", "max-rewarded"),
                ad("applovin_ad", "loadAd", "rewardedVideo", "max-rewarded"),
                ad("applovin_ad", "showAd", "rewardedVideo", "max-rewarded"));
        channel(new SdkMintegralAd(client),
                "{\"channel\":\"mintegral_ad\",\"methodId\":\"setConfig\",\"gdpr\":1,\"ccpa\":0}",
                "{\"channel\":\"mintegral_ad\",\"methodId\":\"other\"}");

        System.out.println("== downloader");
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body echoes the request path, so level1.pak should come back holding "served
            // /level1.pak".
            byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The downloader is set up with the activity before the first process call.
        DownloadManager.init(client);
        CountDownLatch done = new CountDownLatch(1);
        String request = "{\"methodId\":\"download\",\"downloadid\":\"levels\",\"priority\":2,\"files\":["
                + "{\"url\":\"" + base + "/level1.pak\",\"path\":\"res/level1.pak\"},"
                + "{\"url\":\"" + base + "/level2.pak\",\"path\":\"res/level2.pak\"}]}";
        System.out.println("  request: " + request);
        // The latch counts down once, so only the first reply releases the wait below; any later
        // replies are only printed.
        DownloadManager.process(request, reply -> {
            System.out.println("  reply: " + reply);
            done.countDown();
        });
        // Waits at most 10 seconds for that first reply.
        done.await(10, TimeUnit.SECONDS);
        for (String path : new String[]{"res/level1.pak", "res/level2.pak"}) {
            // The request paths are relative, so they resolve under the same external files folder
            // that GroupTask.download writes into.
            File file = new File(client.getExternalFilesDir(null), path);
            System.out.println("  wrote " + file + ": " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // A delay of 0 closes the server at once.
        server.stop(0);

        SdkDownload download = new SdkDownload(client);
        channel(download, "{\"methodId\":\"testOrbitV3\"}");
        System.out.println("  copied orbit: " + new File(client.getExternalFilesDir(null), "orbit").exists());
        // ShadowAlertDialog keeps the most recently shown alert dialog, so this reads whichever
        // dialog the testOrbitV3 request raised last.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog shown: " + dialog.isShowing() + ", title " + shadowOf(dialog).getTitle()
                + ", message " + shadowOf(dialog).getMessage());
    }
}
