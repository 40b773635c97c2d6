/*
 * Tests Misc on a Robolectric Client: NFC reader-mode scanning and the listing of past process
 * exit reasons. NFC results show up on standard output as "NativeCallNfcCallback: code payload"
 * lines, captured in a buffer between setUp and tearDown. startScan() declares the NFC feature,
 * turns the shadow adapter on or off and starts the scan. It returns the adapter so a test can
 * dispatch tags to it.
 */
package com.netease.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import device.NfcTagDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Client client;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(out, true));
        client = Robolectric.buildActivity(Client.class).setup().get();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private ShadowNfcAdapter startScan(boolean enabled) {
        shadowOf(client.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(client));
        adapter.setEnabled(enabled);
        new Misc(client).nfcStartScan();
        return adapter;
    }

    @Test
    public void clientLaunches() {
        // setup() leaves the launcher activity resumed.
        assertTrue(client.isResumed());
    }

    @Test
    public void tagRecordsReachTheEngine() throws Exception {
        ShadowNfcAdapter adapter = startScan(true);
        assertTrue(adapter.isInReaderMode());
        NdefMessage message = new NdefMessage(
                NdefRecord.createMime("text/plain", "room".getBytes()),
                NdefRecord.createMime("text/plain", "42".getBytes()));
        // The tag id bytes 0x04, 0xA1 come back as upper-case hex "04A1". The two records'
        // payloads are joined in order into "room42", with code 0.
        adapter.dispatchTagDiscovered(NfcTagDevice.ndefTag(new byte[]{0x04, (byte) 0xA1}, message));
        assertEquals("NativeCallNfcCallback: 0 {\"TagID\":\"04A1\",\"Payload\":\"room42\"}\n", out.toString());
    }

    @Test
    public void noNfcGivesMinusOne() {
        // Without the declared FEATURE_NFC there is no adapter, which gives -1 with an empty
        // payload.
        new Misc(client).nfcStartScan();
        assertEquals("NativeCallNfcCallback: -1 \n", out.toString());
    }

    @Test
    public void nfcErrorsGiveTheirCodes() throws Exception {
        // A disabled adapter gives the same -1.
        startScan(false);
        assertEquals("NativeCallNfcCallback: -1 \n", out.toString());
        // reset() clears the buffer so each check sees only the next line.
        out.reset();
        ShadowNfcAdapter adapter = startScan(true);
        // A tag offering only NFC-A, with no NDEF technology, gives -2.
        adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L));
        assertEquals("NativeCallNfcCallback: -2 \n", out.toString());
        out.reset();
        // An NDEF tag with no message gives -3, followed by the exception text, here a
        // TagLostException.
        adapter.dispatchTagDiscovered(NfcTagDevice.ndefTag(new byte[]{1}, null));
        assertTrue(out.toString(), out.toString().startsWith("NativeCallNfcCallback: -3 android.nfc.TagLostException"));
    }

    @Test
    public void exitReasonsAreListed() throws Exception {
        ActivityManager am = (ActivityManager) client.getSystemService(Context.ACTIVITY_SERVICE);
        // Adds three crash records with timestamps 1000, 1001 and 1002.
        for (int i = 0; i < 3; i++) {
            ApplicationExitInfo info = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName("com.netease.party").setReason(ApplicationExitInfo.REASON_CRASH)
                    .setDescription("crash " + i).setTimestamp(1000 + i).build();
            shadowOf(am).addApplicationExitInfo(info);
        }
        // Each entry carries ReasonId, Process, Description and Time. Only the first entry is
        // checked, and since the order isn't pinned, Description and Time are checked loosely.
        JSONArray all = new JSONObject(new Misc(client).getHistoricalProcessExitReasons("com.netease.party")).getJSONArray("ExitInfos");
        assertEquals(3, all.length());
        JSONObject first = all.getJSONObject(0);
        assertEquals(ApplicationExitInfo.REASON_CRASH, first.getInt("ReasonId"));
        assertEquals("com.netease.party", first.getString("Process"));
        assertTrue(first.getString("Description").startsWith("crash "));
        assertTrue(first.getLong("Time") >= 1000);
        // The size variant caps the list, here at two of the three records.
        JSONArray two = new JSONObject(new Misc(client).getHistoricalProcessExitReasonsWithSize(2)).getJSONArray("ExitInfos");
        assertEquals(2, two.length());
    }
}
