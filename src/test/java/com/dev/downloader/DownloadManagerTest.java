/*
 * Drives the downloader end to end through DownloadManager.process JSON requests, sent to a local
 * HTTP server from inside a Robolectric Client activity. Replies land in a blocking queue and are
 * read back in order as "id code" strings. Steps posted to the Worker looper run only when a test
 * idles it. The server can hold back part of a response until the release latch opens, which keeps
 * one download running while others queue, get cancelled or are refused. The tests cover priority
 * order, refusals, cancelling, config fetch, options, append sessions, retries and the orbit
 * dialog.
 */
package com.dev.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dev.downloader.thread.Worker;
import com.netease.ntunisdk.SdkDownload;
import com.netease.party.Client;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    /**
     * Holds back the rest of every "slow" response until it is counted down. One count opens it
     * for good, so any later slow download in the same test finishes at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ActivityController<Client> controller;
    private Client client;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(Client.class).setup();
        client = controller.get();
        // Each test is a fresh process for the downloader: its statics outlive Robolectric's app.
        Field init = DownloadManager.class.getDeclaredField("init");
        init.setAccessible(true);
        init.set(null, false);
        DownloadManager.init(client, true);
        // Port 0 lets the system pick a free port, and url() reads back the one chosen.
        server = serve(0);
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch first so a slow response still being held can finish, instead of leaving
        // its handler thread waiting out ten seconds.
        release.countDown();
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", null);
        idleWorker();
        server.stop(0);
    }

    private HttpServer serve(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool gives each exchange its own thread, so a response blocked on the latch
        // doesn't stall requests for other files.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // Names starting with "missing" get a 404 with no body; the tests expect -4 for a
            // download and -10 for a config fetch.
            if (name.startsWith("missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A config body is the decoded query string, so configure() can serve any JSON. Other
            // names get "data of " plus the name, e.g. "data of two".
            byte[] body = name.startsWith("config") ? exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8) : ("data of " + name).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first four bytes are written and flushed before any wait, so the client has
                // started receiving. For "data of slow0" that is "data", and the latch then holds
                // back " of slow0" for at most ten seconds.
                out.write(body, 0, 4);
                out.flush();
                if (name.startsWith("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        http.start();
        return http;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds a one-file download request. The arguments are spliced in unescaped, so they must
     * contain no quotes or backslashes.
     */
    private static String download(String id, int priority, String url, String path) {
        return "{\"methodId\":\"download\",\"downloadid\":\"" + id + "\",\"priority\":" + priority
                + ",\"files\":[{\"url\":\"" + url + "\",\"path\":\"" + path + "\"}]}";
    }

    private void process(String json) {
        DownloadManager.process(json, replies::add);
    }

    private String reply() throws Exception {
        // Waits up to ten seconds; a timeout yields "none" so the failed assertion shows what was
        // missing. A reply without downloadid starts with a space, as in " 2".
        JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
        return reply == null ? "none" : reply.optString("downloadid") + " " + reply.optInt("code");
    }

    private void idleWorker() {
        // Runs the messages already queued on the Worker looper, so steps the downloader posted
        // there take effect before the test goes on.
        shadowOf(Worker.getClientInstance().getLooper()).idle();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(client.getExternalFilesDir(null), path).toPath()), StandardCharsets.UTF_8);
    }

    private void configure(String query) throws Exception {
        // The JSON is URL-encoded into the query and the server's getQuery() decodes it, so the
        // body fetched is exactly query; {"retrycount":0} comes back as that text.
        process("{\"methodId\":\"downloadinit\",\"configurl\":\"" + url("config?" + java.net.URLEncoder.encode(query, "UTF-8")) + "\"}");
        idleWorker();
        idleWorker();
    }

    @Test
    public void downloadsQueueByPriority() throws Exception {
        // d0's response stalls on the latch, so d0 stays running while the next requests queue
        // behind it.
        process(download("d0", 0, url("slow0"), "s/slow0.bin"));
        idleWorker();
        assertNotEquals("", DownloadManager.getCurrentSessionId());
        process(download("d1", 0, url("one"), "a/one.txt"));
        // d2 and d3 have priority 5 and d1 has priority 0, so d2 and d3 are expected to finish
        // before d1 even though d1 arrived first.
        process(download("d2", 5, url("two"), "a/two.txt"));
        // d3 carries an md5 value; the test expects it to end with -5 and leave no file at its
        // path.
        process("{\"methodId\":\"download\",\"downloadid\":\"d3\",\"priority\":5,\"files\":[{\"url\":\"" + url("three")
                + "\",\"path\":\"a/three.txt\",\"md5\":\"" + "c4e61b4b9a3bb6ac5ed2e3b2a1bfd9a8" + "\"}]}");
        // Sending d2 again while the first d2 is still queued is answered at once with -11, before
        // any download has finished.
        process(download("d2", 0, url("two"), "a/two.txt"));
        assertEquals("d2 " + -11, reply());
        release.countDown();
        // Once released, d0 completes, then the priority-5 jobs in arrival order, then d1.
        assertEquals("d0 0", reply());
        assertEquals("d2 0", reply());
        assertEquals("d3 " + -5, reply());
        assertEquals("d1 0", reply());
        assertEquals("data of two", read("a/two.txt"));
        assertFalse(new File(client.getExternalFilesDir(null), "a/three.txt").exists());
        assertEquals("data of slow0", read("s/slow0.bin"));
        // d1's id is free again after it finished; a 404 from the server ends the new d1 with -4.
        process(download("d1", 0, url("missing"), "a/missing.txt"));
        assertEquals("d1 " + -4, reply());
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        process(download("e0", 0, url("slow3"), "e0.bin"));
        // A request with no downloadid is refused with -1 and an empty id in the reply; an empty
        // file list and an ftp URL are refused next.
        process("{\"methodId\":\"download\",\"files\":[{\"url\":\"" + url("x") + "\",\"path\":\"x\"}]}");
        process("{\"methodId\":\"download\",\"downloadid\":\"e1\",\"files\":[]}");
        process(download("e2", 0, "ftp://127.0.0.1/x", "x"));
        process(download("e3", 0, url("e3"), "e3.txt"));
        release.countDown();
        // Replies are expected in this order, e0's success first, each compared as id, code and
        // message.
        for (String expected : new String[]{"e0 0 success", " -1 no downloadid", "e1 -1 no files", "e2 -1 invalid file: ftp://127.0.0.1/x -> x", "e3 0 success"}) {
            JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
            assertEquals(expected, reply.optString("downloadid") + " " + reply.optInt("code") + " " + reply.optString("msg"));
        }
        // e1 was refused and never queued, so its id can be used for a real download.
        process(download("e1", 0, url("e1"), "e1.txt"));
        assertEquals("e1 0", reply());
    }

    @Test
    public void cancelsQueuedAndRunning() throws Exception {
        process(download("c0", 0, url("slow1"), "c/slow1.bin"));
        process(download("c1", 0, url("one"), "c/one.txt"));
        process(download("c2", 0, url("two"), "c/two.txt"));
        process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"c1\"}");
        assertEquals("c1 3", reply());
        // Clearing the queue cancels each queued job, here c2 with code 3, then sends one reply
        // with no id and code 2. A second clear finds the queue empty and gets -13.
        process("{\"methodId\":\"downloadqueueclear\"}");
        assertEquals("c2 3", reply());
        assertEquals(" 2", reply());
        process("{\"methodId\":\"downloadqueueclear\"}");
        assertEquals(" -13", reply());
        // Cancelling the running c0 also gives 3 and leaves no current session. An unknown id and
        // a missing id both get -12.
        process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"c0\"}");
        assertEquals("c0 3", reply());
        assertEquals("", DownloadManager.getCurrentSessionId());
        process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"c9\"}");
        assertEquals("c9 -12", reply());
        process("{\"methodId\":\"downloadcancel\"}");
        assertEquals(" -12", reply());
        release.countDown();
        File part = new File(client.getExternalFilesDir(null), "c/slow1.bin.part");
        // Polls for up to five seconds (100 × 50 ms) for the .part file to be removed after the
        // server finishes sending.
        for (int i = 0; i < 100 && part.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(part.exists());
        assertFalse(new File(client.getExternalFilesDir(null), "c/slow1.bin").exists());
        process(download("c0", 0, url("zero"), "c/zero.txt"));
        assertEquals("c0 0", reply());
    }

    @Test
    public void configIsFetchedOrDefaulted() throws Exception {
        // A port that was bound and then released, so connections to it are refused.
        int closed = closedPort();
        configure("{\"retrycount\":0}");
        assertTrue(replies.isEmpty());
        // With retrycount 0, connection refused on the closed port ends f1 with -2 and no retry.
        process(download("f1", 0, "http://127.0.0.1:" + closed + "/x", "f/x"));
        assertEquals("f1 -2", reply());
        // A config URL answering 404 gives -10, and retrycount falls back to 3 even though 0 was
        // set just before.
        process("{\"methodId\":\"downloadinit\",\"configurl\":\"" + url("missing") + "\"}");
        assertEquals(" -10", reply());
        assertEquals(3, com.dev.downloader.model.ConfigModel3.get().retrycount);
    }

    @Test
    public void optionsPersist() throws Exception {
        // getoptions echoes the request's tag beside region and version, so a caller can match the
        // reply to its request.
        process("{\"methodId\":\"downloadsetoptions\",\"region\":\"eu\"}");
        process("{\"methodId\":\"downloadgetoptions\",\"tag\":7}");
        JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
        assertEquals("eu 3.6.4 7", reply.getString("region") + " " + reply.getString("version") + " " + reply.getInt("tag"));
        process("{\"methodId\":\"downloadversion\"}");
        assertEquals("3.6.4", replies.poll(10, TimeUnit.SECONDS).getString("version"));
        // Options persist as JSON under global_options in the orbit_sdk preferences, the same file
        // SpUtil opens.
        String saved = client.getSharedPreferences("orbit_sdk", Context.MODE_PRIVATE).getString("global_options", "");
        assertEquals("eu", new JSONObject(saved).getString("region"));
    }

    @Test
    public void appendSession() throws Exception {
        process(download("n0", 0, url("slow2"), "n/slow2.bin"));
        // Starting an append session while a download runs is refused with -17.
        process("{\"methodId\":\"downloadappendstart\",\"downloadid\":\"p1\"}");
        assertEquals("p1 -17", reply());
        release.countDown();
        assertEquals("n0 0", reply());
        // Once the downloader is idle, appendstart p1 with a file succeeds and replies with p1
        // when that file is done. The current session id is then empty, though the append session
        // stays open.
        process("{\"methodId\":\"downloadappendstart\",\"downloadid\":\"p1\",\"files\":[{\"url\":\"" + url("first") + "\",\"path\":\"p/first\"}]}");
        assertEquals("p1 0", reply());
        assertEquals("", DownloadManager.getCurrentSessionId());
        // While p1 is open, a second appendstart and a plain download are both refused with -16.
        process("{\"methodId\":\"downloadappendstart\",\"downloadid\":\"p2\"}");
        assertEquals("p2 -16", reply());
        process(download("n1", 0, url("one"), "n/one.txt"));
        assertEquals("n1 -16", reply());
        process("{\"methodId\":\"downloadcancel\"}");
        assertEquals(" -12", reply());
        // Files appended under p1a are reported under the session id p1, not under the append
        // request's id.
        process("{\"methodId\":\"downloadappend\",\"downloadid\":\"p1a\",\"files\":[{\"url\":\"" + url("second") + "\",\"path\":\"p/second\"}]}");
        assertEquals("p1 0", reply());
        assertEquals("data of second", read("p/second"));
        // appendcancel answers p1 3, and appendend right after it also answers p1 3. An append
        // with an empty file list is refused with -15 under its own id.
        process("{\"methodId\":\"downloadappendcancel\"}");
        assertEquals("p1 3", reply());
        process("{\"methodId\":\"downloadappendend\"}");
        assertEquals("p1 3", reply());
        process("{\"methodId\":\"downloadappend\",\"downloadid\":\"p1b\",\"files\":[]}");
        assertEquals("p1b -15", reply());
        // With no session open, both appendend and appendcancel get -14.
        process("{\"methodId\":\"downloadappendend\"}");
        assertEquals(" -14", reply());
        process("{\"methodId\":\"downloadappendcancel\"}");
        assertEquals(" -14", reply());
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void awaitRetry() throws Exception {
        // Each round idles the worker and sleeps 20 ms, for up to 250 rounds (about five seconds).
        // It stops once a message with what 1 is pending on the Worker handler, the sign a retry
        // is waiting.
        for (int i = 0; i < 250 && !Worker.getClientInstance().hasMessages(1); i++) {
            idleWorker();
            Thread.sleep(20);
        }
        assertTrue(Worker.getClientInstance().hasMessages(1));
    }

    @Test
    public void retriesWhenNetworkOrAppReturns() throws Exception {
        // retryinterval 600000 ms is ten minutes, so the timed retry never fires during the test;
        // only the network or the app coming back can restart the download.
        configure("{\"retrycount\":2,\"retryinterval\":600000}");
        int port = closedPort();
        process(download("r1", 0, "http://127.0.0.1:" + port + "/net", "r/net"));
        awaitRetry();
        HttpServer back = serve(port);
        ConnectivityManager cm = (ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every network callback registered with the connectivity service, as
        // if the network had returned; r1 is expected to succeed from the new server on that port.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        assertEquals("r1 0", reply());
        back.stop(0);
        controller.pause().stop();
        process(download("r2", 0, "http://127.0.0.1:" + port + "/app", "r/app"));
        awaitRetry();
        assertTrue(replies.isEmpty());
        back = serve(port);
        // Starting the activity again lets the pending r2 run, and it downloads from the server
        // brought back on the same port.
        controller.start();
        assertEquals("r2 0", reply());
        assertEquals("data of app", read("r/app"));
        back.stop(0);
        configure("{}");
    }

    @Test
    public void downloadChannelShowsOrbit() throws Exception {
        // init(null) copies the bundled orbit resource into the external files folder; the
        // assertion compares the copy with the resource as text.
        SdkDownload sdk = new SdkDownload(client);
        sdk.init(null);
        assertEquals(read("orbit"), new String(client.getResources().openRawResource(R.raw.orbit).readAllBytes(), StandardCharsets.UTF_8));
        // testOrbitV3 shows a dialog titled "Orbit" whose message is unikas_message followed by
        // the copied file's text.
        sdk.extendFunc("{\"methodId\":\"testOrbitV3\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Orbit", shadowOf(dialog).getTitle().toString());
        assertEquals(client.getString(R.string.unikas_message) + read("orbit"), shadowOf(dialog).getMessage().toString());
    }
}
